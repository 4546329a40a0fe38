/*
 * Static helpers for a map lookup with a fallback and for reading whole files. The lookup tells a
 * key mapped to null apart from an absent key. Both readers log IOExceptions through Log instead
 * of throwing and return whatever they hold at that point.
 */
package com.huawei.texttospeech.frontend.services.utils;

import com.huawei.tts.voicesynthesizer.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileUtils {
    public static final String TAG = "FileUtils";

    /**
     * A present key returns its value even when that value is null; the default is returned only
     * when the key is absent. containsKey runs only after get returns null.
     */
    public static <K, V> V getOrDefault(Map<? extends K, ? extends V> dictionary, K key, V
            defaultValue) {
        V getResult = dictionary.get(key);
        if (getResult != null || dictionary.containsKey(key)) {
            return getResult;
        }

        return defaultValue;
    }

    /**
     * Same body as getOrDefault, so both return identical results for the same arguments.
     */
    public static <K, V> V getOrDefaultOne(Map<? extends K, ? extends V> dictionary, K key, V defaultValue) {
        V getResult = dictionary.get(key);
        if (getResult != null || dictionary.containsKey(key)) {
            return getResult;
        }

        return defaultValue;
    }

    public static byte[] readFile(String filePath) {
        byte[] buffer = new byte[0];
        InputStream reader = null;
        try {
            File file = new File(filePath);
            reader = new FileInputStream(file);
            // The buffer is sized from available() and filled by a single read call. A missing
            // file leaves the zero-length array to be returned.
            buffer = new byte[reader.available()];
            reader.read(buffer);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file not exist");
        } catch (IOException e) {
            Log.e(TAG, "readFile IOException");
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "reader close fail");
            }
        }
        return buffer;
    }

    /**
     * read file and returns data in the file line by line.
     *
     * @param filePath path of the file
     * @return lines collection of the file
     */
    public static List<String> readFileByLines(String filePath) {
        File file = new File(filePath);
        String lineString;
        List<String> lines = new ArrayList<>();
        BufferedReader reader = null;
        try {
            // Lines are stored without their terminators. On an IOException the lines collected so
            // far are returned.
            reader = new BufferedReader(new FileReader(file));
            while ((lineString = reader.readLine()) != null) {
                lines.add(lineString);
            }
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "file not exist");
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "reader close fail");
            }
        }
        return lines;
    }
}
