/*
 * Rewrites English text before speech synthesis so that numbers mixed with symbols, letters and
 * punctuation become readable words or digit-by-digit sequences. Each verbalize step runs one or
 * more regular expressions over input.text through StringReplacer, passes matches to a callback
 * that builds the spoken form, and stores the rewritten text back into the same TokenizedText.
 * Later steps therefore see the output of earlier ones. replace fixes the order of the steps and
 * then hands the remaining text to the inherited default replacement. Floats, fractions and
 * integers are read through the EnglishVerbalizer held by the base class, and some phone formats
 * go through two helper replacers.
 */
package com.huawei.hms.texttospeech.frontend.services.replacers.number;

import com.huawei.hms.mlkit.tts.e.LogMessageBuilder;
import com.huawei.hms.texttospeech.frontend.services.TokenizedText;
import com.huawei.hms.texttospeech.frontend.services.tokens.EnglishMetaNumber;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.hms.texttospeech.frontend.services.utils.StringUtils;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.EnglishVerbalizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds its patterns as public instance fields, so each instance compiles its own copies; the
 * verbalizer given to the constructor is reached through the inherited verbalizer field.
 */
public class EnglishNumberReplacer extends CommonNumberReplacer<EnglishVerbalizer> {
    /**
     * Supplies the European phone pattern and its match handler used in verbalizePhoneNumbers.
     */
    public final CommonPhoneNumberReplacer phoneNumberReplacer = new CommonPhoneNumberReplacer();

    /**
     * Supplies the China phone pattern and its match handler, run right after the European one.
     */
    public final EnglishPhoneNumberReplacer englishPhoneNumberReplacer = new EnglishPhoneNumberReplacer();


    public EnglishNumberReplacer(EnglishVerbalizer verbalizer) {
        super(verbalizer);
    }

    /**
     * Matches a bare run of digits with a non-word character on each side; a digit run at the very
     * start or end of a string has no such neighbour, which is why separateSpecialPhoneNumbers
     * pads its input with spaces before using it.
     */
    public Pattern numberInSentenceReg = Pattern.compile("(?<=\\W)\\d+(?=\\W)");
    /**
     * Matches an equation such as 2+3=5 or 2*(3)=6: an optionally negative, optionally decimal
     * operand, one or more operator-operand pairs that may carry brackets, then a comparison sign
     * and a result.
     */
    public Pattern arithmeticNumberReg =
        Pattern.compile("(?<=\\W)(\\-?\\d+)(\\.\\d*)?(\\)?[\\+\\-\\*\\/]\\(?(\\d+)(\\.\\d*)?)+[=<>\u2248\u2260\u2265\u2264](\\-?\\d+)(\\.\\d*)?(?=\\W)");
    /**
     * Matches a numeric range followed by a word ending in s, such as '10-20 years' or '5 - 10
     * square meters'; the trailing word is required, so a bare '10-20' does not match.
     */
    public Pattern rangeNumberReg =
        Pattern.compile("(?<=\\W)(\\-?\\d+(\\,\\d{3})*)(\\.\\d*)?\\s?\\-\\s?(\\-?\\d+(\\,\\d{3})*)(\\.\\d*)?\\s?([a-zA-Z]+\\s)?([a-zA-Z]+)(s\\b)(?=\\W)");
    /**
     * Matches a range closed by 'k' or 'long', such as 5-10k; the separator may be a hyphen, en
     * dash or em dash.
     */
    public Pattern specialRangeNumberReg =
        Pattern.compile("(?<=\\W)(\\-?\\d+(\\,\\d{3})*)(\\.\\d*)?\\s?(\u2014|-|\u2013)\\s?(\\-?\\d+(\\,\\d{3})*)(\\.\\d*)?\\s?(k|long)");
    /**
     * Matches a token with a digit at both ends and a letter somewhere between, as in 3G4.
     */
    public Pattern numberLetterComposedReg =
        Pattern.compile("(?<=\\W)(\\d+)([a-zA-Z0-9]*)([a-zA-Z]+)([a-zA-Z0-9]*)(\\d+)(?=\\W)");
    /**
     * Matches a token that starts with a letter, '*' or '#' and ends in a digit; two separate
     * letter groups are required, so AB1 and A1B2 match but A1 does not.
     */
    public Pattern numberLetterStartComposedReg =
        Pattern.compile("(?<=\\W)([a-zA-Z*#]+)([a-zA-Z0-9*#]*)([a-zA-Z*#]+)([a-zA-Z0-9*#]*)(\\d+)(?=\\W)");
    /**
     * Matches a token that starts and ends with a letter, '*' or '#' and holds a digit, as in A1B.
     */
    public Pattern numberLetterEndComposedReg =
        Pattern.compile("(?<=\\W)([a-zA-Z*#]+)([a-zA-Z0-9*#]*)([0-9]+)([a-zA-Z0-9*#]*)([a-zA-Z*#]+)(?=\\W)");
    /**
     * Matches digits followed by capital letters, as in 5G or 12AB; lowercase endings such as 5th
     * or 10km are not matched.
     */
    public Pattern numberStartLetterEndComposedReg =
        Pattern.compile("(?<=\\W)([0-9]+)([a-zA-Z0-9]*)([A-Z]+)(?=\\W)");

