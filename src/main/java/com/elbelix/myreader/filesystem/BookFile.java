/*
 * Wraps a java.io.File as a FileNode, so a scan walks the real disk tree; every query goes to the
 * file system at call time. children builds a fresh, unmarked BookFile for each entry on every
 * call, so a mark set on one node does not appear on nodes returned later, though path equality
 * from FileNode still matches them.
 */
package com.elbelix.myreader.filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A file or folder on disk seen by the book scan. The mark tells that the scan picked it as a
 * book file in the current pass.
 */
public class BookFile extends FileNode {
    private final File file;
    private boolean marked = false;

    public BookFile(File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath();
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * Children sorted by name, so a scan visits them in a stable order.
     */
    @Override
    public List<FileNode> children() {
        File[] list = file.listFiles();
        // listFiles gives null for a plain file or an unreadable folder, which becomes an empty
        // list here.
        if (list == null) {
            return Collections.emptyList();
        }
        // File.compareTo orders by path name, with case handled as the platform does.
        Arrays.sort(list);
        List<FileNode> nodes = new ArrayList<>(list.length);
        for (File f : list) {
            nodes.add(new BookFile(f));
        }
        return nodes;
    }
}
