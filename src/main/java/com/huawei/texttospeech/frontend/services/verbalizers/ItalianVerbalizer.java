package com.huawei.texttospeech.frontend.services.verbalizers;

import com.huawei.texttospeech.frontend.services.context.FrontendContext;
import com.huawei.texttospeech.frontend.services.grammar.italian.ItalianArticleSynthesizer;
import com.huawei.texttospeech.frontend.services.tokens.ItalianMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.common.ArithmeticalExpressionVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.morphology.ItalianMorphologyAnalyzer;
import com.huawei.texttospeech.frontend.services.verbalizers.number2words.ItalianNumberToWords;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Class, which realizes grammar, instance-specific verbalization rules for the Italian language.
 */

public class ItalianVerbalizer extends AbstractTextVerbalizer<ItalianMetaNumber, ItalianNumberToWords> {

    public static final String MINUS_SIGN = "-";

    public static final int SINGULAR = 1;

    public static final int PLURAL = 2;

    /**
     * Must equal the length of the numeral tables in verbalizeRomanInContext.
     */
    public static final int MAX_SIGNES_IN_ROMAN_NUMBER = 13;

    /**
     * verbalizeFraction uses the "su" form when both parts exceed this value or the denominator
     * exceeds FRACTION_FRATTO_LIMIT_HIGH.
     */
    public static final int FRACTION_FRATTO_LIMIT_LOW = 10;

    public static final int FRACTION_FRATTO_LIMIT_HIGH = 200;

    public static final char FEMININE_SINGULAR_ENDING = 'a';

    public static final char FEMININE_PLURAL_ENDING = 'e';

    public static final char MASCULINE_SINGULAR_ENDING_1 = 'o';

    public static final char MASCULINE_SINGULAR_ENDING_2 = 'e';

    public static final char MASCULINE_PLURAL_ENDING = 'i';

    public static final String UNO_WORD = "uno";

    public static final String ONE_HOUR_EXPR_1 = "un'ora";

    /**
     * Used for a single hour when no seconds follow; with seconds ONE_HOUR_EXPR_1 is used.
     */
    public static final String ONE_HOUR_EXPR_2 = UNO_WORD;

    public static final String UN_WORD = "un";

    public static final String UNA_WORD = "una";

    public static final String HOUR_WORD = "ora";

    public static final String MINUTE_WORD = "minuto";

    public static final String SECOND_WORD = "secondo";

    public static final String HALF_WORD = "un mezzo";

    public static final String RANGE_TEMPLATE = "dal %s %s al %s %s";

    public static final String PREPOSITION_RANGE_TEMPLATE = "%s %s al %s %s";

    public static final String SIMPLE_RANGE_TEMPLATE = "da %s %s a %s %s ";

    public static final String FRACTION_TEMPLATE = "%s %s";

    public static final String ARTERIAL_TENSION_TEMPLATE = "%s su %s";

    /**
     * In Italian notation a dot groups thousands and a comma marks decimals; the dot is escaped
     * because this is a regular expression.
     */
    public static final String DIGIT_SEPARATOR_REG = "\\.";

    public static final String FLOATING_POINT_SYMBOL_REG = ",";

    public static final String FLOATING_POINT_WORD = "virgola";

    public static final String UPPER_CHARACTERS_REG = "A-ZÉÈÚÀÌÒ";

    public static final String LOWER_CHARACTERS_REG = "a-zéèúàìò";

    public static final String VOWELS = "AEIOUÉÈÙÀÌÒaeiouéèùàìò";

    public static final String ORDINAL_SUFFIX_REG = "(º|ª|mo|esimo|\\/o)";

    public static final String AND_WORD = "e";

    /**
     * Used with matches(), so it must cover the whole word: an onset plus at least one more
     * character, hence a bare "s" or "z" does not match.
     */
    public static final String UNO_EXCEPTIONS_REG = "(y|x|z|gn|ng|ps|pn|s[bcdfgklmnprtv]).+";

    public static final String PUNCTUATION_REG = "[.,():]";

    public static final String DOT_COMMA_REG = "[.,]";

    /**
     * Carries surrounding spaces so callers can concatenate it directly between words.
     */
    public static final String PER_WORD = " per ";

    public static final String[] MONTH_NAMES
            = { "gennaio", "febbraio", "marzo", "aprile", "maggio", "giugno",
            "luglio", "agosto", "settembre", "ottobre", "novembre", "dicembre" };

    public static final String[] SHORT_MONTH_NAMES
            = { "Gen", "Feb", "Mar", "Apr", "Mag", "Giu", "Lug", "Ago", "Sett",
            "Ott", "Nov", "Dic" };

