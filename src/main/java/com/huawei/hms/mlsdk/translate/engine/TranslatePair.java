/*
 * Holds two strings from the constructor's second and third arguments: getFirst returns the second
 * argument, and getSecond returns the third.
 */
package com.huawei.hms.mlsdk.translate.engine;

public class TranslatePair {
    private String first;
    private String second;

    public TranslatePair(String str, String str2, String str3) {
        this.second = str2;
        this.first = str3;
    }

    public String getSecond() {
        return this.first;
    }

    public String getFirst() {
        return this.second;
    }
}
