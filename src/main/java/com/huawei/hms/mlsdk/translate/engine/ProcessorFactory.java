package com.huawei.hms.mlsdk.translate.engine;

import java.util.LinkedList;
import java.util.List;

/**
 * Every call builds new rule, transformer and tokenizer instances, so nothing is shared between
 * tasks.
 */
public class ProcessorFactory {

    /**
     * create rules
     *
     * @param str  source language
     * @param str2 target language
     * @return list
     */
    static List<TranslationRule> createRules(String str, String str2) {
        // The list always holds a single DirectTranslationRule for the given pair.
        LinkedList linkedList = new LinkedList();
        linkedList.add(new DirectTranslationRule(str, str2));
        return linkedList;
    }

    /**
     * create transformers
     *
     * @param str  source language
     * @param str2 target language
     * @return list
     */
    static List<TextTransformer> createTransformers(String str, String str2) {
        LinkedList linkedList = new LinkedList();
        linkedList.add(new DirectTextTransformer(str, str2));
        return linkedList;
    }

    /**
     * select tokenizer
     *
     * @param str  source language
     * @param str2 target language
     * @return Tokenizer
     */
    static Tokenizer selectTokenizer(String str, String str2) {
        // The choice uses the source code alone, matched exactly and case-sensitively; str2 is
        // ignored, other codes get DefaultTokenizer, and a null str throws NullPointerException.
        switch (str) {
            case "es":
                return new SpanishTokenizer();
            case "ja":
                return new JapaneseTokenizer();
            case "th":
                return new ThaiTokenizer();
            case "zh":
                return new ChineseTokenizer();
            default:
                return new DefaultTokenizer();
        }
    }
}