    /**
     * Parallel to NON_STANDARD_PLURALS: an entry here maps to the entry at the same index there.
     */
    public static final String WORDS_WITH_NON_STANDARD_PLURALS[] = { "euro" };

    public static final String NON_STANDARD_PLURALS[] = { "euro" };

    /**
     * Double-brace initialisation makes an anonymous HashSet subclass, hence the serialVersionUID.
     * Entries must be lower-case, since the lookup lowers the previous word.
     */
    public static final Set<String> BEFORE_ROMAN_WORDS = Collections
            .unmodifiableSet(new HashSet<String>() {

                public static final long serialVersionUID = -15506213231102966L;

                {
                    add("capitolo");
                }
            });

    /**
     * Morphology analyzer for the helping with grammar and morphology analysis.
     */
    public ItalianMorphologyAnalyzer morphologyAnalyzer;

    /**
     * Article synthesizer used for getting proper Italian article for certain situation.
     */
    public ItalianArticleSynthesizer articleSynthesizer;

    /**
     * Arithmetical expression verbalizer used for creating arithmetical terms in Italian.
     */
    public ArithmeticalExpressionVerbalizer arithmeticalExpressionVerbalizer;

    public Map<String, String> pluralForms;

    /**
     * Creates Italian verbalizer with given new textual context, language-specific number to text converter,
     * Italian-specific morphology analyzer, article synthesizer and arithmetical expression verbalizer.
     * @param context textual context.
     * @param numberToWords language-specific number to text converter.
     * @param morphologyAnalyzer Italian-specific morphology analyzer.
     * @param articleSynthesizer Article synthesizer used for getting proper Italian article for certain situation.
     * @param arithmeticalExpressionVerbalizer Arithmetical expression verbalizer used for creating
     *                                         arithmetical terms in Italian.
     */
    public ItalianVerbalizer(FrontendContext context, ItalianNumberToWords numberToWords,
            ItalianMorphologyAnalyzer morphologyAnalyzer, ItalianArticleSynthesizer articleSynthesizer,
            ArithmeticalExpressionVerbalizer arithmeticalExpressionVerbalizer) {
        super(context, numberToWords);
        this.morphologyAnalyzer = morphologyAnalyzer;
        this.articleSynthesizer = articleSynthesizer;
        this.arithmeticalExpressionVerbalizer = arithmeticalExpressionVerbalizer;
        this.pluralForms = new HashMap<>();
        // Pairs the two arrays by index, so NON_STANDARD_PLURALS must be at least as long as
        // WORDS_WITH_NON_STANDARD_PLURALS.
        for (int i = 0; i < WORDS_WITH_NON_STANDARD_PLURALS.length; i++) {
            pluralForms.put(WORDS_WITH_NON_STANDARD_PLURALS[i], NON_STANDARD_PLURALS[i]);
        }
    }

    /**
     * Gets next symbol after matched characters.
     * @param matcher matcher for which the search will be done.
     * @param text text in which search will be done.
     * @return next symbol after matched characters.
     */
    private String getNextSymbol(Matcher matcher, String text) {
        // matcher.end(1) is -1 when group 1 did not take part, which makes substring throw.
        String after = text.substring(matcher.end(1)).trim();
        String nextSymbol = "";
        if (after.length() > 0) {
            nextSymbol = after.substring(0, 1);
        }
        return nextSymbol;
    }

    /**
     * Gets next word after matched characters. It also does some normalization inside.
     * @param matcher matcher for which the search will be done.
     * @param text text in which search will be done.
     * @return next word after matched characters.
     */
    private String getNextWord(Matcher matcher, String text) {
        String after = text.substring(matcher.end(1)).trim();
        String nextWord = "";
        // Dots and commas are removed before splitting, so "libri." yields "libri". The second
        // trim matters because removing a leading comma can leave a leading space: " , libri"
        // trims to ", libri", then becomes " libri".
        after = after.replaceAll(DOT_COMMA_REG, "");
        if (after.length() > 0) {
            String[] nextWords = after.trim().toLowerCase(Locale.ENGLISH)
                    .split(" ");
            if (nextWords.length > 0) {
                nextWord = nextWords[0];
            }
        }
        return nextWord;
    }

    /**
     * Checks whether the given string contains only digits or no.
     * @param arg given string for which this check will be done.
     * @return true if the given string contains only digits and false otherwise.
     */
    private boolean isDigit(String arg) {
        // matches() needs the whole string to be ASCII digits, so an empty string gives false.
        return arg.matches("\\d+");
    }

    /**
     * Gets the regular expression matching Italian articles.
     * @return regular expression matching Italian articles.
     */
    public String articlesReg() {
        return articleSynthesizer.getArticleReg();
    }

