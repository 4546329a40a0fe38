/*
 * Reads Arabic-digit strings aloud as Chinese characters, either as a value with place units
 * (readAlgorism) or digit by digit (numberToTelegram, readOneByOne). readAlgorism removes
 * separators, normalises dot characters and splits off a sign through handleSign. It then hands
 * the rest to numberToDecimal, which reads the integer part with formatInteger and the fraction
 * digit by digit after 点. formatInteger walks from the units digit upward and prepends each
 * reading, choosing where 零 and the group units appear and when 二 becomes 两 or 一十 becomes 十. Two
 * lookup arrays map a digit or a place index to its character, while verbalizeInteger does no
 * Chinese conversion at all.
 */
package com.huawei.hms.texttospeech.frontend.services.verbalizers.number2words;

import com.huawei.hms.texttospeech.frontend.services.tokens.ChineseMetaNumber;

public class ChineseNumberToWords extends AbstractNumberToWords<ChineseMetaNumber> {
    public static final String ZERO_PRONOUNCE = "oh";
    public static final int NUMBER_ER = 2;
    /**
     * Integers with more than 12 digits, past the 兆 place, are read digit by digit instead of with
     * units.
     */
    public static final int NUMBER_LEN_MAX = 12;
    /**
     * Places form groups of four; a place index modulo this value gives the position inside a
     * group, where 0 is the group's units place that carries 万, 亿 or 兆.
     */
    public static final int THOUSAND_INDEX = 4;
    /**
     * Index of 点 in digitNum, used as the spoken decimal point.
     */
    public static final int TEN_INDEX = 10;
    /**
     * Position 3 inside a four-place group is the 千 place.
     */
    public static final byte HUNDRED_INDEX = 3;
    public static final int INDEX_DOT = -1;
    public static final String STR_DOT = ".";
    public static final int SINGLE_NUM_MAX = 9;

    //将二读成两
    public static final int OFFER_ER = 2;
    public static final byte NUM_READ_ER_AS_LIANG = 2;

    /**
     * Indices in digitNum of the alternative readings 幺 for one and 两 for two.
     */
    public static final int SINGLE_NUM_YAO = 11;
    public static final int SINGLE_NUM_LIANG = 12;
    /**
     * Flag bit in readOneByOne's type that reads a number as a value when every digit after the
     * first is zero.
     */
    public static final byte NUM_READ_ZERO_ENDING_AS_DECIMAL = 8;

    public static final int SYMBOL_LEN = 2;
    /**
     * Indexed by place counted from the units: 0 has no unit, 4 is 万, 8 is 亿, 12 is 兆, and 十, 百, 千
     * repeat within each group.
     */
    public final String[] digitUnits = {"", "十", "百", "千", "万", "十", "百", "千", "亿", "十", "百",
        "千", "兆"};

