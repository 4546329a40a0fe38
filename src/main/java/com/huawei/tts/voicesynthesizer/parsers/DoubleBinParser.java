/*
 * Turns a byte stream into an array of doubles. readAll first reads the whole stream into memory,
 * so getValues can size the result from the exact byte count before decoding.
 */
package com.huawei.tts.voicesynthesizer.parsers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DoubleBinParser {

    /**
     * Reads big-endian 8-byte doubles; the array length is the total byte count divided by 8,
     * so 24 bytes give three values.
     */
    public double[] getValues(InputStream inputStream) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readAll(inputStream)));
        double[] features = new double[dataInputStream.available() / 8];
        int i = 0;
        // ByteArrayInputStream reports exactly the bytes left, so the loop ends when the buffer is
        // used up. If the length is not a multiple of 8, the trailing partial value ends in an
        // EOFException.
        while (dataInputStream.available() > 0) {
            features[i] = dataInputStream.readDouble();
            i++;
        }
        return features;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
