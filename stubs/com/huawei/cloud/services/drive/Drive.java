// Stand-in for Huawei Drive Kit's Drive client (not served by any registry here): the calls the app makes (about, list, create, update, get with media download, delete), served from a local folder (see LocalDriveStore).
package com.huawei.cloud.services.drive;

import android.content.Context;

import com.huawei.cloud.base.auth.DriveCredential;
import com.huawei.cloud.base.http.FileContent;
import com.huawei.cloud.base.media.MediaHttpDownloader;
import com.huawei.cloud.base.media.MediaHttpUploader;
import com.huawei.cloud.services.drive.model.File;
import com.huawei.cloud.services.drive.model.FileList;

import java.io.IOException;
import java.io.OutputStream;

public class Drive {
    private final DriveCredential credential;
    private final LocalDriveStore store;

    private Drive(DriveCredential credential, LocalDriveStore store) {
        this.credential = credential;
        this.store = store;
    }

    public About about() {
        return new About();
    }

    public Files files() {
        return new Files();
    }

    /** Every request needs a credential with an access token, as the service does. */
    private void checkAuthorized() throws IOException {
        if (credential == null || credential.getAccessToken() == null || credential.getAccessToken().isEmpty()) {
            throw new IOException("401 Unauthorized: no access token");
        }
    }

    public static class Builder {
        private final DriveCredential credential;
        private final Context context;

        public Builder(DriveCredential credential, Context context) {
            this.credential = credential;
            this.context = context;
        }

        public Drive build() {
            return new Drive(credential, LocalDriveStore.open(context));
        }
    }

    public class About {
        public Get get() {
            return new Get();
        }

        public class Get {
            /**
             * The name and value are ignored here, while in the real Drive Kit client set adds
             * them to the request as a parameter, such as the fields to return.
             */
            public Get set(String name, Object value) {
                return this;
            }

            /** This Drive asks for no app update. */
            public com.huawei.cloud.services.drive.model.About execute() throws IOException {
                checkAuthorized();
                return new com.huawei.cloud.services.drive.model.About().set("needUpdate", Boolean.FALSE);
            }
        }
    }

    public class Files {
        public List list() {
            return new List();
        }

        public Create create(File metadata, FileContent content) {
            return new Create(metadata, content);
        }

        public Update update(String fileId, File metadata, FileContent content) {
            return new Update(fileId, metadata, content);
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public Delete delete(String fileId) {
            return new Delete(fileId);
        }

        public class List {
            private String queryParam;
            private String orderBy;
            private int pageSize;
            private String containers;
            private String cursor;

            public List setQueryParam(String queryParam) {
                this.queryParam = queryParam;
                return this;
            }

            public List setOrderBy(String orderBy) {
                this.orderBy = orderBy;
                return this;
            }

            public List setPageSize(int pageSize) {
                this.pageSize = pageSize;
                return this;
            }

            public List setContainers(String containers) {
                this.containers = containers;
                return this;
            }

            /** All fields of each file are always returned. */
            public List setFields(String fields) {
                return this;
            }

            public List setCursor(String cursor) {
                this.cursor = cursor;
                return this;
            }

            public String getCursor() {
                return cursor;
            }

            public FileList execute() throws IOException {
                checkAuthorized();
                return store.list(queryParam, orderBy, pageSize, containers, cursor);
            }
        }

        public class Create {
            private final File metadata;
            private final FileContent content;
            private final MediaHttpUploader uploader = new MediaHttpUploader();

            Create(File metadata, FileContent content) {
                this.metadata = metadata;
                this.content = content;
            }

            public MediaHttpUploader getMediaHttpUploader() {
                return uploader;
            }

            public File execute() throws IOException {
                checkAuthorized();
                return store.create(metadata, content, uploader);
            }
        }

        public class Update {
            private final String fileId;
            private final File metadata;
            private final FileContent content;
            private final MediaHttpUploader uploader = new MediaHttpUploader();

            Update(String fileId, File metadata, FileContent content) {
                this.fileId = fileId;
                this.metadata = metadata;
                this.content = content;
            }

            public MediaHttpUploader getMediaHttpUploader() {
                return uploader;
            }

            public File execute() throws IOException {
                checkAuthorized();
                return store.update(fileId, metadata, content, uploader);
            }
        }

        public class Get {
            private final String fileId;
            private final MediaHttpDownloader downloader = new MediaHttpDownloader();

            Get(String fileId) {
                this.fileId = fileId;
            }

            /** "media" (the content) is the only form this Drive serves. */
            public Get setForm(String form) {
                return this;
            }

            public MediaHttpDownloader getMediaHttpDownloader() {
                return downloader;
            }

            public void executeContentAndDownloadTo(OutputStream out) throws IOException {
                checkAuthorized();
                store.download(fileId, downloader, out);
            }
        }

        public class Delete {
            private final String fileId;

            Delete(String fileId) {
                this.fileId = fileId;
            }

            public void execute() throws IOException {
                checkAuthorized();
                store.delete(fileId);
            }
        }
    }
}
