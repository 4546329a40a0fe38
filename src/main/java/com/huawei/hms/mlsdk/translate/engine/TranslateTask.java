/*
 * Carries the state of one translation through the processor: the language pair, two model
 * strings, a current text and a result text that both start as the input, and pair and sentence
 * lists that only grow.
 */
package com.huawei.hms.mlsdk.translate.engine;

import java.util.ArrayList;
import java.util.List;

public class TranslateTask {
    private String currentText;
    private List<TranslatePair> mPairs;
    private List<TranslateSentence> mSentences;
    private int mStepCount;
    private String resultText;
    private String sourceLanguage;
    private String targetLanguage;
    private String modelType;
    private String modelVersion;

    public TranslateTask(String str, String str2, String str3, String str4, String str5) {
        this.mStepCount = 0;
        this.mPairs = new ArrayList();
        this.mSentences = new ArrayList();
        this.sourceLanguage = str;
        this.targetLanguage = str2;
        this.modelType = str3;
        this.modelVersion = str4;
        this.currentText = str5;
        this.resultText = str5;
    }

    public String getResultText() {
        return this.resultText;
    }

    /**
     * Returns its argument, so a caller can store and return the text in one step.
     */
    public String setCurrentText(String str) {
        this.currentText = str;
        return str;
    }

    /**
     * Returns the fourth constructor argument; getModelVersion below returns the third.
     */
    public String getModelType() {
        return this.modelVersion;
    }

    public String getModelVersion() {
        return this.modelType;
    }

    public String getCurrentText() {
        return this.currentText;
    }

    /**
     * Returns the live list, so changes made to its sentences show up in the task.
     */
    public List<TranslateSentence> getSentences() {
        return this.mSentences;
    }

    public String getSourceLang() {
        return this.sourceLanguage;
    }

    public List<TranslatePair> getPairs() {
        return this.mPairs;
    }

    /**
     * Pre-increments, so the first call returns 1.
     */
    public int nextStep() {
        int i = this.mStepCount + 1;
        this.mStepCount = i;
        return i;
    }

    public void addPair(TranslatePair translatePair) {
        this.mPairs.add(translatePair);
    }

    public String getTargetLang() {
        return this.targetLanguage;
    }

    public void setResultText(String str) {
        this.resultText = str;
    }

    public void addSentences(List<TranslateSentence> list) {
        this.mSentences.addAll(list);
    }
}
