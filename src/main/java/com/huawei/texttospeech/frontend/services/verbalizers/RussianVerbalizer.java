/*
 * Turns numbers, dates, times, years and decimal fractions into Russian words, choosing each noun
 * form from the grammatical case and the last digits of the number it follows. The constructor
 * fills a static preposition table shared by every instance; callers map the word before a number
 * to a case through defineCase or defineMoneyCase and pass that case into the four-argument
 * verbalizeDate, verbalizeTime, verbalizeYear or into verbalizeFloat through its meta. Number
 * words come from the RussianNumberToWords converter driven by a RussianMetaNumber carrying gender
 * and case. Noun forms come from the context's noun dictionary. The inherited overrides without a
 * case delegate with the nominative.
 */
package com.huawei.texttospeech.frontend.services.verbalizers;

import com.huawei.texttospeech.frontend.services.context.RussianFrontendContext;
import com.huawei.texttospeech.frontend.services.parser.russian.RussianNoun;
import com.huawei.texttospeech.frontend.services.tokens.RussianMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseRussian;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.utils.constants.LocaleConstants;
import com.huawei.texttospeech.frontend.services.verbalizers.number2words.RussianNumberToWords;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The type Russian verbalizer.
 */
public class RussianVerbalizer extends AbstractTextVerbalizer<RussianMetaNumber, RussianNumberToWords> {
    /**
     * Format template that takes the offending case value.
     */
    public static final String CASE_EXCEPTION = "Illegal value %s for russian case.";

    /**
     * Month names in the genitive form that follows a day number, January at index 0;
     * langMonthNames hands out this same array.
     */
    public static final String[] MONTH_NAMES = new String[]{
        "января",
        "февраля",
        "марта",
        "апреля",
        "мая",
        "июня",
        "июля",
        "августа",
        "сентября",
        "октября",
        "ноября",
        "декабря"};
    /**
     * Longest fractional part, in digits, that verbalizeFloat reads as a fraction with an order
     * word such as "тысячная"; longer parts are read digit by digit, so this must not exceed the
     * largest order getOrderWord accepts.
     */
    public static final int MIN_FLOAT_PART_LEN = 3;
    /**
     * Together with RNLC_ELEVEN, bounds the endings 11 to 14, which take plural forms even though
     * their last digit is 1 to 4.
     */
    public static final int RNLC_FOURTEEN = 14;
    public static final int RNLC_ELEVEN = 11;
    /**
     * Static and mutable, so all instances share it and each construction puts the same lists
     * again. No preposition appears under two cases, so the HashMap's iteration order never
     * changes what defineCase returns.
     */
    public static Map<CaseRussian, List<String>> prepCasesMap = new HashMap<>();

    public final RussianFrontendContext russianFrontendContext;

    /**
     * Sets context and number to word translator
     *
     * @param context            FrontendContext of Russian language
     * @param numberToWords    Russian integer to word translator
     *
     */
    public RussianVerbalizer(final RussianFrontendContext context, final RussianNumberToWords numberToWords) {
        super(context, numberToWords);
        // Must run before defineCase is used; it only writes the shared static map.
        setDateTimePrepositionCaseMap();
        russianFrontendContext = Objects.requireNonNull(context);
    }

    /**
     * Gets order word.
     *
     * @param order order from 0 to 3, 3 is the largest
     * @return order word
     */
    private String getOrderWord(final int order) {
        // The order is the count of fractional digits, and the result is a noun-dictionary key for
        // pluralNumberCaseAdjNoun: a part "05" has length 2 and gives "сотая". Order 0 gives an
        // empty key, which verbalizeFloat never requests because it only calls here when the
        // fraction is non-empty.
        switch (order) {
            case 0:
                return "";
            case 1:
                return "десятая";
            case 2:
                return "сотая";
            case 3:
                return "тысячная";
            default:
                throw new IllegalArgumentException(String.format(
                    LocaleConstants.LOCALE_RU,
                    "Order must be not grater then 3 and positive,"
                        + " but is is %d", order
                ));
        }
    }