    /**
     * Gets arithmetical expression verbalizer.
     * @return arithmetical expression verbalizer.
     */
    public ArithmeticalExpressionVerbalizer getArithmeticalExpressionVerbalizer() {
        return arithmeticalExpressionVerbalizer;
    }

    /**
     * Gets article synthesizer used for detection of articles and correct verbalization of fused words.
     * @return article synthesizer used for detection of articles and correct verbalization of fused words.
     */
    public ItalianArticleSynthesizer getArticleSynthesizer() {
        return articleSynthesizer;
    }

    /**
     * Gets number meta from the text surrounding the given group of the matcher.
     * @param matcher matcher which contains detected number candidate.
     * @param group group of the matcher which holds the number candidate.
     * @param text text in which the number candidate is searched.
     * @return predicted number meta of the number candidate.
     */
    public ItalianMetaNumber getNumberMeta(Matcher matcher, int group, String text) {
        // Dots and commas are stripped from both sides before prediction. The two overloads differ
        // only in matcher type and must be kept in step.
        String previous = text.substring(0, matcher.start(group)).trim();
        previous = previous.replaceAll(DOT_COMMA_REG, "");
        String after = text.substring(matcher.end(group)).trim();
        after = after.replaceAll(DOT_COMMA_REG, "");
        return morphologyAnalyzer.predictMeta(previous, after);
    }

    /**
     * Gets number meta from the text surrounding the given group of the matcher.
     * @param matcher matcher which contains detected number candidate.
     * @param group group of the matcher which holds the number candidate.
     * @param text text in which the number candidate is searched.
     * @return predicted number meta of the number candidate.
     */
    public ItalianMetaNumber getNumberMeta(com.huawei.texttospeech.frontend.services.utils.regex.Matcher matcher,
            int group, String text) {
        String previous = text.substring(0, matcher.start(group)).trim();
        previous = previous.replaceAll(DOT_COMMA_REG, "");
        String after = text.substring(matcher.end(group)).trim();
        after = after.replaceAll(DOT_COMMA_REG, "");
        return morphologyAnalyzer.predictMeta(previous, after);
    }

    /**
     * Gets the word before matched string.
     * @param matcher matcher for which the search will be done.
     * @param text text in which search will be done.
     * @return previous word starting from the matched string.
     */
    public String getPreviousWord(Matcher matcher, String text) {
        String before = text.substring(0, matcher.start(1)).trim();
        // Here dots and commas become spaces instead of being removed, so "pag.3" splits into
        // "pag" and "3"; the later trim drops the space a trailing dot leaves behind.
        before = before.replaceAll(DOT_COMMA_REG, " ");
        String previousWord = "";
        if (before.length() > 0) {
            String[] previousWords = before.trim()
                    .toLowerCase(Locale.ENGLISH).split(" ");
            if (previousWords.length > 0) {
                previousWord = previousWords[previousWords.length - 1];
            }
        }
        return previousWord;
    }

    /**
     * @see AbstractTextVerbalizer#langMonthNames().
     */
    @Override
    public String[] langMonthNames() {
        return MONTH_NAMES;
    }

    /**
     * @see AbstractTextVerbalizer#plural(String, Long).
     */
    @Override
    public String plural(String word, Long anaphoraNumber) {
        // Unboxes anaphoraNumber, so null throws NullPointerException. Every value other than 1,
        // including 0 and negatives, takes the plural.
        if (anaphoraNumber == 1) {
            return word;
        }
        return plural(word, 2);
    }

    /**
     * Gets the regular expression matching Italian prepositions.
     * @return regular expression matching Italian prepositions.
     */
    public String prepositionReg() {
        return articleSynthesizer.getPrepositionReg();
    }

    /**
     * Gets short Italian month names.
     * @return short Italian month names.
     */
    public String[] shortMonthNames() {
        return SHORT_MONTH_NAMES;
    }

    /**
     * @see AbstractTextVerbalizer#spellUppercaseWordCharacterwise(String).
     */
    @Override
    public String spellUppercaseWordCharacterwise(String word) {
        return spellUppercaseWordCharacterwise(word, Locale.ITALY);
    }

