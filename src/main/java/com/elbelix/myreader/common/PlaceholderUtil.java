/*
 * A final class with no fields or methods.
 */
package com.elbelix.myreader.common;

public final class PlaceholderUtil {


}
