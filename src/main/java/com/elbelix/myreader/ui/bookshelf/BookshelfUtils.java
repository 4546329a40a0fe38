/*
 * A final class that declares no members.
 */
package com.elbelix.myreader.ui.bookshelf;

public final class BookshelfUtils {
}