    /**
     * Matches a fraction with an optional minus and an optional whole part separated by one
     * whitespace character, as in 3/4, -1/2 or 2 3/4.
     */
    public Pattern fractionNumberReg = Pattern.compile("(?<=\\W)-?(\\d+\\s)?(\\d+)/(\\d+)(?=\\W)");

    /**
     * Matches a chain of operands and +, -, * or / followed by a comparison and a result, such as
     * '3 + 4 = 7' or '1,000 * 2 <= 2,500'; numbers may carry thousands commas and decimals, and
     * spaces around signs are optional.
     */
    public Pattern expresstionReg =
        Pattern.compile("(" + "(\\d+(\\,\\d{3})*(\\.\\d+)?)" + "(\\s*)"
            + "(\\+|-|\\*|\\/)" + "(\\s*" + "))" + "{1,}" + "(\\d+(\\,\\d{3})*(\\.\\d+)?)"
            + "(\\s*)" + "(\\=|\u2264|<|>|\u2265|>=|<=)" + "(\\s*)" + "(\\d+(\\,\\d{3})*(\\.\\d+)?)");

    public Pattern expresstionRegM =
        Pattern.compile("(" + "(\\d+(\\,\\d{3})*(\\.\\d+)?)" + "(\\s*)"
            + "(\\+|-|\\*|\\/)" + "(\\s*" + "))" + "{1,}" + "(\\d+(\\,\\d{3})*(\\.\\d+)?)"
            + "(\\s*)" + "(\\=|\u2264|<|>|\u2265|>=|<=)" + "(\\s*)" + "((\\d+(\\,\\d{3})*(\\.\\d+)?)"
            + "(\\s*)" + "(\\+|-|\\*|\\/|:)" + "(\\s*" + ")){1,}" + "(\\d+(\\,\\d{3})*(\\.\\d+)?)");

    /**
     * Matches the form with the comparison first, such as '7 = 3 + 4'; exactly one operator may
     * follow the comparison.
     */
    public Pattern expresstionEqualReg =
        Pattern.compile("(\\d+(\\,\\d{3})*(\\.\\d+)?)" + "(\\s*)" + "(\\=|\u2264|<|>|\u2265|>=|<=)"
            + "(\\s*)" + "(\\d+(\\,\\d{3})*(\\.\\d+)?)" + "(\\s*)" + "(\\+|-|\\*|\\/)" + "(\\s*)"
            + "(\\d+(\\,\\d{3})*(\\.\\d+)?)");
    /**
     * Matches words chained by '>', such as 'Home > Settings > Display'; digits are not allowed,
     * so numeric comparisons are left to the expression patterns.
     */
    public Pattern noExpresstionReg =
        Pattern.compile("(?<=\\W)([A-Za-z]+)(\\s?>\\s?([A-Za-z]+))+(?=\\W)");

    /**
     * Matches a coordinate in degrees, minutes and seconds with a compass letter, such as
     * 39°54'20"N; the minutes sign is an apostrophe and the seconds sign a straight double quote.
     */
    public Pattern latitudeLongitudeReg = Pattern
        .compile("(?<=\\W)(\\d+(\\.\\d+)?)\\s?\u00b0\\s?(\\d+(\\.\\d+)?)'(\\d+(\\.\\d+)?)\"\\s?(N|S|E|W)(?=\\W)");