    /**
     * Verbalizes a time span given in hours, minutes and seconds, each of which may be absent.
     * @param hours number of hours or null.
     * @param minutes number of minutes or null.
     * @param seconds number of seconds or null.
     * @return verbalized time span.
     */
    public String verbalizeArbitraryTimex(Integer hours, Integer minutes, Integer seconds) {
        StringBuilder verbalization = new StringBuilder();
        ItalianMetaNumber meta = new ItalianMetaNumber();
        // Joining rule: with all three parts only the seconds are preceded by "e"; with exactly
        // two, "e" joins them. Example: (2, null, 5) gives the hours, "e", then the seconds.
        if (hours != null) {
            verbalization.append(verbalizeInteger(Integer.toString(hours), meta));
            verbalization.append(" ");
            verbalization.append(plural(HOUR_WORD, hours));
            if (minutes != null && seconds != null) {
                verbalization.append(" ");
            } else if (minutes != null || seconds != null) {
                verbalization.append(" ").append(AND_WORD).append(" ");
            }
        }
        if (minutes != null) {
            verbalization.append(verbalizeInteger(Integer.toString(minutes), meta));
            verbalization.append(" ");
            verbalization.append(plural(MINUTE_WORD, minutes));
            if (seconds != null) {
                verbalization.append(" ").append(AND_WORD).append(" ");
            }
        }
        if (seconds != null) {
            verbalization.append(verbalizeInteger(Integer.toString(seconds), meta));
            verbalization.append(" ");
            verbalization.append(plural(SECOND_WORD, seconds));
        }
        return verbalization.toString();
    }

    /**
     * @see AbstractTextVerbalizer#verbalizeDate(int, int, int).
     */
    @Override
    public String verbalizeDate(int day, int month, int year) {
        // Day 1 is read as a masculine singular ordinal (cardinal flag false); every other day
        // uses the default meta.
        if (day == 1) {
            return String.format(Locale.ROOT, "%s %s %s",
                    numberToWords.convert(day, new ItalianMetaNumber(false, GenderEuropean.MASCULINE,
                            SINGULAR)),
                    verbalizeMonthByIdx(month), verbalizeYear(year));
        }
        return String.format(Locale.ROOT, "%s %s %s",
                numberToWords.convert(day, new ItalianMetaNumber()),
                verbalizeMonthByIdx(month), verbalizeYear(year));
    }

    /**
     * @see AbstractTextVerbalizer#verbalizeDay(int, int).
     */
    @Override
    public String verbalizeDay(int day, int month) {
        ItalianMetaNumber meta = day == 1 ? new ItalianMetaNumber(false, GenderEuropean.MASCULINE, SINGULAR)
                : new ItalianMetaNumber();
        return String.format(Locale.ROOT, "%s %s",
                numberToWords.convert(day, meta), verbalizeMonthByIdx(month));
    }

    /**
     * Verbalizes a fraction given by its numerator and denominator.
     * @param numerator numerator of the fraction.
     * @param denominator denominator of the fraction.
     * @return verbalized fraction.
     */
    public String verbalizeFraction(String numerator, String denominator) {
        // Both strings must be plain decimal integers; anything else throws NumberFormatException.
        Long denominatorFraction = Long.valueOf(denominator);
        Long numeratorFraction = Long.valueOf(numerator);
        // One half is checked first and always returns HALF_WORD, whatever the thresholds say.
        if (numeratorFraction == 1 && denominatorFraction == 2) {
            return HALF_WORD;
        }
        String strNum;
        String strDenom;
        // The numerator value also sets the grammatical number, so a numerator of 1 keeps the
        // denominator singular. Integer.parseInt throws for numerators outside the int range even
        // though Long.valueOf accepted them.
        ItalianMetaNumber meta = new ItalianMetaNumber(true, GenderEuropean.NEUTER, Integer.parseInt(numerator));
        // The "su" form is used when both parts exceed 10 or the denominator exceeds 200;
        // otherwise the denominator is read as an ordinal. Examples: 11/12 and 3/250 use "su"; 3/4
        // and 12/5 do not, since only one part of 12/5 exceeds 10.
        if (denominatorFraction > FRACTION_FRATTO_LIMIT_LOW && numeratorFraction > FRACTION_FRATTO_LIMIT_LOW
                || denominatorFraction > FRACTION_FRATTO_LIMIT_HIGH) {
            ItalianMetaNumber metaDenominator = new ItalianMetaNumber(true, numeratorFraction.intValue());
            strNum = verbalizeInteger(numerator, meta);
            strDenom = verbalizeInteger(denominator, metaDenominator);
            return String.format(Locale.ROOT, "%s su %s", strNum, strDenom);
        } else {
            ItalianMetaNumber metaDenominator = new ItalianMetaNumber(false, numeratorFraction.intValue());
            // A numerator of 1 is always "un", independent of gender.
            String wordNum = numeratorFraction == 1 ? "un" : verbalizeInteger(numerator, meta);
            strDenom = verbalizeInteger(denominator, metaDenominator);
            return String.format(Locale.ROOT, "%s %s", wordNum, strDenom);
        }
    }

    /**
     * Verbalizes an improper fraction from already verbalized numerator and denominator.
     * @param numerator numerator of the fraction.
     * @param denominator denominator of the fraction.
     * @return verbalized fraction.
     */
    public String verbalizeImproperFraction(String numerator, String denominator) {
        return String.format(Locale.ROOT, "%s su %s", numerator, denominator);
    }

