/*
 * Holds one text selection: chapter, text, start and end positions as strings and coordinates,
 * percent and page. isEmpty is true when either position string is null, whatever the text holds.
 */
package com.elbelix.myreader.ui.bookshelf;

public class Selection {
	public String chapter;
	public String text;
	public int startX;
	public int startY;
	public int endY;
	public String startPos;
	public String endPos;
	public int percent;
	public int page;
	public int endX;

	boolean isEmpty() {
		return startPos == null || endPos == null;
	}
}
