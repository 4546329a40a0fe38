package com.huawei.texttospeech.frontend.services.replacers.time.italian.patterns;

import com.huawei.texttospeech.frontend.services.grammar.italian.ItalianArticleSynthesizer;
import com.huawei.texttospeech.frontend.services.replacers.time.commonpatterns.AbstractTimePatternApplier;
import com.huawei.texttospeech.frontend.services.verbalizers.ItalianVerbalizer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Abstract Italian Time Entity Replacer
 */
public abstract class AbstractItalianTimePatternApplier extends AbstractTimePatternApplier<ItalianVerbalizer> {

    /**
     * This prefix is added only when processHms keeps the article.
     */
    public static final String TEMLATE_WITH_ARTICLE = "le %s";
    public static final String ARTICLE = "le";
    public static final int SECOND_PREVIOUS_WORD = 2;
    /**
     * This is the length of the "le " prefix: two letters plus a space.
     */
    public static final int ARTICLE_LENGTH = 3;
    /**
     * After these prepositions, a time is read as an arbitrary timex, never as a clock time.
     */
    public static final String[] NON_HMS_PREPOSITIONS = new String[]{
        "tra"
    };
    public static final Set<String> NOT_HMS_TRIGGER = new HashSet<>(Arrays.asList(NON_HMS_PREPOSITIONS));
    /**
     * ItalianArticleSynthesizer objects
     */
    public final ItalianArticleSynthesizer synthesizer;

    /**
     * Creates the Italian time replacer.
     *
     * @param verbalizer verbalizer
     */
    public AbstractItalianTimePatternApplier(ItalianVerbalizer verbalizer) {
        super(verbalizer);
        this.synthesizer = verbalizer.getArticleSynthesizer();
    }

    /**
     * Parse duration in text like: [ e ] le 9 e mezza
     *
     * @param durationMatcher Current matcher.
     * @param hours           Hour in entity
     * @param minutes         Minutes in entity
     * @param seconds         Seconds in entity
     * @param input           Text for recognition.
     * @param isDuration      To strict check it is duration
     * @return The processed duration
     */
    public String processDuration(Matcher durationMatcher,
                                  Integer hours, Integer minutes, Integer seconds,
                                  String input, boolean isDuration) {
        // The context is the text before the whole match, with ',' and '.' removed and lowercased;
        // only its last word is used. For example, "Partiamo tra 9:30" gives "tra".
        String sourceWithoutWord = input.substring(0, durationMatcher.start(0));
        sourceWithoutWord = sourceWithoutWord.trim();
        String lastWord = "";
        sourceWithoutWord = sourceWithoutWord.replaceAll("[,.]", "");
        if (sourceWithoutWord.length() > 0) {
            sourceWithoutWord = sourceWithoutWord.trim();
            sourceWithoutWord = sourceWithoutWord.toLowerCase(Locale.ITALIAN);
            String[] parts = sourceWithoutWord.split(" ");

            if (parts.length > 0) {
                lastWord = parts[parts.length - 1];
            }
        }
        // A trigger word wins even when isDuration is true.
        if (NOT_HMS_TRIGGER.contains(lastWord)) {
            return verbalizer.verbalizeArbitraryTimex(hours, minutes, seconds);
        }

        // The clock reading needs both hours and minutes, or a caller forcing it through
        // isDuration. Hours alone fall through to an arbitrary timex.
        if (((hours != null && minutes != null) && !NOT_HMS_TRIGGER.contains(lastWord)) || isDuration) {
            return processHms(durationMatcher, hours, minutes, seconds, input);
        }
        return verbalizer.verbalizeArbitraryTimex(hours, minutes, seconds);
    }

