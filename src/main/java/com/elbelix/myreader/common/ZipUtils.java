/*
 * Packs one file, or the plain files directly inside a folder, into a flat zip, and unpacks a zip
 * into a folder. Both copy with blocking streams through a 64 KB buffer and share no state.
 * Argument problems are reported by a false or null return; read and write failures surface as
 * IOException.
 */
package com.elbelix.myreader.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip helpers for the files exchanged with the cloud (for example readstats.xml in readstats.zip).
 */
public class ZipUtils {

    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Packs srcFile into a new zip at zipPath, as one entry at the root named like the file (a
     * folder gives one root entry per file it holds). An old zipPath is replaced. Returns false
     * when srcFile does not exist.
     */
    public static boolean zipFile(String srcFile, String zipPath) throws IOException {
        if (srcFile == null || zipPath == null) {
            return false;
        }
        File src = new File(srcFile);
        if (!src.exists()) {
            return false;
        }
        File zip = new File(zipPath);
        File parent = zip.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked; if it fails, opening the zip below throws instead.
            parent.mkdirs();
        }
        List<File> files = new ArrayList<>();
        if (src.isDirectory()) {
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Subfolders are skipped, and so is the zip itself when it is written inside
                    // the folder being packed, so the output never packs itself. An empty folder
                    // still gives true and a zip with no entries.
                    if (child.isFile() && !child.getAbsolutePath().equals(zip.getAbsolutePath())) {
                        files.add(child);
                    }
                }
            }
        } else {
            files.add(src);
        }
        // FileOutputStream truncates an existing zip. try-with-resources closes the stream, which
        // writes the zip's closing directory, even when a copy throws.
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)))) {
            byte[] buffer = new byte[BUFFER_SIZE];
            for (File file : files) {
                // The entry name is only the file name, so no folder structure is stored and
                // unpacking puts every file straight into the target folder.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
                out.closeEntry();
            }
        }
        return true;
    }

    /**
     * Extracts every entry of zipPath into destDir (created when missing), replacing files of the
     * same name, and returns the paths written. Returns null when zipPath does not exist. An entry
     * that would land outside destDir is refused with an IOException.
     */
    public static List<String> unzipFile(String zipPath, String destDir) throws IOException {
        // A missing zip, or a path naming a folder, gives null rather than an exception.
        if (zipPath == null || destDir == null || !new File(zipPath).isFile()) {
            return null;
        }
        File dest = new File(destDir);
        if (!dest.exists() && !dest.mkdirs()) {
            throw new IOException("cannot create " + destDir);
        }
        // The trailing separator keeps a sibling such as "/data/out2/x" from passing as inside
        // "/data/out". Canonical paths resolve ".." so an entry like "../x" is caught.
        String destRoot = dest.getCanonicalPath() + File.separator;
        List<String> written = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)))) {
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(dest, entry.getName());
                if (!target.getCanonicalPath().startsWith(destRoot)) {
                    // Files written for earlier entries stay on disk when a later entry is
                    // refused.
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    // Folder entries are created but not added to the returned list.
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                    int read;
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies only this entry.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
                // The path is built from destDir as given, not its canonical form.
                written.add(target.getPath());
            }
        }
        return written;
    }
}
