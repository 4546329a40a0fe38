/*
 * Rewrites numbers, symbols and letter-digit mixes in English text into speakable words or
 * spaced-out characters, then hands the text to the base number replacer. The public replace
 * method runs a fixed chain of passes over input.text. Each pass gives one compiled pattern and a
 * callback to StringReplacer.replace, and the callback turns every match into replacement text.
 * The passes share nothing but the text, so their order is the real contract: each pass sees only
 * what earlier passes left. For example, pixel sizes are rewritten before the letter-digit passes
 * could space them out, and dotted addresses lose their dots before the decimal pass runs. Phone,
 * china-mobile and Roman work is delegated to the three injected replacers. Most patterns need a
 * non-word character on both sides of a match, so a number at the very start or end of the text,
 * with no such neighbour, is not taken by those passes.
 */
package com.huawei.texttospeech.frontend.services.replacers.number;

import com.huawei.hms.mlkit.tts.synthesis.SpacedTextBuilder;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.tokens.EnglishMetaNumber;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.texttospeech.frontend.services.verbalizers.EnglishVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encapsulates class for English number replacement.
 */
public class EnglishNumberReplacer extends CommonNumberReplacer<EnglishVerbalizer> {
    /**
     * (?<=\W)(\-?\d+)(\.\d*)?(\)?[\+\-\*\/]\(?(\d+)(\.\d*)?)+\=(\-?\d+)(\.\d*)?(?=\W)
     */
    public Pattern arithmeticNumberReg;

    /**
     * (\d+(\,\d{3})*(\.\d+)?)(\s*)(\+|-|\*|\/)(\s*)(\d+(\,\d{3})*(\.\d+)?)(\s*)(\=)(\s*)(\d+(\,\d{3})*(\.\d+)?)
     */
    public Pattern expresstionReg;

    /**
     * (\d+(\,\d{3})*(\.\d+)?)(\s*)(\=)(\s*)(\d+(\,\d{3})*(\.\d+)?)(\s*)(\+|-|\*|\/)(\s*)(\d+(\,\d{3})*(\.\d+)?)
     */
    public Pattern expresstionEqualReg;

    /**
     * (?<=\W)([A-Za-z]+)(\s?>\s?([A-Za-z]+))+(?=\W)
     */
    public Pattern noExpresstionReg;

    /**
     * (?<=\W)(\d+)\s?°\s?(\d+)'(\d+)\"\s?(N|S|E|W)(?=\W)
     */
    public Pattern latitudeLongitudeReg;

    /**
     * (?<=\W)(\d+)\s?°\s?(\d+)'(\d+)\"\s?(N|S|E|W)\s?(—|-|–)\s?(\d+)\s?°\s?(\d+)'(\d+)\"\s?(N|S|E|W)(?=\W)
     */
    public Pattern latitudeLongitudeRangeReg;

    /**
     * (?<=\W)(\d+)'\s?(\d+)(\"|“)\s?(?=\W)
     */
    public Pattern timeRangeReg;

    /**
     * (\d+)((\s*):(\s*)(\d+))+
     */
    public Pattern ratioReg;

    /**
     * \.\s?(com|cn|net|org|edu|uk)(?=\W)
     */
    public Pattern dotLinkReg;

    /**
     * (?<=[a-zA-Z])\s?(([A-Z]\s?\/)+)
     */
    public Pattern specialLetterSlashReg;

    /**
     * (\d+)\.(\d+)
     */
    public Pattern specialFloatDigitalReg;

    /**
     * (\d+)\s?x\s?(\d+)
     */
    public Pattern pixelsReg;

    /**
     * (?<=\W)\d+(?=\W)
     */
    public Pattern numberInSentenceReg;

    /**
     * (?<=\W)-?(\d+\s)?(\d+)/(\d+)(?=\W)
     */
    public Pattern fractionNumberReg;

    /**
     * (?<=\W)(\-?\d+(\,\d{3})*)(\.\d*)?\s?\-\s?(\-?\d+(\,\d{3})*)(\.\d*)?\s?([a-zA-Z]+\s)?([a-zA-Z]+)(s\b)(?=\W)
     */
    public Pattern rangeNumberReg;
    /**
     * (?<=\W)(\-?\d+(\,\d{3})*)(\.\d*)?\s?(—|-|–)\s?(\-?\d+(\,\d{3})*)(\.\d*)?\s?(k|long)
     */
    public Pattern specialRangeNumberReg;

    /**
     * (?<=\W)(\d+)([a-zA-Z0-9]*)([a-zA-Z]+)([a-zA-Z0-9]*)(\d+)(?=\W)
     */
    public Pattern numberLetterComposedReg;
    /**
     * (?<=\W)([a-zA-Z]+)([a-zA-Z0-9]*)([0-9]+)([a-zA-Z0-9]*)([a-zA-Z]+)(?=\W)
     */
    public Pattern numberLetterEndComposedReg;
    /**
     * (?<=\W)([a-zA-Z]+)([a-zA-Z0-9]*)([a-zA-Z]+)([a-zA-Z0-9]*)(\d+)(?=\W)
     */
    public Pattern numberLetterStartComposedReg;
    /**
     * (?<=\W)([0-9]+)([a-zA-Z0-9]*)([A-Z]+)(?=\W)
     */
    public Pattern numberStartLetterEndComposedReg;

