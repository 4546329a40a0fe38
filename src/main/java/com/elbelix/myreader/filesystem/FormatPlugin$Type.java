/*
 * Five plugin kinds as plain constants, with no fields or methods.
 */
package com.elbelix.myreader.filesystem;

public enum FormatPlugin$Type {

	ANY,
	JAVA,
	NATIVE,
	EXTERNAL,
	NONE

}