    /**
     * Matches two such coordinates joined by a hyphen, en dash or em dash, such as
     * 10°0'0"N-20°0'0"N.
     */
    public Pattern latitudeLongitudeRangeReg = Pattern.compile(
        "(?<=\\W)(\\d+(\\.\\d+)?)\\s?\u00b0\\s?(\\d+(\\.\\d+)?)'(\\d+(\\.\\d+)?)\"\\s?(N|S|E|W)\\s?(\u2014|-|\u2013)\\s?(\\d+(\\.\\d+)?)\\s?\u00b0\\s?(\\d+(\\.\\d+)?)'(\\d+(\\.\\d+)?)\"\\s?(N|S|E|W)(?=\\W)");
    /**
     * Matches digits joined by one or more colons, such as 16:9 or 1 : 2 : 3.
     */
    public Pattern ratioReg = Pattern.compile("(\\d+)((\\s*):(\\s*)(\\d+))+");

    /**
     * Matches a dot, an optional space and one of six domain endings followed by a non-word
     * character, so '.com' in 'site.com ' matches but '.company' does not.
     */
    public Pattern dotLinkReg = Pattern.compile("\\.\\s?(com|cn|net|org|edu|uk)(?=\\W)");

    /**
     * Matches capital letters each followed by a slash, right after another letter, such as the
     * 'P/' in TCP/IP; the letter in the lookbehind stays outside the match.
     */
    public Pattern specialLetterSlashReg = Pattern.compile("(?<=[a-zA-Z])\\s?(([A-Z]\\s?\\/)+)");

    /**
     * Matches any digits-dot-digits pair with no boundary checks, so it runs late, after IP
     * addresses and dotted phone numbers have already been spelled out.
     */
    public Pattern specialFloatDigitalReg = Pattern.compile("(\\d+)\\.(\\d+)");

    /**
     * Lookup table of patterns keyed by sample strings; the verbalize methods fetch each by its
     * exact key, and Map.get returns null for a key that is not present. The double-brace
     * initializer builds an anonymous HashMap subclass per instance.
     */
    public Map<String, Pattern> numbersWithAdditionSeparatorsReg = new HashMap<String, Pattern>() {{
        // A letter followed by '-', '|' or ':' and digit groups split by spaces, hyphens or
        // brackets, such as T-123-123; the letter sits in the lookbehind and stays outside the
        // match.
        put("T-123-123-123",
            Pattern.compile("(?<=[A-Za-z])[-|:](\\(?\\d+\\)?)((\\s|-|\\s\\(|-\\(|\\(|\\s\\)|-\\)|\\))(\\d+))+\\)?(?=\\W)"));
        // Digit groups with an optional leading '+' and separators of spaces, hyphens or brackets,
        // such as +(123)-456-789; the lookbehind rejects a group that directly follows a dot,
        // comma, colon, semicolon or digit.
        put("+(123)-123-123",
            Pattern.compile("(?<=[^\\.\\,\\:\\;\\d])\\+?(\\(?\\d+\\)?)((\\s|-|\\s\\(|-\\(|\\(|\\s\\)|-\\)|\\))(\\d+))+\\)?(?=\\W)"));
        // Three digits, optionally bracketed, then two dot-separated groups of three or four
        // digits, as in the key.
        put("800.732.9194",
            Pattern.compile("(?<=[^\\.\\,\\:\\;\\d])(\\(?\\d{3}\\)?)(\\.\\d{3,4}){2}\\)?(?=\\W)"));
        // Digits directly after a letter, as in T23; the lookahead rejects a following letter,
        // digit, underscore or hyphen.
        put("T23", Pattern.compile("(?<=[A-Za-z])(\\d+)(?=[^a-zA-Z0-9_\\-])"));
        // Case-insensitive: a calling keyword, optional words, an optional colon and at least
        // three digits, such as 'call 999' or 'Phone number: 12345'.
        put("call 999",
            Pattern.compile(
                "(?<=\\W)(dial|call|calling|code|tel|phone number|telephone number)\\s*([A-Za-z]+\\s)*\\s*(:\\s*)?(\\d{3,})(?=\\W)",
                Pattern.CASE_INSENSITIVE));
        // 'ending in' followed by at least four digits, case-insensitive.
        put("account ending in 5443", Pattern
            .compile("(?<=\\W)ending in(\\s+|(\\s:\\s))(\\d{4,})(?=\\W)", Pattern.CASE_INSENSITIVE));
        put("ipAddress", Pattern.compile("(?<=\\W)\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(?=\\W)"));
        // Digits before '@'; the '@' and an optional space on each side of it are part of the
        // match.
        put("578465848@", Pattern.compile("(?<=\\W)(\\d+)\\s?@\\s?"));
        // '@' right after a word character and followed by digits.
        put("@163", Pattern.compile("(?<=\\w)@(\\d+)\\s?"));
        // A bracketed interval whose ends may carry a sign or be ∞, such as [0, 1] or (-∞, +∞).
        put("range[0,1]", Pattern.compile("(\\(|\\[)\\s?(-|\\+)?\\s?(\\d+(\\.d+)?|\u221e)\\s?,\\s?(-|\\+)?\\s?(\\d+(\\.d+)?|\u221e)\\s?(\\)|\\])"));
        // A value with ± and a tolerance, such as 90±5.
        put("90\u00b15", Pattern.compile("(\\d+(\\.d+)?)\\s?\u00b1\\s?(\\d+(\\.d+)?)"));
        // Only the ± sign itself, when a digit or a number word follows; the lookahead keeps the
        // number out of the match.
        put("\u00b15V", Pattern.compile("\u00b1\\s?(?=(\\d|one|two|three|five|six|seven|eight|nine|ten))"));
        // 'No.' or 'no.' when a digit follows; the digit stays outside the match.
        put("No.1", Pattern.compile("(No\\.|no\\.|no\\.)\\s?(?=[\\d])"));
    }};

