/*
 * Translates one text between two languages, choosing a path from the language pair. Chinese pairs
 * and languages in the Mttl set go whole to the local translator through ApkTranslatorClient.
 * Languages in the Noah set first try fixed phrase overrides, then run a pipeline over a shared
 * TranslateTask that splits the text into lines and tokens, translates each token locally, joins
 * them back and applies a DirectTranslationRule. Any other pair returns the text unchanged. Each
 * pipeline step reads what the previous one left in the task, so their order in translate()
 * matters.
 */
package com.huawei.hms.mlsdk.translate.engine;

import android.text.TextUtils;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.ml.language.common.translate.TranslateFrameParcel;
import com.huawei.hms.ml.language.common.translate.TranslateOptionsParcel;
import com.huawei.hms.ml.language.common.translate.TranslateParcel;
import com.huawei.hms.ml.language.common.utils.LanguageCodeUtil;
import com.huawei.hms.mlsdk.common.MLApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TranslateMainProcessor {
    /**
     * Set when either code is in the ZH set, checked on the codes as passed rather than
     * lowercased; it takes precedence over every other path in translate().
     */
    private boolean isChinese = false;
    private MLApplication mApp;
    private TranslateTask mTask;
    /**
     * The non-English side of the pair, lowercased: for source "en" and target "DE" it is "de",
     * and for source "ES" it is "es".
     */
    private String sourceLanguage;

    public TranslateMainProcessor(MLApplication mLApplication, String str, String str2, String str3, String str4,
                                  String str5) {
        this.mApp = mLApplication;
        this.mTask = new TranslateTask(str, str2, str3, str4, str5);
        this.sourceLanguage = str;
        if ("en".equalsIgnoreCase(str)) {
            this.sourceLanguage = str2.toLowerCase(Locale.ENGLISH);
        } else {
            this.sourceLanguage = str.toLowerCase(Locale.ENGLISH);
        }
        if (LanguageCodeUtil.getZHSet().contains(str) || LanguageCodeUtil.getZHSet().contains(str2)) {
            this.isChinese = true;
        }
    }

    /**
     * Must run before splitSentences, which reads the result text set here from the current text;
     * each rule from ProcessorFactory contributes one pair to the task.
     */
    private void applyRules(TranslateTask translateTask) {
        translateTask.setResultText(translateTask.getCurrentText());
        for (TranslationRule translationRule : ProcessorFactory.createRules(translateTask.getSourceLang(),
            translateTask.getTargetLang())) {
            translateTask.addPair(translationRule.createPair(translateTask));
        }
    }

    /**
     * Separators go only between sentences, so ["a","b"] gives "a", a line separator, then "b",
     * with none at the end.
     */
    private String joinSentences(TranslateTask translateTask) {
        StringBuilder sb = new StringBuilder();
        List<TranslateSentence> sentences = translateTask.getSentences();
        for (int i = 0; i < sentences.size(); i++) {
            sb.append(sentences.get(i).getText());
            if (i != sentences.size() - 1) {
                sb.append(System.lineSeparator());
            }
        }
        return sb.toString();
    }

    /**
     * Rebuilds each sentence's text by joining its token translations with the tokenizer chosen
     * for the source language, the same one splitTokens used.
     */
    private void tokenize(TranslateTask translateTask) {
        Tokenizer selectTokenizer = ProcessorFactory.selectTokenizer(translateTask.getSourceLang(),
            translateTask.getTargetLang());
        for (TranslateSentence translateSentence : translateTask.getSentences()) {
            // getTokens copies the array but not the tokens, so the translations set in
            // translateTokens are visible here.
            TranslateToken[] tokens = translateSentence.getTokens();
            String[] strArr = new String[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
                strArr[i] = tokens[i].getTranslation();
            }
            translateSentence.setText(selectTokenizer.join(strArr));
        }
    }

    private void reverseTransform(TranslateTask translateTask) {
        List<TextTransformer> createTransformers = ProcessorFactory.createTransformers(translateTask.getSourceLang(),
            translateTask.getTargetLang());
        for (TranslateSentence translateSentence : translateTask.getSentences()) {
            // Postprocessing runs the transformers in list order, the same order preprocessing
            // used.
            for (TextTransformer textTransformer : createTransformers) {
                translateSentence.setText(textTransformer.postprocess(translateSentence.getText()));
            }
        }
    }

    private void forwardTransform(TranslateTask translateTask) {
        List<TextTransformer> createTransformers = ProcessorFactory.createTransformers(translateTask.getSourceLang(),
            translateTask.getTargetLang());
        for (TranslateSentence translateSentence : translateTask.getSentences()) {
            for (TextTransformer textTransformer : createTransformers) {
                translateSentence.setText(textTransformer.preprocess(translateSentence.getText()));
            }
        }
    }

    private void splitTokens(TranslateTask translateTask) {
        Tokenizer selectTokenizer = ProcessorFactory.selectTokenizer(translateTask.getSourceLang(),
            translateTask.getTargetLang());
        for (TranslateSentence translateSentence : translateTask.getSentences()) {
            // The tokenizer is picked from the task's source code as passed, not from the
            // lowercased non-English side kept in this processor.
            String[] parts = selectTokenizer.split(translateSentence.getText());
            TranslateToken[] translateTokenArr = new TranslateToken[parts.length];
            for (int i = 0; i < parts.length; i++) {
                translateTokenArr[i] = new TranslateToken(parts[i]);
            }
            translateSentence.setTokens(translateTokenArr);
        }
    }

    private void translateTokens(TranslateTask translateTask) {
        for (TranslateSentence translateSentence : translateTask.getSentences()) {
            for (TranslateToken translateToken : translateSentence.getTokens()) {
                // Each token is a separate local translation call; a token that gets no result
                // keeps its source text.
                translateToken.setTranslation(translateLocally(translateToken.getSource(), translateTask));
            }
        }
    }

    private void splitSentences(TranslateTask translateTask) {
        ArrayList arrayList = new ArrayList();
        // The line separator is used as a regex, and String.split drops trailing empty strings:
        // with "\n", "a\n\nb" gives three sentences with an empty middle one, while "a\n" gives
        // one.
        for (String str : translateTask.getResultText().split(System.lineSeparator())) {
            arrayList.add(new TranslateSentence(str));
        }
        // Sentences are appended to the task's list, so a second translate() call on the same
        // processor also carries the first call's sentences.
        translateTask.addSentences(arrayList);
    }

    /**
     * translate
     *
     * @return String
     */
    public String translate() {
        if (this.isChinese) {
            return translateLocally(this.mTask.getCurrentText(), this.mTask);
        }
        if (LanguageCodeUtil.getNoahSet().contains(this.sourceLanguage)) {
            String applyHelloOverrides = applyHelloOverrides(this.mTask);
            // The compare is case-insensitive and uses the current text as read after the
            // overrides run. The ms-to-en override stores its result as the current text, so it
            // compares equal and that text goes through the pipeline instead of being returned.
            if (!applyHelloOverrides.equalsIgnoreCase(this.mTask.getCurrentText())) {
                return applyHelloOverrides;
            }
            applyRules(this.mTask);
            splitSentences(this.mTask);
            forwardTransform(this.mTask);
            splitTokens(this.mTask);
            translateTokens(this.mTask);
            tokenize(this.mTask);
            reverseTransform(this.mTask);
            return translateWithRules(this.mTask, joinSentences(this.mTask));
        } else if (LanguageCodeUtil.getMttlSet().contains(this.sourceLanguage)) {
            return translateLocally(this.mTask.getCurrentText(), this.mTask);
        } else {
            return this.mTask.getCurrentText();
        }
    }

    /**
     * Tries fixed overrides in order: en-to-fr for the phrase checked below, then zh-to-en and
     * en-to-zh using HelloPhrases entries and HelloPhraseHelper, then ms-to-en on an exact match
     * of the "hello" entry. Codes are compared case-sensitively. With no override it returns the
     * current text, which tells translate() to continue.
     */
    private String applyHelloOverrides(TranslateTask translateTask) {
        SmartLog.i("TranslateMainProcessor", "DstLang： " + translateTask.getTargetLang());
        if ("fr".equals(translateTask.getTargetLang())) {
            if ("en".equals(translateTask.getSourceLang())) {
                // Only whitespace around the phrase and letter case are tolerated.
                if (translateTask.getCurrentText().trim().equalsIgnoreCase("Machine learning")) {
                    SmartLog.i("TranslateMainProcessor", "force intervention occurred!");
                    return "Apprentissage mécanique";
                }
            }
        }
        if ("zh".equals(translateTask.getSourceLang())) {
            if ("en".equals(translateTask.getTargetLang())) {
                Map<String, String> map = HelloPhrases.PHRASES;
                if (HelloPhraseHelper.matches(map.get("srcLangHello"), translateTask.getCurrentText())) {
                    return HelloPhraseHelper.replace(map.get("srcLangHello"), map.get("dstLangHello"),
                        translateTask.getCurrentText());
                }
            }
        }
        if ("en".equals(translateTask.getSourceLang())) {
            if ("zh".equals(translateTask.getTargetLang())) {
                Map<String, String> map2 = HelloPhrases.PHRASES;
                // The "dstLangHello" entry is tried before "hello"; either one is replaced with
                // the "srcLangHello" entry.
                if (HelloPhraseHelper.matches(map2.get("dstLangHello"), translateTask.getCurrentText())) {
                    return HelloPhraseHelper.replace(map2.get("dstLangHello"), map2.get("srcLangHello"),
                        translateTask.getCurrentText());
                } else if (HelloPhraseHelper.matches(map2.get("hello"), translateTask.getCurrentText())) {
                    return HelloPhraseHelper.replace(map2.get("hello"), map2.get("srcLangHello"),
                        translateTask.getCurrentText());
                }
            }
        }
        if ("ms".equals(translateTask.getSourceLang())) {
            if ("en".equals(translateTask.getTargetLang())) {
                Map<String, String> map3 = HelloPhrases.PHRASES;
                if (map3.get("hello").equals(translateTask.getCurrentText())) {
                    return translateTask.setCurrentText(map3.get("dstLangHello"));
                }
            }
        }
        return translateTask.getCurrentText();
    }

    private String translateWithRules(TranslateTask translateTask, String str) {
        return new DirectTranslationRule(translateTask.getSourceLang(), translateTask.getTargetLang()).apply(
            translateTask, str);
    }

    /**
     * Sends the text with the task's model strings and language pair. A null reply or an empty
     * result returns the input text, so the untranslated text is the fallback.
     */
    private String translateLocally(String str, TranslateTask translateTask) {
        TranslateFrameParcel translateFrameParcel = new TranslateFrameParcel(str, translateTask.getModelVersion(),
            translateTask.getModelType());
        SmartLog.i("TranslateMainProcessor", "MLLocalTranslator:: " + translateTask.getModelType());
        TranslateOptionsParcel translateOptionsParcel = new TranslateOptionsParcel(translateTask.getSourceLang(),
            translateTask.getTargetLang(), this.mApp.toBundle());
        TranslateParcel translateParcel = ApkTranslatorClient.getInstance().translate(this.mApp.getAppContext(),
            this.mApp.toBundle(), translateFrameParcel, translateOptionsParcel);
        if (translateParcel == null) {
            SmartLog.w("TranslateMainProcessor", "MLLocalTranslator::sendSentenceToApk result is empty");
            return str;
        } else if (TextUtils.isEmpty(translateParcel.result)) {
            SmartLog.w("TranslateMainProcessor", "MLLocalTranslator::sendSentenceToApk result content is empty");
            return str;
        } else {
            return translateParcel.result;
        }
    }
}