    /**
     * Parse duration in text like: [ e ] le 9 e mezza
     *
     * @param durationMatcher Current matcher.
     * @param hours           Hour in entity
     * @param minutes         Minutes in entity
     * @param input           Text for recognition.
     * @param isDuration      To strict check it is duration
     * @return The processed duration
     */
    public String processDuration(Matcher durationMatcher,
                                  Integer hours, Integer minutes,
                                  String input, boolean isDuration) {
        return processDuration(durationMatcher, hours, minutes, null, input, isDuration);
    }

    /**
     * Parse duration in text like: [ e ] le 9 e mezza
     *
     * @param durationMatcher Current matcher.
     * @param hours           Hour in entity
     * @param input           Text for recognition.
     * @param isDuration      To strict check it is duration
     * @return The processed duration
     */
    public String processDuration(Matcher durationMatcher, Integer hours,
                                  String input, boolean isDuration) {
        return processDuration(durationMatcher, hours, null,
            null, input, isDuration);
    }

    /**
     * Processes hours, minutes and seconds with "hms" tag
     *
     * @param durationMatcher Current matcher.
     * @param hours           Hour in entity
     * @param minutes         Minutes in entity
     * @param seconds         Seconds in entity
     * @param input           Text for recognition.
     * @return The processed duration
     */
    public String processHms(Matcher durationMatcher, Integer hours,
                             Integer minutes, Integer seconds, String input) {
        // Group 1 is taken as the hms group by default.
        return processHms(durationMatcher, hours, minutes, seconds, input, 1);
    }

    /**
     * Processes hours, minutes and seconds with "hms" tag
     *
     * @param durationMatcher Current matcher.
     * @param hours           Hour in entity
     * @param minutes         Minutes in entity
     * @param seconds         Seconds in entity
     * @param input           Text for recognition.
     * @param hmsGroup        hms matcher group
     * @return The processed duration
     */
    public String processHms(Matcher durationMatcher,
                             Integer hours, Integer minutes,
                             Integer seconds, String input, Integer hmsGroup) {
        // The context ends at the start of hmsGroup, not of group 0. That group must have matched:
        // start returns -1 otherwise, and substring then throws.
        String sourceWithoutWord = input.substring(0, durationMatcher.start(hmsGroup));
        sourceWithoutWord = sourceWithoutWord.trim();
        String lastWord = "";
        String secondLastWord = "";
        sourceWithoutWord = sourceWithoutWord.replaceAll("[,.]", "");
        // The article is kept by default for any hour except 1 and null.
        boolean haveArticle = !Integer.valueOf(1).equals(hours) && (hours != null);

        if (sourceWithoutWord.length() > 0) {
            sourceWithoutWord = sourceWithoutWord.trim();
            sourceWithoutWord = sourceWithoutWord.toLowerCase(Locale.ITALIAN);
            String[] parts = sourceWithoutWord.split(" ");
            if (parts.length > 0) {
                lastWord = parts[parts.length - 1];
                lastWord = lastWord.toLowerCase(Locale.ITALIAN);
            }
            if (parts.length > 1) {
                secondLastWord = parts[parts.length - SECOND_PREVIOUS_WORD];
                secondLastWord = secondLastWord.toLowerCase(Locale.ITALIAN);
            }

            // The article is dropped when either of the two preceding words already ends in "le".
            // For example, "alle 9:30" has last word "alle", so no second "le" is added. The
            // synthesizer can also reject it.
            boolean isArticleRejected = (lastWord.endsWith(ARTICLE) || secondLastWord.endsWith(ARTICLE))
                || synthesizer.isArticleRejected(lastWord, secondLastWord);

            if (isArticleRejected) {
                haveArticle = false;
            }
        }

        // An invalid combination returns the matched text unchanged. The checks cover h:m:s, then
        // h:m with zero seconds, then m:s with zero hours.
        if (seconds != null) {
            if (hours != null) {
                if (!isTimeValid(hours, minutes, seconds)) {
                    return durationMatcher.group(0);
                }
            }
        }

        if (hours != null && minutes != null) {
            if (!isTimeValid(hours, minutes, 0)) {
                return durationMatcher.group(0);
            }
        }

        if (minutes != null && seconds != null) {
            if (!isTimeValid(0, minutes, seconds)) {
                return durationMatcher.group(0);
            }
        }

        if (!haveArticle) {
            return verbalizer.verbalizeTime(hours, minutes, seconds);
        }

        return String.format(Locale.ROOT, TEMLATE_WITH_ARTICLE, verbalizer.verbalizeTime(hours, minutes, seconds));
    }