    /**
     * Replaces each operator, bracket and '=' in the match with a padded word; '2*(3)=6' becomes
     * '2 multiply  bracket 3 bracket  equals 6'. A leading minus on a negative operand is also
     * read as 'minus'.
     */
    private String replaceArithmeticSymbol(Matcher matcher) {
        String content = matcher.group(0);
        if (content == null) {
            return "";
        }
        return content.replaceAll("\\+", " plus ").replaceAll("\\-", " minus ")
            .replaceAll("\\*", " multiply ").replaceAll("\\/", " divide ")
            .replaceAll("\\(|\\)", " bracket ").replaceAll("\\=", " equals ");
    }

    /**
     * Turns every dot in the match into ' dot ', so '.com' becomes ' dot com'.
     */
    private String replaceDotLink(Matcher matcher) {
        String content = matcher.group(0);
        if (content == null) {
            return "";
        }
        return content.replaceAll("\\.", " dot ");
    }

    /**
     * Replaces operators, colons and comparison signs in the match with padded words, so '3+4=7'
     * gives '3 plus 4 equals 7' with doubled spaces. Each replaceAll works on the output of the
     * one before it, so the order of the calls decides how combined signs are read.
     */
    private String replaceExpressionSymbol(Matcher matcher) {
        String content = matcher.group(0);
        if (content == null) {
            return "";
        }
        return content.replaceAll("\\+", " plus ").replaceAll("\\-", " minus ")
            .replaceAll("\\*", " multiply ").replaceAll("\\/", " divide ")
            .replaceAll("\\:", " to ").replaceAll("\\(|\\)", " bracket ")
            .replaceAll("\\=", " equals ").replaceAll("\\>", " greater than ")
            .replaceAll("\\<", " less than ")
            .replaceAll("\\<=", " is greater than or equal to ")
            .replaceAll("\\\u2264", " is less than or equal to ")
            .replaceAll("\\\u2265", " is greater than or equal to  ")
            .replaceAll("\\>=", " is greater than or equal to ");
    }
    
    /**
     * Passes the digits before and after the dot to verbalizeFloat with a meta-number built with
     * true, the same flag replaceFractionNumber uses for its plain readings.
     */
    private String replacespecialFloatDigital(Matcher matcher) {
        EnglishMetaNumber metaNumber = new EnglishMetaNumber(true);
        String number1 = matcher.group(1);
        String number2 = matcher.group(2);
        return verbalizer.verbalizeFloat(number1, number2, metaNumber);
    }

