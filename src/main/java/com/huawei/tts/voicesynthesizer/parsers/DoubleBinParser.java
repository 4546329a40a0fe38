package com.huawei.tts.voicesynthesizer.parsers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DoubleBinParser {

    /**
     * Reads big-endian 8-byte doubles; the array length is the available byte count divided by 8,
     * so 24 bytes give three values.
     */
    public double[] getValues(InputStream inputStream) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        double[] features = new double[dataInputStream.available() / 8];
        int i = 0;
        while (dataInputStream.available() > 0) {
            features[i] = dataInputStream.readDouble();
            i++;
        }
        return features;
    }
}
