// Stand-in for Huawei ML Kit's MLTtsLocalModel (not served by any registry here): names an offline voice for MLLocalModelManager.
package com.huawei.hms.mlsdk.tts;

public class MLTtsLocalModel {
    private final String modelName;

    private MLTtsLocalModel(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }

    public static class Factory {
        private final String modelName;

        public Factory(String modelName) {
            this.modelName = modelName;
        }

        public MLTtsLocalModel create() {
            return new MLTtsLocalModel(modelName);
        }
    }
}