    /**
     * Builds the spoken fraction: 'minus ' when the match holds a hyphen, then the whole part and
     * ' and ' when present, then either a half phrase or the numerator followed by the denominator
     * word, with 's' added unless the numerator is 1. '1/2' gives 'one half', '2 1/2' gives the
     * whole part's words then ' and a half', and '3/4' gives the numerator's words then '
     * quarters'.
     */
    private String replaceFractionNumber(Matcher matcher) {
        String wholePartNumber = matcher.group(1);
        String numerator = matcher.group(2);
        String denominator = matcher.group(3);

        // Falls back to the matched text unchanged if either part is missing.
        if (numerator == null || denominator == null) {
            return matcher.group(0);
        }

        EnglishMetaNumber plainRead = new EnglishMetaNumber(true);
        // The denominator is read with this false-flag meta-number, while the whole part and
        // numerator use the true-flag one.
        EnglishMetaNumber digitRead = new EnglishMetaNumber(false);
        StringBuilder fractionNumberSb = new StringBuilder("");
        String content = matcher.group(0);
        // Any hyphen in the match marks it negative; the pattern allows one only at the start.
        if (content.contains("-")) {
            fractionNumberSb.append("minus ");
        }
        if (wholePartNumber != null) {
            // The whole-part group keeps its trailing whitespace, which is removed before
            // verbalizing.
            wholePartNumber = wholePartNumber.replaceAll("\\s", "");
            fractionNumberSb.append(verbalizer.verbalizeInteger(wholePartNumber, plainRead));
            fractionNumberSb.append(" and ");
        }
        // One half is a fixed phrase, 'a half' after a whole part and 'one half' on its own, and
        // returns early so no 's' is added.
        if ("1".equals(numerator) && "2".equals(denominator)) {
            if (wholePartNumber != null) {
                fractionNumberSb.append("a half");
            } else {
                fractionNumberSb.append("one half");
            }
            return fractionNumberSb.toString();
        }
        fractionNumberSb.append(verbalizer.verbalizeInteger(numerator, plainRead));
        fractionNumberSb.append(" ");
        // After the half case, a denominator of 4 is spoken 'quarter' instead of going through the
        // verbalizer.
        if ("4".equals(denominator)) {
            fractionNumberSb.append("quarter");
        } else {
            fractionNumberSb.append(verbalizer.verbalizeInteger(denominator, digitRead));
        }
        // The plural 's' is appended to whichever denominator word was written.
        if (!"1".equals(numerator)) {
            fractionNumberSb.append("s");
        }
        return fractionNumberSb.toString();
    }



    /**
     * Drops every '>' so a chain like 'Home > Settings' is read as the words alone.
     */
    private String replaceNoExpressionSymbol(Matcher matcher) {
        String content = matcher.group(0);
        if (content == null) {
            return "";
        }
        return content.replaceAll("\\>", "");
    }

    /**
     * Turns each hyphen into ' to ' and a final 'k' into ' k '; shared by both range patterns, so
     * '5-10k' becomes '5 to 10 k ' and '10-20 years' becomes '10 to 20 years'.
     */
    private String replaceRangeNumberSymbol(Matcher matcher) {
        String content = matcher.group(0);
        if (content == null) {
            return "";
        }
        return content.replaceAll("\\-", " to ").replaceAll("k$", " k ");
    }

    /**
     * Reads the degree, minute and second signs and the compass letter as words. Because every
     * inserted word is lowercase, the later capital-letter replacements hit only the compass
     * letter.
     */
    private String replacelatitudeLongitude(Matcher matcher) {
        String content = matcher.group(0);
        if (content == null) {
            return "";
        }
        return content.replaceAll("\u00b0", " degrees ").replaceAll("'", " minutes ")
            .replaceAll("\"", " seconds  ").replaceAll("E", " east ").replaceAll("W", " west ")
            .replaceAll("S", " south ").replaceAll("N", " north ");
    }

    /**
     * Only turns the dash between the two coordinates into ' to '; the degree signs are left for
     * the single-coordinate pass, which is why replace runs the range step first.
     */
    private String replacelatitudeLongitudeRange(Matcher matcher) {
        String content = matcher.group(0);
        if (content == null) {
            return "";
        }
        return content.replaceAll("(\u2014|-|\u2013)", " to ");
    }

    /**
     * Reads each ± as ' plus minus '; shared by the '90±5' and '±5V' patterns.
     */
    private String replacerPlusMinus(Matcher matcher) {
        String content = matcher.group(0);
        if (content == null) {
            return "";
        }
        return content.replaceAll("\u00b1", " plus minus ");
    }
    
    /**
     * Reads an interval: an opening bracket becomes ' from ', the comma ' to ', signs 'minus' or
     * 'positive', ∞ 'infinity', and the closing bracket is dropped. '[0, 1]' becomes ' from 0 to
     * 1'.
     */
    private String replacerRangeReg(Matcher matcher) {
        String content = matcher.group(0);
        if (content == null) {
            return "";
        }
        return content.replaceAll("(\\[|\\()", " from ").replaceAll(",", " to ")
            .replaceAll("-", " minus ").replaceAll("\\+", "positive")
            .replaceAll("\u221e", "infinity").replaceAll("(\\]|\\))", "");
    }