    /**
     * Add `special phone number` pattern rules, used to deal with some specific cases
     * involving phone numbers and other numbers e.g.:<br>
     * "...Call 123-123-1234...",
     * "...Super Bowl 50 in Santa Clara, California...",
     * "...the Broncos beat the Carolina Panthers by a score of 24–10..."
     */
    public Map<String, Pattern> numbersWithAdditionSeparatorsReg;

    /**
     * All necessary replacers.
     */
    public final CommonPhoneNumberReplacer phoneNumberReplacer;
    /**
     * Supplies both the pattern (chinaPhoneNumbersRegex) and the per-match rewrite (processMatch)
     * for the second phone pass in replace. That pass runs right after the phoneNumberReplacer
     * pass, on the text it produced.
     */
    public final EnglishPhoneNumberReplacer chinaMobilePhoneNumberReplacer;

    /**
     * Supplies romanNumberRegex and a processMatch that returns an int. replaceRomanNumber writes
     * that int back as a decimal string, so the passes after it see digits instead of numerals.
     */
    public final CommonRomanNumberReplacer romanNumberReplacer;

    /**
     * Only stores the three collaborators and compiles every pattern once; no text is touched
     * here. The passes write only to the TokenizedText they are given, so one instance can serve
     * many replace calls.
     */
    public EnglishNumberReplacer(EnglishVerbalizer verbalizer,
                                 CommonPhoneNumberReplacer phoneNumberReplacer,
                                 CommonRomanNumberReplacer romanNumberReplacer,
                                 EnglishPhoneNumberReplacer chinaMobilePhoneNumberReplacer) {
        // This verbalizer is the one that replaceFractionNumber and replacespecialFloatDigital
        // call to word their numbers.
        super(verbalizer);
        this.phoneNumberReplacer = phoneNumberReplacer;
        this.chinaMobilePhoneNumberReplacer = chinaMobilePhoneNumberReplacer;
        this.romanNumberReplacer = romanNumberReplacer;

        // Matches bare digit runs. separateSpecialPhoneNumbers pads its match with spaces before
        // applying this pattern, because the \W lookarounds need a non-word character on each side
        // of the digits.
        numberInSentenceReg = Pattern.compile("(?<=\\W)\\d+(?=\\W)");
        // Needs a whole equation ending in '=' and a result, with no spaces around the operators,
        // e.g. ' 3+4=7 '. The optional ')' and '(' around each operator let '(2+3)*4=20' match
        // from its first digit, but the opening '(' before that digit stays outside the match.
        arithmeticNumberReg = Pattern.compile("(?<=\\W)(\\-?\\d+)(\\.\\d*)?(\\)?[\\+\\-\\*\\/]\\(?(\\d+)(\\.\\d*)?)+\\=(\\-?\\d+)(\\.\\d*)?(?=\\W)");
        // Only ranges followed by a word ending in s qualify, e.g. ' 5-10 years ', where the
        // greedy letters back off to leave the final 's'. The dash must be an ASCII hyphen. A bare
        // ' 5-10 ' is left for later passes.
        rangeNumberReg = Pattern.compile("(?<=\\W)(\\-?\\d+(\\,\\d{3})*)(\\.\\d*)?\\s?\\-\\s?(\\-?\\d+(\\,\\d{3})*)(\\.\\d*)?\\s?([a-zA-Z]+\\s)?([a-zA-Z]+)(s\\b)(?=\\W)");
        // Accepts a hyphen, em dash or en dash, and the match must end in 'k' or 'long', e.g. '
        // 10-20k'. There is no trailing lookahead, so the letters after that ending are not
        // checked.
        specialRangeNumberReg = Pattern.compile("(?<=\\W)(\\-?\\d+(\\,\\d{3})*)(\\.\\d*)?\\s?(—|-|–)\\s?(\\-?\\d+(\\,\\d{3})*)(\\.\\d*)?\\s?(k|long)");
        // Words that start and end with digits and hold at least one letter, e.g. ' 3D4 '. This
        // also covers ' 640x480 ', which is why the pixel pass runs before the pass using this
        // pattern.
        numberLetterComposedReg = Pattern.compile("(?<=\\W)(\\d+)([a-zA-Z0-9]*)([a-zA-Z]+)([a-zA-Z0-9]*)(\\d+)(?=\\W)");
        // Starts with at least two letters (one for each letter group) and ends with digits, e.g.
        // ' MP3 '. ' A3 ' has a single letter and does not match.
        numberLetterStartComposedReg = Pattern.compile("(?<=\\W)([a-zA-Z]+)([a-zA-Z0-9]*)([a-zA-Z]+)([a-zA-Z0-9]*)(\\d+)(?=\\W)");
        // Letters, then at least one digit, then letters at the end, e.g. ' B2B '.
        numberLetterEndComposedReg = Pattern.compile("(?<=\\W)([a-zA-Z]+)([a-zA-Z0-9]*)([0-9]+)([a-zA-Z0-9]*)([a-zA-Z]+)(?=\\W)");
        // Digits first and uppercase letters last, e.g. ' 4K '. A lowercase tail such as ' 4k '
        // does not match.
        numberStartLetterEndComposedReg = Pattern.compile("(?<=\\W)([0-9]+)([a-zA-Z0-9]*)([A-Z]+)(?=\\W)");
        // Group 1 is an optional whole part together with its trailing space ('2 ' in ' 2 3/4 ');
        // groups 2 and 3 are the numerator and denominator. The optional leading '-' is not
        // captured, so replaceFractionNumber looks for it in the whole match.
        fractionNumberReg = Pattern.compile("(?<=\\W)-?(\\d+\\s)?(\\d+)/(\\d+)(?=\\W)");
        // Matches 'a op b = c' with optional spaces and thousands commas, e.g. '1,000 + 2 =
        // 1,002'. It has no lookarounds, so a match can also begin inside a longer digit run.
        expresstionReg = Pattern.compile(new StringBuilder().append("(\\d+(\\,\\d{3})*(\\.\\d+)?)")
                                     .append("(\\s*)(\\+|-|\\*|\\/)(\\s*)").append("(\\d+(\\,\\d{3})*(\\.\\d+)?)")
                                     .append("(\\s*)(\\=)(\\s*)").append("(\\d+(\\,\\d{3})*(\\.\\d+)?)").toString());
        // The same pieces in 'c = a op b' order, e.g. '5 = 2 + 3'.
        expresstionEqualReg = Pattern.compile(new StringBuilder().append("(\\d+(\\,\\d{3})*(\\.\\d+)?)")
                .append("(\\s*)(\\=)(\\s*)").append("(\\d+(\\,\\d{3})*(\\.\\d+)?)")
                .append("(\\s*)(\\+|-|\\*|\\/)(\\s*)").append("(\\d+(\\,\\d{3})*(\\.\\d+)?)").toString());
        //没有运算符号，有多个字母+大于号
        noExpresstionReg = Pattern.compile("(?<=\\W)([A-Za-z]+)(\\s?>\\s?([A-Za-z]+))+(?=\\W)");
        // Degrees, minutes and seconds followed by a compass letter, e.g. ' 40°26'46"N '. Minutes
        // and seconds are both required, so ' 40°N ' is not matched.
        latitudeLongitudeReg = Pattern.compile("(?<=\\W)(\\d+)\\s?°\\s?(\\d+)'(\\d+)\"\\s?(N|S|E|W)(?=\\W)");
        // Two such coordinates joined by a hyphen, em dash or en dash. Its pass must run before
        // the single-coordinate pass, whose matches would otherwise spell out each half on its own
        // and leave the dash untouched.
        latitudeLongitudeRangeReg = Pattern.compile("(?<=\\W)(\\d+)\\s?°\\s?(\\d+)'(\\d+)\"\\s?(N|S|E|W)\\s?(—|-|–)\\s?(\\d+)\\s?°\\s?(\\d+)'(\\d+)\"\\s?(N|S|E|W)(?=\\W)");
        // Minutes then seconds, as in ' 5'30" '. Either an ASCII double quote or a left curly
        // quote counts as the seconds mark, and the trailing optional space belongs to the match.
        timeRangeReg = Pattern.compile("(?<=\\W)(\\d+)'\\s?(\\d+)(\"|“)\\s?(?=\\W)");
        // Has no lookarounds and any number of colon-joined parts, so '16:9' and '1:2:3' both
        // match, as does any other digits-colon-digits run.
        ratioReg = Pattern.compile("(\\d+)((\\s*):(\\s*)(\\d+))+");
        // Matches only these six endings, allowing one space after the dot ('site. com'). The
        // lookahead keeps '.community' out, and it also needs some character after the ending.
        dotLinkReg = Pattern.compile("\\.\\s?(com|cn|net|org|edu|uk)(?=\\W)");
        // Uppercase letter and slash pairs that follow another letter. In 'TCP/IP' only 'P/'
        // matches, because each pair needs its slash right after the letter.
        specialLetterSlashReg = Pattern.compile("(?<=[a-zA-Z])\\s?(([A-Z]\\s?\\/)+)");
        // Plain digits-dot-digits with no boundaries. Its pass runs late in replace, after dotted
        // IP addresses and dotted phone numbers have already lost their dots.
        specialFloatDigitalReg = Pattern.compile("(\\d+)\\.(\\d+)");
        //640x480
        pixelsReg = Pattern.compile("(\\d+)\\s?x\\s?(\\d+)");
        // The keys are sample inputs used only as lookup names. verbalizeDigitAdditionSeparators
        // and verbalizeSpecialPhoneNumbers fetch patterns by these exact strings, so a key renamed
        // here must be renamed there too, or get returns null.
        numbersWithAdditionSeparatorsReg = new HashMap<>();
        // Three, three and four digits separated by dots, e.g. ' 123.456.7890 '.
        numbersWithAdditionSeparatorsReg.put("123.123.1234", Pattern.compile("(?<=\\W)\\d{3}\\.\\d{3}\\.\\d{4}(?=\\W)"));
        // Up to ten words may sit between the keyword and the range. The keyword list is
        // case-sensitive, so a capitalised 'Score' does not start a match.
        numbersWithAdditionSeparatorsReg.put("4-18", Pattern.compile("(?<=\\W)(game|score|scores|requires|beat|beats)\\s(([A-Za-z]+\\s){0,10})?(\\d+)\\s?(—|-|–)\\s?\\d+(?=\\W)"));
        // A range wrapped in parentheses. The lookbehind keeps the '(' out of the match while the
        // closing ')' is consumed, and separateRangeNumbers keeps that ')' because it replaces
        // only dashes.
        numbersWithAdditionSeparatorsReg.put("(4-18)", Pattern.compile("(?<=\\()\\s?(\\d+)\\s?(—|-|–)\\s?\\d+\\s?\\)"));
        // A '-' or ':' glued to a preceding letter and followed by digit groups, e.g. 'T-123-456'.
        // separateLabelNumbers drops that first character.
        numbersWithAdditionSeparatorsReg.put("T-123-123-123", Pattern.compile("(?<=[A-Za-z])[-|:](\\(?\\d+\\)?)((\\s|-|\\s\\(|-\\(|\\(|\\s\\)|-\\)|\\))(\\d+))+\\)?(?=\\W)"));
        // Digit groups joined by spaces, hyphens or brackets, with an optional leading '+', e.g.
        // '+(12) 345-678'. The lookbehind rejects a preceding '.', ',', ':', ';' or digit, so no
        // group directly after one of these starts a match. At least one separator and digit group
        // must follow the first group.
        numbersWithAdditionSeparatorsReg.put("+(123)-123-123", Pattern.compile("(?<=[^\\.\\,\\:\\;\\d])\\+?(\\(?\\d+\\)?)((\\s|-|\\s\\(|-\\(|\\(|\\s\\)|-\\)|\\))(\\d+))+\\)?(?=\\W)"));
        // Digits right after a letter and followed by a character that is not a letter, digit,
        // underscore or hyphen, e.g. the '380' in 'A380.'.
        numbersWithAdditionSeparatorsReg.put("T23", Pattern.compile("(?<=[A-Za-z])(\\d+)(?=[^a-zA-Z0-9_\\-])"));
        // A calling keyword, optionally up to three words ending in 'on', then at least three
        // digits, e.g. ' call us on 5551234 '.
        numbersWithAdditionSeparatorsReg.put("call 999", Pattern.compile("(?<=\\W)(dial|call|Call|CALL|calling|Calling|CALLING|code|Dallas)\\s(([A-Za-z]+\\s){0,3}on\\s)?(\\d{3,})(?=\\W)"));
        // Works like the 'call 999' pattern, but the up to three words in between need no 'on'.
        numbersWithAdditionSeparatorsReg.put("telephone 999", Pattern.compile("(?<=\\W)(telephone|phone)\\s(([A-Za-z]+\\s){0,3})?(\\d{3,})(?=\\W)"));
        numbersWithAdditionSeparatorsReg.put("192.168.0.1", Pattern.compile("(?<=\\W)\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(?=\\W)"));
        // Digits before an '@'. The '@' and any single space after it are part of the match.
        numbersWithAdditionSeparatorsReg.put("578465848@", Pattern.compile("(?<=\\W)(\\d+)\\s?@\\s?"));
        numbersWithAdditionSeparatorsReg.put("@163", Pattern.compile("(?<=\\w)@(\\d+)\\s?"));
    }


