// Stand-in for Huawei HMS's ApiException (not served by any registry here): a failed HMS call carrying its status code.
package com.huawei.hms.common;

import com.huawei.hms.support.api.client.Status;

public class ApiException extends Exception {
    private final Status status;

    public ApiException(Status status) {
        super("HMS status " + (status == null ? 0 : status.getStatusCode()));
        this.status = status;
    }

    public int getStatusCode() {
        return status == null ? 0 : status.getStatusCode();
    }
}
