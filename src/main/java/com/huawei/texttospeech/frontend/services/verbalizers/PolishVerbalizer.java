/*
 * Turns numbers, times, dates, year ranges, fractions and Roman numerals found in Polish text into
 * Polish words. Number words come from the shared number-to-words converter, driven by
 * PolishMetaNumber records that carry case, gender, animacy, number and a boolean flag. Unit words
 * such as hours, minutes and months are inflected by the morphology synthesizer, whose forms are
 * picked by the morphology analyzer. For the context-aware methods, that form comes from the text
 * just before and after a regex match. Those methods take the matcher and the whole input string,
 * and read the input around the match's group.
 */
package com.huawei.texttospeech.frontend.services.verbalizers;

import com.huawei.texttospeech.frontend.services.context.PolishFrontendContext;
import com.huawei.texttospeech.frontend.services.tokens.PolishMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.animity.AnimityEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.morphology.polish.PolishMorphologyAnalyzer;
import com.huawei.texttospeech.frontend.services.verbalizers.morphology.polish.PolishMorphologySynthesizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number2words.PolishNumberToWords;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

import static com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseEuropean.GEN;
import static com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseEuropean.NOM;
import static com.huawei.tts.voicesynthesizer.utils.StringUtils.join;
import static java.util.Locale.ENGLISH;
import static java.util.Locale.ROOT;

public class PolishVerbalizer extends AbstractTextVerbalizer<PolishMetaNumber, PolishNumberToWords> {
    public static final String NOUN_TYPE_ZERO = "NOUN_TYPE_ZERO";
    public static final String NOUN_TYPE_A = "NOUN_TYPE_A";
    public static final String NOUN_TYPE_O = "NOUN_TYPE_O";
    public static final String UNCHANGEBLE = "UNCHANGEBLE";

    public static final String ADJECTIVE_TYPE1 = "ADJECTIVE_TYPE1";
    public static final String ADJECTIVE_TYPE2 = "ADJECTIVE_TYPE2";
    public static final String ADJECTIVE_TYPE3 = "ADJECTIVE_TYPE3";

    public static final String MASCULINE = "MASCULINE";
    public static final String FEMININE = "FEMININE";
    public static final String NEUTER = "NEUTER";

    public static final String NOUN_TYPE_EL = "NOUN_TYPE_EL";
    public static final String NOUN_TYPE_JKA = "NOUN_TYPE_JKA";

    public static final int SINGULAR = 1;
    public static final int PLURAL = 2;
    public static final int MAX_VALID_YEAR = 3000;
    public static final String PER_WORD = "na";
    public static final String FLOATING_POINT_WORD = " i ";
    public static final String DOT_REG = "\\.";
    public static final String MINUS_SIGN = "-";
    public static final String TEMPLATE_WITH_SPACE = "%s %s";
    /**
     * Bare character ranges with no enclosing brackets, so they can be placed inside a larger
     * character class; allLowerCaseCharactersReg and allUpperCaseCharactersReg return the same
     * contents as literals.
     */
    public static final String LOWER_CHARACTERS_REG = "a-z\u0105\u0107\u0119\u0144\u00f3\u015b\u017a\u017c\u0142";
    public static final String UPPER_CHARACTERS_REG = "A-Z\u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u0179\u017b";
    public static final String ILLEGAL_ARGUMENT_EXCEPTION_TEMPLATE = "Illegal number of time units, it is %s.";
    public static final String HOUR_WORD = "godzina";
    public static final String MINUTE_WORD = "minuta";
    public static final String SECOND_WORD = "sekunda";

    /**
     * Previous words that send verbalizeArbitraryTimex to the full clock-style reading instead of
     * the unit-by-unit reading.
     */
    public static final Set<String> HMS_PREPOSITIONS = new HashSet<>(Collections.singletonList(PER_WORD));

