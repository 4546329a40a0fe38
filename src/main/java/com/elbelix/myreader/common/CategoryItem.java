/*
 * Plain holder for one catalog row. All fields are public and filled by the constructor, so
 * callers can change checked in place.
 */
package com.elbelix.myreader.common;

/**
 * One catalog row of CategoryAdapter: icon, row index, catalog title and whether the book is in it.
 */
public class CategoryItem {
    public int iconRes;
    public int resource;
    public String title;
    public boolean checked;

    public CategoryItem(int iconRes, int resource, String title, boolean checked) {
        this.iconRes = iconRes;
        this.resource = resource;
        this.title = title;
        this.checked = checked;
    }
}