    /**
     * Processes hours, minutes and seconds with "hms" tag
     *
     * @param durationMatcher Current matcher.
     * @param hours           Hour in entity
     * @param minutes         Minutes in entity
     * @param seconds         Seconds in entity
     * @param input           Text for recognition.
     * @return The processed duration
     */
    public String processHms(com.huawei.texttospeech.frontend.services.utils.regex.Matcher durationMatcher,
                             Integer hours, Integer minutes, Integer seconds, String input) {
        // This overload is for the project's own regex Matcher; it mirrors the java.util.regex
        // version above, and both must change together.
        return processHms(durationMatcher, hours, minutes, seconds, input, 1);
    }

    /**
     * Processes hours, minutes and seconds with "hms" tag
     *
     * @param durationMatcher Current matcher.
     * @param hours           Hour in entity
     * @param minutes         Minutes in entity
     * @param seconds         Seconds in entity
     * @param input           Text for recognition.
     * @param hmsGroup        hms matcher group
     * @return The processed duration
     */
    public String processHms(com.huawei.texttospeech.frontend.services.utils.regex.Matcher durationMatcher,
                             Integer hours, Integer minutes,
                             Integer seconds, String input, Integer hmsGroup) {
        // This logic is identical to the java.util.regex overload; keep the two in step.
        String sourceWithoutWord = input.substring(0, durationMatcher.start(hmsGroup));
        sourceWithoutWord = sourceWithoutWord.trim();
        String lastWord = "";
        String secondLastWord = "";
        sourceWithoutWord = sourceWithoutWord.replaceAll("[,.]", "");
        boolean haveArticle = !Integer.valueOf(1).equals(hours) && (hours != null);

        if (sourceWithoutWord.length() > 0) {
            sourceWithoutWord = sourceWithoutWord.trim();
            sourceWithoutWord = sourceWithoutWord.toLowerCase(Locale.ITALIAN);
            String[] parts = sourceWithoutWord.split(" ");
            if (parts.length > 0) {
                lastWord = parts[parts.length - 1];
                lastWord = lastWord.toLowerCase(Locale.ITALIAN);
            }
            if (parts.length > 1) {
                secondLastWord = parts[parts.length - SECOND_PREVIOUS_WORD];
                secondLastWord = secondLastWord.toLowerCase(Locale.ITALIAN);
            }

            boolean isArticleRejected = (lastWord.endsWith(ARTICLE) || secondLastWord.endsWith(ARTICLE))
                || synthesizer.isArticleRejected(lastWord, secondLastWord);

            if (isArticleRejected) {
                haveArticle = false;
            }
        }

        if (seconds != null) {
            if (hours != null) {
                if (!isTimeValid(hours, minutes, seconds)) {
                    return durationMatcher.group(0);
                }
            }
        }

        if (hours != null && minutes != null) {
            if (!isTimeValid(hours, minutes, 0)) {
                return durationMatcher.group(0);
            }
        }

        if (minutes != null && seconds != null) {
            if (!isTimeValid(0, minutes, seconds)) {
                return durationMatcher.group(0);
            }
        }

        if (!haveArticle) {
            return verbalizer.verbalizeTime(hours, minutes, seconds);
        }

        return String.format(Locale.ROOT, TEMLATE_WITH_ARTICLE, verbalizer.verbalizeTime(hours, minutes, seconds));
    }
}
