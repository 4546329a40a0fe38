// Stand-in for Huawei offline translation's DictionaryConverter (not served by any registry here): loads simplified-to-traditional tables from assets, as DictionaryLoader calls it.
package com.huawei.hms.translate.model.machine;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DictionaryConverter {
    private final Map<String, String> table = new HashMap<>();

    public void init() {
        table.clear();
    }

    /**
     * Reads each asset in order; a line is "source<TAB>target [alternatives…]" and a later table
     * overrides an earlier one for the same source. A missing asset is skipped.
     */
    public void loadDictionaries(Context context, List<String> assetPaths) {
        if (context == null || assetPaths == null) {
            return;
        }
        for (String path : assetPaths) {
            try (InputStream in = context.getAssets().open(path);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split("\t");
                    if (parts.length >= 2 && !parts[0].isEmpty()) {
                        String target = parts[1].trim().split(" ")[0];
                        if (!target.isEmpty()) {
                            table.put(parts[0], target);
                        }
                    }
                }
            } catch (IOException e) {
                // not shipped with this app
            }
        }
    }
}