    /**
     * Verbalizes the integer in group 1 of the matcher, choosing the form of "one" from its context.
     * @param matcher matcher which contains the integer in group 1.
     * @param text text in which the integer is searched.
     * @return verbalized integer.
     */
    public String verbalizeIntegerInContext(Matcher matcher, String text) {
        ItalianMetaNumber meta = getNumberMeta(matcher, text);
        String ret = verbalizeInteger(matcher.group(1), meta);
        // A "one" directly followed by ".", ",", "(", ")" or ":" stands alone and stays "uno";
        // otherwise the article synthesizer picks the form that fits the following word.
        if (ret.equals(UNO_WORD) || ret.equals(UNA_WORD)) {
            String nextSymbol = getNextSymbol(matcher, text);
            if (nextSymbol.matches(PUNCTUATION_REG)) {
                return UNO_WORD;
            }
            return articleSynthesizer.getIndefiniteArticle(matcher, text, meta);
        } else {
            return ret;
        }
    }

    /**
     * Verbalizes a month with its year.
     * @param month month number starting from 1.
     * @param year year.
     * @return verbalized month and year.
     */
    public String verbalizeMonthYear(int month, int year) {
        // month is 1-based; 0 or any value above 12 throws ArrayIndexOutOfBoundsException.
        return MONTH_NAMES[month - 1] + " " + verbalizeYear(year);
    }

    /**
     * Verbalizes the word "un" (or "uno") considering the exceptions.
     * @param before text-token before the "un"-word
     * @param after text-token after the "un"-word
     * @return verbalized word "un"
     */
    public String verbalizeOne(String before, String after) {
        // Only a preceding token that is exactly "." or "," forces "uno"; longer tokens containing
        // them do not.
        if (before.matches(DOT_COMMA_REG)) {
            return UNO_WORD;
        }
        // "un" only when the next token is longer than one character, not all digits and not an
        // exception onset. Examples: "libro" gives "un"; "studente", "zaino", "gnomo", "5" and "x"
        // give "uno". Matching is case-sensitive against a lower-case pattern.
        if (after.length() > 1 && !isDigit(after) && !after.matches(UNO_EXCEPTIONS_REG)) {
            return UN_WORD;
        }
        return UNO_WORD;
    }

    /**
     * Verbalizes a fraction whose denominator is read as an ordinal.
     * @param numerator numerator of the fraction.
     * @param denominator denominator of the fraction.
     * @return verbalized fraction.
     */
    public String verbalizeOrdinalFraction(String numerator, String denominator) {
        // Same as the ordinal branch of verbalizeFraction but without the thresholds, so large
        // denominators are read as ordinals too.
        Long denominatorFraction = Long.valueOf(denominator);
        Long numeratorFraction = Long.valueOf(numerator);
        if (numeratorFraction == 1 && denominatorFraction == 2) {
            return HALF_WORD;
        }
        ItalianMetaNumber metaNumerator = new ItalianMetaNumber(true, GenderEuropean.NEUTER, numeratorFraction.intValue());
        ItalianMetaNumber metaDenominator = new ItalianMetaNumber(false, numeratorFraction.intValue());
        String wordNum = numeratorFraction == 1 ? "un" : verbalizeInteger(numerator, metaNumerator);
        String strDenom = verbalizeInteger(denominator, metaDenominator);
        return String.format(Locale.ROOT, "%s %s", wordNum, strDenom);
    }

    /**
     * @see AbstractTextVerbalizer#verbalizeRange(String, String).
     */
    @Override
    public String verbalizeRange(String from, String to) {
        return verbalizeRange(from, "", to, "");
    }

