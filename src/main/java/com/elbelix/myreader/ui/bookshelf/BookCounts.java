/*
 * Plain holder of public counters filled in by its user; both counts start at zero and
 * formatCounts starts empty, a missing key meaning none counted.
 */
package com.elbelix.myreader.ui.bookshelf;

import java.util.HashMap;
import java.util.Map;

/**
 * Book totals for the shelf statistics: books kept on the device, books from the cloud, and the
 * number of books per format (the key is null for books of unknown format).
 */
public class BookCounts {
    public int localCount = 0;
    public int cloudCount = 0;
    public Map<BookFormat, Integer> formatCounts = new HashMap<>();
}
