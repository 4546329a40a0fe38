package com.huawei.texttospeech.frontend.services.replacers.link.pattern.italian;

import com.huawei.texttospeech.frontend.services.replacers.link.pattern.common.Ipv6PatternApplier;
import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.entitymetaenum.number.TokenMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Verbalizes IPv6-address like fe80:04:230:8c51:0000:f932:03c5
 * Parts of the address are splitted with ":" and each of them have 1-4 hexadecimal symbols
 * (0..9, a..f case-independent)
 * <p>
 * Kind of special rule: sequences of zeros (more than 1) are reading by a format like <number> <word 'zero'>
 * E.g. 0000 is going to be verbalized as quadruple zero or 000 as triple zero
 */
public class ItalianIpv6PatternApplier extends Ipv6PatternApplier {

    public static final char ZERO_CHAR = '0';
    public static final String ZERO_WORD = "zero";
    /**
     * Double-brace initialization creates an anonymous HashMap subclass, which is Serializable and
     * so declares its own serialVersionUID. Only counts 1 to 4 have words, and countZeros looks up
     * counts above 1 only.
     */
    public static final HashMap<Integer, String> MAP = new HashMap<Integer, String>() {
        public static final long serialVersionUID = 5042230715884867580L;
        {
            this.put(1, "uno");
            this.put(2, "doppio");
            this.put(3, "triplo");
            this.put(4, "quadruplo");
        }
    };

    public ItalianIpv6PatternApplier(Verbalizer verbalizer) {
        super(verbalizer, ":");
    }

    /*
     * Returns a space-separated (because of Verbalizer's logic of form instance creation) string that contains
     * the required number of zeros combined with the zero word verbalization
     * @param count of zeros
     * @return the zero word, combined with corresponding number verbalization if count is more than 1
     */
    private String countZeros(int count) {
        return count > 1 ? StringUtils.join(" ", MAP.get(count), ZERO_WORD) : ZERO_WORD;
    }

    /**
     * Splits a part into zero runs, digit runs and letters. Zeros are counted only while no digit
     * is buffered, so leading zeros become a zero word and later zeros stay inside the number. For
     * example, "0230" gives "zero" then 230, "0000" gives "quadruplo zero", and "8c51" gives 8,
     * "c", 51.
     */
    @Override
    public String convertAsNumbers(String part, TokenMetaNumber meta) {
        if (part.isEmpty()) {
            return part;
        }
        List<String> result = new ArrayList<>();
        StringBuilder buffer = new StringBuilder();
        int count = 0;
        for (int i = 0; i < part.length(); i++) {
            char current = part.charAt(i);
            if (Character.isDigit(current)) {
                if (current == ZERO_CHAR && buffer.length() == 0) {
                    // ++count, if meet '0' symbol and digit-buffer is empty
                    count++;
                } else {
                    // appending digit
                    buffer.append(current);
                }
            } else {
                // A letter first flushes pending zeros, then the buffered number, and is then
                // added in lower case. So "c05" reads as "c", "zero", 5.
                if (count > 0) {
                    result.add(countZeros(count));
                    count = 0;
                }
                if (buffer.length() > 0) {
                    result.add(verbalizer.numberToWords().convert(Long.parseLong(buffer.toString()),
                            meta));
                    buffer.setLength(0); // drops buffer
                }
                result.add(toLowerCase(current));
            }
        }
        // The part may end in a zero run or a number with no letter after it, so both are flushed
        // here too, in the same zeros-then-number order.
        if (count > 0) {
            result.add(countZeros(count));
        }
        if (buffer.length() > 0) {
            result.add(verbalizer.numberToWords().convert(Long.parseLong(buffer.toString()),
                    meta));
            buffer.setLength(0);
        }
        return StringUtils.join(" ", result);
    }

    @Override
    public String verbalizeIpv6(Matcher matcher) {
        final TokenMetaNumber meta = new ItalianMetaNumber();
        return super.verbalizeIpv6(matcher, meta);
    }
}
