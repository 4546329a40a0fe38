/*
 * Keeps settings as Properties text while letting callers set and get ints, colours and flags.
 * Writers store one fixed form per type, while the getters parse loosely and fall back to the
 * caller's default on text they do not recognise. The copy constructor and merge are how
 * SettingsManager makes snapshots and fills gaps from defaults.
 */
package com.elbelix.myreader.ui.bookshelf;

import java.util.Properties;

/**
 * Reader settings as text values (the engine's property form). Numbers are kept in decimal,
 * colours as "0xRRGGBB" and flags as "1"/"0"; the getters read any of these forms back, so a value
 * written by one caller as a string ("1") reads back as a flag or a number for another.
 */
public class SettingsProperties extends Properties {

    public SettingsProperties() {
        super();
    }

    public SettingsProperties(Properties src) {
        super();
        if (src != null) {
            // Only entries whose key and value are both strings are copied.
            for (String key : src.stringPropertyNames()) {
                put(key, src.getProperty(key));
            }
        }
    }

    @Override
    public synchronized Object setProperty(String key, String value) {
        // A null key is ignored and a null value removes the key, where Properties itself would
        // throw a NullPointerException.
        if (key == null) {
            return null;
        }
        if (value == null) {
            return remove(key);
        }
        return super.setProperty(key, value);
    }

    public void setInt(String key, int value) {
        setProperty(key, String.valueOf(value));
    }

    public void setColor(String key, int color) {
        // Example: 0xFCFCFC gives "0xFCFCFC"; the mask drops any alpha, so 0xFF000000 gives
        // "0x000000".
        setProperty(key, String.format("0x%06X", color & 0xFFFFFF));
    }

    public void setBoolean(String key, boolean value) {
        setProperty(key, value ? "1" : "0");
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim().toLowerCase();
        // Case and surrounding spaces are ignored; any other text, such as "2", gives the default.
        if (value.equals("1") || value.equals("true") || value.equals("yes") || value.equals("on")) {
            return true;
        }
        if (value.equals("0") || value.equals("false") || value.equals("no") || value.equals("off")) {
            return false;
        }
        return defaultValue;
    }

    public boolean getBool(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return parseInt(getProperty(key), defaultValue);
    }

    /**
     * Decimal, "0x"/"#" hexadecimal, or a flag ("true" is 1, "false" is 0).
     */
    static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String v = value.trim();
        try {
            if (v.startsWith("0x") || v.startsWith("0X")) {
                // Parsed as a long and cut to int, so "0xFFFFFFFF" gives -1 and a colour with
                // alpha keeps its bits; likewise "#FF0000" below gives 16711680.
                return (int) Long.parseLong(v.substring(2), 16);
            }
            if (v.startsWith("#")) {
                return (int) Long.parseLong(v.substring(1), 16);
            }
            if (v.equalsIgnoreCase("true")) {
                return 1;
            }
            if (v.equalsIgnoreCase("false")) {
                return 0;
            }
            // Decimal text outside the int range, or any other text that cannot be parsed, throws
            // here and yields the default.
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Adds every key of other that this set lacks; keys already here keep their values.
     */
    public void merge(SettingsProperties other) {
        if (other == null) {
            return;
        }
        for (String key : other.stringPropertyNames()) {
            // Only missing keys are filled, so values already here always win over the other set.
            if (getProperty(key) == null) {
                setProperty(key, other.getProperty(key));
            }
        }
    }
}
