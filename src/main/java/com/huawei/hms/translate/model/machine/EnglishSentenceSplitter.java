/*
 * Splits a tokenized English prediction into sentence lines after ".", "?", "!" and "..." tokens.
 * It then glues a piece onto the one before it when that earlier piece ends in a known
 * abbreviation. The shared instance is reached through getInstance.
 */
package com.huawei.hms.translate.model.machine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnglishSentenceSplitter implements SentenceSplitter {

    /**
     * Matched exactly and case-sensitively against the last rebuilt word of a piece, after one
     * leading "(" is removed.
     */
    public static final Set<String> ABBREVIATIONS = new HashSet<>(Arrays.asList(
            "Jan.", "Feb.", "Mar.", "Apr.", "May.", "Jun.", "Jul.", "Aug.", "Sept.",
            "Sep.", "Oct.", "Nov.", "Dec.", "no.", "fig.", "ver.", "para.", "co.",
            "ltd.", "am.", "pm.", "e.g.", "Mr.", "Mrs.", "Dr.", "No.","Ms." ,"St.","Tel.",
            "Co.", "Lt.", "Inc.", "U.S.", "D.C.", "a.m.", "p.m."));

    private EnglishSentenceSplitter() {
    }

    public static EnglishSentenceSplitter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static class SingletonHolder {
        public static EnglishSentenceSplitter INSTANCE = new EnglishSentenceSplitter();
    }

    @Override
    public List<String> getDelimiters() {
        return Arrays.asList(",", ";");
    }

    @Override
    public List<String> splitSentences(String mdePred) {
        // A break needs a word-start token right after the punctuation, so a closing period at the
        // end of the text adds no empty line.
        mdePred = mdePred.replace(" . ▁", " ." + System.lineSeparator() + " ▁");
        mdePred = mdePred.replace(" ? ▁", " ?" + System.lineSeparator() + " ▁");
        mdePred = mdePred.replace(" ! ▁", " !" + System.lineSeparator() + " ▁");
        mdePred = mdePred.replace(" ... ▁", " ..." + System.lineSeparator() + " ▁");
        String[] splitedList = mdePred.split(System.lineSeparator());
        List<String> tmpList = new ArrayList<>();
        boolean needNext = false;
        for (String line : splitedList){
            if (needNext){
                tmpList.set(tmpList.size()-1, tmpList.get(tmpList.size()-1) + " " + line);
            } else {
                tmpList.add(line);
            }

            // The check uses the piece just read, not the merged text, so "▁Dr ." rebuilds to
            // "Dr." and makes the next piece join this one with a space; a chain of such pieces
            // keeps joining.
            String[] field = line.replace(" ", "").replace("▁", " ").trim().split(" ");
            String tmpi = field[field.length - 1].replaceAll("^\\(", "");
            if (ABBREVIATIONS.contains(tmpi)){
                needNext = true;
            } else {
                needNext = false;
            }
        }
        return tmpList;
    }
}
