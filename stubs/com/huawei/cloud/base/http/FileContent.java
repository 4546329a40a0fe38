// Stand-in for Huawei Drive Kit's FileContent (not served by any registry here): a local file sent as the body of an upload.
package com.huawei.cloud.base.http;

import java.io.File;

public class FileContent {
    private final String type;
    private final File file;

    public FileContent(String type, File file) {
        this.type = type;
        this.file = file;
    }

    public String getType() {
        return type;
    }

    public File getFile() {
        return file;
    }
}