    /**
     * The four month tables are indexed in calendar order from zero; getMonthReg joins all of them
     * into one alternation, and langMonthNames exposes the genitive table.
     */
    public static final String[] MONTH_NAMES_GEN = {"stycznia", "lutego", "marca", "kwietnia", "maja", "czerwca",
            "lipca", "sierpnia", "wrze\u015bnia", "pa\u017adziernika", "listopada", "grudnia"};
    public static final String[] MONTH_NAMES_NOM = {"stycze\u0144", "luty", "marzec", "kwiecie\u0144", "maj",
            "czerwiec", "lipiec", "sierpie\u0144", "wrzesie\u0144", "pa\u017adziernik", "listopad", "grudzie\u0144"};
    /**
     * Each abbreviation accepts an upper- or lower-case first letter and an optional trailing
     * period.
     */
    public static final String[] MONTH_SHORTENINGS_REG = {"[sS]ty\\.?", "[lL]ut\\.?", "[mM]ar\\.?", "[kK]wi\\.?",
            "[mM]aj\\.?", "[cC]ze\\.?", "[lL]ip\\.?", "[sS]ie\\.?", "[Ww]rz\\.?", "[Pp]a\u017a\\.?", "[Ll]is\\.?",
            "[Gg]ru\\.?"};
    public static final String[] MONTH_NAMES_LOC = {"styczniu", "lutym", "marcu", "kwietniu", "maju", "czerwcu",
            "lipcu", "sierpniu", "wrze\u015bniu", "pa\u017adziernku", "listopadzie", "grudniu"};
    public PolishMorphologyAnalyzer morphologyAnalyzer;
    public PolishMorphologySynthesizer morphologySynthesizer;
    /**
     * Maps the declination-type constant names to integer codes, with UNCHANGEBLE mapped to -1;
     * filled once in the constructor.
     */
    public final HashMap<String, Integer> currencyDictionaryToDeclinationType;
    /**
     * Maps the three gender constant names to the matching GenderEuropean values.
     */
    public final HashMap<String, GenderEuropean> currencyDictionaryToGender;

    public PolishVerbalizer(PolishFrontendContext frontendContext, PolishNumberToWords numberToWords,
                            PolishMorphologyAnalyzer morphologyAnalyzer, PolishMorphologySynthesizer morphologySynthesizer) {
        super(frontendContext, numberToWords);
        this.morphologyAnalyzer = morphologyAnalyzer;
        this.morphologySynthesizer = morphologySynthesizer;
        // The synthesizer is given the frontend context here, before any setForm call made through
        // this verbalizer; the same synthesizer object is changed, not a copy.
        morphologySynthesizer.setFrontendContext(frontendContext);
        // Double-brace initialisation creates an anonymous HashMap subclass, which is why each map
        // declares its own serialVersionUID.
        this.currencyDictionaryToDeclinationType = new HashMap<String, Integer>() {
            public static final long serialVersionUID = 667975146986183169L;

            {
                put(NOUN_TYPE_ZERO, 0);
                put(NOUN_TYPE_A, 1);
                put(NOUN_TYPE_O, 2);
                put(UNCHANGEBLE, -1);
                put(ADJECTIVE_TYPE1, 3);
                put(ADJECTIVE_TYPE2, 4);
                put(ADJECTIVE_TYPE3, 5);
                put(NOUN_TYPE_EL, 6);
                put(NOUN_TYPE_JKA, 7);
            }
        };

        this.currencyDictionaryToGender = new HashMap<String, GenderEuropean>() {
            public static final long serialVersionUID = 6049532785538635345L;

            {
                put(MASCULINE, GenderEuropean.MASCULINE);
                put(FEMININE, GenderEuropean.FEMININE);
                put(NEUTER, GenderEuropean.NEUTER);
            }
        };
    }

    /**
     * Returns the first non-whitespace character after group 1 of the match, or an empty string
     * when only whitespace follows.
     */
    private String getNextSymbol(Matcher arbitraryTimexMatcher, String text) {
        String substring = text.substring(arbitraryTimexMatcher.end(1)).trim();
        return (substring.length() > 0) ? substring.substring(0, 1) : "";
    }

    /**
     * Takes the text before group 1, strips commas and periods, lower-cases it and returns the
     * last space-separated token; for input "przerwa na 1:20:00" with the time in group 1 it
     * returns "na", and it returns an empty string when nothing precedes the match.
     */
    private String getPreviousWord(Matcher arbitraryTimexMatcher, String text) {
        String previousWord = "";
        String textBefore = text.substring(0, arbitraryTimexMatcher.start(1)).trim();
        textBefore = textBefore.replaceAll("[,.]", "");
        if (textBefore.length() > 0) {
            String[] substringArr = textBefore.trim().toLowerCase(ENGLISH).split(" ");
            if (substringArr.length > 0) {
                previousWord = substringArr[substringArr.length - 1];
            }
        }
        return previousWord;
    }

