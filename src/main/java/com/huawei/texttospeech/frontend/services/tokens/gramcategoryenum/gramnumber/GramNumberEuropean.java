/*
 * Grammatical number; fromInteger maps only 1 and -1 to SINGULAR and every other count, including
 * 0 and 2, to PLURAL.
 */
package com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber;

public enum GramNumberEuropean implements GramNumberAbstract {
    SINGULAR,
    PLURAL;

    public static GramNumberEuropean fromInteger(int i) {
        // Widens to Long so both overloads share the single rule below.
        return fromInteger(Long.valueOf((long) i));
    }

    public static GramNumberEuropean fromInteger(Long l) {
        return (l.longValue() == 1 || l.longValue() == -1) ? SINGULAR : PLURAL;
    }
}
