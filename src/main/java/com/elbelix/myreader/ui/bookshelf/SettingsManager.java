/*
 * Reads and writes reader settings as property files in the app's files folder. Every read
 * combines three sources: the common file, then the built-in defaults for keys it lacks, then the
 * current book's file over both. A write stores only the keys changed since the last read or save,
 * merged into what is on disk at that moment, so the saved snapshot must be updated after every
 * save. The getters read the in-memory settings, which setBookId, loadProperties and each save
 * replace.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.app.Activity;
import android.content.Context;

import com.elbelix.myreader.common.AppLogger;
import com.elbelix.myreader.common.SystemModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores the reader settings in the app's files folder: one file for every book
 * (reader_settings.ini, written by the Settings and Library tabs and by a reader without a
 * known book), one per book for the choices made in the reader (only the keys that differ from
 * the common file), and numbered presets. The reader activity, when given, hears every applied
 * change through applySettingsChange(new, old).
 */
public class SettingsManager {
    static final String SETTINGS_FILE = "reader_settings.ini";

    /**
     * May be null, as the FTP form passes it. Then no change is announced, and setString stores to
     * the common file.
     */
    private final ReaderViewActivity listener;
    private final Context context;
    private SettingsProperties settings;
    /** What was last read or saved; changes are found against it. */
    private SettingsProperties saved;
    /**
     * -1 means no book: reads skip the book file, and book choices go to the common file.
     */
    private int bookId = -1;

    public SettingsManager(ReaderViewActivity listener, Activity activity) {
        this.listener = listener;
        Context ctx = activity != null ? activity : listener;
        // The application context is kept when there is one, so the manager holds no activity.
        // Either argument may be null, but not both, because reading the files needs a context.
        this.context = ctx != null && ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        this.settings = readSettings();
    }

    /** Values used while nothing is stored (the same defaults the callers assume). */
    static SettingsProperties defaults() {
        SettingsProperties props = new SettingsProperties();
        // Roboto (the device's sans-serif) unless the engine offers no such face.
        String[] faces = BookMangler.getFontFaceList();
        // The first face is used unless one matches "Roboto" ignoring case; with no face list at
        // all, the name "Roboto" is used.
        String face = faces != null && faces.length > 0 ? faces[0] : "Roboto";
        for (String f : faces != null ? faces : new String[0]) {
            // A later match replaces an earlier one, so the last match wins.
            if (f.equalsIgnoreCase("Roboto")) {
                face = f;
            }
        }
        props.setProperty("font.face.default", face);
        props.setInt("crengine.font.size", 48);
        props.setInt("crengine.page.margin.left", 20);
        props.setInt("crengine.page.margin.right", 20);
        props.setInt("crengine.page.margin.top", 20);
        props.setInt("crengine.page.margin.bottom", 20);
        props.setInt("crengine.interline.space", 100);
        // The background is stored as decimal text and the font colour as "0x000000";
        // SettingsProperties.getInt reads both forms.
        props.setInt("background.color.default", 0xFCFCFC);
        props.setColor("font.color.default", 0x000000);
        props.setProperty("crengine.page.view.mode", "1");
        props.setBoolean("crengine.night.mode", false);
        return props;
    }

    private File file(String name) {
        return new File(context.getFilesDir(), name);
    }

    private File bookFile() {
        return file("reader_settings_book" + bookId + ".ini");
    }

    private File presetFile(int index) {
        return file("reader_settings_preset" + index + ".ini");
    }