    /**
     * Verbalizes the Roman number matched by the whole matcher, unless the context shows it is not a number.
     * @param matcher matcher which contains the Roman number in group 0.
     * @param text text in which the Roman number is searched.
     * @return verbalized ordinal number or the matched text unchanged.
     */
    public String verbalizeRomanInContext(Matcher matcher, String text) {
        // The two tables are parallel: a numeral and its value share an index. They run from the
        // largest value down and list each subtractive pair before its single letters, so "IV" is
        // tried before "I".
        final String[] numbersOfRomaneNumerals = { "M", "CM", "D", "CD", "C", "XC",
                "L", "XL", "X", "IX", "V", "IV", "I" };
        final int[] numbersOfIntegerNumerals = { 1000, 900, 500, 400, 100, 90, 50, 40,
                10, 9, 5, 4, 1 };
        String romanNumber = matcher.group(0);
        int number = 0;
        int letter = 0;
        String before = text.substring(0, matcher.start(0)).trim();
        before = before.replaceAll(DOT_COMMA_REG, "");
        String after = text.substring(matcher.end(0)).trim();
        after = after.replaceAll(DOT_COMMA_REG, "");
        // getPreviousWord and getNumberMeta read group 1 while the numeral itself is group 0, so
        // the pattern must define a group 1 that took part in the match.
        String previousWord = getPreviousWord(matcher, text);
        if (!BEFORE_ROMAN_WORDS.contains(previousWord.toLowerCase(Locale.ITALIAN))) {
            if (romanNumber.equals("V") || romanNumber.equals("X") || romanNumber.equals("I") || romanNumber.equals("L")) {
                boolean ordinal = morphologyAnalyzer.predictOrdinal(before, after);
                if (!ordinal) {
                    return matcher.group(0);
                }
            }
        }
        // Greedy conversion takes each symbol as often as it matches before moving to the next
        // one. Example: "XIV" takes X (10) at index 8, then IV (4) at index 11, giving 14.
        for (int i = 0; i < MAX_SIGNES_IN_ROMAN_NUMBER; ++i) {
            String symbol = numbersOfRomaneNumerals[i];
            int sizeOfSymbol = symbol.length();
            int currentSymbolValue = numbersOfIntegerNumerals[i];
            while (letter + sizeOfSymbol <= romanNumber.length()
                    && romanNumber.substring(letter, letter + sizeOfSymbol).equals(symbol)) {
                number += currentSymbolValue;
                letter += sizeOfSymbol;
                // Ends the inner loop once too few characters remain for another copy of the same
                // symbol; the while condition would stop there as well.
                if (romanNumber.length() < letter + sizeOfSymbol) {
                    break;
                }
            }
        }
        ItalianMetaNumber meta = getNumberMeta(matcher, text);
        // Roman numerals are always read as ordinals; gender and number still come from the
        // surrounding text.
        meta.setCardinal(false);
        return verbalizeInteger(Integer.toString(number), meta);
    }

    /**
     * Verbalizes a simple range starting with the "from" word.
     * @param from start of the range.
     * @param fromId unit of the start.
     * @param to end of the range.
     * @param toId unit of the end.
     * @return verbalized range.
     */
    public String verbalizeSimpleRange(String from, String fromId, String to, String toId) {
        return StringUtils.join(" ", fromWord(), from, fromId, toWord(), to, toId);
    }

    /**
     * @see AbstractTextVerbalizer#verbalizeTime(Integer, Integer, Integer).
     */
    @Override
    public String verbalizeTime(Integer hours, Integer minutes, Integer seconds) {
        StringBuilder answer = new StringBuilder();
        if (hours != null) {
            // With one hour the result starts with "un'ora" when seconds follow, otherwise with
            // the bare "uno". The negative check sits only in the other branch, and hours have no
            // upper bound.
            if (hours == 1) {
                if (seconds != null) {
                    answer.append(ONE_HOUR_EXPR_1);
                    answer.append(" ");
                } else {
                    answer.append(ONE_HOUR_EXPR_2);
                    answer.append(" ");
                }
            } else {
                if (hours < 0) {
                    throw new IllegalArgumentException(
                            String.format(Locale.ROOT, "Illegal number "
                                    + "of time units, it is %s.", hours));
                }
                answer.append(numberToWords.convert(hours, new ItalianMetaNumber()));
                answer.append(" ");
                // The hour word is only written when seconds are present; without seconds the
                // result reads as a clock time, hours followed by "e" and the minutes.
                if (seconds != null) {
                    answer.append(plural(HOUR_WORD, hours));
                    answer.append(" ");
                }
            }
        }
        // Seconds are only read inside this branch, so with minutes null any seconds value is
        // neither verbalized nor range-checked.
        if (minutes != null) {
            if (minutes < 0 || minutes >= 60) {
                throw new IllegalArgumentException(String
                        .format(Locale.ROOT, "Illegal number of time units, it is %s.", minutes));
            }
            // Without seconds, zero minutes add nothing and the result keeps the trailing space
            // after the hours.
            if (seconds == null) {
                if (minutes == 0) {
                    return answer.toString();
                }

                return answer.append(AND_WORD).append(" ")
                        .append(numberToWords.convert(minutes, new ItalianMetaNumber()))
                        .toString();
            }
            answer.append(numberToWords.convert(minutes, new ItalianMetaNumber()));
            answer.append(" ");
            answer.append(plural(MINUTE_WORD, minutes));
            if (seconds < 0 || seconds >= 60) {
                throw new IllegalArgumentException(String
                        .format(Locale.ROOT, "Illegal number of time units, it is %s.", seconds));
            }
            answer.append(" ");
            answer.append(numberToWords.convert(seconds, new ItalianMetaNumber()));
            answer.append(" ");
            answer.append(plural(SECOND_WORD, seconds));
        }
        return answer.toString();
    }

