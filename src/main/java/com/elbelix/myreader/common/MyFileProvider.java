/*
 * Subclasses FileProvider unchanged, inheriting all of its content-URI file sharing.
 */
package com.elbelix.myreader.common;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