    /**
     * Returns plural number noun.
     *
     * @param nounKey noun
     * @param number number: whole float-point number without delimiter
     * @return pluralNumberCaseNoun string
     */
    private String pluralNumberCaseAdjNoun(final String nounKey, final long number,
                                           final CaseRussian caseRussian) {
        // Form selection for adjective-like nouns such as "целая": after 2 to 4 they take the
        // genitive plural ("две целых"), so, unlike pluralNumberCaseNoun, there is no separate
        // 2-to-4 branch. The number is not made absolute, and Java's % keeps the sign, so -1
        // yields -1 and takes the plural path.
        final RussianNoun noun = ((RussianNoun) ((RussianFrontendContext) context()).nounDict().get(nounKey));
        final long elNum = number % 10L;
        final long elCentNum = number % 100L;

        // Singular only when the last digit is 1 and the last two digits are not 11: 101 gives
        // singular, 111 gives plural.
        if (elNum == 1L && elCentNum != RNLC_ELEVEN) {
            return noun.getForm(caseRussian, GramNumberEuropean.SINGULAR);
        }

        // Nominative, genitive and accusative all collapse to the genitive plural; the remaining
        // cases keep their own case in the plural.
        switch (caseRussian) {
            case NOMINATIVE:
            case GENITIVE:
            case ACCUSATIVE:
                return noun.getForm(CaseRussian.GENITIVE, GramNumberEuropean.PLURAL);
            case DATIVE:
                return noun.getForm(CaseRussian.DATIVE, GramNumberEuropean.PLURAL);
            case INSTRUMENTAL:
                return noun.getForm(CaseRussian.INSTRUMENTAL, GramNumberEuropean.PLURAL);
            case PREPOSITIONAL:
                return noun.getForm(CaseRussian.PREPOSITIONAL, GramNumberEuropean.PLURAL);
            default:
                String.format(
                    Locale.ROOT,
                    CASE_EXCEPTION,
                    caseRussian
                );
                return noun.getForm(
                    CaseRussian.ACCUSATIVE,
                    GramNumberEuropean.SINGULAR
                );
        }
    }

    private void setDateTimePrepositionCaseMap() {
        prepCasesMap.put(CaseRussian.NOMINATIVE, Collections.singletonList(""));
        prepCasesMap.put(CaseRussian.GENITIVE, Arrays.asList(
            "накануне",
            "от",
            "с",
            "до",
            "после",
            "около",
            "нет",
            "нету",
            "кроме",
            "ни",
            "без"
        ));
        prepCasesMap.put(CaseRussian.DATIVE, Arrays.asList("к", "равно"));
        prepCasesMap.put(CaseRussian.ACCUSATIVE, Arrays.asList(
            "на",
            "в",
            "по",
            "за"
        ));
        prepCasesMap.put(CaseRussian.INSTRUMENTAL, Arrays.asList(
            "между",
            "и",
            "перед"
        ));
        prepCasesMap.put(CaseRussian.PREPOSITIONAL, Arrays.asList("о", "об", "при"));
    }

    /**
     * Lowercases, drops every space, then returns the case whose list holds the word: "  В "
     * becomes "в" and maps to ACCUSATIVE. Unknown words fall back to NOMINATIVE. A null argument
     * throws on the first call.
     */
    public CaseRussian defineCase(String s) {
        s = s.toLowerCase(Locale.ENGLISH).replace(" ", "");
        for (final CaseRussian caseRussian : prepCasesMap.keySet()) {
            if (prepCasesMap.get(caseRussian).contains(s)) {
                return caseRussian;
            }
        }
        return CaseRussian.NOMINATIVE;
    }

    /**
     * "с" is checked before defineCase because, before a sum of money, it governs the instrumental
     * ("с пятью рублями") rather than the genitive listed in the shared table; any other word goes
     * through defineCase.
     */
    public CaseRussian defineMoneyCase(String s) {
        s = s.toLowerCase(LocaleConstants.LOCALE_RU).replace(" ", "");
        if (s.equals("с")) {
            return CaseRussian.INSTRUMENTAL;
        }
        return defineCase(s);
    }

    public RussianFrontendContext getRussianFrontendContext() {
        return russianFrontendContext;
    }

    /**
     * Looks a dictionary word up and returns its form for the given case and number with no
     * count-based selection.
     */
    public String getWordForm(String word, CaseRussian c, GramNumberEuropean g) {
        return ((RussianNoun) russianFrontendContext.nounDict().get(word)).getForm(c, g);
    }

    @Override
    public String[] langMonthNames() {
        return MONTH_NAMES;
    }