    /**
     * Reads only the hour, as a feminine singular numeral in the caller's case; the leading flag
     * is set only for hours of 24 or more.
     */
    private String verbalizeTimeH(int h, PolishMetaNumber meta) {
        PolishMetaNumber numberMeta = new PolishMetaNumber(h >= 24, GenderEuropean.FEMININE,
                AnimityEuropean.INANIM, SINGULAR, meta.getCase());
        return numberToWords().convert(h, numberMeta);
    }

    /**
     * The hour numeral follows the caller's case, but the minute numeral is always nominative with
     * the leading flag set; the flag on the hour meta is set when the hour is 24 or more or the
     * minute is 60 or more.
     */
    private String verbalizeTimeHm(int h, int m, PolishMetaNumber meta) {
        PolishMetaNumber numberMeta = new PolishMetaNumber(h >= 24 || m >= 60, GenderEuropean.FEMININE,
                AnimityEuropean.INANIM, SINGULAR, meta.getCase());
        String hourNumerals = numberToWords().convert(h, numberMeta);

        numberMeta.setNumber(h);
        numberMeta = new PolishMetaNumber(true, GenderEuropean.FEMININE, AnimityEuropean.INANIM, SINGULAR, NOM);
        String minuteNumerals = numberToWords().convert(m, numberMeta);

        return String.format(ROOT, TEMPLATE_WITH_SPACE, hourNumerals, minuteNumerals);
    }

    /**
     * Produces "hours hour-word minutes minute-word seconds second-word". When any part is outside
     * a normal clock (hour 24 or more, minute or second 60 or more), the unit words follow the
     * counts in the caller's case. Otherwise the hour word reuses the feminine singular meta, and
     * the minute and second words are predicted in the nominative.
     */
    private String verbalizeTimeHms(int h, int m, int s, PolishMetaNumber meta) {
        PolishMetaNumber numberMeta = new PolishMetaNumber(h >= 24 || m >= 60 || s >= 60,
                GenderEuropean.FEMININE, AnimityEuropean.INANIM, SINGULAR, meta.getCase());
        String hourNumerals = numberToWords().convert(h, numberMeta);

        // Example: 25:10:05 is out of range, so the hour word form is predicted from 25 in the
        // caller's case; 14:10:05 reuses numberMeta instead.
        PolishMetaNumber hourForm = h >= 24 || m >= 60 || s >= 60
                ? morphologyAnalyzer.predictUnitFormByNumber((long) h, meta.getCase()) : numberMeta;
        String hourForms = morphologySynthesizer.setForm(HOUR_WORD, hourForm);

        // Minute and second numerals share one nominative meta regardless of the caller's case.
        numberMeta = new PolishMetaNumber(true, GenderEuropean.FEMININE, AnimityEuropean.INANIM, SINGULAR, NOM);
        String minuteNumerals = numberToWords().convert(m, numberMeta);
        String secondNumerals = numberToWords().convert(s, numberMeta);

        CaseEuropean caseExamination = h >= 24 || m >= 60 || s >= 60 ? meta.getCase() : NOM;
        PolishMetaNumber minuteForms = morphologyAnalyzer.predictUnitFormByNumber((long) m, caseExamination);
        PolishMetaNumber secondForms = morphologyAnalyzer.predictUnitFormByNumber((long) s, caseExamination);

        String minuteWord = morphologySynthesizer.setForm(MINUTE_WORD, minuteForms);
        String secondWord = morphologySynthesizer.setForm(SECOND_WORD, secondForms);

        return String.format(ROOT, "%s %s %s %s %s %s",
                hourNumerals, hourForms, minuteNumerals, minuteWord, secondNumerals, secondWord);
    }

    /**
     * Lower-case ranges followed by upper-case ranges, concatenated without brackets.
     */
    @Override
    public String allCharactersReg() {
        return allLowerCaseCharactersReg() + allUpperCaseCharactersReg();
    }

