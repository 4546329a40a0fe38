/*
 * Supplies the German-specific pieces used by the shared verbalizer: character classes and
 * word-boundary lookarounds for regexes, connective words, phrasing for dates and years, default
 * number metadata, and case conversion that keeps ß. Number words come from the injected
 * GermanNumberToWords, which receives a GermanMetaNumber saying whether to produce a cardinal or
 * an ordinal. The word-character classes are read from a GermanFrontendContext once, in the
 * constructor.
 */
package com.huawei.texttospeech.frontend.services.verbalizers;

import com.huawei.texttospeech.frontend.services.context.FrontendContext;
import com.huawei.texttospeech.frontend.services.context.GermanFrontendContext;
import com.huawei.texttospeech.frontend.services.grammar.german.GermanNounInflector;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.definiteness.DefinitenessGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenumsets.german.GermanGrammaticalNounMeta;
import com.huawei.texttospeech.frontend.services.verbalizers.number2words.GermanNumberToWords;

import java.util.Locale;

public class GermanVerbalizer extends AbstractTextVerbalizerWithInflector<GermanMetaNumber, GramNumberEuropean,
        GermanGrammaticalNounMeta, GermanNumberToWords> {

    /**
     * A character-class body without brackets, meant to be spliced inside [...] or [^...] in the
     * boundary patterns below.
     */
    public static final String GERMAN_LETTER = "A-Za-zäÄöÖßüÜ\'";

    @Override
    public String allCharactersReg() {
        return allWordCharactersReg;
    }

    @Override
    public String allUpperCaseCharactersReg() {
        return "A-ZÄÖÜ\'";
    }

    @Override
    public String allLowerCaseCharactersReg() {
        return "a-zäöüß\'";
    }

    @Override
    public String standardPatternStart() {
        // Matches at the start of the text or after a character that is not a German letter, digit
        // or underscore, so in "ab12" no match can begin at "12".
        return "(?<=[^" + GERMAN_LETTER + "\\d_]|^)";
    }

    public String standardPatternStartExcludeHyphen() {
        // Also treats a hyphen as part of the word, so in "Nord-5" a match cannot begin at "5".
        return "(?<=[^\\-" + GERMAN_LETTER + "\\d_]|^)";
    }

    @Override
    public String standardPatternEnd() {
        // Unlike the start pattern, '@' also counts as part of the word, so a token directly
        // followed by '@' is not treated as ended.
        return "(?=[^" + GERMAN_LETTER + "@\\d_]|$)";
    }

    public String standardPatternEndExcludeHyphen() {
        return "(?=[^\\-" + GERMAN_LETTER + "@\\d_]|$)";
    }

    @Override
    public String toWord() {
        return "bis";
    }

    @Override
    public String fromWord() {
        return "von";
    }

    @Override
    public String perWord() {
        return "pro";
    }

    public static final boolean IS_QUANTIFYING_NUMBER = true;
    public static final boolean IS_NON_QUANTIFYING_NUMBER = false;

    public static final boolean IS_CARDINAL = true;
    public static final boolean IS_NOT_CARDINAL = false;
    public static final GermanMetaNumber DEFAULT_META_CARDINAL = new GermanMetaNumber(IS_CARDINAL);
    public static final GermanMetaNumber DEFAULT_META_ORDINAL = new GermanMetaNumber(IS_NOT_CARDINAL);

    public String allWordCharactersReg;

    public String allWordCharactersRegWithoutHyphen;

    /**
     * Identical to DEFAULT_QUANTIFYING_NUMBER_META except for the final quantifying flag.
     */
    public static final GermanMetaNumber DEFAULT_NON_QUANTIFYING_NUMBER_META = new GermanMetaNumber(
            IS_CARDINAL,
            GramNumberEuropean.SINGULAR,
            GenderEuropean.MASCULINE,
            CaseGerman.NOMINATIV,
            DefinitenessGerman.DEFINITE,
            IS_NON_QUANTIFYING_NUMBER
    );

    public static final GermanMetaNumber DEFAULT_QUANTIFYING_NUMBER_META = new GermanMetaNumber(
            IS_CARDINAL,
            GramNumberEuropean.SINGULAR,
            GenderEuropean.MASCULINE,
            CaseGerman.NOMINATIV,
            DefinitenessGerman.DEFINITE,
            IS_QUANTIFYING_NUMBER
    );

    public GermanVerbalizer(
            FrontendContext frontendContext,
            GermanNumberToWords germanNumber2Words,
            GermanNounInflector inflector
    ) {
        super(frontendContext, germanNumber2Words, inflector);
        // The cast throws ClassCastException if any other FrontendContext is passed, so this
        // verbalizer needs a GermanFrontendContext.
        final GermanFrontendContext context = ((GermanFrontendContext) frontendContext);
        allWordCharactersReg = context.allWordCharactersReg();
        allWordCharactersRegWithoutHyphen = context.allWordCharactersRegWithoutHyphen();
    }

    @Override
    public String verbalizeYear(int year) {
        return numberToWords().convert(year, new GermanMetaNumber(IS_CARDINAL));
    }

    @Override
    public String verbalizeDate(int dayOfMonth, int month, int year) {
        return verbalizeDateDayFirst(dayOfMonth, month, year);
    }

    public String verbalizeDateDayFirst(int dayOfMonth, int month, int year) {
        // Produces "der <ordinal day> <month>, <cardinal year>", with the day built from an
        // ordinal meta and the year from verbalizeYear.
        return String.format(Locale.ROOT, "der %s %s, %s",
                numberToWords.convert(dayOfMonth, new GermanMetaNumber(IS_NOT_CARDINAL)),
                verbalizeMonthByIdx(month),
                verbalizeYear(year)
        );
    }

    @Override
    public String verbalizeDay(int dayOfMonth, int month) {
        return verbalizeDayDayFirst(dayOfMonth, month);
    }

    public String verbalizeDayDayFirst(int dayOfMonth, int month) {
        return String.format(Locale.ROOT, "der %s %s",
                numberToWords.convert(dayOfMonth, new GermanMetaNumber(IS_NOT_CARDINAL)),
                verbalizeMonthByIdx(month));
    }

    @Override
    public String verbalizeRange(String start, String end) {
        // start and end are inserted as given, so callers pass text that is already verbalized.
        return String.format(Locale.ROOT, "von %s bis %s", start, end);
    }

    @Override
    public GermanMetaNumber numberMetaOf(String numberOrText) {
        // Ignores its argument and always returns the shared cardinal default.
        return DEFAULT_META_CARDINAL;
    }

    @Override
    public GermanGrammaticalNounMeta modifyNumber(GermanGrammaticalNounMeta meta, GramNumberEuropean number) {
        // Keeps the gender and case of meta but swaps in the new grammatical number. The
        // four-argument constructor does not carry over definiteness.
        return new GermanMetaNumber(IS_CARDINAL, number, meta.gender(), meta.getCase());
    }

    public static String toLower(String s) {
        return s.toLowerCase(Locale.GERMAN);
    }

    public static final String GERMAN_ESZETT = "ß";

    // Upper-cases the text but keeps every ß as it is instead of turning it into "SS".
    public static String toUpper(String s) {
        StringBuilder resultBuilder = new StringBuilder();
        // A limit of -1 keeps trailing empty pieces, so there is always one more piece than there
        // are ß characters. For "straße" the pieces are "stra" and "e", giving "STRAßE". For "Fuß"
        // they are "Fu" and "", giving "FUß". An empty input yields one empty piece and returns
        // "".
        String[] words_without_double_S = s.split(GERMAN_ESZETT, -1);
        for (int i = 0; i < words_without_double_S.length - 1; i++) {
            resultBuilder.append(words_without_double_S[i].toUpperCase(Locale.GERMAN));
            resultBuilder.append(GERMAN_ESZETT);
        }
        resultBuilder.append(words_without_double_S[words_without_double_S.length - 1].toUpperCase(Locale.GERMAN));
        return resultBuilder.toString();
    }

    @Override
    public String ordinalSuffixReg() {
        // A trailing dot marks a German ordinal, as in "3.".
        return "\\.";
    }

    @Override
    public String verbalizeTime(Integer hours, Integer minutes, Integer seconds) {
        return null;
    }

    @Override
    public String floatingPointWord() {
        // The spaces are part of the word, so concatenating the integer words, this word and the
        // fraction words needs no extra separator.
        return " Komma ";
    }

    @Override
    public String plural(String singular, int n) {
        return null;
    }

    @Override
    public String plural(String singular, Long n) {
        return null;
    }

    public String plural(String singular, GermanGrammaticalNounMeta meta, int n) {
        // Maps the count to a grammatical number and delegates to the three-argument plural.
        return plural(singular, meta, GramNumberEuropean.fromInteger(n));
    }

    @Override
    public String digitSeparatorReg() {
        // German notation uses the dot to group thousands and the comma as the decimal mark (see
        // floatingPointSymbolReg).
        return "\\.";
    }

    @Override
    public String floatingPointSymbolReg() {
        return ",";
    }

    /**
     * PLUS_WORD, AND_TAG and GERMAN_ZU carry their own surrounding spaces. The other constants do
     * not.
     */
    public static final String MINUS_WORD = "minus";
    public static final String ZERO_WORD = "null";
    public static final String PLUS_WORD = " plus ";
    public static final String PLUS_OR_MINUS_WORD = "plus oder minus";
    public static final String AND_TAG = " und ";
    public static final String GERMAN_ZU = " zu ";
    public static final String POUND_SYMBOL_IN_NUMERIC_CODES = "Raute";
    public static final String STAR_SYMBOL = "Sternchen";

    /**
     * Group 2 is the signed integer part, group 3 a single dot group and group 4 the comma
     * fraction. For example, "-1.234,5" gives "-1", ".234" and ",5".
     */
    public static final String NUMBER_PATTERN = "((-?\\d+)(\\.\\d+)?(,\\d+)?)";

    public String allWordCharactersRegWithoutHyphen() {
        return allWordCharactersRegWithoutHyphen;
    }

    /**
     * Holds fourteen abbreviations, including spelling variants (Febr/Feb, Mrz/Mär, Sept/Sep) and
     * no entry for Mai, so it is not indexed by month.
     */
    public static final String[] SHORT_MONTH = {"Jan", "Febr", "Feb", "Mrz", "Mär",
            "Apr", "Jun", "Jul", "Aug", "Sept", "Sep", "Okt", "Nov", "Dez"};

    /**
     * Twelve full names in calendar order.
     */
    public static final String[] MONTH_NAMES = {
            "Januar", "Februar", "März", "April", "Mai", "Juni", "Juli", "August",
            "September", "Oktober", "November", "Dezember"};

    @Override
    public String[] langMonthNames() {
        // Returns the shared static array itself, so a change made by any caller is seen by every
        // instance.
        return MONTH_NAMES;
    }
}
