/*
 * Carries one bookmark row between the reader, the shelf database and BookInfo. Identity works two
 * ways. getUniqueKey names the place in the book, so two bookmarks at the same place match
 * whatever their texts. equals compares every stored value except the row id, so a stored bookmark
 * and an unsaved copy can be equal. hashCode mixes the key with the time stamp, and equals
 * compares both, so equal bookmarks always hash alike.
 */
package com.elbelix.myreader.ui.bookshelf;

/**
 * One row of the bookmark table: the reading position (type 0), a page bookmark (type 1) or a
 * note on a selection (type 2 and above), with its document positions, texts, page, percent
 * (hundredths of a percent, 10000 = end of book) and selection rectangle. id is the row id, null
 * until the bookmark is stored.
 */
public class Bookmark {

    public static final int TYPE_LAST_POSITION = 0;
    public static final int TYPE_POSITION = 1;
    public static final int TYPE_COMMENT = 2;
    public static final int TYPE_CORRECTION = 3;

    /**
     * Null until stored; the copy constructor keeps it, so a copy refers to the same row.
     */
    private Long id;
    private int type;
    private int percent;
    private int shortcut;
    private String startPos;
    private String endPos;
    private String titleText;
    private String posText;
    private String commentText;
    private long timeStamp;
    private long timeElapsed;
    /**
     * -1 until a page is set.
     */
    private int page = -1;
    private int sel_x1;
    private int sel_y1;
    private int sel_x2;
    private int sel_y2;

    public Bookmark() {
    }

    /** A copy with every field, the id included. */
    public Bookmark(Bookmark other) {
        this.id = other.id;
        this.type = other.type;
        this.percent = other.percent;
        this.shortcut = other.shortcut;
        this.startPos = other.startPos;
        this.endPos = other.endPos;
        this.titleText = other.titleText;
        this.posText = other.posText;
        this.commentText = other.commentText;
        this.timeStamp = other.timeStamp;
        this.timeElapsed = other.timeElapsed;
        this.page = other.page;
        this.sel_x1 = other.sel_x1;
        this.sel_y1 = other.sel_y1;
        this.sel_x2 = other.sel_x2;
        this.sel_y2 = other.sel_y2;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public int getPercent() { return percent; }
    public void setPercent(int percent) { this.percent = percent; }

    public int getShortcut() { return shortcut; }
    public void setShortcut(int shortcut) { this.shortcut = shortcut; }

    public String getStartPos() { return startPos; }
    public void setStartPos(String startPos) { this.startPos = startPos; }

    public String getEndPos() { return endPos; }
    public void setEndPos(String endPos) { this.endPos = endPos; }

    public String getTitleText() { return titleText; }
    public void setTitleText(String titleText) { this.titleText = titleText; }

    public String getPosText() { return posText; }
    public void setPosText(String posText) { this.posText = posText; }

    public String getCommentText() { return commentText; }
    public void setCommentText(String commentText) { this.commentText = commentText; }

    public long getTimeStamp() { return timeStamp; }
    public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }

    public long getTimeElapsed() { return timeElapsed; }
    public void setTimeElapsed(long timeElapsed) { this.timeElapsed = timeElapsed; }

    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }

    public int getSel_x1() { return sel_x1; }
    public void setSel_x1(int x) { this.sel_x1 = x; }
    public int getSel_y1() { return sel_y1; }
    public void setSel_y1(int y) { this.sel_y1 = y; }
    public int getSel_x2() { return sel_x2; }
    public void setSel_x2(int x) { this.sel_x2 = x; }
    public int getSel_y2() { return sel_y2; }
    public void setSel_y2(int y) { this.sel_y2 = y; }

    /** Sets the selection rectangle from its two corners. */
    public void setSelection(int x1, int y1, int x2, int y2) {
        this.sel_x1 = x1;
        this.sel_y1 = y1;
        this.sel_x2 = x2;
        this.sel_y2 = y2;
    }

    /** Notes and highlights on a selection (type 2 and above). */
    public boolean isNote() {
        return type >= TYPE_COMMENT;
    }

    /**
     * Identifies the place a bookmark stands for, independent of its row id and texts: a book has
     * one reading position, one page bookmark per start position and one note per selected range.
     */
    public String getUniqueKey() {
        // Examples: type 0 gives "l"; type 1 at start "x" gives "px"; type 2 from "a" to "b" gives
        // "n2:a-b". Types above 3 also take the default branch, and a null position appears as the
        // text "null".
        switch (type) {
            case TYPE_LAST_POSITION:
                return "l";
            case TYPE_POSITION:
                return "p" + startPos;
            default:
                return "n" + type + ":" + startPos + "-" + endPos;
        }
    }

    public boolean equalUniqueKey(Bookmark other) {
        // A null other never matches. This side's key is always built, so null positions on either
        // side do not throw.
        return other != null && getUniqueKey().equals(other.getUniqueKey());
    }

    private static boolean same(String a, String b) {
        // Two nulls count as equal; a null and a text do not.
        return a == null ? b == null : a.equals(b);
    }

    /** Equal when every stored value except the row id is equal. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Bookmark)) {
            return false;
        }
        Bookmark b = (Bookmark) o;
        // The id is not compared, so a bookmark with an id equals one without an id when all other
        // values match.
        return type == b.type && percent == b.percent && shortcut == b.shortcut
                && same(startPos, b.startPos) && same(endPos, b.endPos)
                && same(titleText, b.titleText) && same(posText, b.posText)
                && same(commentText, b.commentText)
                && timeStamp == b.timeStamp && timeElapsed == b.timeElapsed && page == b.page
                && sel_x1 == b.sel_x1 && sel_y1 == b.sel_y1 && sel_x2 == b.sel_x2 && sel_y2 == b.sel_y2;
    }

    @Override
    public int hashCode() {
        // Equal bookmarks share type, positions and time stamp, so they share key and hash. The
        // time stamp is folded to 32 bits by xoring its high and low halves.
        return getUniqueKey().hashCode() * 31 + (int) (timeStamp ^ (timeStamp >>> 32));
    }

    @Override
    public String toString() {
        // Shows only the identifying fields; texts, times and the selection are left out.
        return "Bookmark{id=" + id + ", type=" + type + ", start=" + startPos + ", page=" + page
                + ", percent=" + percent + "}";
    }
}
