package app.cloud.drive;

import com.elbelix.myreader.ui.bookshelf.BookRecord;

import java.util.List;

/**
 * Book Group Information
 */

public class BookGroup {
    public String name = "";
    public String title = "";
    /**
     * books stays null until assigned, so readers must check first.
     */
    public List<BookRecord> books = null;
    public long timestamp = 0;
    public int index = 0;
    // Sync task record: task code and its two arguments.
    public int what = 0;
    public String param = "";
    public String extraParam = "";
}
