/*
 * Builds the contents tree. addChild makes each child with this item as its parent and a level one
 * deeper, so a root at level 0 gives its top entries level 1. Name, level, offset and parent are
 * fixed. The page, the expanded state and the flat globalIndex can be set later, and the index
 * stays -1 until then.
 */
package com.elbelix.myreader.ui.bookshelf;

import java.util.ArrayList;

/**
 * One entry of a book's contents: a name, its level (1 = top; the root is 0), the 0-based page it
 * starts on (-1 when unknown) and its child entries.
 */
public class TOCItem {
    private final TOCItem parent;
    private final String name;
    private final int level;
    private int page;
    /** Character offset of the entry in the document text. */
    private final int offset;
    private boolean expanded;
    private int globalIndex = -1;
    /**
     * Kept in insertion order; getChild reads it by index and throws on an index out of range.
     */
    private final ArrayList<TOCItem> children = new ArrayList<>();

    public TOCItem(TOCItem parent, String name, int level, int offset, int page) {
        this.parent = parent;
        this.name = name;
        this.level = level;
        this.offset = offset;
        this.page = page;
    }

    public TOCItem addChild(String name, int offset, int page) {
        // The child's level is always this item's level plus one, whatever level the caller passes
        // for others.
        TOCItem child = new TOCItem(this, name, level + 1, offset, page);
        children.add(child);
        return child;
    }

    public int getChildCount() {
        return children.size();
    }

    public TOCItem getChild(int index) {
        return children.get(index);
    }

    public TOCItem getParent() {
        return parent;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getOffset() {
        return offset;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public int getGlobalIndex() {
        return globalIndex;
    }

    public void setGlobalIndex(int globalIndex) {
        this.globalIndex = globalIndex;
    }
}
