/*
 * Holds reading counters, all starting at zero, and a list of history strings.
 */
package com.elbelix.myreader.ui.bookshelf;

import java.util.ArrayList;
import java.util.List;

public class ReadingProgress {
	int offset = 0;
	int position = 0;
	int total = 0;
	List<String> history = new ArrayList<String>();
}