    /**
     * Returns correct plural (for nominative case) form of the noun according to given number.
     *
     * @param noun noun
     * @param number number
     * @return plural noun string
     */
    @Override
    public String plural(String noun, int number) {
        // The int count widens to long and the form is chosen for the nominative.
        return pluralNumberCaseNoun(noun, number, CaseRussian.NOMINATIVE);
    }

    /**
     * Returns correct plural form of the noun for a given case according to the given number.
     *
     * @param latinNoun noun dictionary key
     * @param longNumber number
     * @param caseRussian russian case
     * @return plural noun string
     */
    public String pluralNumberCaseNoun(final String latinNoun, final long longNumber, final CaseRussian caseRussian) {
        // Works on the absolute value, so -3 and 3 choose the same form. Only the last one, two
        // and three digits matter.
        final RussianNoun noun = ((RussianNoun) ((RussianFrontendContext) context()).nounDict().get(latinNoun));
        final long absNum = Math.abs(longNumber);

        final long elNum = absNum % 10L;
        final long elCentNum = absNum % 100L;
        final long elThNum = absNum % 1000L;

        // Last digit 1 outside the teens: 1, 21 and 101 take the singular in the requested case,
        // while 11 and 111 do not.
        final boolean isSingular = elNum == 1L && elCentNum != RNLC_ELEVEN;

        if (isSingular) {
            return noun.getForm(caseRussian, GramNumberEuropean.SINGULAR);
        }
        // Endings 2 to 4 outside 12 to 14: 23 qualifies, 13 and 113 do not.
        final boolean isLogart = elNum >= 2L && elNum <= 4L && (elCentNum < RNLC_ELEVEN || elCentNum > RNLC_FOURTEEN);

        // numbers ending in 2-4, except those ending in 12-14
        if (isLogart) {
            // In this branch the nominative and accusative use the genitive singular ("два часа");
            // the other cases use their own plural.
            switch (caseRussian) {
                case NOMINATIVE:
                case ACCUSATIVE:
                    return noun.getForm(CaseRussian.GENITIVE, GramNumberEuropean.SINGULAR);
                case GENITIVE:
                    return noun.getForm(CaseRussian.GENITIVE, GramNumberEuropean.PLURAL);
                case DATIVE:
                    return noun.getForm(CaseRussian.DATIVE, GramNumberEuropean.PLURAL);
                case INSTRUMENTAL:
                    return noun.getForm(CaseRussian.INSTRUMENTAL, GramNumberEuropean.PLURAL);
                case PREPOSITIONAL:
                    return noun.getForm(CaseRussian.PREPOSITIONAL, GramNumberEuropean.PLURAL);
                default:
                    String.format(
                        Locale.ENGLISH,
                        CASE_EXCEPTION,
                        caseRussian
                    );
                    return noun.getForm(
                        CaseRussian.GENITIVE,
                        GramNumberEuropean.SINGULAR
                    );
            }
        } else {
            // multiples of 1000 always take the genitive plural
            if (elThNum == 0L) {
                return noun.getForm(CaseRussian.GENITIVE, GramNumberEuropean.PLURAL);
            }
            // Remaining counts, endings 0 and 5 to 9 and the teens: nominative, accusative and
            // genitive give the genitive plural, while the dative, instrumental and prepositional
            // keep their own plural; for example, 5 in the dative gives the dative plural.
            switch (caseRussian) {
                case NOMINATIVE:
                case ACCUSATIVE:
                    return noun.getForm(CaseRussian.GENITIVE, GramNumberEuropean.PLURAL);
                case DATIVE:
                    return noun.getForm(CaseRussian.DATIVE, GramNumberEuropean.PLURAL);
                case INSTRUMENTAL:
                    return noun.getForm(CaseRussian.INSTRUMENTAL, GramNumberEuropean.PLURAL);
                case PREPOSITIONAL:
                    return noun.getForm(CaseRussian.PREPOSITIONAL, GramNumberEuropean.PLURAL);
                case GENITIVE:
                    return noun.getForm(CaseRussian.GENITIVE, GramNumberEuropean.PLURAL);
                default:
                    String.format(
                        Locale.ROOT,
                        CASE_EXCEPTION,
                        caseRussian
                    );
                    return noun.getForm(
                        CaseRussian.ACCUSATIVE,
                        GramNumberEuropean.SINGULAR
                    );
            }
        }
    }

    @Override
    public String verbalizeDay(final int day, final int month) {
        // Days are only read as part of a full date; this override throws for every input.
        throw new UnsupportedOperationException();
    }

