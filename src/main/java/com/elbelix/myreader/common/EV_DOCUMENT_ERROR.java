/*
 * Document error kinds, each carrying a fixed integer code, 0 through 3, in its public code field.
 */
package com.elbelix.myreader.common;

public enum EV_DOCUMENT_ERROR {
    EV_DOCUMENT_ERROR_NONE(0),
    EV_DOCUMENT_ERROR_INVALID(1),
    EV_DOCUMENT_ERROR_FILE(2),
    EV_DOCUMENT_ERROR_ENCRYPTED(3);

    public int code;

    EV_DOCUMENT_ERROR(int c) {
        this.code = c;
    }
}
