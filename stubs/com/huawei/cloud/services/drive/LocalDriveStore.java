// Part of the stand-in for Huawei Drive Kit (not served by any registry here): the Drive's files, kept in a local folder (system property myreader.drive.dir, else <app files>/huawei-drive) so that two runs can share it.
package com.huawei.cloud.services.drive;

import android.content.Context;

import com.huawei.cloud.base.http.FileContent;
import com.huawei.cloud.base.media.MediaHttpDownloader;
import com.huawei.cloud.base.media.MediaHttpUploader;
import com.huawei.cloud.services.drive.model.File;
import com.huawei.cloud.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each Drive file is two entries of the folder: "&lt;id&gt;" (content) and "&lt;id&gt;.properties"
 * (fileName, mimeType, description, favorite, parentFolder).
 */
final class LocalDriveStore {
    /** The setting naming the folder. */
    static final String FOLDER_PROPERTY = "myreader.drive.dir";
    private static final String META_SUFFIX = ".properties";
    private static final String ROOT_CONTAINER = "drive";
    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*(and\\s+)?(\\w+)\\s*(!=|=|contains)\\s*'([^']*)'\\s*", Pattern.CASE_INSENSITIVE);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final java.io.File dir;

    private LocalDriveStore(java.io.File dir) {
        this.dir = dir;
    }

    static LocalDriveStore open(Context context) {
        String path = System.getProperty(FOLDER_PROPERTY);
        java.io.File dir;
        if (path != null && !path.isEmpty()) {
            dir = new java.io.File(path);
        } else {
            dir = new java.io.File(context.getFilesDir(), "huawei-drive");
        }
        dir.mkdirs();
        return new LocalDriveStore(dir);
    }

    synchronized FileList list(String query, String orderBy, int pageSize, String containers, String cursor)
            throws IOException {
        List<String[]> clauses = parseQuery(query);
        List<File> matches = new ArrayList<>();
        for (File file : readAll()) {
            if (inContainers(file, containers) && matches(file, clauses)) {
                matches.add(file);
            }
        }
        sort(matches, orderBy);
        int from = 0;
        if (cursor != null && !cursor.isEmpty()) {
            try {
                from = Integer.parseInt(cursor);
            } catch (NumberFormatException e) {
                throw new IOException("400 Bad Request: invalid cursor " + cursor);
            }
        }
        int size = pageSize > 0 ? pageSize : 100;
        int to = Math.min(matches.size(), from + size);
        FileList page = new FileList();
        page.setFiles(from < to ? new ArrayList<>(matches.subList(from, to)) : new ArrayList<File>());
        page.setNextCursor(to < matches.size() ? String.valueOf(to) : null);
        return page;
    }

    synchronized File create(File metadata, FileContent content, MediaHttpUploader uploader) throws IOException {
        String id;
        do {
            id = newId();
        } while (new java.io.File(dir, id).exists());
        File stored = new File()
                .setId(id)
                .setFileName(metadata == null ? null : metadata.getFileName())
                .setMimeType(metadata == null ? null : metadata.getMimeType())
                .setDescription(metadata == null ? null : metadata.getDescription())
                .setFavorite(metadata == null ? null : metadata.getFavorite())
                .setParentFolder(metadata == null || metadata.getParentFolder() == null
                        ? Collections.singletonList(ROOT_CONTAINER) : metadata.getParentFolder());
        writeContent(id, content, uploader);
        writeMeta(stored);
        return read(id);
    }

    synchronized File update(String id, File metadata, FileContent content, MediaHttpUploader uploader)
            throws IOException {
        File stored = require(id);
        if (metadata != null) {
            if (metadata.getFileName() != null) {
                stored.setFileName(metadata.getFileName());
            }
            if (metadata.getMimeType() != null) {
                stored.setMimeType(metadata.getMimeType());
            }
            if (metadata.getDescription() != null) {
                stored.setDescription(metadata.getDescription());
            }
            if (metadata.getFavorite() != null) {
                stored.setFavorite(metadata.getFavorite());
            }
        }
        if (content != null) {
            writeContent(id, content, uploader);
        }
        writeMeta(stored);
        return read(id);
    }

    void download(String id, MediaHttpDownloader downloader, OutputStream out) throws IOException {
        java.io.File source;
        synchronized (this) {
            require(id);
            source = new java.io.File(dir, id);
        }
        downloader.download(source, out);
    }

    synchronized void delete(String id) throws IOException {
        require(id);
        new java.io.File(dir, id + META_SUFFIX).delete();
        new java.io.File(dir, id).delete();
    }

    private File require(String id) throws IOException {
        File file = id == null ? null : read(id);
        if (file == null) {
            throw new IOException("404 Not Found: file " + id);
        }
        return file;
    }

    private void writeContent(String id, FileContent content, MediaHttpUploader uploader) throws IOException {
        java.io.File target = new java.io.File(dir, id);
        if (content == null || content.getFile() == null) {
            new FileOutputStream(target).close();
            return;
        }
        if (!content.getFile().exists()) {
            throw new IOException("upload content not found: " + content.getFile());
        }
        (uploader != null ? uploader : new MediaHttpUploader()).upload(content, target);
    }

    private void writeMeta(File file) throws IOException {
        Properties props = new Properties();
        putIfSet(props, "fileName", file.getFileName());
        putIfSet(props, "mimeType", file.getMimeType());
        putIfSet(props, "description", file.getDescription());
        if (file.getFavorite() != null) {
            props.setProperty("favorite", String.valueOf(file.getFavorite()));
        }
        if (file.getParentFolder() != null) {
            props.setProperty("parentFolder", String.join(",", file.getParentFolder()));
        }
        java.io.File tmp = new java.io.File(dir, file.getId() + META_SUFFIX + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            props.store(out, "Drive file");
        }
        if (!tmp.renameTo(new java.io.File(dir, file.getId() + META_SUFFIX))) {
            tmp.delete();
            throw new IOException("cannot write metadata of " + file.getId());
        }
    }

    private static void putIfSet(Properties props, String key, String value) {
        if (value != null) {
            props.setProperty(key, value);
        }
    }

    private File read(String id) {
        java.io.File meta = new java.io.File(dir, id + META_SUFFIX);
        java.io.File content = new java.io.File(dir, id);
        if (!meta.isFile() || !content.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(meta)) {
            props.load(in);
        } catch (IOException e) {
            return null;
        }
        String favorite = props.getProperty("favorite");
        String parents = props.getProperty("parentFolder");
        return new File()
                .setId(id)
                .setFileName(props.getProperty("fileName"))
                .setMimeType(props.getProperty("mimeType"))
                .setDescription(props.getProperty("description"))
                .setFavorite(favorite == null ? null : Boolean.valueOf(favorite))
                .setParentFolder(parents == null ? null : Arrays.asList(parents.split(",")))
                .setSize(content.length());
    }

    private List<File> readAll() {
        List<File> files = new ArrayList<>();
        String[] names = dir.list();
        if (names == null) {
            return files;
        }
        for (String name : names) {
            if (name.endsWith(META_SUFFIX)) {
                File file = read(name.substring(0, name.length() - META_SUFFIX.length()));
                if (file != null) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private static boolean inContainers(File file, String containers) {
        if (containers == null || containers.isEmpty()) {
            return true;
        }
        List<String> parents = file.getParentFolder();
        if (parents == null) {
            return false;
        }
        for (String container : containers.split(",")) {
            if (parents.contains(container.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Clauses "field op 'value'" joined by "and"; op is =, != or contains. */
    private static List<String[]> parseQuery(String query) throws IOException {
        List<String[]> clauses = new ArrayList<>();
        if (query == null) {
            return clauses;
        }
        Matcher matcher = CLAUSE.matcher(query);
        int pos = 0;
        while (pos < query.length() && !query.substring(pos).trim().isEmpty()) {
            matcher.region(pos, query.length());
            boolean joined = clauses.isEmpty() ? false : true;
            if (!matcher.lookingAt() || (matcher.group(1) != null) != joined) {
                throw new IOException("400 Bad Request: invalid query " + query);
            }
            String field = matcher.group(2);
            // Only fileName and mimeType clauses, joined by "and" with =, != or contains, are
            // accepted here, and anything else fails with a 400 IOException. The real Drive query
            // language accepts more, such as the "'<id>' in parentFolder" form.
            if (!"fileName".equals(field) && !"mimeType".equals(field)) {
                throw new IOException("400 Bad Request: unknown field " + field);
            }
            clauses.add(new String[]{field, matcher.group(3).toLowerCase(Locale.ROOT), matcher.group(4)});
            pos = matcher.end();
        }
        return clauses;
    }

    private static boolean matches(File file, List<String[]> clauses) {
        for (String[] clause : clauses) {
            String actual = "fileName".equals(clause[0]) ? file.getFileName() : file.getMimeType();
            if (actual == null) {
                actual = "";
            }
            boolean ok;
            switch (clause[1]) {
                case "=":
                    ok = actual.equals(clause[2]);
                    break;
                case "!=":
                    ok = !actual.equals(clause[2]);
                    break;
                default:
                    ok = actual.contains(clause[2]);
                    break;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** "fileName" or "fileName desc"; nothing keeps the folder's order. */
    private static void sort(List<File> files, String orderBy) throws IOException {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        String[] parts = orderBy.trim().split("\\s+");
        // Only fileName, optionally followed by asc or desc, is accepted as a sort key here, and
        // anything else fails with a 400 IOException. The real service also sorts by other file
        // fields.
        if (!"fileName".equals(parts[0]) || parts.length > 2
                || (parts.length == 2 && !"desc".equalsIgnoreCase(parts[1]) && !"asc".equalsIgnoreCase(parts[1]))) {
            throw new IOException("400 Bad Request: invalid orderBy " + orderBy);
        }
        Comparator<File> byName = new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                String x = a.getFileName() == null ? "" : a.getFileName();
                String y = b.getFileName() == null ? "" : b.getFileName();
                int c = x.compareTo(y);
                return c != 0 ? c : a.getId().compareTo(b.getId());
            }
        };
        Collections.sort(files, parts.length == 2 && "desc".equalsIgnoreCase(parts[1])
                ? Collections.reverseOrder(byName) : byName);
    }

    private static String newId() {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        StringBuilder id = new StringBuilder("F");
        for (byte b : bytes) {
            id.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return id.toString();
    }
}
