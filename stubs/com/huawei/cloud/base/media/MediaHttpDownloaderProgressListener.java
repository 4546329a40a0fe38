// Stand-in for Huawei Drive Kit's MediaHttpDownloaderProgressListener (not served by any registry here).
package com.huawei.cloud.base.media;

import java.io.IOException;

public interface MediaHttpDownloaderProgressListener {
    void progressChanged(MediaHttpDownloader downloader) throws IOException;
}