    /**
     * Indices 0 to 9 are the digits, 10 is the decimal point, and 11 and 12 hold the alternative
     * readings of one and two.
     */
    public final String[] digitNum = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "点",
        "幺", "两"};

    /**
     * Drops every character equal to fc, so only a one-character fc can ever match.
     */
    private String deleteWchar(String old, String fc) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < old.length(); i++) {
            char ch = old.charAt(i);
            if (!String.valueOf(ch).equals(fc)) {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    /**
     * Every non-digit is discarded first, so "1,234" reads the same as "1234".
     */
    private String formatInteger(String oriIns) {
        String ins = oriIns.replaceAll("[^0-9]", "");
        if (ins.isEmpty() && ins.equals("")) {
            return "";
        }
        // Leading zeros are stripped, and an input of only zeros reads as a single 零.
        ins = ins.replaceAll("^(0)+", "");
        if ("".equals(ins)) {
            return digitNum[0];
        }
        StringBuilder builder = new StringBuilder();
        char[] ca = ins.toCharArray();
        if (ca.length == 0) {
            return "";
        }
        int len = ca.length;
        if (len > NUMBER_LEN_MAX) {
            builder = new StringBuilder(this.numberToTelegram(ins));
            return builder.toString();
        }
        if (len == 1 && ca[0] == '0') {
            builder = new StringBuilder(String.valueOf(digitNum[0]));
            return builder.toString();
        }
        // Walks from the units digit (i = len) to the leading digit (i = 1); place p = len - i
        // indexes digitUnits. For 10005, the 5 gives 五 and the zero at 百 gives 零 because the digit
        // below it is zero and the units digit is not. The zeros at 十 and 千 add nothing, and the
        // leading 1 gives 一万, so the result is 一万零五.
        for (int i = len; i > 0; i--) {
            int la = Integer.parseInt("" + ca[i - 1]);
            String t = digitUnits[len - i];
            if (la == 0) {
                // Inside a group, a zero reads 零 only when the next lower digit is non-zero and
                // either the next higher digit is non-zero or this is the 千 place. A zero whose
                // lower neighbour is also zero reads 零 only when the digit two places lower is
                // non-zero.
                if (i == 1 || (len - i) % THOUSAND_INDEX != 0) {
                    if (Integer.parseInt("" + ca[i]) != 0 && (Integer.parseInt("" + ca[i - 2]) != 0
                        || (len - i) % THOUSAND_INDEX == HUNDRED_INDEX)) {
                        // 前后两位均不为零时读出零
                        builder.insert(0, this.digitNum[la]);
                    } else if (Integer.parseInt("" + ca[i]) == 0 && !builder.toString().equals("")) {
                        if (i + 1 < len && Integer.parseInt("" + ca[i + 1]) != 0) {
                            builder.insert(0, this.digitNum[la]);
                        }
                    }
                } else if (!ins.substring(Math.max(0, i - THOUSAND_INDEX), i).matches("0+")) {
                    // A zero at a group's units place still carries the group unit unless all four
                    // digits of that group are zero, so 100000000 reads 一亿 with no 万.
                    builder.insert(0, t);
                }
            } else if (la == 2) {
                // A 2 in any 千 place reads 两, so 2000 gives 两千.
                if ((len - i) % THOUSAND_INDEX == 3) {
                    // 千位将二读成两
                    builder.insert(0, t);
                    builder.insert(0, this.digitNum[la + 10]);
                } else if (len == 1 || (len - i) % THOUSAND_INDEX != 0 || i != 1) {
                    builder.insert(0, t);
                    builder.insert(0, this.digitNum[la]);
                } else {
                    // 首位处于万、亿、兆位时将二读为两
                    builder.insert(0, t);
                    builder.insert(0, this.digitNum[la + 10]);
                }
            } else if (la == 1) {
                // A leading 1 in a 十 place drops the 一, so 12 gives 十二 and 150000 gives 十五万, while
                // 100 keeps it as 一百.
                if ((len - i) % THOUSAND_INDEX == 1 && i == 1) {
                    // 十位将一个字去掉
                    builder.insert(0, t);
                } else {
                    // 十位将一个字去掉之外其他位数保留
                    builder.insert(0, this.digitNum[la] + t);
                }
            } else {
                builder.insert(0, this.digitNum[la] + t);
            }
        }
        return builder.toString();
    }

    /**
     * Returns {spoken sign, remaining digits}, looking only at the first character. A leading "-"
     * gives 负 and "±" gives 正负. A leading "+" is dropped with no reading, and anything else passes
     * through with an empty sign.
     */
    private String[] handleSign(String ins) {
        String[] arrays = new String[SYMBOL_LEN];
        if (ins.startsWith("-")) {
            arrays[0] = "负";
            arrays[1] = ins.substring(1);
        } else if (ins.startsWith("±")) {
            arrays[0] = "正负";
            arrays[1] = ins.substring(1);
        } else if (ins.startsWith("+")) {
            arrays[0] = "";
            arrays[1] = ins.substring(1);
        } else {
            arrays[0] = "";
            arrays[1] = ins;
        }
        return arrays;
    }

    /**
     * With a dot, trailing zeros are trimmed first, so "3.140" reads 三点一四, and "3.00" reads just 三
     * because an empty fraction adds no 点. ".5" reads 点五, since an empty integer part yields
     * nothing. Without a dot, leading zeros are stripped and an input of only zeros reads 零.
     */
    private String numberToDecimal(String ins) {
        if (null == ins) {
            return "";
        }
        String result = "";
        String rogin = "";
        long index = ins.indexOf(STR_DOT);
        if (index != INDEX_DOT) {
            String lstr = ins.replaceAll("(0)+$", "");
            if (lstr.length() > index) {
                rogin = this.numberToTelegram(lstr.substring((int) index + 1));
                String preins = this.formatInteger(lstr.substring(0, (int) index));
                // 有小数部分时加上"点"
                String endStr = "";
                if (!"".equals(rogin)) {
                    endStr += this.digitNum[TEN_INDEX];
                }
                result = preins + endStr + rogin;
            } else {
                result = null;
            }
        } else {
            rogin = ins.replaceAll("^(0+)", "");
            if ("".equals(rogin)) {
                return digitNum[0];
            }
            result = this.formatInteger(rogin);
        }
        return result;
    }

    /**
     * Reads each character as one digit, so "0101" gives 零一零一. After trimming, any non-digit makes
     * Integer.parseInt throw NumberFormatException, and an empty string gives an empty result.
     */
    public String numberToTelegram(String ins) {
        ins = ins.trim();
        StringBuilder builder = new StringBuilder();
        char[] ca = String.valueOf(ins).toCharArray();
        if (ca.length == 0) {
            return "";
        }
        int len = ca.length;
        for (int i = 0; i < len; i++) {
            int la = Integer.parseInt("" + ca[i]);
            builder.append(this.digitNum[la]);
        }
        return builder.toString();
    }

    /**
     * readAlgorism This method handles decimal conversion please select the return value according to the specific requirements
     *
     * @param ins The number that needs to be handled, including integers and decimals (of course, in general, if there is no decimal point it will automatically become an integer).
     * @return retString "3.1415926" --> "三点一四一五九二六"
     */
    public String readAlgorism(String ins) {
        if (null == ins) {
            return "";
        }
        // Spaces and ASCII or full-width commas are removed, and full-width and middle dots become
        // ".", so "1, 234．5" reads like "1234.5".
        ins = deleteWchar(ins, " ");
        ins = deleteWchar(ins, ",");
        ins = deleteWchar(ins, "，");
        ins = ins.replace("．", ".");
        ins = ins.replace("·", ".");
        String[] arrays = this.handleSign(ins);
        return arrays[0] + this.numberToDecimal(arrays[1]);
    }

    /**
     * Ignores the meta number and returns plain decimal digits, so 42 gives "42".
     */
    @Override
    public String verbalizeInteger(long number, ChineseMetaNumber meanNum) {
        return String.valueOf(number);
    }

    /**
     * readOneByOne This method is specialized in converting numbers like the ones in the telephone number or code ordinal number
     *
     * @param ins  numbers to translate the input values are generally of integer type As for [decimals], please refer to the readAlgorism method
     * @param type Reading mode flags: 1 reads [一] as [幺], 2 reads [二] as [两], 8 reads the number as a whole when all digits after the first are zero
     * @return the digits read one by one
     */
    public String readOneByOne(String ins, int type) {
        if (ins == null || "".equals(ins)) {
            return "";
        }
        char[] inStrings = numberToTelegram(ins).toCharArray();
        char[] digitChars = ins.trim().toCharArray();
        // 首位之后全为零时按数值读
        boolean result = (type & NUM_READ_ZERO_ENDING_AS_DECIMAL) != 0;
        if (result && Integer.parseInt(String.valueOf(digitChars[0])) >= 0 &&
            Integer.parseInt(String.valueOf(digitChars[0])) <= SINGLE_NUM_MAX) {
            for (int i = 1; i < digitChars.length; i++) {
                if (Integer.parseInt(String.valueOf(digitChars[i])) != 0) {
                    result = false;
                    break;
                }
            }
            if (result) {
                return readAlgorism(ins);
            }
        }

        StringBuilder sbu = new StringBuilder();
        // The two bits combine, so "121" gives 幺两幺 with type 3 and 一二一 with type 0.
        for (char z : inStrings) {
            if ("一".equals(String.valueOf(z)) && (type & 1) != 0) {
                sbu.append(digitNum[SINGLE_NUM_YAO]);
            } else if ("二".equals(String.valueOf(z)) && (type & OFFER_ER) != 0) {
                sbu.append(digitNum[SINGLE_NUM_LIANG]);
            } else {
                sbu.append(z);
            }
        }
        return sbu.toString();
    }
}
