/*
 * Turns a German clock time or a duration into spoken words. The constructor checks the nulls and
 * signs of hours, minutes and seconds, and verbalize joins an hour phrase, a minute phrase and a
 * second phrase. Each phrase is a number word, plus a singular or plural unit word taken from the
 * shared verbalizer where one is needed. Each phrase also gets the word that follows the token in
 * the text, so a unit already written there is not spoken a second time. When all three parts are
 * null or zero, a fixed zero phrase is returned instead.
 */
package com.huawei.texttospeech.frontend.services.verbalizers.time.german;

import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.VerbalizableEntityWithMeta;

import java.util.Locale;
import java.util.Objects;

public class GermanTimeEntity implements VerbalizableEntityWithMeta<GermanMetaNumber> {

    public static final String VERBALIZER_IS_NULL_EXCEPTION = "Verbalizer must not be null!";

    /**
     * Singular, feminine, nominative meta used for every number word and for choosing unit forms
     * in getPlural; PLURAL_TIME_META is used only by the zero-time default phrase.
     */
    public static final GermanMetaNumber TIME_META = new GermanMetaNumber(
            true, GramNumberEuropean.SINGULAR, GenderEuropean.FEMININE, CaseGerman.NOMINATIV);
    public static final GermanMetaNumber PLURAL_TIME_META = new GermanMetaNumber(
            true, GramNumberEuropean.PLURAL, GenderEuropean.FEMININE, CaseGerman.NOMINATIV);

    public static final String UHR_WORD = "Uhr";
    public static final String STUNDE_WORD = "Stunde";
    public static final String MINUTE_WORD = "Minute";
    public static final String SEKUNDE_WORD = "Sekunde";
    public static final String HOURS_IS_NULL_EXCEPTION = "Hours part must not be null!";
    public static final String SECONDS_NOT_NULL_EXCEPTION = "Minutes is null meanwhile seconds is not null";
    public static final String ILLEGAL_NUMBER_OF_HOURS_FORMAT = "Illegal number of hours, it is %s.";
    public static final String ILLEGAL_NUMBER_OF_MINUTES_FORMAT = "Illegal number of minutes, it is %s.";
    public static final String ILLEGAL_NUMBER_OF_SECONDS_FORMAT = "Illegal number of seconds, it is %s.";


    /**
     * Exclusive upper bound for minutes and seconds. It is checked only in getMinutes and
     * getSeconds, so a value of 60 passes the constructor but makes verbalize throw.
     */
    public static final int SIXTY_ZERO = 60;
    public static final int NUMBER_ZERO = 0;
    /**
     * Count handed to plural for the zero-time phrase, so the plural unit form is chosen.
     */
    public static final int DEFAULT_PLURAL_NUMBER = 2;

    public final GermanVerbalizer verbalizer;
    /**
     * Null is allowed only for durations; isValid rejects a null hour for a clock time.
     */
    public final Integer hours;
    /**
     * If minutes is null, seconds must be null too; isValid enforces this.
     */
    public final Integer minutes;
    public final Integer seconds;
    public final boolean isDuration;
    /**
     * When true, the minute word is spoken even if there are no seconds after the minutes.
     */
    public final boolean minPronounce;

