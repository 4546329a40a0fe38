/*
 * Builds a local-translate setting with English as both source and target, gets the local
 * translator for it from MLTranslatorFactory, and returns that translator's model level for the
 * given type.
 */
package com.huawei.hms.mlsdk.translate.engine;

import com.huawei.hms.mlsdk.translate.MLTranslatorFactory;
import com.huawei.hms.mlsdk.translate.local.MLLocalTranslateSetting;

public class ModelLevelHelper {

    /**
     * get model level
     *
     * @param type type
     * @return int
     */
    public static int queryModelLevel(String type) {
        MLLocalTranslateSetting create = new MLLocalTranslateSetting.Factory().setSourceLangCode("en").
            setTargetLangCode("en").create();
        return MLTranslatorFactory.getInstance().getLocalTranslator(create).getModelLevel(type);
    }
}
