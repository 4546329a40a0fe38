/*
 * Runs the shared text normalization for speech synthesis. run applies the ordered preprocessing
 * patterns, passes the text through a fixed chain of injected replacers that each take and return
 * a TokenizedText, collapses repeated punctuation, and ends with the ordered postprocessing
 * patterns. normalize wraps run and falls back to the input on any exception. Subclasses supply
 * the allowed-character class. The constructor stores the collaborators, computes
 * allowedCharsRegex and then builds both pattern maps, which read allowedCharsRegex and the
 * verbalizer.
 */
package com.huawei.texttospeech.frontend.services.normalizers;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.tts.synthesis.RegexBuilder;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.replacers.capitalletter.CommonCapitalLettersReplacer;
import com.huawei.texttospeech.frontend.services.replacers.date.AbstractDateReplacer;
import com.huawei.texttospeech.frontend.services.replacers.foreignwords.CommonForeignWordReplacer;
import com.huawei.texttospeech.frontend.services.replacers.link.CommonLinkReplacer;
import com.huawei.texttospeech.frontend.services.replacers.money.CommonMoneyReplacer;
import com.huawei.texttospeech.frontend.services.replacers.number.CommonNumberReplacer;
import com.huawei.texttospeech.frontend.services.replacers.shortening.CommonShorteningReplacer;
import com.huawei.texttospeech.frontend.services.replacers.specialsymbols.CommonSpecialSymbolReplacer;
import com.huawei.texttospeech.frontend.services.replacers.time.AbstractTimeReplacer;
import com.huawei.texttospeech.frontend.services.replacers.units.AbstractUnitReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractTextNormalizer implements Normalizer {

    /**
     * setPreprocessingPatterns joins these entries with "|" into one alternation that maps each of
     * them to STANDARD_APOSTROPHE; the entries are used as regex text, so each must be a character
     * with no regex meaning.
     */
    public static final List<String> SINGLE_QUOTES_AND_APOSTROPHES = Arrays.asList(
            "\u201a",
            "\u2018",
            "\u2019",
            "\u201b",
            "\u275b",
            "\u275c",
            "\'",
            "\uff07");
    /**
     * Turned the same way into one alternation that maps each listed quote character to
     * STANDARD_QUOTE.
     */
    public static final List<String> DOUBLE_QUOTES = Arrays.asList(
            "\u201e",
            "\u201c",
            "\u201d",
            "\u201f",
            "\u00bb",
            "\u00ab",
            "\u00bb",
            "\u275d",
            "\u275e",
            "\u2039",
            "\u203a",
            "\uFF02",
            "\u301d",
            "\u301e",
            "\u301f");
    public static final String STANDARD_APOSTROPHE = "'";
    public static final String STANDARD_QUOTE = "\"";

    public static final String NO_BREAK_SPACE = "\u00A0";
    public static final String FIGURE_SPACE = "\u2007";
    /** Narrow No-Break Space (NNBSP) */
    public static final String NARROW_NO_BREAK_SPACE = "\u202F";
    /** Word joiner */
    public static final String WORD_JOINER = "\u2060";

    /**
     * Em, figure, horizontal-bar, two-em and three-em dashes are rewritten to EN_DASH in
     * preprocessing, and EN_DASH becomes " - " in postprocessing.
     */
    public static final String EN_DASH = "\u2013";
    public static final String EM_DASH = "\u2014";
    public static final String FIGURE_DASH = "\u2012";
    public static final String HORIZONTAL_BAR = "\u2015";
    public static final String THREE_EM_DASH = "\u2e3b";
    public static final String TWO_EM_DASH = "\u2e3a";

    /**
     * Both are rewritten to HYPHEN_MINUS during preprocessing.
     */
    public static final String NON_BREAKING_HYPHEN = "\u2011";
    public static final String HYPHEN_MINUS = "-";
    public static final String MINUS_SIGN = "\u2212";

    /**
     * Matches a pair of punctuation marks, optionally separated by whitespace, that is not part of a longer run.
     * Does not match if punctuation marks are separated by words (e.g. "Right? Left? Right.")
     */
    public static final Pattern DOUBLE_PUNCTUATION_REGEX = Pattern
            .compile("(?<=[^.,?!]|^)[\\.\\,\\?!]\\s*[\\.\\,\\?!](?=[^.,?!]|$)");

    /**
     * LinkedHashMap keeps insertion order, so iterating these maps follows the order in which the
     * set...Patterns methods put the rules. Pattern does not override equals, so each put adds a
     * new entry even when a regex repeats.
     */
    public LinkedHashMap<Pattern, String> patternsPreprocessing = new LinkedHashMap<>();
    public LinkedHashMap<Pattern, String> patternsPostprocessing = new LinkedHashMap<>();
    public Verbalizer verbalizer;
    public AbstractDateReplacer dateReplacer;
    public AbstractUnitReplacer unitReplacer;
    public CommonMoneyReplacer moneyReplacer;
    public CommonNumberReplacer numberReplacer;
    public CommonShorteningReplacer shorteningReplacer;
    public CommonCapitalLettersReplacer capitalLettersReplacer;
    public AbstractTimeReplacer timeReplacer;
    public CommonLinkReplacer linkReplacer;
    public CommonForeignWordReplacer foreignerWordReplacer;
    public CommonSpecialSymbolReplacer specialSymbolReplacer;
    /**
     * Compiled from \D, so find() succeeds on any non-digit character, not on digits.
     */
    public Pattern patternContainDigit;

    public String allowedCharsRegex;

    /**
     * Every collaborator must be non-null. allowedCharsRegex has to be computed before
     * setPostprocessingPatterns builds the non-allowed-characters rule from it, and verbalizer
     * must already be set for the diacritics table. initializeAllowedCharsRegex and both
     * set...Patterns methods are overridable and run from this constructor, so their subclass
     * versions run before the subclass's own fields are initialized.
     */
    public AbstractTextNormalizer(Verbalizer verbalizer,
            AbstractDateReplacer dateReplacer,
            AbstractUnitReplacer unitReplacer,
            CommonMoneyReplacer moneyReplacer,
            CommonNumberReplacer numberReplacer,
            CommonShorteningReplacer shorteningReplacer,
            CommonCapitalLettersReplacer capitalLettersReplacer,
            AbstractTimeReplacer timeReplacer,
            CommonLinkReplacer linkReplacer,
            CommonForeignWordReplacer foreignerWordReplacer,
            CommonSpecialSymbolReplacer specialSymbolReplacer) {
        Objects.requireNonNull(verbalizer);
        Objects.requireNonNull(dateReplacer);
        Objects.requireNonNull(unitReplacer);
        Objects.requireNonNull(moneyReplacer);
        Objects.requireNonNull(numberReplacer);
        Objects.requireNonNull(shorteningReplacer);
        Objects.requireNonNull(capitalLettersReplacer);
        Objects.requireNonNull(timeReplacer);
        Objects.requireNonNull(linkReplacer);
        Objects.requireNonNull(foreignerWordReplacer);
        Objects.requireNonNull(specialSymbolReplacer);

        this.verbalizer = verbalizer;
        this.dateReplacer = dateReplacer;
        this.unitReplacer = unitReplacer;
        this.moneyReplacer = moneyReplacer;
        this.numberReplacer = numberReplacer;
        this.shorteningReplacer = shorteningReplacer;
        this.capitalLettersReplacer = capitalLettersReplacer;
        this.timeReplacer = timeReplacer;
        this.linkReplacer = linkReplacer;
        this.foreignerWordReplacer = foreignerWordReplacer;
        this.specialSymbolReplacer = specialSymbolReplacer;
        this.allowedCharsRegex = this.initializeAllowedCharsRegex();

        this.setPreprocessingPatterns();
        this.setPostprocessingPatterns();

        this.patternContainDigit = Pattern.compile("\\D");
    }

    /**
     * Picks the single mark that replaces a matched pair: ? beats !, which beats any comma, and a
     * comma mixed with a period keeps the last mark; e.g. "!?" gives "?", ". ," gives "," and ",."
     * gives ".".
     */
    private String doublePunctuationReplacer(Matcher doublePunctuationMatcher) {
        final String matchedSequence = doublePunctuationMatcher.group(0);

        if (matchedSequence.contains("?")) {
            return "?";
        }
        if (matchedSequence.contains("!")) {
            return "!";
        }
        if (matchedSequence.contains(",")) {
            if (matchedSequence.contains(".")) {
                //".," and ",." cases; return last symbol
                return matchedSequence.substring(matchedSequence.length() - 1);
            }
            // ",," cases; return single ","
            return ",";
        }
        // ".." cases or default; return single "."
        return ".";
    }

    @Override
    public String allowedCharsRegex() {
        return this.allowedCharsRegex;
    }

    public abstract String initializeAllowedCharsRegex();

    /**
     * Catches any exception from run, including the NullPointerException for null text, logs it
     * and returns the input unchanged, so a null input comes back as null.
     */
    @Override
    public final String normalize(String text) {
        try {
            Objects.requireNonNull(text);
            final TokenizedText tokenizedText = run(text);
            return tokenizedText.text;
        } catch (Exception e) {
            SmartLog.e("AbstractTextNormalizer", String.format(Locale.ENGLISH,"Failed to normalize text: %s", text ), e);
            return text;
        }
    }

    public TokenizedText postprocess(TokenizedText text) {
        text.text = StringReplacer.replaceMap(text.text, this.patternsPostprocessing);

        return text;
    }

    public TokenizedText preprocess(TokenizedText text) {
        // RegexBuilder.wrap gets a space as opener and closer around the text, and this happens
        // before the preprocessing patterns run.
        text.text = RegexBuilder.wrap(RegexBuilder.open(" "), text.text, " ");

        text.text = StringReplacer.replaceMap(text.text, this.patternsPreprocessing);
        return text;
    }

    /** Collapses repeated punctuation marks into a single one
     * @see AbstractTextNormalizer#DOUBLE_PUNCTUATION_REGEX
     * */
    public TokenizedText replaceMultiplePunctuation(TokenizedText text) {
        // Repeats until no pair is left, because collapsing one pair can form a new one: "x. . .y"
        // first becomes "x. .y", then "x.y". The lookarounds keep a run of three marks written
        // without spaces, such as "?!?", from matching at all.
        Matcher m = DOUBLE_PUNCTUATION_REGEX.matcher(text.text);
        while (m.find()) {
            text.text = StringReplacer.replace(text.text,
                    DOUBLE_PUNCTUATION_REGEX,
                    new StringReplacerCallback() {
                        @Override
                        public String replace(Matcher m) {
                            return doublePunctuationReplacer(m);
                        }
                    });
            m = DOUBLE_PUNCTUATION_REGEX
                    .matcher(text.text);
        }
        return text;
    }

    /**
     * Each replacer receives the previous one's output. Shortenings and links are handled before
     * any number handling, and units run between dates and plain numbers.
     */
    public TokenizedText run(String text) {
        TokenizedText tokenizedText = this.preprocess(new TokenizedText(text));
        tokenizedText = this.shorteningReplacer.replace(tokenizedText);
        tokenizedText = this.linkReplacer.replace(tokenizedText);

        Matcher w = this.patternContainDigit.matcher(tokenizedText.text);
        // If the text consists only of digits, money, time and date replacement is skipped.
        if (w.find()) { //found non-digit char
            /*
                Order is important:
                1. Money first, because it may contain numbers that are replaced later.
                2. Times and dates. They can contain also some numeric ranges (gaps).
             */
            tokenizedText = this.moneyReplacer.replace(tokenizedText);
            tokenizedText = this.timeReplacer.replace(tokenizedText);
            tokenizedText = this.dateReplacer.replace(tokenizedText);
        }
        tokenizedText = this.unitReplacer.replace(tokenizedText);
        // This second find on the same matcher resumes after the first match and still scans the
        // text captured before money, time and date replacement. Numbers are therefore replaced
        // only when that earlier text holds at least two non-digit characters; if the first find
        // failed, this one starts over and fails as well.
        if (w.find()) {
            tokenizedText = this.numberReplacer.replace(tokenizedText);
        }
        tokenizedText = this.foreignerWordReplacer.replace(tokenizedText);
        tokenizedText = this.specialSymbolReplacer.replace(tokenizedText);
        tokenizedText = this.capitalLettersReplacer.replace(tokenizedText);
        tokenizedText = this.replaceMultiplePunctuation(tokenizedText);
        return this.postprocess(tokenizedText);
    }

    public void setPostprocessingPatterns() {
        // Rules run in insertion order. Punctuation pairs are merged first into one mark plus a
        // space, e.g. "why?," becomes "why? ", and the whitespace collapse and trim come later to
        // remove the extra spaces that these rules add.
        this.patternsPostprocessing.put(Pattern.compile("(\\.{2,})"), ". ");
        this.patternsPostprocessing.put(Pattern.compile("(\\.\\s?,)"), ". ");
        this.patternsPostprocessing.put(Pattern.compile("(,\\s?\\.)"), ". ");
        this.patternsPostprocessing.put(Pattern.compile("(\\?\\s?,)"), "? ");
        this.patternsPostprocessing.put(Pattern.compile("(,\\s?\\?)"), "? ");
        this.patternsPostprocessing.put(Pattern.compile("(!\\s?,)"), "! ");
        this.patternsPostprocessing.put(Pattern.compile("(,\\s?!)"), "! ");

        // adding a space between a word on left, ".", word on right
        // if "."
        this.patternsPostprocessing
                .put(Pattern.compile("(?<=\\w)\\.(?=[A-Z])"), ". ");
        // if ","
        this.patternsPostprocessing
                .put(Pattern.compile("(?<=\\w),(?=[A-Z])"), ", ");

        this.patternsPostprocessing.put(Pattern.compile(EN_DASH), " - ");

        // Any character outside the subclass's allowed class becomes a space; this rule sits
        // before the whitespace collapse and the trim so that the spaces it leaves are merged and
        // stripped.
        final String nonAllowedCharsRegex = RegexBuilder
                .open("[^").append(this.allowedCharsRegex())
                .append("]").toString();
        this.patternsPostprocessing.put(Pattern.compile(nonAllowedCharsRegex), " ");
        this.patternsPostprocessing.put(Pattern.compile("\\s{2,}"), " ");
        // Removes one whitespace character at the start or at the end; after the collapse above,
        // no more than one can be there.
        this.patternsPostprocessing.put(Pattern.compile("(^\\s|\\s$)"), "");

        // Diacritics entries are added last, after trimming; each key is compiled as a regex and
        // its matches are replaced by the mapped value.
        final Map<String, String> diacriticsDict = this.verbalizer.context().diacriticsDict();
        for (String key : diacriticsDict.keySet()) {
            this.patternsPostprocessing.put(Pattern.compile(key), diacriticsDict.get(key));
        }
    }

    public void setPreprocessingPatterns() {
        // Java's \s does not match these space characters by default, so they are turned into
        // plain spaces before the \s{2,} collapse, which can then merge runs that mix them.
        this.patternsPreprocessing.put(Pattern.compile(
                String.format(Locale.ENGLISH, "[%s%s%s%s]", NO_BREAK_SPACE, FIGURE_SPACE,
                        NARROW_NO_BREAK_SPACE, WORD_JOINER)), " ");
        this.patternsPreprocessing.put(Pattern.compile(
                String.format(Locale.ENGLISH, "[%s%s%s%s%s]", EM_DASH, FIGURE_DASH,
                        HORIZONTAL_BAR, TWO_EM_DASH, THREE_EM_DASH)), EN_DASH);
        this.patternsPreprocessing.put(Pattern.compile(
                String.format(Locale.ENGLISH, "[%s%s]", NON_BREAKING_HYPHEN, MINUS_SIGN)), HYPHEN_MINUS);

        this.patternsPreprocessing.put(Pattern.compile("\\s{2,}"), " ");
        // Every apostrophe-like character in the list is mapped to "'" by one pattern, and the
        // next rule does the same for the double quotes.
        this.patternsPreprocessing.put(Pattern.compile(
                RegexBuilder.open("(")
                        .append(StringUtils.join("|", SINGLE_QUOTES_AND_APOSTROPHES)).append(")").toString()),
                STANDARD_APOSTROPHE);
        this.patternsPreprocessing.put(Pattern.compile(
                RegexBuilder.open("(")
                        .append(StringUtils.join("|", DOUBLE_QUOTES)).append(")").toString()),
                STANDARD_QUOTE);
    }

}
