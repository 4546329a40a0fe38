package com.elbelix.myreader.ui.bookshelf;

/**
 * Sort order for items in directory view.
 */
public enum SortOrder {
	/** 1、最近阅读 */
	LastReading,
	/** 2、书名 */
	Title,
	/** 3、作者 */
	Author,
	/** 4、日期 */
	LastAdded,
}
