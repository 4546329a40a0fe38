// Stand-in for Huawei ML Kit's MLLocalTranslateSetting (not served by any registry here): source and target language of the on-device translator.
package com.huawei.hms.mlsdk.translate.local;

/**
 * Holds the source and target language codes that a Factory collects and create() copies into a
 * setting whose fields never change.
 */
public class MLLocalTranslateSetting {
    private final String sourceLangCode;
    private final String targetLangCode;

    private MLLocalTranslateSetting(String sourceLangCode, String targetLangCode) {
        this.sourceLangCode = sourceLangCode;
        this.targetLangCode = targetLangCode;
    }

    String getSourceLangCode() {
        return sourceLangCode;
    }

    String getTargetLangCode() {
        return targetLangCode;
    }

    public static class Factory {
        private String sourceLangCode;
        private String targetLangCode;

        public Factory setSourceLangCode(String sourceLangCode) {
            this.sourceLangCode = sourceLangCode;
            return this;
        }

        public Factory setTargetLangCode(String targetLangCode) {
            this.targetLangCode = targetLangCode;
            return this;
        }

        public MLLocalTranslateSetting create() {
            return new MLLocalTranslateSetting(sourceLangCode, targetLangCode);
        }
    }
}