    @Override
    public String allLowerCaseCharactersReg() {
        return "a-z\u0105\u0107\u0119\u0144\u00f3\u015b\u017a\u017c\u0142";
    }

    @Override
    public String allUpperCaseCharactersReg() {
        return "A-Z\u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u0179\u017b";
    }

    /**
     * Returns the live map, not a copy, so callers can change the shared table.
     */
    public HashMap<String, Integer> currencyDictionaryToDeclinationType() {
        return currencyDictionaryToDeclinationType;
    }

    public HashMap<String, GenderEuropean> currencyDictionaryToGender() {
        return currencyDictionaryToGender;
    }

    @Override
    public String digitSeparatorReg() {
        return ",";
    }

    @Override
    public String floatingPointSymbolReg() {
        return DOT_REG;
    }

    @Override
    public String floatingPointWord() {
        return FLOATING_POINT_WORD;
    }

    /**
     * Builds one capturing group whose alternatives are tried in order: genitive names,
     * abbreviations, nominative names, then locative names.
     */
    public String getMonthReg() {
        String genitiveRegex = join("|", MONTH_NAMES_GEN);
        String shorteningsRegex = join("|", MONTH_SHORTENINGS_REG);
        String nominativeRegex = join("|", MONTH_NAMES_NOM);
        String locativeRegex = join("|", MONTH_NAMES_LOC);
        return String.format(ROOT, "(%s|%s|%s|%s)", genitiveRegex, shorteningsRegex, nominativeRegex, locativeRegex);
    }

    @Override
    public String[] langMonthNames() {
        return MONTH_NAMES_GEN;
    }

    public PolishMorphologyAnalyzer morphologyAnalyzer() {
        return morphologyAnalyzer;
    }

    public PolishMorphologySynthesizer morphologySynthesizer() {
        return morphologySynthesizer;
    }

    /**
     * Ignores its argument and always returns a default-constructed meta.
     */
    @Override
    public PolishMetaNumber numberMetaOf(String number) {
        return new PolishMetaNumber();
    }

    @Override
    public String ordinalSuffixReg() {
        return "szy|gi|ci|ty|my|ny|sze|gie|cie|te|me|ne|sza|ga|cia|ta|ma|na|go|ego";
    }

    @Override
    public String perWord() {
        return PER_WORD;
    }

    /**
     * The count argument is not used; the singular form is always turned into the masculine
     * inanimate nominative plural.
     */
    @Override
    public String plural(String singleForm, Long number) {
        PolishMetaNumber numberMeta = new PolishMetaNumber(true, GenderEuropean.MASCULINE,
                AnimityEuropean.INANIM, PLURAL, NOM);
        return morphologySynthesizer.setForm(singleForm, numberMeta);
    }

    /**
     * Same as the Long overload: the count is ignored and the nominative plural form is returned.
     */
    @Override
    public String plural(String singleForm, int number) {
        PolishMetaNumber numberMeta = new PolishMetaNumber(true, GenderEuropean.MASCULINE,
                AnimityEuropean.INANIM, PLURAL, NOM);
        return morphologySynthesizer.setForm(singleForm, numberMeta);
    }