    /**
     * @see AbstractTextVerbalizer#verbalizeYear(int).
     */
    @Override
    public String verbalizeYear(int arg) {
        return numberToWords().convert(arg, new ItalianMetaNumber());
    }

    /**
     * @see AbstractTextVerbalizer#numberMetaOf(java.lang.String).
     */
    @Override
    public ItalianMetaNumber numberMetaOf(String nextWord) {
        ItalianMetaNumber meta = new ItalianMetaNumber();
        meta.setNextWord(nextWord);
        // Any word not recognised as feminine, including unknown ones, defaults to masculine.
        if (morphologyAnalyzer.getGenderOfWord(nextWord) == GenderEuropean.FEMININE) {
            meta.setGender(GenderEuropean.FEMININE);
        } else {
            meta.setGender(GenderEuropean.MASCULINE);
        }
        return meta;
    }

    /**
     * @see AbstractTextVerbalizer#verbalizeFloat(String, String, AbstractIntegerMetaInfo).
     */
    @Override
    public String verbalizeFloat(String integerPart, String fractionPart, ItalianMetaNumber meta) {
        return verbalizeFloat(integerPart, fractionPart, floatingPointSymbolReg(), meta);
    }

    /**
     * Verbalizes a range with the "dal ... al ..." template.
     * @param from start of the range.
     * @param fromId unit of the start.
     * @param to end of the range.
     * @param toId unit of the end.
     * @return verbalized range.
     */
    public String verbalizeRange(String from, String fromId, String to, String toId) {
        // trim only removes outer spaces: ("3", "", "5", "") yields "dal 3  al 5", keeping a
        // double space inside.
        return String.format(Locale.ROOT, RANGE_TEMPLATE, from, fromId, to, toId).trim();
    }

    /**
     * Verbalizes a simple range from the given parts, putting the "to" word before the fourth one.
     * @param from first part of the range.
     * @param fromId second part of the range.
     * @param to third part of the range.
     * @param toId part following the "to" word.
     * @param arg5 last part of the range.
     * @return verbalized range.
     */
    public String verbalizeSimpleRange(String from, String fromId, String to, String toId,
            String arg5) {
        // toWord() goes between the third and fourth parts, not after the second.
        return StringUtils.join(" ", from, fromId, to, toWord(), toId, arg5);
    }

    /**
     * @see AbstractTextVerbalizer#plural(String, int).
     */
    @Override
    public String plural(String word, int number) {
        if (word.length() == 0) {
            return word;
        }
        // Only exactly 1 is singular; 0 and negative counts take the plural.
        if (number == 1) {
            return word;
        }
        // Irregular words are looked up before the ending rules. "euro" maps to itself, so it
        // never changes.
        if (pluralForms.containsKey(word)) {
            return pluralForms.get(word);
        }
        // Examples: "minuto" becomes "minuti", "ora" becomes "ore", "secondo" becomes "secondi".
        // Any other final letter leaves the word unchanged.
        char lastChar = word.charAt(word.length() - 1);
        if (lastChar == MASCULINE_SINGULAR_ENDING_1 || lastChar == MASCULINE_SINGULAR_ENDING_2) {
            return word.substring(0, word.length() - 1) + MASCULINE_PLURAL_ENDING;
        } else if (lastChar == FEMININE_SINGULAR_ENDING) {
            return word.substring(0, word.length() - 1) + FEMININE_PLURAL_ENDING;
        } else {
            return word;
        }
    }

    /**
     * Verbalizes a floating point number with the given separator.
     * @param integerPart integer part of the number.
     * @param fractionPart fraction part of the number.
     * @param sep separator between the parts.
     * @param meta number meta.
     * @return verbalized number.
     */
    public String verbalizeFloat(String integerPart, String fractionPart, String sep, ItalianMetaNumber meta) {
        // The last flag is false exactly when the integer part starts with a minus sign.
        return numberToWords.verbalizeFloat(integerPart, fractionPart, sep, !integerPart.startsWith(MINUS_SIGN));
    }

    /**
     * Verbalizes the word "un" (or "uno", "una") considering the gender.
     * @param before text-token before the "un"-word
     * @param meta number meta giving the gender
     * @return verbalized word "un"
     */
    public String verbalizeOne(String before, ItalianMetaNumber meta) {
        if (before.matches(DOT_COMMA_REG)) {
            return UNO_WORD;
        }
        // Depends on the declaration order of GenderEuropean: only the constant at ordinal 1 gives
        // "una", so reordering its constants changes the result.
        if (meta.gender().ordinal() != 1) {
            return UN_WORD;
        }
        return UNA_WORD;
    }

