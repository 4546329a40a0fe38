// Stand-in for Huawei offline translation's SentenceSplitter (not served by any registry here): the per-language splitter of tokenized text into sentences.
package com.huawei.hms.translate.model.machine;

import java.util.List;

public interface SentenceSplitter {
    /** Tokens after which an over-long line may be cut. */
    List<String> getDelimiters();

    /** Splits one tokenized paragraph into sentences. */
    List<String> splitSentences(String text);
}
