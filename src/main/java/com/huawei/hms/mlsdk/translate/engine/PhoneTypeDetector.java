/*
 * Classifies the device as "mix" or "f32" from the CPU part value in /proc/cpuinfo.
 * detectPhoneType scans the file line by line, and only the first line containing "CPU part"
 * decides: its value after the colon is looked up in a fixed set of four part values. A missing
 * file, a read error, no such line or a line without a value all give "f32". The three stream
 * layers are closed in finally, outermost first.
 */
package com.huawei.hms.mlsdk.translate.engine;

import com.huawei.hms.ml.common.utils.SmartLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class PhoneTypeDetector {
    /**
     * Values as they appear after the colon in cpuinfo; they are compared after trimming.
     */
    private static Set<String> SUPPORTED_CPU_PARTS = new HashSet();

    static {
        SUPPORTED_CPU_PARTS.add("0xd05");
        SUPPORTED_CPU_PARTS.add("0xd0a");
        SUPPORTED_CPU_PARTS.add("0xd40");
        SUPPORTED_CPU_PARTS.add("0xd41");
    }

    /**
     * get phone type from the first "CPU part" entry of /proc/cpuinfo
     *
     * @return "mix" for a listed CPU part, otherwise "f32"
     */
    public static String detectPhoneType() {
        File file = new File("/proc/cpuinfo");
        if (!file.exists()) {
            return "f32";
        }
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader);
            String readLine;
            while ((readLine = bufferedReader.readLine()) != null) {
                // Returns at the first match, so later "CPU part" lines for other cores are never
                // read.
                if (readLine.contains("CPU part")) {
                    String[] split = readLine.trim().split(":");
                    // split drops trailing empty strings, so "CPU part:" yields one element and
                    // ends here.
                    if (split.length < 2) {
                        return "f32";
                    }
                    // For "CPU part\t: 0xd05", trimming and splitting gives " 0xd05" at index 1,
                    // which trims to a listed value.
                    if (SUPPORTED_CPU_PARTS.contains(split[1].trim())) {
                        return "mix";
                    }
                    return "f32";
                }
            }
            return "f32";
        } catch (IOException e) {
            SmartLog.e("MLLocalModelManager", "getPhoneType get stream failed: " + e.getMessage());
            return "f32";
        } finally {
            closeStreams(bufferedReader, inputStreamReader, fileInputStream);
        }
    }

    /**
     * Each close has its own try, so a failure on one is logged and the others still run; a null
     * stands for a layer never created when opening failed part-way.
     */
    private static void closeStreams(BufferedReader bufferedReader, InputStreamReader inputStreamReader, InputStream inputStream) {
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                SmartLog.e("MLLocalModelManager", "getPhoneType close stream failed: " + e.getMessage());
            }
        }
        if (inputStreamReader != null) {
            try {
                inputStreamReader.close();
            } catch (IOException e2) {
                SmartLog.e("MLLocalModelManager", "getPhoneType close stream failed: " + e2.getMessage());
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e3) {
                SmartLog.e("MLLocalModelManager", "getPhoneType close stream failed: " + e3.getMessage());
            }
        }
    }
}