    /**
     * Verbalizes a range with the "... al ..." template.
     * @param from start of the range.
     * @param fromId unit of the start.
     * @param to end of the range.
     * @param toId unit of the end.
     * @param localPrep preposition of the range.
     * @return verbalized range.
     */
    public String verbalizeRange(String from, String fromId, String to, String toId, String localPrep) {
        return String.format(Locale.ROOT, PREPOSITION_RANGE_TEMPLATE, from, fromId, to, toId, localPrep)
                .trim();
    }

    /**
     * Verbalizes a simple range starting with the "from" word.
     * @param from start of the range.
     * @param to end of the range.
     * @return verbalized range.
     */
    public String verbalizeSimpleRange(String from, String to) {
        return verbalizeSimpleRange(fromWord(), from, to);
    }

    /**
     * Verbalizes a simple range with the given preposition.
     * @param preposition preposition before the range.
     * @param from start of the range.
     * @param to end of the range.
     * @return verbalized range.
     */
    public String verbalizeSimpleRange(String preposition, String from, String to) {
        return StringUtils.join(" ", preposition, from, toWord(), to);
    }

    /**
     * Verbalizes the word "un" (or "uno", "una") considering the gender and the exceptions.
     * @param before text-token before the "un"-word
     * @param after text-token after the "un"-word
     * @param meta number meta giving the gender
     * @return verbalized word "un"
     */
    public String verbalizeOne(String before, String after, ItalianMetaNumber meta) {
        // Feminine is checked first, so "una" is returned even after "." or ",", unlike the other
        // verbalizeOne overloads.
        if (meta.gender() == GenderEuropean.FEMININE) {
            return UNA_WORD;
        }
        if (before.matches(DOT_COMMA_REG)) {
            return UNO_WORD;
        }
        if (after.length() > 1 && !isDigit(after) && !after.matches(UNO_EXCEPTIONS_REG)) {
            return UN_WORD;
        }
        return UNO_WORD;
    }

    /**
     * Gets number meta from the surrounding text of passed matcher where number
     * is put in group 1.
     * @param matcher matcher which contains detected number candidate.
     * @param text text in which the number candidate is searched.
     * @return number meta of number candidate where number candidate is
     * wrapped in 1-st group of matcher. Group 1 must be determined for this
     * meta.
     */
    public ItalianMetaNumber getNumberMeta(Matcher matcher, String text) {
        return getNumberMeta(matcher, 1, text);
    }

    /**
     * Gets number meta from the surrounding text of passed matcher where number
     * is put in group 1.
     * @param matcher matcher which contains detected number candidate.
     * @param text text in which the number candidate is searched.
     * @return number meta of number candidate where number candidate is
     * wrapped in 1-st group of matcher. Group 1 must be determined for this
     * meta.
     */
    public ItalianMetaNumber getNumberMeta(com.huawei.texttospeech.frontend.services.utils.regex.Matcher matcher,
            String text) {
        return getNumberMeta(matcher, 1, text);
    }

    /**
     * Gets all Italian vowels.
     * @return string with all Italian vowels.
     */
    public static String getVowels() {
        return VOWELS;
    }

    /**
     * @see AbstractTextVerbalizer#allLowerCaseCharactersReg().
     */
    @Override
    public String allLowerCaseCharactersReg() {
        return LOWER_CHARACTERS_REG;
    }

    /**
     * @see AbstractTextVerbalizer#allUpperCaseCharactersReg().
     */
    @Override
    public String allUpperCaseCharactersReg() {
        return UPPER_CHARACTERS_REG;
    }

    /**
     * @see AbstractTextVerbalizer#digitSeparatorReg().
     */
    @Override
    public String digitSeparatorReg() {
        return DIGIT_SEPARATOR_REG;
    }

    /**
     * @see AbstractTextVerbalizer#floatingPointSymbolReg().
     */
    @Override
    public String floatingPointSymbolReg() {
        return FLOATING_POINT_SYMBOL_REG;
    }

    /**
     * @see AbstractTextVerbalizer#floatingPointWord().
     */
    @Override
    public String floatingPointWord() {
        return FLOATING_POINT_WORD;
    }

    /**
     * @see AbstractTextVerbalizer#fromWord().
     */
    @Override
    public String fromWord() {
        return "da";
    }

    /**
     * @see AbstractTextVerbalizer#ordinalSuffixReg().
     */
    @Override
    public String ordinalSuffixReg() {
        return ORDINAL_SUFFIX_REG;
    }

    /**
     * @see AbstractTextVerbalizer#perWord().
     */
    @Override
    public String perWord() {
        return PER_WORD;
    }

    /**
     * @see AbstractTextVerbalizer#toWord().
     */
    @Override
    public String toWord() {
        return "a";
    }

}
