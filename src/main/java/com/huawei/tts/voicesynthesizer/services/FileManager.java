/*
 * Reads a whole file, given by absolute path, as raw bytes or as text.
 */
package com.huawei.tts.voicesynthesizer.services;

import java.io.IOException;

public interface FileManager {

    byte[] readFileAsByteArray(String absolutePath) throws IOException;

    String readFileAsString(String absolutePath) throws IOException;
}
