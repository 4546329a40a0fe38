/*
 * Helpers for file work on Android: download a URL to a local path on a background thread, test,
 * size, delete and write files, and share a file through a chooser. downloadFile picks the HTTP or
 * HTTPS routine by URL prefix and runs it on a new thread, so the caller gets no result or error
 * back. Both download routines read the whole response into memory with readStreamBytes before
 * writing it to disk. writeBytes either overwrites a file or appends to it.
 */
package com.elbelix.myreader.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.huawei.agconnect.apms.instrument.Instrumented;
import com.huawei.agconnect.apms.instrument.URLConnectionInstrumentation;
import com.elbelix.myreader.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

@Instrumented
public class FileUtils2 {

    public static void downloadFile(final String urlFile, final String saveAs) {
        urlFile.toLowerCase();
        if (urlFile.startsWith("https://")) {
            Thread thread = new Thread("FileUtils.DownloadFile") {
                public void run() {
                    try {
                        downloadHttps(urlFile, saveAs);
                    } catch (Throwable e) {
                    }
                }
            };
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        } else if (urlFile.startsWith("http://")) {
            Thread thread = new Thread("FileUtils.DownloadFile") {
                public void run() {
                    try {
                        downloadHttp(urlFile, saveAs);
                    } catch (Throwable e) {
                    }
                }
            };
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    /**
     * Returns true only when the path names an existing regular file and the delete succeeds;
     * directories and missing paths give false.
     */
    public static boolean deleteFile(String fileName) {
        boolean _flag = false;
        File file = new File(fileName);
        if (file.isFile() && file.exists()) {
            _flag = file.delete();
        }
        return _flag;
    }

    /**
     * Unlike downloadHttps, IOExceptions propagate, here to the thread in downloadFile, which
     * discards them. Timeouts are 3000 ms to connect and 1000 ms for each read.
     */
    private static void downloadHttp(String urlFile, String saveAs) throws IOException {
        URL url = new URL(urlFile);
        HttpURLConnection connection = (HttpURLConnection) URLConnectionInstrumentation.openConnection(url.openConnection());
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "com.elbelix.myreader");
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(1000);
        connection.setDoInput(true);

        // On a 200 response the body is written to saveAs, replacing any file already there.
        if (200 == connection.getResponseCode()) {
            InputStream is = connection.getInputStream();
            byte[] bs = readStreamBytes(is);
            File file = new File(saveAs);
            FileOutputStream output = new FileOutputStream(file);
            output.write(bs);
            output.close();
            if (is != null) {
                is.close();
            }
        }

        InputStream is = connection.getInputStream();
        byte[] bs = readStreamBytes(is);
        if (!FileUtils2.fileExists(saveAs)) {
            File file = new File(saveAs);
            FileOutputStream output = new FileOutputStream(file);
            output.write(bs);
            output.close();
        }

        if (is != null) {
            is.close();
        }
    }

    /**
     * Writes only on a 200 response and only when saveAs does not already exist, so an earlier
     * download is kept. IOExceptions are printed, not thrown.
     */
    public static void downloadHttps(String urlFile, String saveAs) {
        try {
            URL url = new URL(urlFile);
            HttpsURLConnection connection = (HttpsURLConnection) URLConnectionInstrumentation.openConnection(url.openConnection());
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "com.elbelix.myreader");
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(1000);
            connection.setDoInput(true);
            if (200 == connection.getResponseCode()) {
                InputStream is = connection.getInputStream();
                byte[] bs = readStreamBytes(is);
                if (!FileUtils2.fileExists(saveAs)) {
                    File file = new File(saveAs);
                    FileOutputStream output = new FileOutputStream(file);
                    output.write(bs);
                    output.close();
                }
                if (is != null) {
                    is.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean fileExists(String fileName) {
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * Returns false and does nothing when the activity is null, destroyed or finishing; otherwise
     * it opens a chooser and returns true.
     */
    public static boolean shareFile(Activity activity, String filePn) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return false;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        File file = new File(filePn);
        // The authority is the package name plus ".myfileprovider" and must match a provider
        // declared for the app, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".myfileprovider", file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        Intent chooser = Intent.createChooser(shareIntent, activity.getResources().getString(R.string.export_options));
        activity.startActivity(chooser);
        return true;
    }

    /**
     * File.length gives 0 for a missing file, so 0 does not prove the file exists.
     */
    public static long getFileLength(String n) {
        File f = new File(n);
        return f.length();
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, so the whole body is held in
     * memory. The caller still owns the stream and closes it.
     */
    private static byte[] readStreamBytes(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }

    /**
     * With append true, a RandomAccessFile seeks to the current length and writes there, so 5
     * bytes added to a 10-byte file give 15 bytes. With append false, FileOutputStream truncates
     * first. I/O errors are dropped without any report.
     */
    public static void writeBytes(byte[] bs, String fileName, boolean append) {
        File file = new File(fileName);
        FileOutputStream out = null;
        RandomAccessFile raFile = null;
        try {
            if (append) {
                raFile = new RandomAccessFile(file, "rw");
                raFile.seek(file.length());
                raFile.write(bs);
            } else {
                out = new FileOutputStream(file);
                out.write(bs);
                out.flush();
            }
        } catch (IOException e) {
            e.getMessage();
        } finally {
            try {
                if (raFile != null) {
                    raFile.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.getMessage();
            }
        }
    }
}
