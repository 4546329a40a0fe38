// Stand-in for Huawei Drive Kit's MediaHttpDownloader (not served by any registry here): copies a file of the local Drive folder to the caller's stream, in chunks, reporting progress.
package com.huawei.cloud.base.media;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class MediaHttpDownloader {
    private int chunkSize = 1024 * 1024;
    private long firstByte = 0;
    private long lastByte = -1;
    private boolean rangeSet;
    private boolean directDownloadEnabled;
    private MediaHttpDownloaderProgressListener progressListener;
    private long downloaded;
    private long total;
    private boolean done;

    public MediaHttpDownloader setChunkSize(int chunkSize) {
        if (chunkSize > 0) {
            this.chunkSize = chunkSize;
        }
        return this;
    }

    /** Bytes first..last (inclusive) are fetched; last below first means an empty range. */
    public MediaHttpDownloader setContentRange(long first, long last) {
        this.firstByte = first;
        this.lastByte = last;
        this.rangeSet = true;
        return this;
    }

    public MediaHttpDownloader setDirectDownloadEnabled(boolean directDownloadEnabled) {
        this.directDownloadEnabled = directDownloadEnabled;
        return this;
    }

    public MediaHttpDownloader setProgressListener(MediaHttpDownloaderProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    /** Share of the range received, 0..1 (an empty range counts as received once done). */
    public double getProgress() {
        if (total <= 0) {
            return done ? 1.0 : 0.0;
        }
        return (double) downloaded / total;
    }

    /**
     * Copies the range of source to out. A direct download reports once at the end; otherwise a
     * report also follows every chunk. The stream is flushed, not closed.
     */
    public void download(File source, OutputStream out) throws IOException {
        long length = source.length();
        long first = rangeSet ? Math.max(0, firstByte) : 0;
        long last = rangeSet ? Math.min(lastByte, length - 1) : length - 1;
        total = last >= first ? last - first + 1 : 0;
        downloaded = 0;
        done = false;
        byte[] buffer = new byte[Math.min(chunkSize, 64 * 1024)];
        long sinceReport = 0;
        try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
            in.seek(first);
            while (downloaded < total) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, total - downloaded));
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
                downloaded += read;
                sinceReport += read;
                if (!directDownloadEnabled && sinceReport >= chunkSize && downloaded < total) {
                    sinceReport = 0;
                    out.flush();
                    report();
                }
            }
        }
        out.flush();
        if (downloaded < total) {
            throw new IOException("download ended at byte " + (first + downloaded) + " of " + (first + total));
        }
        done = true;
        report();
    }

    private void report() throws IOException {
        if (progressListener != null) {
            progressListener.progressChanged(this);
        }
    }
}
