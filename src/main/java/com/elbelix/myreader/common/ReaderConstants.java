/*
 * A final class that declares no members, so it holds no values.
 */
package com.elbelix.myreader.common;

public final class ReaderConstants {
}
