/*
 * Speaks clock times and time ranges written with digits in Chinese text. The constructor compiles
 * six patterns into timePattern, and replacePost looks them up by key and applies them in a fixed
 * order: ranges, then times preceded by one of a set of keywords, then times followed within five
 * non-digits by another keyword set. Each pass reads the previous output, and the result is
 * written back into the given TokenizedText. Digit groups go to the inherited processTime and
 * processTimeMatchHourMinuteSecond helpers or to the verbalizer's verbalizeTime.
 */
package com.huawei.hms.texttospeech.frontend.services.replacers.time.chinese.patterns;

import com.huawei.hms.texttospeech.frontend.services.TokenizedText;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.ChineseVerbalizer;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChinesePostPatternApplier extends AbstractChineseTimePatternApplier {
    /**
     * Keys are the literal strings that replacePost uses for lookup, so a key changed here must
     * change there too.
     */
    public Map<String, Pattern> timePattern = new HashMap<>();

    public ChinesePostPatternApplier(ChineseVerbalizer verbalizer) {
        super(verbalizer);
        // Groups: 1 is the keyword plus up to five non-digits, 2 the keyword alone, 3 the hour, 4
        // the separator, 5 the minute and 6 an optional trailing character. These numbers hold
        // only while standardPatternStart adds no capturing groups.
        String am9pmPatternTmpP2 =
                verbalizer.standardPatternStart()
                        + "((\u65e9\u4e0a|\u665a\u4e0a|\u65f6\u95f4\u4e3a[:]?|\u4e0b\u5348|\u4e0a\u5348|\u95f9\u949f)\\D{0,5})"
                        + "(\\d{1,2})"
                        + "(\\.|:)"
                        + "(\\d{1,2})"
                        + "\\s?("
                        + "\u5206"
                        + ")?"
                        + verbalizer.standardPatternEnd();


        timePattern.put("早上时分",
                Pattern.compile(am9pmPatternTmpP2));

        // Same prefix with a seconds field: hour in group 3, minute in 5, second in 7, and an
        // optional trailing character in group 8 that is consumed but not re-emitted.
        String am9pmPatternTmpP3 =
                verbalizer.standardPatternStart()
                        + "((\u65e9\u4e0a|\u665a\u4e0a|\u65f6\u95f4\u4e3a[:]?|\u4e0b\u5348|\u4e0a\u5348|\u95f9\u949f)\\D{0,5})"
                        + "(\\d{1,2})"
                        + "(\\.|:)"
                        + "(\\d{1,2})"
                        + "(\\.|:)"
                        + "(\\d{1,2})"
                        + "\\s?("
                        + "秒"
                        + ")?"
                        + verbalizer.standardPatternEnd();

        timePattern.put("早上时分秒",
                Pattern.compile(am9pmPatternTmpP3));


        // The keyword list sits in a lookahead, so it is checked but stays in the text; no end
        // fragment is appended. Groups 1, 3 and 5 hold hour, minute and second.
        String digitalTime1 = verbalizer.standardPatternStart() + "(\\d{1,2})(\\.|:)(\\d{1,2})(\\.|:)(\\d{1,2})"
                + "(?=\\D{0,5}(\u5230\u8fbe|\u7684\u95f9\u949f|\u5f00\u4f1a|\u8d76\u73ed\u8f66|\u4e0a\u73ed|\u4e0b\u73ed))";
        timePattern.put("到达end时分秒", Pattern.compile(digitalTime1));

        // Hour in group 1 and minute in group 3; the optional trailing character in group 4 is
        // consumed but not re-emitted.
        String digitalTime2 = verbalizer.standardPatternStart() + "(\\d{1,2})(\\.|:)(\\d{1,2})\\s?(\u5206)?"
                + "(?=\\D{0,5}(\u5230\u8fbe|\u7684\u95f9\u949f|\u5f00\u4f1a|\u8d76\u73ed\u8f66|\u4e0a\u73ed|\u4e0b\u73ed))";
        timePattern.put("到达end", Pattern.compile(digitalTime2));

        // Both ends of the range must use colons, joined by ~, -, a full-width tilde or /.
        String ChineseDiginalTime1 = verbalizer.standardPatternStart() + "(\\d{1,2}):(\\d{1,2}):(\\d{1,2})[~\\-～/](\\d{1,2}):(\\d{1,2}):(\\d{1,2})";
        timePattern.put("range", Pattern.compile(ChineseDiginalTime1));

        String ChineseDiginalTime2 = verbalizer.standardPatternStart() + "(\\d{1,2}):(\\d{1,2})[~\\-～/](\\d{1,2}):(\\d{1,2})";
        timePattern.put("rangeHm", Pattern.compile(ChineseDiginalTime2));

    }

    private String replaceChineseAfterDigitalHMS(Matcher matcher) {
        return processTimeMatchHourMinuteSecond(matcher, 1, 3, 5);
    }

    private String replaceChineseAfterDigitalmatch(Matcher matcher) {
        return processTime(matcher, 1, 3);
    }

    /**
     * Keeps the whole prefix, the keyword and up to five characters after it, ahead of the spoken
     * h:m:s.
     */
    private String replaceChineseBeforeDigitalHMS(Matcher matcher) {
        return matcher.group(1)+processTimeMatchHourMinuteSecond(matcher, 3, 5, 7);
    }
    /**
     * Only the keyword in group 2 is kept, so any non-digit characters between the keyword and the
     * hour are dropped from the output.
     */
    private String replaceChineseBeforeDigitalmatch(Matcher matcher) {
        return matcher.group(2)+processTime(matcher, 3, 5);
    }

    /**
     * Both halves are spoken as h:m:s and joined by one fixed connector character.
     */
    private String replaceRange(Matcher matcher) {
        return processTimeMatchHourMinuteSecond(matcher, 1, 2, 3)+
                "\u5230"+processTimeMatchHourMinuteSecond(matcher, 4, 5, 6);
    }

    /**
     * No range check is made here, so one or two digits give 0 to 99; for example 10:30~11:45
     * calls verbalizeTime(10, 30, null) and verbalizeTime(11, 45, null).
     */
    private String replaceRangeHm(Matcher matcher) {
        return verbalizer.verbalizeTime(
                Integer.valueOf(matcher.group(1)),
                Integer.valueOf(matcher.group(2)),
                null)+
                "\u5230"+
                verbalizer.verbalizeTime(
                        Integer.valueOf(matcher.group(3)),
                        Integer.valueOf(matcher.group(4)),
                        null);
    }
    @Override
    public String replaceMatch(Matcher matcher, String name) {
       return processPmamTime(matcher, 2, 5, 1);
    }

    /**
     * Changes tokenizedText.text in place and returns nothing.
     */
    public void replacePost(TokenizedText tokenizedText) {
        String replacings = tokenizedText.text;

        // Full h:m:s ranges go first, so once they are spoken their digits are gone before the h:m
        // range pattern runs.
        replacings =
                StringReplacer.replace(replacings, timePattern.get("range"), new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher matcher) {
                        return  replaceRange(matcher);
                    }
                });


        replacings =
                StringReplacer.replace(replacings, timePattern.get("rangeHm"), new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher matcher) {
                        return replaceRangeHm(matcher);
                    }
                });

        // The keyword-prefixed h:m:s form runs before the h:m form, so a shorter match cannot
        // leave a seconds field behind.
        replacings =
                StringReplacer.replace(replacings,timePattern.get("早上时分秒"), new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher matcher) {
                        return replaceChineseBeforeDigitalHMS(matcher);
                    }
                });
        replacings =
                StringReplacer.replace(replacings, timePattern.get("早上时分"), new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher matcher) {
                        return replaceChineseBeforeDigitalmatch(matcher);
                    }
                });
        // Keyword-followed forms come last, h:m:s before h:m; a time already replaced by a
        // keyword-prefixed pass has no digits left for them.
        replacings =
                StringReplacer.replace(replacings, timePattern.get("到达end时分秒"), new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher matcher) {
                        return replaceChineseAfterDigitalHMS(matcher);
                    }
                });
        replacings =
                StringReplacer.replace(replacings, timePattern.get("到达end"), new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher matcher) {
                        return replaceChineseAfterDigitalmatch(matcher);
                    }
                });
        tokenizedText.text = replacings;
    }
}
