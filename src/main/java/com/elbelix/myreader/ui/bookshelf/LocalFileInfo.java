package com.elbelix.myreader.ui.bookshelf;

/**
 * lastModified stays -1 and count stays 0 until set. The no-argument constructor uses an empty
 * path.
 */
public class LocalFileInfo {
	/** The path. */
	public String path;
	/** The last modified. */
	public long lastModified = -1;
	/** The count. */
	public int count = 0;

	public LocalFileInfo(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/** The catalog name, which this record keeps in path. */
	public String getName() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public LocalFileInfo() {
		this.path = "";
	}
}
