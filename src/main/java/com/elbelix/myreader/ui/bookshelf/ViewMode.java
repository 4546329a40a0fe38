/*
 * Lists the two view modes, PAGES and SCROLL, with ordinals 0 and 1.
 */
package com.elbelix.myreader.ui.bookshelf;

public enum ViewMode {
    PAGES,
    SCROLL,
    ;
}
