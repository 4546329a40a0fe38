/*
 * Enumerates the kinds of network storage server, one constant per protocol or service.
 */
package com.elbelix.myreader.ui.networks;

/**
 * 网络存储支持的类型
 */

public enum NetStorageType {
    FTP_SERVER_TYPE,
    SFTP_SERVER_TYPE,
    HTTP_SERVER_TYPE,
    ONEDRIVER_SERVER_TYPE,
    DROPBOX_SERVER_TYPE,
    CALIBRE_SERVER_TYPE
}