    /**
     * Replaces the 'No.' prefix with ' number '; the digit after it is outside the match, so
     * 'No.1' reads ' number 1'.
     */
    private String replacerNonumber(Matcher matcher) {
        String content = matcher.group(0);
        return content.replaceAll("(No\\.|no\\.|no\\.)", " number ");
    }

    /**
     * Reads each colon as ' to ', so '16:9' becomes '16 to 9'.
     */
    private String replaceratioReg(Matcher matcher) {
        String content = matcher.group(0);
        if (content == null) {
            return "";
        }
        return content.replaceAll("(:)", " to ");
    }

    /**
     * Replaces each slash with a space, so the 'P/' of TCP/IP leaves 'TCP IP'.
     */
    private String replacespecialLetterSlash(Matcher matcher) {
        String content = matcher.group(0);
        if (content == null) {
            return "";
        }
        return content.replaceAll("\\/", " ");
    }

    private String separateIpNumbers(Matcher matcher) {
        String content = matcher.group(0);
        if (content == null) {
            return "";
        }

        String[] numbers = content.split("\\.");
        List<String> separatedNumbers = new ArrayList<>();
        for (String number : numbers) {
            // String.split with an empty regex yields one element per character, so joining with
            // spaces spells the group out.
            String character = StringUtils.join(" ", number.split(""));
            separatedNumbers.add(character);
        }

        return StringUtils.join(" point ", separatedNumbers);
    }

    /**
     * Drops the first character of the match, the '-', '|' or ':' after the label letter, and
     * builds the result with LogMessageBuilder from a single-space argument and the rest; digits
     * are not spelled out here.
     */
    private String separateLabelNumbers(Matcher matcher) {
        String content = matcher.group(0);
        if (content == null) {
            return "";
        }
        
        return LogMessageBuilder.newBuilder(" ").append(content.substring(1)).toString();
    }

    /**
     * Turns spaces, dots, hyphens and brackets into commas, splits on them, spells each group
     * digit by digit and joins groups with ', ' so each group is read with a pause; '+(123)-456'
     * gives '+, 1 2 3, 4 5 6'.
     */
    private String separateNumbers(Matcher matcher) {
        String content = matcher.group(0);
        if (content == null) {
            return "";
        }

        // Each separator character becomes its own comma, so ')-' yields two commas that the
        // second replaceAll merges into one.
        String numberStr = content.replaceAll("\\s|\\.|-|\\s\\(|-\\(|\\(|\\s\\)|-\\)|\\)", ",")
            .replaceAll(",{2,}", ",");
        String[] numbers = numberStr.split(",");
        List<String> separatedNumbers = new ArrayList<>();
        for (String number : numbers) {
            String character = StringUtils.join(" ", number.split(""));
            separatedNumbers.add(character);
        }

        return StringUtils.join(", ", separatedNumbers);
    }


    private String separateRangeNumbers(Matcher matcher) {
        String content = matcher.group(0);
        if (content == null) {
            return "";
        }
        return content.replaceAll("\u2014|-|\u2013", " to ");
    }