    /**
     * Reads a time found by a matcher, choosing the case from the surrounding text. With no
     * previous word, or with a previous word listed in HMS_PREPOSITIONS, it uses the clock-style
     * reading, which unboxes all three values, so none may be null there. Otherwise each non-null
     * unit is read as its numeral followed by the unit word inflected for that count. Spaces are
     * placed only between units that are present.
     */
    public String verbalizeArbitraryTimex(Matcher m, Integer hour, Integer min, Integer sec, String input) {

        String previousWord = getPreviousWord(m, input);
        String textBefore = input.substring(0, m.start(1)).trim();
        textBefore = textBefore.replaceAll("[,.]", "");
        String textAfter = input.substring(m.end(1)).trim();
        textAfter = textAfter.replaceAll("[,.]", "");

        // The same predicted meta is used for every numeral below; only its case is reused to
        // choose the unit word forms.
        PolishMetaNumber number = morphologyAnalyzer().predictMetaForTime(textBefore, textAfter);
        if (previousWord.equals("")) {
            return verbalizeTimeHms(hour, min, sec, number);
        } else if (HMS_PREPOSITIONS.contains(previousWord)) {
            return verbalizeTimeHms(hour, min, sec, number);
        }

        StringBuilder result = new StringBuilder();

        CaseEuropean meta = number.getCase();
        if (hour != null) {
            // Example: hour 2, min null, sec 30 gives the numeral for 2, the hour word form for 2,
            // a space, then the numeral for 30 and the second word form for 30.
            result.append(verbalizeInteger(Integer.toString(hour), number));
            result.append(" ");
            PolishMetaNumber caseNumber = morphologyAnalyzer.predictUnitFormByNumber((long) hour, meta);
            result.append(morphologySynthesizer.setForm(HOUR_WORD, caseNumber));
            if (min != null || sec != null) {
                result.append(" ");
            }
        }

        if (min != null) {
            PolishMetaNumber caseNumber = morphologyAnalyzer.predictUnitFormByNumber((long) min, meta);
            String minuteInReqForm = morphologySynthesizer.setForm(MINUTE_WORD, caseNumber);
            result.append(verbalizeInteger(Integer.toString(min), number));
            result.append(" ");
            result.append(minuteInReqForm);
            if (sec != null) {
                result.append(" ");
            }
        }

        if (sec != null) {
            PolishMetaNumber caseNumber = morphologyAnalyzer.predictUnitFormByNumber((long) sec, meta);
            String sekundaInReqForm = morphologySynthesizer.setForm(SECOND_WORD, caseNumber);
            result.append(verbalizeInteger(Integer.toString(sec), number));
            result.append(" ");
            result.append(sekundaInReqForm);
        }

        return result.toString();
    }

    @Override
    public String verbalizeDate(int dayValue, int monthValue, int yearValue) {
        // default is day first
        return verbalizeDateDayFirst(dayValue, monthValue, yearValue, new PolishMetaNumber());
    }

    /**
     * The day numeral uses the given meta unchanged, the month comes from verbalizeMonthByIdx and
     * the year from verbalizeYear, joined by single spaces.
     */
    public String verbalizeDateDayFirst(int dayValue, int monthValue, int yearValue, PolishMetaNumber meta) {
        PolishMetaNumber formMeta = meta;
        String numeralDay = numberToWords.convert(dayValue, formMeta);
        String month = verbalizeMonthByIdx(monthValue);
        return String.format(ROOT, "%s %s %s", numeralDay, month, verbalizeYear(yearValue));
    }

    /**
     * Places the month before the day, with the day read in the genitive and the leading flag
     * unset.
     */
    @Override
    public String verbalizeDay(int dayValue, int monthValue) {
        return String.format(ROOT,"%s %s", verbalizeMonthByIdx(monthValue),
                numberToWords.convert(dayValue, new PolishMetaNumber(false, GenderEuropean.MASCULINE, AnimityEuropean.INANIM,
                        SINGULAR, GEN)));
    }

    /**
     * Unlike verbalizeDay, puts the day before the month and reads the day in the case taken from
     * the given meta.
     */
    public String verbalizeDayWithMeta(int dayValue, int monthValue, PolishMetaNumber meta) {

        CaseEuropean metaCase = meta.getCase();
        PolishMetaNumber formMeta = new PolishMetaNumber(false, GenderEuropean.MASCULINE, AnimityEuropean.INANIM,
                SINGULAR,  metaCase);

        String numeralDay = numberToWords.convert(dayValue, formMeta);
        String month = verbalizeMonthByIdx(monthValue);
        return String.format(ROOT, "%s %s", numeralDay, month);
    }

    /**
     * The sign is taken from a leading minus in the integer part: "-3" and "50" pass -3, 50 and
     * false, while "3" and "50" pass true. Both parts must parse as int, or Integer.parseInt
     * throws NumberFormatException.
     */
    @Override
    public String verbalizeFloat(String dollars, String cents, PolishMetaNumber meta) {
        if (dollars.startsWith(MINUS_SIGN)) {
            return numberToWords.verbalizeFloat(Integer.parseInt(dollars), Integer.parseInt(cents), meta, false);
        } else {
            return numberToWords.verbalizeFloat(Integer.parseInt(dollars), Integer.parseInt(cents), meta, true);
        }
    }

