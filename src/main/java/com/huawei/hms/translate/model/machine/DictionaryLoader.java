/*
 * Loads simplified-to-traditional Chinese conversion dictionaries for Hong Kong and Taiwan into
 * two separate converters, each paired with a flag that says whether its load completed.
 */
package com.huawei.hms.translate.model.machine;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class DictionaryLoader {
    /** 香港繁体字典 */
    public DictionaryConverter hkConverter = new DictionaryConverter();
    /** 台湾繁体字典 */
    public DictionaryConverter twConverter = new DictionaryConverter();
    /** 香港繁体是否已经加载过 */
    public boolean hkLoaded = false;
    /** 台湾繁体是否已经加载过 */
    public boolean twLoaded = false;

    /** 加载香港繁体s2t_zhhk */
    public void loadHongKong(Context context) {
        // Each call discards the previous converter and builds a fresh one, so a second call
        // reloads rather than adding to the old data.
        hkConverter = new DictionaryConverter();
        hkConverter.init();
        // The shared base tables come before the Hong Kong tables: script level first, then word
        // level.
        final List<String> simpTrads =
            Arrays.asList(
                "traditionalSimpleTransDict/" + "script/s2t.txt",
                "traditionalSimpleTransDict/" + "script/s2t_zhhk.txt",
                "traditionalSimpleTransDict/" + "word/s2t.txt",
                "traditionalSimpleTransDict/" + "word/s2t_zhhk.txt");
        hkConverter.loadDictionaries(context, simpTrads);
        // Set only after loadDictionaries returns; if it throws, the flag keeps its previous
        // value.
        hkLoaded = true;
    }

    /** 加载台湾繁体s2t_zhtw */
    public void loadTaiwan(Context context) {
        twConverter = new DictionaryConverter();
        twConverter.init();
        final List<String> simpTrads =
            Arrays.asList(
                "traditionalSimpleTransDict/" + "script/s2t.txt",
                "traditionalSimpleTransDict/" + "script/s2t_zhtw.txt",
                "traditionalSimpleTransDict/" + "word/s2t.txt",
                "traditionalSimpleTransDict/" + "word/s2t_zhtw.txt");
        twConverter.loadDictionaries(context, simpTrads);
        twLoaded = true;
    }
}
