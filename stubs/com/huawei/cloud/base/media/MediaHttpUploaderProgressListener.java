// Stand-in for Huawei Drive Kit's MediaHttpUploaderProgressListener (not served by any registry here).
package com.huawei.cloud.base.media;

import java.io.IOException;

public interface MediaHttpUploaderProgressListener {
    void progressChanged(MediaHttpUploader uploader) throws IOException;
}
