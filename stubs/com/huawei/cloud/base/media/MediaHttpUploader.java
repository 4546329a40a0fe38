// Stand-in for Huawei Drive Kit's MediaHttpUploader (not served by any registry here): copies an upload's content into the local Drive folder, reporting progress.
package com.huawei.cloud.base.media;

import com.huawei.cloud.base.http.FileContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaHttpUploader {
    /** Chunk of a resumable (non-direct) upload. */
    private static final int CHUNK_SIZE = 1024 * 1024;

    private boolean directUploadEnabled = true;
    private MediaHttpUploaderProgressListener progressListener;
    private long uploaded;
    private long total;
    private boolean done;

    public MediaHttpUploader setDirectUploadEnabled(boolean directUploadEnabled) {
        this.directUploadEnabled = directUploadEnabled;
        return this;
    }

    public MediaHttpUploader setProgressListener(MediaHttpUploaderProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    /** Share of the content sent, 0..1 (an empty file counts as sent once done). */
    public double getProgress() {
        if (total <= 0) {
            return done ? 1.0 : 0.0;
        }
        return (double) uploaded / total;
    }

    /**
     * Writes the content to target. A direct upload reports once at the end; a resumable one also
     * after every chunk.
     */
    public void upload(FileContent content, File target) throws IOException {
        File source = content.getFile();
        total = source.length();
        uploaded = 0;
        done = false;
        byte[] buffer = new byte[64 * 1024];
        long sinceReport = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                uploaded += read;
                sinceReport += read;
                if (!directUploadEnabled && sinceReport >= CHUNK_SIZE && uploaded < total) {
                    sinceReport = 0;
                    report();
                }
            }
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
