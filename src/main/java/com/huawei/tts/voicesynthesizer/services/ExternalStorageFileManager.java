/*
 * Implements FileManager by reading a whole file at an absolute path through FileUtils.readFile;
 * the string variant decodes those same bytes.
 */
package com.huawei.tts.voicesynthesizer.services;

import com.huawei.texttospeech.frontend.services.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class ExternalStorageFileManager implements FileManager{

    @Override
    public byte[] readFileAsByteArray(String absolutePath) throws IOException {
        new File(absolutePath);
        return FileUtils.readFile(absolutePath);
    }

    @Override
    public String readFileAsString(String absolutePath) throws IOException {
        // Decodes with the platform default charset.
        return new String(readFileAsByteArray(absolutePath));
    }
}
