/*
 * Base of the scan's file tree: subclasses supply an absolute path and child nodes, and equality
 * and hashing come only from that path. Two separately built nodes for the same path therefore
 * count as one in a set or map.
 */
package com.elbelix.myreader.filesystem;

import java.util.List;

/**
 * A node of the scanned file tree. Two nodes are equal when their absolute paths are equal, so
 * they can be kept in hash sets and maps.
 */
public abstract class FileNode {

    public abstract String getAbsolutePath();

    /**
     * The nodes directly inside this one; empty for a plain file or an unreadable folder.
     */
    public abstract List<FileNode> children();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileNode)) {
            return false;
        }
        String path = getAbsolutePath();
        String other = ((FileNode) o).getAbsolutePath();
        return path == null ? other == null : path.equals(other);
    }

    @Override
    public int hashCode() {
        String path = getAbsolutePath();
        // Hashes the same string equals compares, keeping the two consistent. Nodes with a null
        // path hash to 0 and are equal to each other.
        return path == null ? 0 : path.hashCode();
    }
}
