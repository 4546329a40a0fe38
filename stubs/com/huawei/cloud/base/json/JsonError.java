// Stand-in for Huawei Drive Kit's JsonError (not served by any registry here): the error part of a Drive reply.
package com.huawei.cloud.base.json;

public class JsonError {
    private final int code;
    private final String message;

    public JsonError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "{\"code\":" + code + ",\"message\":\"" + message + "\"}";
    }
}