    /**
     * Pads the match with spaces so digit runs at its ends meet numberInSentenceReg's lookarounds,
     * then spells each digit run out while keeping the keyword text; 'call 999' becomes ' call 9 9
     * 9 '.
     */
    private String separateSpecialPhoneNumbers(Matcher matcher) {
        String content = matcher.group(0);
        if (content == null) {
            return "";
        }
        return StringReplacer.replace(" " + matcher.group(0) + " ", numberInSentenceReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return StringUtils.join(" ", matcher.group(0).split(""));
            }
        });

    }

    /**
     * Reads equations that may include brackets; runs after the expression passes in replace.
     */
    private void verbalizeArithmeticNumbers(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, arithmeticNumberReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceArithmeticSymbol(matcher);
            }
        });
    }

    /**
     * Runs the separator patterns in a fixed sequence: label-prefixed groups, bracketed or
     * hyphenated groups, dotted groups, letter-prefixed digits, IP addresses and the two '@'
     * forms. The label pass only strips the separator after the letter, leaving its digit groups
     * to the patterns that follow.
     */
    private void verbalizeDigitAdditionSeparators(TokenizedText input) {
        input.text = StringReplacer.replace(input.text,
            numbersWithAdditionSeparatorsReg.get("T-123-123-123"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return separateLabelNumbers(matcher);
                }
            });
        input.text = StringReplacer.replace(input.text,
            numbersWithAdditionSeparatorsReg.get("+(123)-123-123"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return separateNumbers(matcher);
                }
            });
        input.text = StringReplacer.replace(input.text,
            numbersWithAdditionSeparatorsReg.get("800.732.9194"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return separateNumbers(matcher);
                }
            });
        input.text = StringReplacer.replace(input.text,
            numbersWithAdditionSeparatorsReg.get("T23"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return separateNumbers(matcher);
                }
            });
        input.text = StringReplacer.replace(input.text,
            numbersWithAdditionSeparatorsReg.get("ipAddress"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return separateIpNumbers(matcher);
                }
            });
        input.text = StringReplacer.replace(input.text,
            numbersWithAdditionSeparatorsReg.get("578465848@"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return separateNumbers(matcher);
                }
            });
        input.text = StringReplacer.replace(input.text,
            numbersWithAdditionSeparatorsReg.get("@163"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return separateNumbers(matcher);
                }
            });
    }

    /**
     * Replaces each fraction with the words built by replaceFractionNumber.
     */
    private void verbalizeFractionNumbers(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, fractionNumberReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher m) {
                return replaceFractionNumber(m);
            }
        });
    }

    /**
     * Phone formats go through the two helper replacers' own patterns and processMatch first, then
     * keyword-led numbers such as 'call 999' and 'ending in' account digits are spelled digit by
     * digit.
     */
    private void verbalizePhoneNumbers(TokenizedText input) {
        input.text =
            StringReplacer.replace(input.text, phoneNumberReplacer.europeanPhoneNumbersRegex(),
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return phoneNumberReplacer.processMatch(m);
                    }
                });
        input.text = StringReplacer.replace(input.text, englishPhoneNumberReplacer.chinaPhoneNumbersRegex(),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher m) {
                    return englishPhoneNumberReplacer.processMatch(m);
                }
            });
        input.text =
            StringReplacer.replace(input.text, numbersWithAdditionSeparatorsReg.get("call 999"),
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return separateSpecialPhoneNumbers(m);
                    }
                });
        input.text = StringReplacer.replace(input.text,
            numbersWithAdditionSeparatorsReg.get("account ending in 5443"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher m) {
                    return separateSpecialPhoneNumbers(m);
                }
            });
    }

    /**
     * Reads ranges that end in a plural unit word.
     */
    private void verbalizeRangeNumbers(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, rangeNumberReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceRangeNumberSymbol(matcher);
            }
        });
    }

    /**
     * Reads ranges closed by 'k' or 'long'; runs before the general range pass in replace.
     */
    private void verbalizeSpecialRangeNumbers(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, specialRangeNumberReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceRangeNumberSymbol(matcher);
            }
        });
    }
    
    /**
     * Reads domain endings such as '.com'.
     */
    private void verbalizedotLinkReg(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, dotLinkReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceDotLink(matcher);
            }
        });
    }
    
    /**
     * Runs the comparison-last form, then the comparison-first form, then strips '>' from word
     * chains; the word-chain pattern needs letters on both sides, so it never sees the numeric '>'
     * signs the first two passes read.
     */
    private void verbalizeexpresstionNumbers(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, expresstionReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceExpressionSymbol(matcher);
            }
        });
        
        input.text = StringReplacer.replace(input.text, expresstionEqualReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceExpressionSymbol(matcher);
            }
        });
        input.text = StringReplacer.replace(input.text, noExpresstionReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceNoExpressionSymbol(matcher);
            }
        });

    }
    
    /**
     * Spells the whole token character by character: replaceAll with an empty pattern inserts a
     * space at every position, so '3G4' becomes ' 3 G 4 '. The next three methods do the same for
     * their patterns.
     */
    private void verbalizenumberLetterComposed(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, numberLetterComposedReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return  matcher.group().replaceAll("", " ");
            }
        });
    }  
    private void verbalizenumberLetterEndComposed(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, numberLetterEndComposedReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return  matcher.group().replaceAll("", " ");
            }
        });
    }
    
    private void verbalizenumberStartLetterComposed(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, numberLetterStartComposedReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return  matcher.group().replaceAll("", " ");
            }
        });
    }
    private void verbalizenumberStartLetterEndComposed(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, numberStartLetterEndComposedReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return  matcher.group().replaceAll("", " ");
            }
        });
    }
    
    /**
     * Handles intervals, ± forms and 'No.' prefixes; the '90±5' pass runs before the bare '±5V'
     * pass, which then finds only a ± the first pass did not consume.
     */
    private void verbalizereplaceRangeReg(TokenizedText input) {
        input.text = StringReplacer.replace(input.text,
            numbersWithAdditionSeparatorsReg.get("range[0,1]"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher m) {
                    return replacerRangeReg(m);
                }
            });
        
        input.text = StringReplacer.replace(input.text,
            numbersWithAdditionSeparatorsReg.get("90\u00b15"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher m) {
                    return replacerPlusMinus(m);
                }
            });
        input.text = StringReplacer.replace(input.text,
            numbersWithAdditionSeparatorsReg.get("\u00b15V"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher m) {
                    return replacerPlusMinus(m);
                }
            });
        input.text = StringReplacer.replace(input.text,
            numbersWithAdditionSeparatorsReg.get("No.1"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher m) {
                    return replacerNonumber(m);
                }
            });
    }
    
    /**
     * Reads a single coordinate's signs and compass letter as words.
     */
    private void verbalizereplacelatitudeLongitude(TokenizedText input) {
        input.text = StringReplacer.replace(input.text,latitudeLongitudeReg, new StringReplacerCallback() {
                @Override
                public String replace(Matcher m) {
                    return replacelatitudeLongitude(m);
                }
            });

    }
    /**
     * Reads the dash of a coordinate range as ' to '.
     */
    private void verbalizereplacelatitudeLongitudeRange(TokenizedText input) {
        input.text = StringReplacer.replace(input.text,latitudeLongitudeRangeReg, new StringReplacerCallback() {
                @Override
                public String replace(Matcher m) {
                    return replacelatitudeLongitudeRange(m);
                }
            });

    }
    
    /**
     * Reads colon-joined digits as ratios.
     */
    private void verbalizereplaceratioReg(TokenizedText input) {
        input.text = StringReplacer.replace(input.text,ratioReg, new StringReplacerCallback() {
                @Override
                public String replace(Matcher m) {
                    return replaceratioReg(m);
                }
            });
    }
    
    /**
     * Reads each remaining digits-dot-digits pair through verbalizeFloat.
     */
    private void verbalizespecialFloatDigitalReg(TokenizedText input) {
        input.text = StringReplacer.replace(input.text,specialFloatDigitalReg, new StringReplacerCallback() {
                @Override
                public String replace(Matcher m) {
                    return replacespecialFloatDigital(m);
                }
            });
    }
    /**
     * Splits slash-joined capital letters into separate letters.
     */
    private void verbalizespecialLetterSlashReg(TokenizedText input) {
        input.text = StringReplacer.replace(input.text,specialLetterSlashReg, new StringReplacerCallback() {
                @Override
                public String replace(Matcher m) {
                    return replacespecialLetterSlash(m);
                }
            });
    }

    /**
     * Each step sees the text left by the previous ones, so the sequence matters: the coordinate
     * range runs before the single coordinate, and IP addresses and dotted phone numbers are
     * spelled out before the float pass could read them as decimals. The inherited default handles
     * whatever remains; input is changed in place and also returned.
     */
    @Override
    public TokenizedText replace(TokenizedText input) {
        verbalizereplaceRangeReg(input);
        verbalizereplaceratioReg(input);
        verbalizereplacelatitudeLongitudeRange(input);
        verbalizereplacelatitudeLongitude(input);

         verbalizenumberLetterComposed(input);
         verbalizenumberStartLetterComposed(input);
         verbalizenumberLetterEndComposed(input);
         verbalizenumberStartLetterEndComposed(input);

        verbalizeFractionNumbers(input);

        verbalizeexpresstionNumbers(input);

        verbalizeSpecialRangeNumbers(input);
        verbalizeRangeNumbers(input);

        verbalizeArithmeticNumbers(input);

        verbalizeDigitAdditionSeparators(input);
        verbalizePhoneNumbers(input);

        verbalizedotLinkReg(input);
        
        verbalizespecialFloatDigitalReg(input);
        
        verbalizespecialLetterSlashReg(input);

        // default verbalize.
        super.replace(input);

        return input;
    }
}
