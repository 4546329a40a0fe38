/*
 * Two block kinds, each holding a fixed int code: 0 and 1.
 */
package com.elbelix.myreader.filesystem;

public enum BlockTypes {
	BLOCK_LZ(0),
	BLOCK_PPM(1);

	private int value;

	private BlockTypes(int value) {
		this.value = value;
	}
}
