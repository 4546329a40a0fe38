/*
 * Pairs a token's source text with its translation, which stays null until setTranslation runs, as
 * translateTokens does for every token before they are joined.
 */
package com.huawei.hms.mlsdk.translate.engine;

public class TranslateToken {
    private String source;
    private String translation;

    public TranslateToken(String str) {
        this.source = str;
    }

    public String getSource() {
        return this.source;
    }

    public String getTranslation() {
        return this.translation;
    }

    public void setTranslation(String str) {
        this.translation = str;
    }
}
