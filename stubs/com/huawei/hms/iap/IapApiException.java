// Stand-in for Huawei HMS IAP's IapApiException (not served by any registry here): a failed IAP call with its status code (see OrderStatusCode).
package com.huawei.hms.iap;

public class IapApiException extends Exception {
    private final int statusCode;

    public IapApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