    /**
     * Spells out each operator across the whole match. Every '-' becomes ' minus ', a leading
     * negative sign included, and both '(' and ')' read as ' bracket '. ' 3+4=7 ' gives '3 plus 4
     * equals 7'; '-2+3=1' gives ' minus 2 plus 3 equals 1'.
     */
    private String replaceArithmeticSymbol(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }
        currentGroup = currentGroup.replaceAll("\\+", " plus ");
        currentGroup = currentGroup.replaceAll("\\-", " minus ");
        currentGroup = currentGroup.replaceAll("\\*", " multiply ");
        currentGroup = currentGroup.replaceAll("\\/", " divide ");
        currentGroup = currentGroup.replaceAll("\\(|\\)", " bracket ");
        currentGroup = currentGroup.replaceAll("\\=", " equals ");
        return currentGroup;
    }

    /**
     * Every dot in the match becomes ' dot ', so '.com' gives ' dot com' and '. com' gives ' dot
     * com'.
     */
    private String replaceDotLink(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }
        currentGroup = currentGroup.replaceAll("\\.", " dot ");
        return currentGroup;
    }

    /**
     * Uses the same symbol table as replaceArithmeticSymbol, applied to the two expression
     * patterns. Thousands commas are left as they are: '1,000 + 2 = 1,002' becomes '1,000  plus  2
     * equals  1,002'.
     */
    private String replaceExpressionSymbol(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }
        currentGroup = currentGroup.replaceAll("\\+", " plus ");
        currentGroup = currentGroup.replaceAll("\\-", " minus ");
        currentGroup = currentGroup.replaceAll("\\*", " multiply ");
        currentGroup = currentGroup.replaceAll("\\/", " divide ");
        currentGroup = currentGroup.replaceAll("\\(|\\)", " bracket ");
        currentGroup = currentGroup.replaceAll("\\=", " equals ");
        return currentGroup;
    }

    /**
     * Builds the spoken form piece by piece: an optional 'minus ', then the whole part followed by
     * ' and ', then the numerator, a space and the denominator. The whole part and the numerator
     * use a meta number built with true, and the denominator uses one built with false, so the
     * verbalizer can word the two differently.
     */
    private String replaceFractionNumber(Matcher m) {
        String integerPart = m.group(1);
        String numerator = m.group(2);
        String denominator = m.group(3);
        if (Objects.isNull(numerator) || Objects.isNull(denominator)) {
            return m.group(0);
        }
        EnglishMetaNumber numerationMetaNumber = new EnglishMetaNumber(true);
        EnglishMetaNumber denominationMetaNumber = new EnglishMetaNumber(false);
        StringBuilder numberBuilder = new StringBuilder("");
        // The sign is not in any group, so its presence is read from the whole match. The pattern
        // only allows a '-' at the start.
        if (m.group(0).contains("-")) {
            numberBuilder.append("minus ");
        }
        // Verbalize the integer part if it exists
        if (Objects.nonNull(integerPart)) {
            // The whole part was captured with its trailing space, e.g. '2 ' from '2 3/4', and
            // that space is stripped before verbalizing.
            integerPart = integerPart.replaceAll("\\s", "");
            numberBuilder.append(verbalizer.verbalizeInteger(integerPart,
                numerationMetaNumber));
            numberBuilder.append(" and ");
        }
        // Verbalize one half, which differs from other fraction numbers
        if ("1".equals(numerator) && "2".equals(denominator)) {
            if (Objects.nonNull(integerPart)) {
                return numberBuilder.append("a half").toString();
            } else {
                return numberBuilder.append("one half").toString();
            }
        }
        numberBuilder.append(verbalizer.verbalizeInteger(numerator,
            numerationMetaNumber));
        numberBuilder.append(" ");
        // Verbalize "quarter"
        if ("4".equals(denominator)) {
            numberBuilder.append("quarter");
        } else {
            numberBuilder.append(verbalizer.verbalizeInteger(denominator,
                denominationMetaNumber));
        }
        // The plural 's' depends only on the numerator string being exactly '1'. '1/3' stays
        // singular while '2/3' gets an 's' after whatever the verbalizer returned for the
        // denominator. A numerator written '01' still gets the 's'.
        if (!"1".equals(numerator)) {
            numberBuilder.append("s");
        }
        return numberBuilder.toString();
    }


    /**
     * Deletes every '>', so 'Home > Settings > Display' reads as the words alone. The spaces
     * around each '>' stay, which leaves double spaces.
     */
    private String replaceNoExpressionSymbol(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }
        currentGroup = currentGroup.replaceAll("\\>", "");
        return currentGroup;
    }


    /**
     * Shared by the rangeNumberReg and specialRangeNumberReg passes. Each ASCII hyphen becomes '
     * to ', so '5-10 years' gives '5 to 10 years'. A 'k' that ends the match is spaced out, so
     * '10-20k' gives '10 to 20 k '.
     */
    private String replaceRangeNumberSymbol(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }
        currentGroup = currentGroup.replaceAll("\\-", " to ");
        //特殊处理 k的转化
        currentGroup = currentGroup.replaceAll("k$", " k ");
        return currentGroup;
    }


    /**
     * Roman number replacement.
     *
     * @param m source
     * @return modified string
     */
    private String replaceRomanNumber(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }
        // Any single-character match other than X or V is returned unchanged. Longer matches, and
        // X or V, are converted by romanNumberReplacer and written back as the decimal string of
        // the int it returns.
        if (currentGroup.length() > 1 || "X".equals(currentGroup) ||
            "V".equals(currentGroup)) {
            return Integer.toString(romanNumberReplacer.processMatch(m));
        } else {
            return currentGroup;
        }
    }


    /**
     * Rewrites the symbols first, then the compass letters. The inserted words are lowercase, so
     * the later uppercase replacements never hit letters an earlier one added. ' 40°26'46"N '
     * reads as '40 degrees 26 minutes 46 seconds north', with extra spaces.
     */
    private String replacelatitudeLongitude(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }
        currentGroup = currentGroup.replaceAll("°", " degrees ");
        currentGroup = currentGroup.replaceAll("'", " minutes ");
        currentGroup = currentGroup.replaceAll("\"", " seconds  ");
        currentGroup = currentGroup.replaceAll("E", " east ");
        currentGroup = currentGroup.replaceAll("W", " west ");
        currentGroup = currentGroup.replaceAll("S", " south ");
        currentGroup = currentGroup.replaceAll("N", " north ");
        return currentGroup;
    }


    /**
     * Only the dash between the two coordinates is replaced here. The coordinates keep their
     * symbols for the single-coordinate pass that follows, and the spaces around ' to ' give each
     * coordinate the non-word neighbour its lookarounds need.
     */
    private String replacelatitudeLongitudeRange(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }
        currentGroup = currentGroup.replaceAll("(?:—|-|–)", " to ");
        return currentGroup;
    }


    /**
     * Each ':' becomes ' to ', so '16:9' reads '16 to 9' and '1 : 2 : 3' reads '1  to  2  to  3'.
     */
    private String replaceratioReg(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }
        currentGroup = currentGroup.replaceAll("(:)", " to ");
        return currentGroup;
    }


    /**
     * Group 1 holds the digits before the dot, and the variable numerator holds the digits after
     * it. Both go to verbalizeFloat with a meta number built with true, so '3.14' is passed as '3'
     * and '14'.
     */
    private String replacespecialFloatDigital(Matcher m) {
        EnglishMetaNumber numerationMetaNumber = new EnglishMetaNumber(true);
        String integerPart = m.group(1);
        String numerator = m.group(2);
        String builder;
        builder = verbalizer.verbalizeFloat(integerPart, numerator, numerationMetaNumber);
        return builder;
    }

    /**
     * Each '/' in the match becomes a space, so 'TCP/IP' becomes 'TCP IP'.
     */
    private String replacespecialLetterSlash(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }
        currentGroup = currentGroup.replaceAll("\\/", " ");
        return currentGroup;
    }


    /**
     * ' 5'30" ' becomes ' 5 minutes 30 seconds   '. The left curly quote and the ASCII double
     * quote both map to seconds, whichever one the pattern matched.
     */
    private String replacetimeRange(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }
        currentGroup = currentGroup.replaceAll("'", " minutes ");
        currentGroup = currentGroup.replaceAll("“", " seconds ");
        currentGroup = currentGroup.replaceAll("\"", " seconds  ");
        return currentGroup;
    }

    private String separateEmailNumbers(Matcher m) {
        String currentGroup = verbalizer.context().dotLinkTranslation();
        String brackets = m.group(2);
        if (Objects.isNull(brackets)) {
            return "";
        }

        List<String> eachCharSeparated = new ArrayList<String>();
        for (String character : brackets.split("")) {
            eachCharSeparated.add(StringUtils.join(" ", character.split("")));
        }
        String curDigit = StringUtils.join(" ", eachCharSeparated);
        String appendCurrentCurrency = currentGroup + curDigit + currentGroup;
        String matchingResult = m.group(1) + appendCurrentCurrency;
        return matchingResult + m.group(3);
    }

    private String separateIpNumbers(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }

        String[] elements = currentGroup.split("\\.");
        List<String> elementsWithSeparators = new ArrayList<String>();
        for (String element : elements) {
            elementsWithSeparators.add(StringUtils.join(" ", element.split("")));
        }
        return StringUtils.join(" point ", elementsWithSeparators);
    }

    /**
     * The match always starts with the '-' or ':' that followed a letter, and substring(1) removes
     * it. '-123-456' from 'T-123-456' leaves '123-456', which is handed to SpacedTextBuilder
     * started with a space.
     */
    private String separateLabelNumbers(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }

        return SpacedTextBuilder.start(" ").append(currentGroup.substring(1)).toString();
    }

    /**
     * Turns each separator into a comma, collapses comma runs, spaces out each group's characters
     * and joins the groups with ' ,'. '+(12) 345-678' gives '+,12,,345,678', then '+,12,345,678',
     * then '+ ,1 2 ,3 4 5 ,6 7 8'. Characters outside the separator list, such as '+' or '@', stay
     * inside their group.
     */
    private String separateNumbers(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }

        // A leading separator, as in '(123)-456', leaves an empty first group after the split, and
        // split drops a trailing empty group.
        currentGroup = currentGroup.replaceAll("\\s|-|\\s\\(|-\\(|\\(|\\s\\)|-\\)|\\)", ",");
        currentGroup = currentGroup.replaceAll(",{2,}", ",");
        String[] elements = currentGroup.split(",");
        List<String> elementsWithSeparators = new ArrayList<String>();
        for (String element : elements) {
            elementsWithSeparators.add(StringUtils.join(" ", element.split("")));
        }
        return StringUtils.join(" ,", elementsWithSeparators);
    }

    /**
     * '123.456.7890' becomes '1 2 3, 4 5 6, 7 8 9 0'. The dots are turned into commas so that
     * split(",") can cut the groups, and then each group's digits are spaced.
     */
    private String separatePhoneNumbers(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }

        currentGroup = currentGroup.replaceAll("\\.", ",");
        String[] elements = currentGroup.split(",");
        List<String> elementsWithSeparators = new ArrayList<String>();
        for (String element : elements) {
            elementsWithSeparators.add(StringUtils.join(" ", element.split("")));
        }
        return StringUtils.join(", ", elementsWithSeparators);
    }

    /**
     * Each hyphen, em dash or en dash becomes ' to '. For the '(4-18)' pattern the consumed ')' is
     * kept, so '(4-18)' ends up as '(4 to 18)'; for the '4-18' pattern the keyword stays in front.
     */
    private String separateRangeNumbers(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }

        return currentGroup.replaceAll("—|-|–", " to ");
    }

    /**
     * Keeps the keyword and spaces out only the digit runs, so 'call 999' returns ' call 9 9 9 '.
     * The match is padded with a space on each side so the lookarounds of numberInSentenceReg also
     * find digits at its edges. The inner callback's m shadows the outer match.
     */
    private String separateSpecialPhoneNumbers(Matcher m) {
        String currentGroup = m.group(0);
        if (Objects.isNull(currentGroup)) {
            return "";
        }
        return StringReplacer.replace(" " + m.group(0) + " ", numberInSentenceReg,
                                      new StringReplacerCallback() {
                                          @Override
                                          public String replace(Matcher m) {
                                              return StringUtils.join(" ", m.group(0).split(""));
                                          }
                                      });
    }

    /**
     * '640x480' becomes '640 by 480pixels resolution'. The numbers themselves are left as digits.
     */
    private String separatepixelsReg(Matcher m) {
        return m.group(1) + " by " + m.group(2) + "pixels resolution";
    }

    /**
     * Like every verbalize method here, this reassigns input.text to the result of one
     * StringReplacer.replace pass, so each pass works on the text the previous one left.
     */
    private void verbalizeArithmeticNumbers(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, arithmeticNumberReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.replaceArithmeticSymbol(m);
                    }
                });
    }

    /**
     * Sees the text the European phone pass produced, since replace calls that pass first.
     */
    private void verbalizeChinaMobilePhoneNumbers(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, chinaMobilePhoneNumberReplacer.chinaPhoneNumbersRegex(),
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.chinaMobilePhoneNumberReplacer.processMatch(m);
                    }
                });
    }

    /**
     * Order inside this method matters. The two range passes run first so their dashes become ' to
     * ' before the general digit-group pass, which would otherwise take '4-18' as two groups and
     * produce '4 ,1 8'.
     */
    private void verbalizeDigitAdditionSeparators(TokenizedText input) {
        // Calls appropriate number transformations
        input.text = StringReplacer.replace(input.text,
                numbersWithAdditionSeparatorsReg.get("4-18"), new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.separateRangeNumbers(m);
                    }
                });

        input.text = StringReplacer.replace(input.text,
                numbersWithAdditionSeparatorsReg.get("(4-18)"), new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.separateRangeNumbers(m);
                    }
                });

        input.text = StringReplacer.replace(input.text,
                numbersWithAdditionSeparatorsReg.get("123.123.1234"), new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.separatePhoneNumbers(m);
                    }
                });

        // The label pass runs before the general digit-group pass, whose lookbehind allows a '-'
        // and could otherwise take the digits after 'T-' on their own.
        input.text = StringReplacer.replace(input.text,
                numbersWithAdditionSeparatorsReg.get("T-123-123-123"), new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.separateLabelNumbers(m);
                    }
                });

        input.text = StringReplacer.replace(input.text,
                numbersWithAdditionSeparatorsReg.get("+(123)-123-123"), new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.separateNumbers(m);
                    }
                });

        // Digits glued to a letter are spaced out alone: 'A380.' becomes 'A3 8 0.'.
        input.text = StringReplacer.replace(input.text,
                numbersWithAdditionSeparatorsReg.get("T23"), new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.separateNumbers(m);
                    }
                });

        // Runs after the general digit-group pass, which cannot take a dotted address apart: its
        // separators exclude '.', and its lookbehind rejects a preceding '.'.
        input.text = StringReplacer.replace(input.text,
                numbersWithAdditionSeparatorsReg.get("192.168.0.1"), new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.separateIpNumbers(m);
                    }
                });

        // '123 @ ' gives '1 2 3 ,@'. The '@' becomes its own group, and the trailing space is
        // consumed as a separator.
        input.text = StringReplacer.replace(input.text,
                numbersWithAdditionSeparatorsReg.get("578465848@"), new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.separateNumbers(m);
                    }
                });

        // '@163 ' becomes '@ 1 6 3', again consuming the trailing space.
        input.text = StringReplacer.replace(input.text,
                numbersWithAdditionSeparatorsReg.get("@163"), new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.separateNumbers(m);
                    }
                });
    }

    private void verbalizeFractionNumbers(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, fractionNumberReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.replaceFractionNumber(m);
                    }
                });
    }

    private void verbalizePhoneNumbers(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, phoneNumberReplacer.europeanPhoneNumbersRegex(),
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.phoneNumberReplacer.processMatch(m);
                    }
                });
    }

    private void verbalizeRangeNumbers(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, rangeNumberReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.replaceRangeNumberSymbol(m);
                    }
                });
    }

    /**
     * Runs after all the digit-spacing passes, so the decimal digits it writes are not spaced out
     * by them.
     */
    private void verbalizeRomanNumbers(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, romanNumberReplacer.romanNumberRegex(),
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.replaceRomanNumber(m);
                    }
                });
    }

    /**
     * Runs after verbalizeDigitAdditionSeparators, so a number those passes left alone is spelled
     * digit by digit here when it follows a calling keyword.
     */
    private void verbalizeSpecialPhoneNumbers(TokenizedText input) {
        input.text = StringReplacer.replace(input.text,
            numbersWithAdditionSeparatorsReg.get("call 999"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher m) {
                    return EnglishNumberReplacer.this.separateSpecialPhoneNumbers(m);
                }
            });
        input.text = StringReplacer.replace(input.text,
            numbersWithAdditionSeparatorsReg.get("telephone 999"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher m) {
                    return EnglishNumberReplacer.this.separateSpecialPhoneNumbers(m);
                }
            });
    }

    private void verbalizeSpecialRangeNumbers(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, specialRangeNumberReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.replaceRangeNumberSymbol(m);
                    }
                });
    }

    private void verbalizedotLinkReg(TokenizedText input) {
        //特殊处理dot的转化
        input.text = StringReplacer.replace(input.text, dotLinkReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.replaceDotLink(m);
                    }
                });
    }


    /**
     * Runs three passes in a fixed order: 'a op b = c' expressions, then 'c = a op b', then '>'
     * chains between words. By the time the range and digit-group passes run, the operators of
     * these expressions are already words.
     */
    private void verbalizeexpresstionNumbers(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, expresstionReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.replaceExpressionSymbol(m);
                    }
                });
        input.text = StringReplacer.replace(input.text, expresstionEqualReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.replaceExpressionSymbol(m);
                    }
                });
        input.text = StringReplacer.replace(input.text, noExpresstionReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.replaceNoExpressionSymbol(m);
                    }
                });
    }


    /**
     * replaceAll with an empty pattern matches at every position, both ends included, so the match
     * '3D4' becomes ' 3 D 4 '.
     */
    private void verbalizenumberLetterComposed(TokenizedText input) {
        //对于数字在英文单词的之间使用空格强制分开
        input.text = StringReplacer.replace(input.text, numberLetterComposedReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return m.group().replaceAll("", " ");
                    }
                });
    }


    /**
     * Applies the same letter-by-letter spacing to words such as 'B2B' that start and end with
     * letters.
     */
    private void verbalizenumberLetterEndComposed(TokenizedText input) {
        //对于数字在英文单词的之间使用空格强制分开
        input.text = StringReplacer.replace(input.text, numberLetterEndComposedReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return m.group().replaceAll("", " ");
                    }
                });
    }

    /**
     * Spaces out words such as 'MP3' that start with letters and end with digits.
     */
    private void verbalizenumberStartLetterComposed(TokenizedText input) {
        //对于数字在英文单词的之间使用空格强制分开
        input.text = StringReplacer.replace(input.text, numberLetterStartComposedReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return m.group().replaceAll("", " ");
                    }
                });
    }

    /**
     * Spaces out words such as '4K' that start with digits and end with uppercase letters.
     */
    private void verbalizenumberStartLetterEndComposed(TokenizedText input) {
        //对于数字在英文单词的之间使用空格强制分开
        input.text = StringReplacer.replace(input.text, numberStartLetterEndComposedReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return m.group().replaceAll("", " ");
                    }
                });
    }


    private void verbalizereplacelatitudeLongitude(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, latitudeLongitudeReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.replacelatitudeLongitude(m);
                    }
                });
    }


    private void verbalizereplacelatitudeLongitudeRange(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, latitudeLongitudeRangeReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.replacelatitudeLongitudeRange(m);
                    }
                });
    }

    /**
     * pixelsReg has no lookarounds, so any digits-x-digits run matches, even one inside a longer
     * word.
     */
    private void verbalizereplacepixelsReg(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, pixelsReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.separatepixelsReg(m);
                    }
                });
    }

    /**
     * Runs right after the two phone passes, so a colon-joined number they did not consume becomes
     * an 'X to Y' ratio.
     */
    private void verbalizereplaceratioReg(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, ratioReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.replaceratioReg(m);
                    }
                });
    }

    private void verbalizereplacetimeRange(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, timeRangeReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.replacetimeRange(m);
                    }
                });
    }

    private void verbalizespecialFloatDigitalReg(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, specialFloatDigitalReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.replacespecialFloatDigital(m);
                    }
                });
    }

    private void verbalizespecialLetterSlashReg(TokenizedText input) {
        input.text = StringReplacer.replace(input.text, specialLetterSlashReg,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher m) {
                        return EnglishNumberReplacer.this.replacespecialLetterSlash(m);
                    }
                });
    }

    /**
     * Calls necessary verbalization operations.
     *
     * @param input source
     * @return the same text, modified
     */
    @Override
    public TokenizedText replace(TokenizedText input) {
        // Pixel sizes go first, before the number-letter passes would space '640x480' out letter
        // by letter.
        verbalizereplacepixelsReg(input);
        // Phone numbers are handled ahead of every dash, colon and fraction pass, so those passes
        // only see what the phone replacers leave.
        verbalizePhoneNumbers(input);
        verbalizeChinaMobilePhoneNumbers(input);
        verbalizereplaceratioReg(input);
        // The range pass must come before the single-coordinate pass; the reason is given at
        // latitudeLongitudeRangeReg.
        verbalizereplacelatitudeLongitudeRange(input);
        verbalizereplacelatitudeLongitude(input);
        // Once one of these four passes spaces a word out, the later ones no longer find it as a
        // single word.
        verbalizenumberLetterComposed(input);
        verbalizenumberStartLetterComposed(input);
        verbalizenumberLetterEndComposed(input);
        verbalizenumberStartLetterEndComposed(input);
        // Fractions run before the expression and arithmetic passes, so a slash between two bare
        // numbers, even inside ' 6/3=2 ', is taken as a fraction first.
        verbalizeFractionNumbers(input);
        verbalizeexpresstionNumbers(input);
        verbalizeSpecialRangeNumbers(input);
        verbalizeRangeNumbers(input);
        verbalizeArithmeticNumbers(input);
        // The digit-group passes run after the range, expression and arithmetic passes have turned
        // their dashes into words, so those dashes are no longer read as number separators.
        verbalizeDigitAdditionSeparators(input);
        verbalizeSpecialPhoneNumbers(input);
        verbalizeRomanNumbers(input);
        verbalizedotLinkReg(input);
        verbalizespecialFloatDigitalReg(input);
        verbalizespecialLetterSlashReg(input);
        verbalizereplacetimeRange(input);

        // The base class's replace then works on the rewritten text, and the same input object is
        // returned, now changed.
        super.replace(input);
        return input;
    }


}
