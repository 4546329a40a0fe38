/*
 * Verbalizes clock times with an optional leading preposition, such as "в 3:35", using one regex
 * built in the constructor. replace runs StringReplacer over the text with that regex and a
 * callback that hands each match to matcherToVerbalizedString. That method picks the grammatical
 * case from the preposition and asks the verbalizer for the words. A match that cannot be
 * verbalized is left in the text as found.
 */
package com.huawei.texttospeech.frontend.services.replacers.time;

import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.replacers.time.commonpatterns.AbstractTimePatternApplier;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseRussian;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.texttospeech.frontend.services.verbalizers.RussianVerbalizer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RussianTimeReplacer is class that replace time pattern with word like "3:35"  -> "три часа тридцать пять минут"
 *
 */
public class RussianTimeReplacer extends AbstractTimeReplacer<RussianVerbalizer> {
    /**
     * Key of the only entry put into timePatterns, which replace looks up again.
     */
    public static final String STANDARD_SEMICOLON_TIME_PATTERN_KEY_WITH_PREPOSITION = "В 24:60:60";

    public Map<String, Pattern> timePatterns;

    /**
     * The constructor. Initializes the patterns dependant on verbalizer.
     *
     * @param verbalizer Verbalizer for Russian language
     */
    public RussianTimeReplacer(RussianVerbalizer verbalizer) {
        super(verbalizer);
        setTimePatterns();
    }

    @Override
    public List<AbstractTimePatternApplier> initializeTimeReplacePipeline() {
      // No pattern appliers are supplied, because replace applies its own pattern directly.
      return Collections.emptyList();
    }

    @Override
    public String matcherToVerbalizedString(Matcher foundMatch, int hoursPart, int minutePart, int secondPart) {
        try {
            // An absent preposition becomes the empty string. defineCase must map it to a case, or
            // the match is returned untouched.
            String preposition = foundMatch.group(1) == null ? "" : foundMatch.group(1);
            CaseRussian grammaticalCase = verbalizer.defineCase(preposition);
            if (grammaticalCase == null) {
                throw new IllegalArgumentException("unknown preposition");
            }
            StringBuilder result = new StringBuilder(preposition);
            Integer hours = Integer.valueOf(foundMatch.group(hoursPart));
            // -1 means the caller has no group for that part, and an optional group that did not
            // take part also gives null; "3:35" yields hours 3, minutes 35 and seconds null.
            Integer minutes = minutePart == -1 ? null :
                    foundMatch.group(minutePart) == null ? null : Integer.valueOf(foundMatch.group(minutePart));
            Integer seconds = secondPart == -1 ? null :
                    foundMatch.group(secondPart) == null ? null : Integer.valueOf(foundMatch.group(secondPart));
            // The preposition is followed by one space even when it is empty, so a time with no
            // preposition comes back with a leading space.
            result = result.append(" ").append(verbalizer.verbalizeTime(hours, minutes, seconds, grammaticalCase));
            return result.toString();
        } catch (IllegalArgumentException ex) {
            return foundMatch.group();
        }
    }

    @Override
    public TokenizedText replace(final TokenizedText tokenizedText) {
        final String sent = tokenizedText.text;
        tokenizedText.text = StringReplacer.replace(sent, timePatterns.get(STANDARD_SEMICOLON_TIME_PATTERN_KEY_WITH_PREPOSITION),
                new StringReplacerCallback() {
                    public String replace(Matcher matcher) {
                        // With the regex from setTimePatterns, group 2 is hours, group 3 minutes
                        // and group 5 seconds. Group 4 wraps the optional colon and seconds, so
                        // group 5 can be null.
                        return  matcherToVerbalizedString(matcher, 2, 3, 5);
                    }
                }, tokenizedText.time);
        // The same TokenizedText is changed in place and returned.
        return tokenizedText;
    }

    private void setTimePatterns() {
        timePatterns = new HashMap<String, Pattern>();
        // The preposition group is optional and may be followed by one optional space. Seconds may
        // be missing even when their colon is present, as in "3:35:".
        timePatterns.put(STANDARD_SEMICOLON_TIME_PATTERN_KEY_WITH_PREPOSITION,
                Pattern.compile(verbalizer.standardPatternStart() + verbalizer.dateTimePrepositionReg()
                        + "?\\s?(\\d{1,2}):"
                        +"\\s?(\\d{2})"
                        + "(:\\s?(\\d{2})?)?"
                        + verbalizer.standardPatternEnd()
                ));

    }
}
