/*
 * Verbalizes clock times in five forms: hour and minute with am/pm, times ending in the clock
 * marker, times in Thai digits, plain hh:mm[:ss], and hh:mm-hh:mm ranges. The constructor compiles
 * one regex per form into datePatterns, keyed by a sample of that form. replace passes the text
 * through StringReplacer once per pattern in a fixed order, and each callback gives the group
 * numbers of its regex to a helper. Each helper parses the groups and asks the verbalizer for
 * words; on IllegalArgumentException, which covers unparsable numbers, it puts the matched text
 * back.
 */
package com.huawei.texttospeech.frontend.services.replacers.time;

import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.replacers.time.commonpatterns.AbstractTimePatternApplier;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.texttospeech.frontend.services.verbalizers.ThaiVerbalizer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThaiTimeReplacer extends AbstractTimeReplacer<ThaiVerbalizer> {
    public static final String TIME_DURATION_DELIMITER = " ถึง ";
    public final String PM_AM_REG = "(pm|am|PM|AM|p\\.m\\.|a\\.m\\.|P\\.M\\.|A\\.M\\.)";
    public final String CLOCK_REG = "(น.)";
    /**
     * Holds the constructor argument under its Thai type for the Thai-specific verbalize calls.
     */
    public ThaiVerbalizer verbalizerThai;
    public Map<String, Pattern> datePatterns;

    public ThaiTimeReplacer(ThaiVerbalizer verbalizer) {
        super(verbalizer);
        this.verbalizerThai = verbalizer;
        // Every regex needs a non-word character before the time, so a time at the very start of
        // the text does not match. All but the range form also need one after it.
        datePatterns = new HashMap<>();

        // pattern1: 7.30 or 7:30 am
        datePatterns.put("7.30 A.M.", Pattern.compile("(?<=\\W)(\\d{1,2})(\\.|:)(\\d{1,2})\\s?(pm|am|PM|AM|p\\.m\\.|a\\.m\\.|P\\.M\\.|A\\.M\\.)(?=\\W)"));

        // pattern2: 7:30:18 น.
        datePatterns.put("7:30:18 น.", Pattern.compile("(?<=\\W)((\\d{1,2})([\\.:](\\d\\d))([\\.:](\\d\\d))?\\s?(น.))(?=\\W)"));

        // pattern3: ๘:๐๒:๓๗.๘๖
        datePatterns.put("๘:๐๒:๓๗.๘๖", Pattern.compile("(?<=\\W)(([\\u0E50-\\u0E59]{1,2})([\\.:]([\\u0E50-\\u0E59]{1,2}))" +
                "([\\.:]([\\u0E50-\\u0E59]{1,2}))?([\\.:]([\\u0E50-\\u0E59]{1,2}))?)(?=\\W)"));

        // pattern4: 24:60:60
        datePatterns.put("24:60:60", Pattern.compile("(?<=\\W)(\\d{1,2}):\\s?(\\d{2})((:|\\.)\\s?(\\d{2})?)?(?=\\W)"));

        // pattern5: 7:00-8:30
        datePatterns.put("7:00-8:30", Pattern.compile("(?<=\\W)(\\d{1,2})(:)(\\d{1,2})\\s?-\\s?(\\d{1,2})(:)(\\d{1,2})"));
    }

    @Override
    public List<AbstractTimePatternApplier> initializeTimeReplacePipeline() {
        // No pattern appliers are supplied, because replace applies the patterns in datePatterns
        // directly.
        return Collections.emptyList();
    }

    private String matchToStringClock(Matcher foundMatch, int hoursPart, int minutePart, int secondPart, int clockPart) {
        try {
            // Hours and minutes are required and seconds are optional. Null or non-numeric group
            // text makes Integer.valueOf throw NumberFormatException, which is caught below as an
            // IllegalArgumentException.
            Integer hours = Integer.valueOf(foundMatch.group(hoursPart));
            Integer minutes = Integer.valueOf(foundMatch.group(minutePart));
            Integer seconds = foundMatch.group(secondPart) == null ? null : Integer.valueOf(foundMatch.group(secondPart));
            String clock = foundMatch.group(clockPart);

            String verbalized = verbalizerThai.verbalizeTimeClock(hours, minutes, seconds, clock);
            return verbalized;
        } catch (IllegalArgumentException ex) {
            return foundMatch.group();
        }
    }

    /**
     * With the am/pm pattern, groups 1, 3 and 4 are hours, minutes and the marker; "7.30 am" calls
     * verbalizeTimeAmPm(7, 30, "am").
     */
    private String matchToStringPmAm(Matcher foundMatch, int hoursPart, int minutePart, int clockPart) {
        try {
            Integer hours = Integer.valueOf(foundMatch.group(hoursPart));
            Integer minutes = foundMatch.group(minutePart) == null ? null : Integer.valueOf(foundMatch.group(minutePart));
            String clock = foundMatch.group(clockPart);

            String verbalized = verbalizerThai.verbalizeTimeAmPm(hours, minutes, clock);
            return verbalized;
        } catch (IllegalArgumentException ex) {
            return foundMatch.group();
        }
    }

    /**
     * Verbalizes both ends of a range with no seconds and joins them with TIME_DURATION_DELIMITER:
     * "7:00-8:30" becomes verbalizeTime(7, 0, null), then the delimiter, then verbalizeTime(8, 30,
     * null). Although the variables are named seconds, they hold the minute groups.
     */
    private String matchToStringRange(Matcher foundMatch, int hoursPartS, int minuPartS, int hoursPartS1, int minuPartS1) {
        try {
            StringBuilder results = new StringBuilder();
            Integer hours = Integer.valueOf(foundMatch.group(hoursPartS));
            Integer seconds = foundMatch.group(minuPartS) == null ? null : Integer.valueOf(foundMatch.group((minuPartS)));
            results.append(verbalizerThai.verbalizeTime(hours, seconds, null)).append(TIME_DURATION_DELIMITER);

            Integer hours1 = Integer.valueOf(foundMatch.group(hoursPartS1));
            Integer seconds1 = foundMatch.group(minuPartS1) == null ? null : Integer.valueOf(foundMatch.group(minuPartS1));
            results.append(verbalizerThai.verbalizeTime(hours1, seconds1, null));

            return results.toString();
        } catch (IllegalArgumentException ex) {
            return foundMatch.group();
        }
    }

    /**
     * Integer.valueOf accepts Unicode decimal digits, so Thai digits such as "๘" parse as 8. The
     * fourth number, after a third separator, is optional like the seconds.
     */
    private String matchToStringThaiTime(Matcher foundMatch, int hoursPartS, int minuPartS, int secondPartS, int thaiPart) {
        try {
            Integer hours = Integer.valueOf(foundMatch.group(hoursPartS));
            Integer min = Integer.valueOf(foundMatch.group(minuPartS));
            Integer sec = foundMatch.group(secondPartS) == null ? null : Integer.valueOf(foundMatch.group(secondPartS));
            Integer thaiString = foundMatch.group(thaiPart) != null ? Integer.valueOf(foundMatch.group(thaiPart)) : null;

            String result = verbalizerThai.verbalizeTimeSpecialInThai(hours, min, sec, thaiString);
            return result;
        } catch (IllegalArgumentException ex) {
            return foundMatch.group();
        }
    }

    @Override
    public TokenizedText replace(final TokenizedText tokenizedText) {
        // Order matters: pattern 4 would also match the "7:30" inside "7:30 am" and "7:30:18 น."
        // and each half of "7:00-8:30". Running the more specific forms first rewrites those spans
        // before pattern 4 sees them.
        String sent = tokenizedText.text;
        // pattern1: 7.30 am
        sent = StringReplacer.replace(sent, datePatterns.get("7.30 A.M."), new StringReplacerCallback() {
            public String replace(Matcher matcher) {
                return matchToStringPmAm(matcher, 1, 3, 4);
            }
        }, tokenizedText.time);

        // pattern2: 7:30:18 น.
        sent = StringReplacer.replace(sent, datePatterns.get("7:30:18 น."), new StringReplacerCallback() {
            public String replace(Matcher matcher) {
                // Groups 2, 4, 6 and 7 are hours, minutes, seconds and the clock marker; group 1
                // wraps the whole time, and groups 3 and 5 include the separators.
                return matchToStringClock(matcher, 2, 4, 6, 7);
            }
        }, tokenizedText.time);

        // pattern3: ๘:๐๒:๓๗.๘๖
        sent = StringReplacer.replace(sent, datePatterns.get("๘:๐๒:๓๗.๘๖"), new StringReplacerCallback() {
            public String replace(Matcher matcher) {
                // Groups 2, 4, 6 and 8 hold the four Thai-digit numbers, and the odd groups carry
                // the separators.
                return matchToStringThaiTime(matcher, 2, 4, 6, 8);
            }
        }, tokenizedText.time);

        // pattern5: 7:00-8:30
        sent = StringReplacer.replace(sent, datePatterns.get("7:00-8:30"), new StringReplacerCallback() {
            public String replace(Matcher matcher) {
                return matchToStringRange(matcher, 1, 3, 4, 6);
            }
        }, tokenizedText.time);

        // pattern4: 24:60:60
        sent = StringReplacer.replace(sent, datePatterns.get("24:60:60"), new StringReplacerCallback() {
            public String replace(Matcher matcher) {
                // Uses the inherited matcherToVerbalizedString with groups 1, 2 and 5, where group
                // 5 is null when no seconds follow.
                return matcherToVerbalizedString(matcher, 1, 2, 5);
            }
        }, tokenizedText.time);


        // The same TokenizedText is updated in place and returned.
        tokenizedText.text = sent;
        return tokenizedText;
    }
}
