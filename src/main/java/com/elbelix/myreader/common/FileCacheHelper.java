package com.elbelix.myreader.common;

/**
 * The same file helpers as FileUtils2 under the name other files use; every method is FileUtils2's.
 */
public class FileCacheHelper extends FileUtils2 {
}
