/*
 * Holds one line of text and its tokens, copying the token array on both set and get while sharing
 * the token objects.
 */
package com.huawei.hms.mlsdk.translate.engine;

public class TranslateSentence {
    private TranslateToken[] tokens = null;
    private String text;

    public TranslateSentence(String str) {
        this.text = str;
    }

    public TranslateToken[] getTokens() {
        // setTokens must come first: tokens starts null, so cloning it throws
        // NullPointerException.
        return (TranslateToken[]) this.tokens.clone();
    }

    public String getText() {
        return this.text;
    }

    public void setText(String str) {
        this.text = str;
    }

    public void setTokens(TranslateToken[] translateTokenArr) {
        this.tokens = (TranslateToken[]) translateTokenArr.clone();
    }
}
