/*
 * Package-private ordering constants with no fields or methods.
 */
package com.elbelix.myreader.filesystem;

enum Language$Order {

	Before,
	Normal,
	After

}