    @Override
    public String verbalizeDate(final int day, final int month, final int year) {
        return verbalizeDate(day, month, year, CaseRussian.NOMINATIVE);
    }

    /**
     * Verbalize time string.
     *
     * @param hours the hours
     * @param minutes the minutes
     * @param seconds the seconds
     *
     * @return String representation of time
     */
    @Override
    public String verbalizeTime(final Integer hours, final Integer minutes, final Integer seconds) {
        return verbalizeTime(hours, minutes, seconds, CaseRussian.NOMINATIVE);
    }

    /**
     * Verbalize year.
     *
     * @param numberAsString the year
     *
     * @return String representation of year
     */
    @Override
    public String verbalizeYear(final int numberAsString) {
        return verbalizeYear(numberAsString, CaseRussian.NOMINATIVE);
    }

    /**
     * Creates a masculine nominative meta number.
     *
     * @param letter ignored
     *
     * @return meta number instance
     */
    @Override
    public RussianMetaNumber numberMetaOf(final String letter) {
        return new RussianMetaNumber(true, GenderEuropean.MASCULINE, CaseRussian.NOMINATIVE);
    }

    /**
     * The day is read in the requested case with neuter gender, then the month name and the year.
     * The result ends with "года " and a trailing space.
     */
    public String verbalizeDate(final int day, final int month, final int year, final CaseRussian caseRussian) {

        final StringBuilder builder = new StringBuilder();
        final RussianMetaNumber dayMeta = new RussianMetaNumber(
            false,
            GenderEuropean.NEUTER,
            caseRussian
        );

        builder.append(numberToWords().convert(day, dayMeta));
        builder.append(" ");
        final String monthName = verbalizeMonthByIdx(month);
        builder.append(monthName);
        builder.append(" ");

        // The year is always in the genitive whatever case was asked for, because it is followed
        // by "года".
        builder.append(verbalizeYear(year, CaseRussian.GENITIVE));
        builder.append(" года ");

        return builder.toString();
    }

    /**
     * Verbalize float.
     * Fractional parts of up to three digits are read as a fraction, longer ones digit by digit.
     *
     * @param intPart int part in string representation
     * @param fractPart fractional part of floating point number
     * @param meta
     *              the meta
     *
     * @return String read float
     */
    @Override
    public String verbalizeFloat(final String intPart, final String fractPart, final RussianMetaNumber meta) {
        // The whole part is read feminine in the meta's case to agree with "целая"; the meta's
        // gender is not used.
        final CaseRussian caseRussian = meta.getCase();
        final StringBuilder na = new StringBuilder();
        // here goes int part
        na.append(verbalizeInteger(
            intPart,
            new RussianMetaNumber(true, GenderEuropean.FEMININE, caseRussian)
        ));
        na.append(" ");

        // here goes fract part
        final int fractPartLen = fractPart.length();
        // An empty fractional part leaves only the whole-part words and a space, with no "целая".
        if (fractPartLen > 0) {
            // Integer.parseInt throws NumberFormatException for whole parts outside int range,
            // even though verbalizeInteger received the same string. For "2.5" the count 2 selects
            // "целых".
            na.append(pluralNumberCaseAdjNoun(
                "целая",
                Integer.parseInt(intPart),
                caseRussian
            ));
            na.append(", ");
            // Leading zeros are dropped by parsing but still counted in the length, so "05" reads
            // as five hundredths: value 5, order "сотая", form chosen by 5.
            if (fractPartLen <= MIN_FLOAT_PART_LEN) {
                final int fract = Integer.parseInt(fractPart);
                na.append(numberToWords.convert(
                    fract,
                    new RussianMetaNumber(true, GenderEuropean.FEMININE, caseRussian)
                ));
                na.append(" ");
                na.append(pluralNumberCaseAdjNoun(
                    getOrderWord(fractPartLen),
                    Integer.parseInt(fractPart),
                    caseRussian
                ));
            } else {
                // 9.06576 - девять целых точка ноль шесть пять семь шесть
                na.append("точка ");
                // Each fractional digit is read masculine nominative, whatever case the caller
                // asked for.
                na.append(verbalizeIntegerAsSequence(
                    fractPart,
                    1,
                    new RussianMetaNumber(true, GenderEuropean.MASCULINE, CaseRussian.NOMINATIVE))
                );
            }
        }

        return na.toString();
    }