    /**
     * Reads a fraction as its two parts. The numerator uses the meta predicted from the
     * surrounding text, forced to feminine. The denominator gets a fresh meta with the same case,
     * feminine gender and the cardinal flag cleared. The predicted meta is changed in place before
     * use.
     */
    public String verbalizeFraction(Matcher m, String dollars, String cents, String input) {

        String textBefore = input.substring(0, m.start(1)).trim();
        textBefore = textBefore.replaceAll("[,.]", "");
        String textAfter = input.substring(m.end(1)).trim();
        textAfter = textAfter.replaceAll("[,.]", "");

        PolishMetaNumber number = morphologyAnalyzer().predictMetaForNumber(textBefore, textAfter);
        GenderEuropean fractionMaskGender = GenderEuropean.FEMININE;
        number.setGender(fractionMaskGender);

        PolishMetaNumber caseNumber = new PolishMetaNumber();
        caseNumber.setCase(number.getCase());
        caseNumber.setGender(fractionMaskGender);
        caseNumber.setCardinal(false);

        String part1 = verbalizeInteger(dollars, number);
        String part2 = verbalizeInteger(cents, caseNumber);

        return String.format(ROOT, "%s %s", part1, part2);
    }

    /**
     * The month value is used directly as a zero-based index into the nominative table, so it must
     * be from 0 to 11 or the array access throws; the month word is then inflected with the given
     * meta.
     */
    public String verbalizeMonthYear(int monthValue, int yearValue, PolishMetaNumber meta) {
        String month = morphologySynthesizer.setForm(MONTH_NAMES_NOM[monthValue], meta);
        String year = verbalizeYear(yearValue);
        return String.format(ROOT, "%s %s", month, year);
    }

    /**
     * Both ends are read with the same default meta and joined by a single space, with no
     * connecting word.
     */
    @Override
    public String verbalizeRange(String firstRangeElement, String secondRangeElement) {

        PolishMetaNumber formMeta = new PolishMetaNumber();
        String firstRangeNumeralHundred = verbalizeInteger(firstRangeElement, formMeta);
        String secondRangeNumeralHundred = verbalizeInteger(secondRangeElement, formMeta);
        return String.format(ROOT, "%s %s", firstRangeNumeralHundred, secondRangeNumeralHundred);
    }

    /**
     * When both ends fall in 1000 to 2999, they are read as genitive years inside "od ... do ...";
     * for example 1990 and 2005 take that path. A pair such as 500 and 600 falls through to plain
     * numerals with the default meta, joined by a space.
     */
    public String verbalizeRangePl(int firstRangeElement, int secondRangeElement) {
        PolishMetaNumber formMeta = new PolishMetaNumber();
        if (MAX_VALID_YEAR > firstRangeElement && firstRangeElement >= 1000
                && MAX_VALID_YEAR > secondRangeElement && secondRangeElement >= 1000) {
            formMeta.setCase(GEN);
            String firstRangeNumeralHundred = verbalizeYearWithMeta(firstRangeElement, formMeta);
            String secondRangeNumeralHundred = verbalizeYearWithMeta(secondRangeElement, formMeta);
            return String.format(ROOT, "od %s do %s", firstRangeNumeralHundred, secondRangeNumeralHundred);
        }

        String firstRangeNumeralHundred = numberToWords.convert(firstRangeElement, formMeta);
        String secondRangeNumeralHundred = numberToWords.convert(secondRangeElement, formMeta);
        return String.format(ROOT, "%s %s", firstRangeNumeralHundred, secondRangeNumeralHundred);
    }

