// Stand-in for Huawei ML Kit's MLTranslatorFactory (not served by any registry here): hands out the on-device translator.
package com.huawei.hms.mlsdk.translate;

import com.huawei.hms.mlsdk.translate.local.MLLocalTranslateSetting;
import com.huawei.hms.mlsdk.translate.local.MLLocalTranslator;

public class MLTranslatorFactory {
    private static MLTranslatorFactory instance;

    public static synchronized MLTranslatorFactory getInstance() {
        if (instance == null) {
            instance = new MLTranslatorFactory();
        }
        return instance;
    }

    public MLLocalTranslator getLocalTranslator(MLLocalTranslateSetting setting) {
        return new MLLocalTranslator(setting);
    }
}