    /**
     * Masculine in the given case; verbalizeDate calls this with the genitive.
     */
    public String verbalizeYear(final int year, final CaseRussian caseRussian) {
        final RussianMetaNumber meta = new RussianMetaNumber(
            false,
            GenderEuropean.MASCULINE,
            caseRussian,
            Boolean.TRUE
        );
        return numberToWords().convert(year, meta);
    }

    @Override
    public String allLowerCaseCharactersReg() {
        // ё lies outside the Unicode range а-я, so it is listed separately; the upper-case set
        // does the same with Ё.
        return "а-яё";
    }

    @Override
    public String allUpperCaseCharactersReg() {
        return "А-ЯЁ";
    }

    @Override
    public String perWord() {
        return "в";
    }

    @Override
    public String ordinalSuffixReg() {
        // Alternatives for the suffix written after an ordinal number such as "5-й" or "3-го".
        return "-й|-я|-ой|-ый|-ого|-го|-му|-ю|-е|-м|-х|-ми|-ая|-мя";
    }

    @Override
    public String floatingPointSymbolReg() {
        // Decimal point is the dot, while digitSeparatorReg claims the comma, so "1,000" is a
        // grouped integer and not a fraction.
        return "\\.";
    }

    @Override
    public String floatingPointWord() {
        return " точка ";
    }

    @Override
    public String digitSeparatorReg() {
        return "\\,";
    }

    /**
     * Covers each preposition in lower case and with a capital first letter. Longer words come
     * before their one-letter prefixes ("Об", "От", "Около" before "О"), so the left-to-right
     * alternation matches the whole word.
     */
    public String dateTimePrepositionReg() {
        return "(накануне|Накануне|После|после|Перед|перед|Около|около|"
             + "Между|между|При|при|По|по|На|на|До|до|Об|об|От|от|О|о|К|к|С|с|И|и|В|в)";
    }

    @Override
    public String verbalizeRange(final String start, final String end) {
        // Ranges produce no words for any input.
        return "";
    }

    public String verbalizeTime(final Integer hours, final Integer minutes,
                                final Integer seconds, final CaseRussian caseRussian) {
        // Hours are read masculine to agree with "час"; minutes and seconds are read feminine to
        // agree with "минута" and "секунда".
        final RussianMetaNumber collectiveNum = new RussianMetaNumber(true, GenderEuropean.MASCULINE, caseRussian);
        final RussianMetaNumber feminineNum = new RussianMetaNumber(true, GenderEuropean.FEMININE, caseRussian);

        final StringBuilder builder = new StringBuilder();
        // Hours must be present and non-negative, with no upper bound. Checking null first keeps
        // unboxing from throwing a NullPointerException.
        if (hours == null || hours < 0) {
            throw new IllegalArgumentException(
                    String.format(LocaleConstants.LOCALE_RU, "Illegal number of hours, it is %s.", hours));
        } else {
            builder.append(numberToWords.convert(hours, collectiveNum));
            builder.append(" ");
            builder.append(pluralNumberCaseNoun("час", hours, caseRussian));
        }
        // A null minute ends the phrase after the hours, so seconds are only read when minutes are
        // given.
        if (minutes == null) {
            return builder.toString();
        }
        // Minutes and seconds must lie in 0 to 59. For (2, 30, null) the count 2 selects "часа"
        // and 30 selects "минут".
        if (!(minutes >= 0 & minutes < 60)) {
            throw new IllegalArgumentException(
                    String.format(LocaleConstants.LOCALE_RU, "Illegal number of minutes, it is %s.", minutes));
        } else {
            builder.append(" ");
            builder.append(numberToWords.convert(minutes, feminineNum));
            builder.append(" ");
            builder.append(pluralNumberCaseNoun("минута", minutes, caseRussian));
        }
        if (seconds == null) {
            return builder.toString();
        }
        if (!(seconds >= 0 & seconds < 60)) {
            throw new IllegalArgumentException(
                    String.format(LocaleConstants.LOCALE_RU, "Illegal number of seconds, it is %s.", seconds));
        } else {
            builder.append(" ");
            builder.append(numberToWords.convert(seconds, feminineNum));
            builder.append(" ");
            builder.append(pluralNumberCaseNoun("секунда", seconds, caseRussian));
        }
        return builder.toString();
    }

}
