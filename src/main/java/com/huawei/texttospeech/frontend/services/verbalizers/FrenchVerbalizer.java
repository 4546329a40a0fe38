/*
 * Turns numbers, money amounts, clock times, decimals and ordinal suffixes into French words for
 * speech. Number words come from the FrenchNumberToWords converter. Noun plurals such as heure and
 * minute go through the inflector held by the base class. Currency names come from the context's
 * currency dictionary. A FrenchMetaNumber carries gender, grammatical number and flags such as
 * spelling out zero, and each method builds fresh metas so that callers' metas are not changed.
 * Money entities take one of two paths: a decimal reading with the main unit name, or the main
 * amount followed by a cents amount and a subunit name.
 */
package com.huawei.texttospeech.frontend.services.verbalizers;

import com.huawei.hms.mlkit.tts.synthesis.StringConcat;
import com.huawei.texttospeech.frontend.services.context.FrenchFrontendContext;
import com.huawei.texttospeech.frontend.services.context.FrontendContext;
import com.huawei.texttospeech.frontend.services.grammar.french.FrenchInflector;
import com.huawei.texttospeech.frontend.services.tokens.french.FrenchMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenumsets.french.FrenchGrammaticalNounMeta;
import com.huawei.texttospeech.frontend.services.verbalizers.money.FrenchMoneyEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.number.ComposedNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.number2words.FrenchNumberToWords;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public class FrenchVerbalizer extends AbstractTextVerbalizerWithInflector<FrenchMetaNumber, GramNumberEuropean, FrenchGrammaticalNounMeta, FrenchNumberToWords> {
    /**
     * Currency name lists of at most this size hold only the singular and plural main-unit names
     * at indices 0 and 1. Longer lists also hold the subunit singular and plural names at indices
     * 2 and 3.
     */
    public static final int LIST_SIZE_WITHOUT_FLOAT = 2;
    /**
     * Returned unchanged by frenchContractionBlocker; it carries its own leading and trailing
     * space.
     */
    public static final String BLOCK_CONTRACTION = " |__BLOCK_CONTRACTION__| ";
    public static final String MINUS_WORD = "moins";
    public static final String PLUS_OR_MINUS_WORD = "pluz ou moins";
    /**
     * Used for two checks: plural big-number words such as "millions", and plural ordinal suffixes
     * such as "ères".
     */
    public static final String S_PLURAL_SUFFIX = "s";
    public static final String HOUR_WORD = "heure";
    public static final String MINUTE_WORD = "minute";
    public static final String TIME_SECOND_WORD = "seconde";
    public static final String NUMBER_REG = "0-9";
    /**
     * Formatted with Locale.ENGLISH and the unknown currency key before being thrown as an
     * IllegalArgumentException message.
     */
    public static final String CURRENCY_NOT_IMPLEMENTED_WARNING = "Currency %s is not implemented";
    public static final String FINAL_PAUSATION_MARKER = " , ";

    /**
     * Matched exactly, so only "ère" and "ères" give a feminine ordinal; "e", "er" and "ème" stay
     * masculine.
     */
    public static final Set<String> FEMININE_ORDINAL_SUFFIXES = new HashSet<>(Arrays.asList("ère", "ères"));
    /**
     * Words after which a currency noun needs "de", checked by checkIfPrepositionRequired; filled
     * once in the static block below.
     */
    public static final Set<String> BIG_NUMBERS = new HashSet<>();

    static {
        BIG_NUMBERS.add("million");
        BIG_NUMBERS.add("milliard");
        BIG_NUMBERS.add("billion");
    }

    /**
     * Index 0 is janvier. langMonthNames hands out this same public array instance, so a write by
     * any caller affects every later caller.
     */
    public static final String[] MONTH_NAMES =
            new String[]{"janvier", "février", "mars", "avril", "mai", "juin", "juillet", "août", "septembre",
                    "octobre", "novembre", "décembre"};

    public String allWordCharactersReg;
    public String allCharactersReg;

    /**
     * frCtx must be a FrenchFrontendContext, otherwise the cast throws ClassCastException.
     * currencyKeySet is filled only after the super constructor has run.
     */
    public FrenchVerbalizer(FrontendContext frCtx, FrenchNumberToWords numberToWords,
        FrenchInflector inflector) {
        super(frCtx, numberToWords, inflector);
        FrenchFrontendContext ctx = (FrenchFrontendContext) frCtx;
        allWordCharactersReg = ctx.allWordCharactersReg();
        // Both fields read the same context method, so allCharactersReg() and
        // allWordCharactersReg() return the same pattern.
        allCharactersReg = ctx.allWordCharactersReg();
        currencyKeySet = super.setFullCurrencyKeySet();
    }

    @Override
    public String allCharactersReg() {
        return allCharactersReg;
    }

    public String allWordCharactersReg() {
        return allWordCharactersReg;
    }

    @Override
    public String verbalizeYear(int year) {
        // The whole year goes through one cardinal conversion with a default meta.
        FrenchMetaNumber meta = new FrenchMetaNumber();
        return numberToWords().convert(year, meta);
    }

    @Override
    public String verbalizeDay(int day, int month) {
        FrenchMetaNumber meta = new FrenchMetaNumber();
        // The month is read as a number, not a name, and uses the same default meta as the day.
        return numberToWords().convert(day, meta) + " " + numberToWords().convert(month, meta);
    }

    @Override
    public String verbalizeDate(int day, int month, int year) {
        return "";
    }

    /**
     * Looks only at the end of the whole builder text. For example, text ending "deux millions"
     * returns true, so the caller inserts "de" before the currency name, while text ending "vingt"
     * returns false.
     */
    public boolean checkIfPrepositionRequired(StringBuilder text) {
        String res = text.toString();
        for (String val : BIG_NUMBERS) {
            if (res.endsWith(val) || res.endsWith(val + S_PLURAL_SUFFIX)) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getCurrencyKeySet() {
        return this.currencyKeySet;
    }

    @Override
    public String toWord() {
        // Range connector word; fromWord gives an empty string, so nothing is spoken before the
        // start of a range.
        return "à";
    }

    @Override
    public String fromWord() {
        return "";
    }

    /**
     * Uses fresh default metas for both the main amount and the cents.
     */
    public String verbalizeMoney(String currencyCode, Long amount, Integer cents) {
        return verbalizeMoney(currencyCode, amount, cents, new FrenchMetaNumber(), new FrenchMetaNumber());
    }

    /**
     * An unknown currency key throws IllegalArgumentException. Currencies with two names are read
     * as a decimal. The others are read as the main amount, then ", ", the cents amount and the
     * subunit name. Any non-null period appends "par heure", whatever the period holds.
     */
    public String verbalizeMoney(FrenchMoneyEntity moneyEntity) {
        StringBuilder sb = new StringBuilder();
        String currencyKey = moneyEntity.getCurrencyKey();
        long amount = moneyEntity.getComposedNumber().integerValue();
        FrenchMetaNumber meta = moneyEntity.getMainMeta();
        Long cents = (moneyEntity.getComposedNumber().fractionalValue() != null) ? moneyEntity.getComposedNumber().fractionalValue() : null;
        // Falls back to a default meta when the entity has none for the fraction.
        FrenchMetaNumber meta2 =
                (moneyEntity.getFractionalMeta() != null) ? moneyEntity.getFractionalMeta() : new FrenchMetaNumber();
        List<String> currencyNames;
        currencyNames = context().currencyDict().get(moneyEntity.getCurrencyKey());
        if (currencyNames == null) {
            throw new IllegalArgumentException(String.format(Locale.ENGLISH, CURRENCY_NOT_IMPLEMENTED_WARNING, currencyKey));
        }
        // For example, 3,5 with a two-name currency becomes the words for 3, "virgule", the words
        // for 5 and the plural name at index 1.
        if (currencyNames.size() <= LIST_SIZE_WITHOUT_FLOAT) {
            return verbalizeCentCurrency(currencyKey, moneyEntity.getComposedNumber(), meta);
        }
        sb.append(verbalizeMoney(currencyKey, amount, meta));
        // When the main amount is zero, verbalizeMoney returns an empty string. No comma is then
        // added, so 0 euros 50 reads as just the cents words and the subunit plural.
        if (cents != null) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // cents is unboxed for the comparison: exactly 1 picks the singular subunit name at
            // index 2, and any other value picks index 3.
            String centCurrency = (cents == 1) ? currencyNames.get(2) : currencyNames.get(3);
            sb.append(numberToWords.convert(cents, meta2));
            sb.append(" ").append(centCurrency);
        }
        if (moneyEntity.getPerTimePeriod() != null) {
            sb.append(" ").append("par heure");
        }
        return sb.toString();
    }

    /**
     * The unit name depends only on the integer part, so 1,5 takes the singular at index 0 and 2,5
     * takes the plural at index 1. The decimal path copies the meta with spellOutZero set, so 0,5
     * speaks its leading zero and the caller's meta stays unchanged.
     */
    private String verbalizeCentCurrency(String currencyKey, ComposedNumber composedNumber,
        FrenchMetaNumber meta2) {
        List<String> currencyNames;
        String sCurrencySuffix;
        currencyNames = this.context().currencyDict().get(currencyKey);
        Objects.requireNonNull(currencyNames, "Currency names list can't be null");
        if (composedNumber.integerValue() == 1) {
            sCurrencySuffix = currencyNames.get(0);
        } else {
            sCurrencySuffix = currencyNames.get(1);
        }
        if (composedNumber.getFractionalPart() == null) {
            return verbalizeInteger(composedNumber.getIntegerPart(), meta2) + " " + sCurrencySuffix;
        } else {
            return verbalizeComposed(composedNumber, new FrenchMetaNumber(meta2).withSpellOutZero(true))
                + " " + sCurrencySuffix;
        }
    }

    /**
     * Same cents logic as the entity overload, but it has no per-period suffix and no decimal path
     * for two-name currencies.
     */
    public String verbalizeMoney(String currencyCode, Long amount, Integer cents, FrenchMetaNumber firstPartMeta,
            FrenchMetaNumber fractionalMeta) {
        StringBuilder sb = new StringBuilder();
        List<String> currencyNames;
        currencyNames = this.context().currencyDict().get(currencyCode);
        if (currencyNames == null) {
            throw new IllegalArgumentException(String.format(Locale.ENGLISH, CURRENCY_NOT_IMPLEMENTED_WARNING, currencyCode));
        }
        sb.append(verbalizeMoney(currencyCode, amount, firstPartMeta));
        if (cents != null) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            String centCurrency = (cents == 1) ? currencyNames.get(2) : currencyNames.get(3);
            sb.append(numberToWords.convert(cents, fractionalMeta));
            sb.append(" ").append(centCurrency);
        }
        return sb.toString();
    }

    /**
     * amount must not be null, because comparing it with 1 unboxes it. A zero amount yields an
     * empty string, and callers depend on that when they decide whether to add a comma.
     */
    public String verbalizeMoney(String currencyCode, Long amount, FrenchMetaNumber meta) {
        StringBuilder sb = new StringBuilder();
        List<String> currencyNames;
        currencyNames = this.context().currencyDict().get(currencyCode);
        if (currencyNames == null) {
            throw new IllegalArgumentException(String.format(Locale.ENGLISH, CURRENCY_NOT_IMPLEMENTED_WARNING, currencyCode));
        }
        // Converted before the zero check, but the words are used only when amount is non-zero.
        String convert = numberToWords().convert(amount, meta);
        String currencySuffix = (amount == 1) ? currencyNames.get(0) : currencyNames.get(1);
        if (amount.longValue() != 0) {
            sb.append(convert);
            // For example, 1000000 ends in "million", giving "un million de" plus the plural name,
            // because the amount is not 1.
            if (checkIfPrepositionRequired(sb)) {
                sb.append(" ").append("de").append(" ");
            } else {
                sb.append(" ");
            }
            sb.append(currencySuffix);
        }
        return sb.toString();
    }

    @Override
    public String verbalizeTime(Integer hours, Integer minutes, Integer seconds) {
        // Default time reading uses a cardinal meta that does not spell out zero.
        return verbalizeTime(hours, minutes, seconds, FrenchMetaNumber.createCardinalNoSpellOutZero());
    }

    public String verbalizeTime(Integer hours, Integer minutes, Integer seconds, FrenchMetaNumber meta) {
        return verbalizeTime(hours, minutes, seconds, meta, true);
    }

    /**
     * Hours must be non-null and non-negative, with no upper bound. Minutes and seconds must each
     * be 0 to 59. A null minutes stops after the hours, and a null seconds stops after the
     * minutes. Each part gets a new feminine singular meta, and only spellOutZero is taken from
     * the caller's meta.
     */
    public String verbalizeTime(Integer hours, Integer minutes, Integer seconds, FrenchMetaNumber meta,
        boolean printMinuteWord) {
        StringBuilder sb = new StringBuilder();
        if (hours == null || hours < 0) {
            throw new IllegalArgumentException(String.format(Locale.FRENCH, "Illegal number of hours, it is %s.", hours));
        }
        FrenchMetaNumber hourMeta = new FrenchMetaNumber(GramNumberEuropean.SINGULAR, GenderEuropean.FEMININE,
                true, true, meta.spellOutZero(), true);
        GramNumberEuropean hoursGram = GramNumberEuropean.fromInteger(hours);
        sb.append(numberToWords.convert(hours, hourMeta));
        // The space sits inside the inflected string for hours and seconds. For minutes it is
        // appended separately.
        sb.append(plural(" " + HOUR_WORD, hoursGram));
        if (minutes == null) {
            return sb.toString();
        }
        // Bitwise & evaluates both sides, which gives the same result as && for these two boolean
        // comparisons.
        if (!((minutes >= 0) & (minutes < 60))) {
            throw new IllegalArgumentException(String.format(Locale.FRENCH, "Illegal number of minutes, it is %s.", minutes));
        }
        FrenchMetaNumber minuteMeta = new FrenchMetaNumber(GramNumberEuropean.SINGULAR, GenderEuropean.FEMININE,
                true, true, meta.spellOutZero(), true);
        sb.append(" ");
        sb.append(numberToWords.convert(minutes, minuteMeta));
        GramNumberEuropean minutesGram = GramNumberEuropean.fromInteger(minutes);
        // With printMinuteWord false, 2, 30 reads as the words for 2, the inflected "heures", then
        // the bare words for 30.
        if (printMinuteWord) {
            sb.append(" ").append(plural(MINUTE_WORD, minutesGram));
        }
        if (seconds == null) {
            return sb.toString();
        }
        if (!((seconds >= 0) & (seconds < 60))) {
            throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Illegal number of seconds, it is %s.", seconds));
        }
        FrenchMetaNumber secondMeta = new FrenchMetaNumber(GramNumberEuropean.SINGULAR, GenderEuropean.FEMININE,
                true, true, meta.spellOutZero(), true);
        sb.append(" ").append(numberToWords.convert(seconds, secondMeta));
        GramNumberEuropean secondsGram = GramNumberEuropean.fromInteger(seconds);
        sb.append(plural(" " + TIME_SECOND_WORD, secondsGram));
        return sb.toString();
    }

    /**
     * Here hours are optional, and a null hours makes the result start with a space. Minutes are
     * not range-checked, and seconds are rejected only when their integer part is negative. Unit
     * words for zero minutes or seconds are dropped unless spellOutZero is set.
     */
    public String verbalizeTime(ComposedNumber hours, ComposedNumber minutes, ComposedNumber seconds,
            FrenchMetaNumber meta, boolean printMinuteWord) {
        GramNumberEuropean secondsGram;
        StringBuilder sb = new StringBuilder();
        if (hours != null) {
            FrenchMetaNumber hourMeta2 = new FrenchMetaNumber(GramNumberEuropean.SINGULAR, GenderEuropean.FEMININE, true,
                    true, meta.spellOutZero(), true);
            GramNumberEuropean hoursGram2 = GramNumberEuropean.fromInteger(hours.integerValue());
            sb.append(verbalizeComposed(hours, hourMeta2));
            sb.append(plural(" " + HOUR_WORD, hoursGram2));
        }
        if (minutes == null) {
            return sb.toString();
        }
        FrenchMetaNumber minuteMeta2 = new FrenchMetaNumber(GramNumberEuropean.SINGULAR, GenderEuropean.FEMININE, true,
                true, meta.spellOutZero(), true);
        sb.append(" ");
        sb.append(verbalizeComposed(minutes, minuteMeta2));
        GramNumberEuropean minutesGram2 = GramNumberEuropean.fromInteger(minutes.integerValue());
        if (printMinuteWord && (minutes.isNonZero() || minuteMeta2.spellOutZero())) {
            sb.append(" ").append(plural(MINUTE_WORD, minutesGram2));
        }
        if (seconds == null) {
            return sb.toString();
        }
        if (seconds.integerValue() < 0) {
            throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Illegal number of seconds, it is %s.", seconds));
        }
        FrenchMetaNumber secondMeta2 = new FrenchMetaNumber(GramNumberEuropean.SINGULAR, GenderEuropean.FEMININE, true,
                true, meta.spellOutZero(), true);
        sb.append(" ").append(verbalizeComposed(seconds, secondMeta2));
        secondsGram = GramNumberEuropean.fromInteger(seconds.integerValue());
        if (seconds.isNonZero() || secondMeta2.spellOutZero()) {
            sb.append(plural(" " + TIME_SECOND_WORD, secondsGram));
        }
        return sb.toString();
    }

    /**
     * Each plural overload maps the count to a GramNumberEuropean and asks the inflector for the
     * form, using a meta that holds only that number.
     */
    @Override
    public String plural(String word, int quantity) {
        return plural(word, GramNumberEuropean.fromInteger(quantity));
    }

    @Override
    public String plural(String word, Long quantity) {
        return plural(word, GramNumberEuropean.fromInteger(quantity));
    }

    public String plural(String word, GramNumberEuropean gramNumber) {
        return getInflectedForm(word, new FrenchMetaNumber(gramNumber));
    }

    @Override
    public FrenchMetaNumber numberMetaOf(String formDescription) {
        return new FrenchMetaNumber();
    }

    @Override
    public FrenchGrammaticalNounMeta modifyNumber(FrenchGrammaticalNounMeta meta, GramNumberEuropean number) {
        return new FrenchMetaNumber(number, meta.gender());
    }

    @Override
    public String digitSeparatorReg() {
        return "\\.";
    }

    @Override
    public String floatingPointSymbolReg() {
        return "\\,";
    }

    @Override
    public String floatingPointWord() {
        return "virgule";
    }

    @Override
    public String perWord() {
        return "par";
    }

    /**
     * Float.equals treats NaN as equal to NaN, so NaN returns "". Float.toString plus BigDecimal
     * gives the shortest decimal digits, and toPlainString avoids exponent form. Infinite values
     * make the BigDecimal constructor throw NumberFormatException.
     */
    public String verbalizeFloat(Float floatValue, FrenchMetaNumber meta) {
        if (floatValue.equals(Float.NaN)) {
            return "";
        }
        long intPart = floatValue.longValue();
        String floatStrValue = new BigDecimal(Float.toString(floatValue)).stripTrailingZeros().toPlainString();
        // For 2.0f the stripped text is "2", which has no dot, so the fraction is "0" and the
        // result is the integer words followed by a trailing space.
        String fractionalStr = floatStrValue.contains(".")
                ? floatStrValue.substring(floatStrValue.indexOf(".") + 1) : "0";
        long fractionalPart = Long.parseLong(fractionalStr);
        StringBuilder outputRender = new StringBuilder();
        outputRender.append(numberToWords.convert(intPart, meta));
        outputRender.append(" ");
        if (fractionalPart == 0) {
            return outputRender.toString();
        }
        outputRender.append(floatingPointWord()).append(" ");
        // For 3.05f the fraction "05" starts with zero, so it is read digit by digit and the zero
        // is kept. "25" would be read as one number.
        outputRender.append(fractionalStr.startsWith("0")
                ? verbalizeIntegerAsSequence(fractionalStr, fractionalStr.length(), meta)
                : numberToWords.convert(fractionalPart, meta));
        return outputRender.toString();
    }

    /**
     * The fraction is read digit by digit when it has more than three digits or a leading zero, so
     * "1234" and "025" become sequences while "25" is read as a number.
     */
    private String verbalizeComposed(ComposedNumber compositedNumber, FrenchMetaNumber meta) {
        boolean isLongFractional;
        boolean hasFractionalZero;
        StringBuilder result = new StringBuilder();
        result.append(verbalizeInteger(compositedNumber.getIntegerPart(), meta));
        if (compositedNumber.getFractionalPart() != null) {
            String fractionalPart = compositedNumber.getFractionalPart();
            isLongFractional = fractionalPart.length() > 3;
            hasFractionalZero = fractionalPart.startsWith("0");
            String fractionalRenderValue =
                    (isLongFractional || hasFractionalZero)
                            ? verbalizeIntegerAsSequence(fractionalPart, fractionalPart.length(), meta)
                            : verbalizeInteger(fractionalPart, meta);
            result.append(" ");
            result.append(floatingPointWord());
            result.append(" ");
            result.append(fractionalRenderValue);
        }
        return result.toString();
    }

    @Override
    public String verbalizeInteger(String number, FrenchMetaNumber meta) {
        return super.verbalizeInteger(number, meta);
    }

    /**
     * Either part may be null or empty. An empty integer part leaves a leading space before
     * "virgule". A single "0" fraction is read as a number, and "05" as a digit sequence.
     * Long.parseLong throws on non-digits or on more than 19 digits.
     */
    @Override
    public String verbalizeFloat(String intPart, String fractionalPart, FrenchMetaNumber meta) {
        StringBuilder outputRender = new StringBuilder();
        if (intPart != null && !intPart.equals("")) {
            outputRender.append(numberToWords.convert(Long.parseLong(intPart), meta));
        }
        if (fractionalPart != null && !fractionalPart.equals("")) {
            outputRender.append(" ");
            outputRender.append(floatingPointWord());
            outputRender.append(" ");
            outputRender.append((fractionalPart.length() > 1 && fractionalPart.startsWith("0"))
                    ? verbalizeIntegerAsSequence(fractionalPart, fractionalPart.length(), meta)
                    : numberToWords.convert(Long.parseLong(fractionalPart), meta));
        }
        return outputRender.toString();
    }

    @Override
    public String[] langMonthNames() {
        return MONTH_NAMES;
    }

    @Override
    public String allUpperCaseCharactersReg() {
        return "A-Z";
    }

    @Override
    public String allLowerCaseCharactersReg() {
        return "a-z";
    }

    public String frenchContractionBlocker() {
        return BLOCK_CONTRACTION;
    }

    public FrenchMetaNumber getMetaFromOrdinalSuffix(String ordinalSuffix) {
        // For example, "ères" gives plural feminine, "ers" gives plural masculine, and "e" or
        // "ème" gives singular masculine.
        return FrenchMetaNumber.createOrdinal(ordinalSuffix.endsWith(S_PLURAL_SUFFIX) ?
                        GramNumberEuropean.PLURAL : GramNumberEuropean.SINGULAR,
                FEMININE_ORDINAL_SUFFIXES.contains(ordinalSuffix) ? GenderEuropean.FEMININE :
                        GenderEuropean.MASCULINE);
    }

    public String previousWordPatternString() {
        // Builds "(([" + pattern + "]+\s+)?)": an optional run of word characters followed by
        // whitespace. The two nested groups capture the same text, and the pattern can also match
        // empty.
        return StringConcat.builder("(([").append(allCharactersReg()).append("]+\\s+)?)").toString(); //gets word + space before
    }

    @Override
    public String verbalizeRange(String full, String fromStr) {
        return "";
    }

    @Override
    public String ordinalSuffixReg() {
        return "((ième|ème|er|ère)s?|e)";
    }
}
