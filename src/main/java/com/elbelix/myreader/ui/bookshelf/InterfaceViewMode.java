/*
 * Lists the two shelf layouts, a list and a grid.
 */
package com.elbelix.myreader.ui.bookshelf;

/**
 * How the shelf shows its books. The constant's name is what the preferences store.
 */
public enum InterfaceViewMode {
    LIST_MODE,
    GRID_MODE
}