    private static SettingsProperties read(File f) {
        SettingsProperties props = new SettingsProperties();
        // A missing file gives an empty set. A failed read is only logged, and the set is returned
        // anyway.
        if (f != null && f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                props.load(in);
            } catch (Exception e) {
                AppLogger.logWarning(SystemModule.MODULE_READERVIEW_ACTIVITY, "cannot read " + f + ": " + e.getMessage());
            }
        }
        return props;
    }

    private static void write(File f, SettingsProperties props) {
        // A failed write is only logged; persist still updates its snapshot afterwards.
        try (OutputStream out = new FileOutputStream(f)) {
            props.store(out, "reader settings");
        } catch (Exception e) {
            AppLogger.logWarning(SystemModule.MODULE_READERVIEW_ACTIVITY, "cannot write " + f + ": " + e.getMessage());
        }
    }

    private SettingsProperties readCommon() {
        SettingsProperties props = read(file(SETTINGS_FILE));
        // merge keeps what the file holds and adds defaults only for missing keys.
        props.merge(defaults());
        return props;
    }

    /** The common settings with this book's own choices laid over them. */
    private SettingsProperties readSettings() {
        SettingsProperties props = readCommon();
        if (bookId >= 0) {
            // putAll lets the book's values win over both the common file and the defaults.
            props.putAll(read(bookFile()));
        }
        // The snapshot is a separate copy, so edits to the returned set show up as changes in
        // persist.
        saved = new SettingsProperties(props);
        return props;
    }

    /**
     * Writes the keys of props that changed since this manager last read or saved, over the file's
     * current content, so managers held by other screens don't undo each other's changes. Book
     * choices go to the book's file (keeping only keys that differ from the common file).
     */
    private void persist(SettingsProperties props, int preset, boolean bookChoice) {
        SettingsProperties changed = new SettingsProperties();
        // A key absent from saved also differs, so new keys count as changes. A key removed from
        // props is not in changed, so the files keep it.
        for (String key : props.stringPropertyNames()) {
            // Example: saved font size 48 and props 52, with everything else equal, gives a
            // changed set holding only the font size, 52.
            if (!props.getProperty(key).equals(saved.getProperty(key))) {
                changed.setProperty(key, props.getProperty(key));
            }
        }
        if (bookChoice && bookId >= 0) {
            // The common file is read fresh, with defaults, so the comparison below uses what
            // other screens last stored.
            SettingsProperties common = readCommon();
            SettingsProperties own = read(bookFile());
            own.putAll(changed);
            for (String key : own.stringPropertyNames()) {
                // Example: with a common size of 48, a book choice of 52 stays in the book file,
                // while a later choice of 48 is removed from it, so the book follows the common
                // value again.
                if (own.getProperty(key).equals(common.getProperty(key))) {
                    own.remove(key);
                }
            }
            write(bookFile(), own);
        } else {
            // Read without defaults, so only stored keys plus the changes are written back.
            SettingsProperties common = read(file(SETTINGS_FILE));
            common.putAll(changed);
            write(file(SETTINGS_FILE), common);
        }
        if (preset > 0) {
            // A preset is the whole set, not just the changes; 0 or below writes no preset.
            write(presetFile(preset), props);
        }
        // Later saves compare against this, so a key saved now is not written again unless it
        // changes once more.
        saved = new SettingsProperties(props);
    }

    public SettingsProperties newProperties() {
        // A copy: editing it changes nothing until it is passed to a save.
        return new SettingsProperties(settings);
    }

    public SettingsProperties loadProperties() {
        settings = readSettings();
        return newProperties();
    }

    /** The live settings: changes made to it are kept by saveProperties/applySettings. */
    public SettingsProperties getProperties() {
        // Both getters return the held object. saveProperties replaces that object with a copy, so
        // after a save, edits to a set obtained earlier reach the files only through another save.
        return settings;
    }

    public SettingsProperties getSettings() {
        return settings;
    }

    /** Preset n (from 1), or a copy of the current settings when it was never saved. */
    public SettingsProperties getPresetAt(int index) {
        File f = presetFile(index);
        if (!f.exists()) {
            return newProperties();
        }
        SettingsProperties props = read(f);
        // Keys the preset lacks come from the current settings, including this book's choices.
        props.merge(settings);
        return props;
    }

    public void saveProperties(SettingsProperties props, int preset, boolean bookChoice) {
        persist(props, preset, bookChoice);
        // The held settings are a copy, so further edits to props do not reach the getters.
        settings = new SettingsProperties(props);
    }

    /**
     * Stores props (see the class comment; preset > 0 also saves it as that preset) and tells the
     * reader activity, which lays the book out again.
     */
    public void applyProperties(SettingsProperties props, int preset, boolean bookChoice) {
        // The snapshot must be taken before saving, because saving replaces saved with the new
        // values.
        SettingsProperties old = new SettingsProperties(saved);
        saveProperties(props, preset, bookChoice);
        if (listener != null) {
            // The listener gets its own copy of the new settings along with the snapshot of the
            // old ones.
            listener.applySettingsChange(newProperties(), old);
        }
    }

    public void applySettings(SettingsProperties props, int preset, boolean bookChoice) {
        applyProperties(props, preset, bookChoice);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return settings.getInt(key, defaultValue);
    }

    public String getString(String key) {
        return settings.getProperty(key);
    }

    /** Sets one value and stores it (as the reader's own choice when a reader owns this manager). */
    public void setString(String key, String value, boolean notify) {
        SettingsProperties old = new SettingsProperties(saved);
        SettingsProperties props = newProperties();
        props.setProperty(key, value);
        // With a listener, the value is stored as this book's own choice; without one, it goes to
        // the common file. No preset is written.
        saveProperties(props, 0, listener != null);
        if (notify && listener != null) {
            listener.applySettingsChange(newProperties(), old);
        }
    }

    /** Selects the book whose own choices are laid over the common settings (-1: none). */
    public void setBookId(int id) {
        bookId = id;
        // Re-reading also resets the snapshot, so later changes are measured against this book's
        // values.
        settings = readSettings();
    }
}
