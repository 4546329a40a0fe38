/*
 * Splits a tokenized prediction, with space-separated tokens and "▁" marking word starts, into
 * trimmed sentence lines: a line break goes after punctuation tokens, then long parenthesized
 * groups get lines of their own. getDelimiters supplies the tokens that cutLongLines prefers as
 * cut points.
 */
package com.huawei.hms.translate.model.machine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChineseSentenceSplitter implements SentenceSplitter {

    private ChineseSentenceSplitter(){};

    public static class SingletonHolder {
        public static ChineseSentenceSplitter INSTANCE = new ChineseSentenceSplitter();
    }

    @Override
    public List<String> getDelimiters() {
        return Arrays.asList(",", ";", "▁,", "▁;", "▁:", ":");
    }

    @Override
    public List<String> splitSentences(String mdePred) {
        // Only a punctuation token with "▁" tokens on both sides breaks the line, e.g. "▁a ▁。 ▁b"
        // becomes "▁a ▁。" and " ▁b", and the leading space is trimmed at the end.
        mdePred = mdePred.replace("▁。 ▁", "▁。" + System.lineSeparator() + " ▁");
        mdePred = mdePred.replace("▁？ ▁", "▁？" + System.lineSeparator() + " ▁");
        mdePred = mdePred.replace("▁！ ▁", "▁！" + System.lineSeparator() + " ▁");
        mdePred = mdePred.replace("▁! ▁", "▁!" + System.lineSeparator() + " ▁");
        mdePred = mdePred.replace("▁: ▁", "▁:" + System.lineSeparator() + " ▁");
        mdePred = mdePred.replace("▁; ▁", "▁;" + System.lineSeparator() + " ▁");

        String pattern = "\\([^\\)]+\\)";
        List<String> parenthesisNoParsedList = DntMerger.findAll(pattern, mdePred);
        for (String curString : parenthesisNoParsedList) {
            // A group is isolated only with at least 12 tokens and at least 10 words once subwords
            // are rejoined, e.g. "▁ab cd ▁ef" rejoins to "abcd ef", which is two words.
            Integer englishWordCnt = curString.split(" ").length;
            if (englishWordCnt >= 12) {
                String curStringStrip = curString.replace(" ", "").replace("▁", " ").trim();
                Integer luanWordCnt = curStringStrip.split(" ").length;
                if (luanWordCnt >= 10) {
                    // Separators added above inside the group are dropped so the group stays on
                    // one line.
                    String curStringNew = curString.replace(System.lineSeparator(), "");
                    mdePred = mdePred.replace(curString, System.lineSeparator() + curStringNew + System.lineSeparator());
                }
            }
        }

        String[] splitedList = mdePred.split(System.lineSeparator());
        List<String> tmpList = new ArrayList<>();
        for (String line : splitedList){
            tmpList.add(line.trim());
        }
        return tmpList;
    }
}