    public GermanTimeEntity(GermanVerbalizer verbalizer, boolean isDuration, boolean minPronounce,
                            Integer hours, Integer minutes, Integer seconds) {
        this.verbalizer = verbalizer;
        this.isDuration = isDuration;
        this.minPronounce = minPronounce;
        // The flags are assigned before isValid because it reads the isDuration field to decide
        // whether hours are mandatory.
        Objects.requireNonNull(this.verbalizer, VERBALIZER_IS_NULL_EXCEPTION);
        isValid(hours, minutes, seconds);
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    /**
     * Checks only nulls and signs; upper bounds are checked when verbalizing. Negative hours on a
     * duration pass here and are rejected later by getHours. A null clock hour throws
     * NullPointerException; every other failure throws IllegalArgumentException.
     */
    private void isValid(Integer hours, Integer minutes, Integer seconds) {
        if (!isDuration) {
            Objects.requireNonNull(hours, HOURS_IS_NULL_EXCEPTION);
        }
        if (!isDuration && hours < NUMBER_ZERO) {
            throw new IllegalArgumentException(
                    String.format(Locale.ROOT, ILLEGAL_NUMBER_OF_HOURS_FORMAT, hours));
        }
        if (minutes != null && minutes < NUMBER_ZERO) {
            throw new IllegalArgumentException(
                    String.format(Locale.ROOT, ILLEGAL_NUMBER_OF_MINUTES_FORMAT, minutes));
        }
        if (seconds != null && seconds < NUMBER_ZERO) {
            throw new IllegalArgumentException(
                    String.format(Locale.ROOT, ILLEGAL_NUMBER_OF_SECONDS_FORMAT, seconds));
        }
        if (minutes == null && seconds != null) {
            throw new IllegalArgumentException(SECONDS_NOT_NULL_EXCEPTION);
        }
    }

    /**
     * Verbalizes the time entity to String in requested meta category.
     *
     * @param timeMeta requested meta category used for determining the type
     *                 of output and what should be verbalized
     * @return a string that presents the verbalized entity of in requested meta category
     */
    @Override
    public String verbalize(GermanMetaNumber timeMeta) {
        // Null and zero count alike here, so a clock time with hours 0, minutes null and seconds 0
        // also gets the default phrase.
        if (isNullTime(hours, minutes, seconds)) {
            return getDefaultVerbalizedTime();
        }
        // All three parts receive the same next word. The hour phrase starts without a space while
        // minute and second phrases start with one, and an empty part yields a single space.
        // Example: clock 14, 30, null, with another next word, gives "<14> Uhr <30> " with no
        // minute word unless minPronounce is set.
        return getHours(timeMeta.nextWord())
                + getMinutes(timeMeta.nextWord())
                + getSeconds(timeMeta.nextWord());
    }

    private String getDefaultVerbalizedTime() {
        // "null" is the German word for zero
        StringBuilder sb = new StringBuilder();
        // A duration uses the plural hour word; a clock time uses "Uhr".
        sb.append(" ").append("null").append(" ").append(isDuration
                ? verbalizer.plural(STUNDE_WORD, PLURAL_TIME_META, DEFAULT_PLURAL_NUMBER) : UHR_WORD);
        sb.append(" ").append("null").append(" ");
        sb.append(verbalizer.plural(MINUTE_WORD, PLURAL_TIME_META, DEFAULT_PLURAL_NUMBER));
        sb.append(" ");
        return sb.toString();
    }

    private boolean isNullTime(Integer hours, Integer minutes, Integer seconds) {
        return isEmptyInteger(hours) && isEmptyInteger(minutes) && isEmptyInteger(seconds);
    }

    private String getMinutes(String tokenNextWord) {
        StringBuilder sb = new StringBuilder();
        // Zero minutes are skipped like missing ones, so the range check below only sees 1 to 59.
        if (minutes == null || hasNullMinutes()) {
            sb.append(" ");
            return sb.toString();
        }
        if (minutes <= 0 || minutes >= SIXTY_ZERO) {
            throw new IllegalArgumentException(
                    String.format(Locale.ROOT, ILLEGAL_NUMBER_OF_MINUTES_FORMAT, minutes));
        }
        sb.append(" ");
        sb.append(getVerbalizedNumber(minutes));

        // Example: minutes 5, seconds 10 and minPronounce false still gives the minute word,
        // because without it the seconds would follow a bare number.
        if (this.minPronounce || (seconds != null && seconds > NUMBER_ZERO)) {
            GramNumberEuropean gramNumber = getGramNumber(minutes);
            String pluralMinutes = getPlural(gramNumber, MINUTE_WORD);
            // Skipped when the text's next word is already the singular or plural minute word.
            if (!MINUTE_WORD.equals(tokenNextWord) && !pluralMinutes.equals(tokenNextWord)) {
                sb.append(" ");
                sb.append(pluralMinutes);
            }
        }

        return sb.toString();
    }

    private String getHours(String tokenNextWord) {
        StringBuilder sb = new StringBuilder();
        // a zero hour is only skipped for durations; a clock time still says it
        if (hours == null || (isDuration && hasNullHours())) {
            sb.append(" ");
            return sb.toString();
        }
        if (hours < NUMBER_ZERO) {
            throw new IllegalArgumentException(
                    String.format(Locale.ROOT, ILLEGAL_NUMBER_OF_HOURS_FORMAT, hours));
        }
        sb.append(getVerbalizedNumber(hours));
        if (!isDuration) {
            // For a clock time, "Uhr" is left out only when the next word is "Uhr" and minutes and
            // seconds are empty. Example: hours 15, no minutes, next word "Uhr" gives just the
            // number. With minutes 30, "Uhr" is still added, since it must sit between hours and
            // minutes.
            if (!UHR_WORD.equals(tokenNextWord)
                    || !hasNullMinutes() || !hasNullSeconds()) {
                sb.append(" ").append(UHR_WORD);
            }
        } else {
            // The count of hours selects the grammatical number for both the hour and the minute
            // form that are compared with the next word.
            GramNumberEuropean gramNumber = getGramNumber(hours);
            String pluralHour = getPlural(gramNumber, STUNDE_WORD);
            String pluralMinutes = getPlural(gramNumber, MINUTE_WORD);
            // The hour word is dropped if the next word is an hour form and there are no minutes
            // or seconds. It is also dropped if the next word is a minute form and there are no
            // seconds. Otherwise the plural-aware hour word is appended.
            if ((!STUNDE_WORD.equals(tokenNextWord)
                    && !pluralHour.equals(tokenNextWord))
                    || !hasNullMinutes() || !hasNullSeconds()) {
                if ((!MINUTE_WORD.equals(tokenNextWord)
                        && !pluralMinutes.equals(tokenNextWord))
                        || !hasNullSeconds()) {
                    sb.append(" ").append(pluralHour);
                }
            }
        }
        return sb.toString();
    }

    private String getSeconds(String tokenNextWord) {
        StringBuilder sb = new StringBuilder();
        if (seconds == null || hasNullSeconds()) {
            sb.append(" ");
            return sb.toString();
        }
        // Zero was handled above, so valid seconds are 1 to 59.
        if (seconds <= 0 || seconds >= SIXTY_ZERO) {
            throw new IllegalArgumentException(
                    String.format(Locale.ROOT, ILLEGAL_NUMBER_OF_SECONDS_FORMAT, seconds));
        }
        sb.append(" ");
        sb.append(getVerbalizedNumber(seconds));
        GramNumberEuropean gramNumber = getGramNumber(seconds);
        String pluralSeconds = getPlural(gramNumber, SEKUNDE_WORD);
        // The second word is always spoken unless the next word already is its singular or plural
        // form.
        if (!SEKUNDE_WORD.equals(tokenNextWord) && !pluralSeconds.equals(tokenNextWord)) {
            sb.append(" ");
            sb.append(pluralSeconds);
        }
        return sb.toString();
    }

    private GramNumberEuropean getGramNumber(Integer number) {
        return GramNumberEuropean.fromInteger(number.intValue());
    }

    private String getVerbalizedNumber(Integer number) {
        // Number words always use TIME_META, whatever meta was passed to verbalize.
        return verbalizer.numberToWords().convert(number.intValue(), TIME_META);
    }

    private String getPlural(GramNumberEuropean num, String singular) {
        return verbalizer.plural(singular, TIME_META, num);
    }

    private boolean hasNullHours() {
        return isEmptyInteger(hours);
    }

    private boolean hasNullMinutes() {
        return isEmptyInteger(minutes);
    }

    private boolean hasNullSeconds() {
        return isEmptyInteger(seconds);
    }

    private boolean isEmptyInteger(Integer integer) {
        // The Integer is unboxed before the comparison, so this compares values, not references.
        return integer == null || integer == NUMBER_ZERO;

    }
}