    public String verbalizeRomanInContext(Matcher romanMatcher, String input) {
        String rome0 = "M";
        String rome1 = "CM";
        String rome2 = "D";
        String rome3 = "CD";
        String rome4 = "C";
        String rome5 = "XC";
        String rome6 = "L";
        String rome7 = "XL";
        String rome8 = "X";
        String rome9 = "IX";
        String rome10 = "V";
        String rome11 = "IV";
        String rome12 = "I";

        String[] romeVal = new String[]{rome0, rome1, rome2, rome3, rome4, rome5, rome6, rome7, rome8, rome9, rome10,
                rome11, rome12 };
        // Parallel to romeVal and ordered from largest to smallest, so the greedy scan below takes
        // the largest symbol that fits at each position.
        int[] arabVal = new int[]{1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};

        Matcher matcher = romanMatcher;
        String roman = matcher.group(0);

        int tmpTotalValue = 0;
        int curIdx = 0;
        String valueByIdx;
        String textBefore = input.substring(0, romanMatcher.start(0)).trim();
        textBefore = textBefore.replaceAll("[,.]", "");
        String textAfter = input.substring(romanMatcher.end(0)).trim();
        textAfter = textAfter.replaceAll("[,.]", "");

        // single-letter numerals are only read as numbers when the context suggests an ordinal
        if ((roman.equals(rome10) || roman.equals(rome8) || roman.equals(rome12) || roman.equals(rome6))
                && !morphologyAnalyzer.predictOrdinal(textBefore, textAfter)) {
            return romanMatcher.group(0);
        }
        // The scan walks every symbol in order and consumes repeated matches at the current
        // position. For "XIV": X adds 10 at position 0, IX and V do not match "IV", IV adds 4, and
        // the total is 14.
        for (int i = 0; i < arabVal.length;) {
            valueByIdx = romeVal[i];
            while ((valueByIdx.length() + curIdx) <= roman.length()
                    && roman.substring(curIdx, valueByIdx.length() + curIdx).equals(valueByIdx)) {
                tmpTotalValue += arabVal[i];
                curIdx += valueByIdx.length();

                // Stops consuming the current symbol once another copy could not fit in the
                // remaining characters, which keeps substring within bounds.
                if (roman.length() < (valueByIdx.length() + curIdx)) {
                    break;
                }
            }
            i++;
        }
        PolishMetaNumber meta = morphologyAnalyzer().predictMetaForNumber(textBefore, textAfter);
        // The numeral is always read with the cardinal flag cleared, whatever the analyzer
        // predicted.
        meta.setCardinal(false);
        return verbalizeInteger(Integer.toString(tmpTotalValue), meta);
    }

    @Override
    public String verbalizeTime(Integer hour, Integer min, Integer sec) {
        return verbalizeTimeWithMeta(hour, min, sec, new PolishMetaNumber());
    }

    /**
     * The hour must be non-null and non-negative, since it is unboxed and checked first. A missing
     * minute, or a zero minute with no seconds, gives the hour-only reading, so 14:00 is read as
     * just the hour. Minutes and seconds must be in 0 to 59; otherwise IllegalArgumentException is
     * thrown. The hour has no upper bound here.
     */
    public String verbalizeTimeWithMeta(Integer hour, Integer min, Integer sec, PolishMetaNumber meta) {
        if (hour < 0) {
            throw new IllegalArgumentException(String.format(ROOT, ILLEGAL_ARGUMENT_EXCEPTION_TEMPLATE, hour));
        }
        if (min == null || (min == 0 && sec == null)) {
            return verbalizeTimeH(hour, meta);
        } else if (min < 0 || min >= 60) {
            throw new IllegalArgumentException(String.format(ROOT, ILLEGAL_ARGUMENT_EXCEPTION_TEMPLATE, min));
        } else if (sec == null) {
            return verbalizeTimeHm(hour, min, meta);
        } else {
            if (sec < 0 || sec >= 60) {
                throw new IllegalArgumentException(String.format(ROOT, ILLEGAL_ARGUMENT_EXCEPTION_TEMPLATE, sec));
            }
            return verbalizeTimeHms(hour, min, sec, meta);
        }
    }

    @Override
    public String verbalizeYear(int value) {
        if (value < 100 || value > MAX_VALID_YEAR) {
            return Integer.toString(value);
        }
        return numberToWords().convert(value, new PolishMetaNumber(false, GenderEuropean.MASCULINE,
                AnimityEuropean.INANIM, SINGULAR, GEN));
    }

    /**
     * Unlike verbalizeYear, applies no range check and uses the case from the given meta; only
     * that case is taken from it.
     */
    public String verbalizeYearWithMeta(int value, PolishMetaNumber meta) {
        CaseEuropean metaCase = meta.getCase();
        PolishMetaNumber formMeta = new PolishMetaNumber(false, GenderEuropean.MASCULINE, AnimityEuropean.INANIM,
                SINGULAR, metaCase);
        return numberToWords().convert(value, formMeta);
    }
}
