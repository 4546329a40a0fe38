/*
 * Rewrites a chapter reference such as "Kapitel IV" into the order article, number, head word. The
 * constructor builds the match pattern by wrapping PATTERN_STRING in the verbalizer's start and
 * ordinal-suffix fragments. getContextMeta derives a singular nominative meta whose gender comes
 * from the head word. replace turns that meta into a definite article and a verbalized Roman
 * numeral. The annotator and inflector must be non-null.
 */
package com.huawei.texttospeech.frontend.services.replacers.capitalletter.patterns.german;

import com.huawei.hms.mlkit.tts.synthesis.TextBuilder;
import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.annotators.german.GermanGenderAnnotator;
import com.huawei.texttospeech.frontend.services.grammar.german.GermanDeterminerInflector;
import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplierWithMeta;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.utils.constants.RomanNumbers;
import com.huawei.texttospeech.frontend.services.verbalizers.GermanVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.romannumber.CommonRomanNumberEntity;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * German普通罗马数字.
 *
 */
public class GermanInverseOrderRomanNumberApplier extends AbstractPatternApplierWithMeta<GermanMetaNumber> {
    /**
     * Group indices count opening parentheses in the full pattern: the wrapper around
     * PATTERN_STRING is group 1, "(Kapitel)" is group 2 and the Roman numeral group is 3. This
     * holds only while standardPatternStart adds no capturing group.
     */
    public static final int HEAD_WORD_GROUP = 2;
    public static final int ROMAN_NUMBER_GROUP = 3;
    public static final String PATTERN_STRING;
    public static final int ENTITY_MATCHER_GROUP = 1;

    static {
        // The numeral alternation tries the shared Roman regex first, then single letters, then
        // the general form. The lookahead lets the general form run only where at least two
        // numeral letters follow, so its all-optional parts cannot match an empty string.
        PATTERN_STRING =
            TextBuilder.build("(")
                .append(StringUtils.join("|", Arrays.asList(("Kapitel"))))
                .append(")").append("\\s+")
                .append("(").append(
                String.format(
                    Locale.ROOT,
                    "((%s"
                        + "|I|C|M|L|D|X|V|"
                        + "(?=[MCDXLVI]{2,})"
                        + "(M{0,4}(CM|CD|D?C{0,3})(XC|XL|L?X{0,3})(IX|IV|V?I{0,3}))"
                        + "))",
                    RomanNumbers.getRomanRegex()
                )
            ).append(")").toString();
    }

    public final GermanVerbalizer germanVerbalizer;
    public final GermanGenderAnnotator genderAnnotator;
    public final GermanDeterminerInflector articleInflector;

    /**
     * 构造函数.
     *
     * @param germanVerbalizer    the German verbalizer
     * @param genderAnnotator     genderAnnotator
     * @param articleInflector    articleInflector
     */
    public GermanInverseOrderRomanNumberApplier(GermanVerbalizer germanVerbalizer,
                                                GermanGenderAnnotator genderAnnotator,
                                                GermanDeterminerInflector articleInflector) {
        super(TextBuilder.buildPattern(
                germanVerbalizer,
                new StringBuilder().append(germanVerbalizer.standardPatternStart())
                    .append("(").append(PATTERN_STRING).append(")")
                    .append(germanVerbalizer.ordinalSuffixReg()).append("?")),
            ENTITY_MATCHER_GROUP);
        // The full pattern also appends standardPatternEnd. The ordinal suffix is optional and
        // lies outside group 1.
        init(germanVerbalizer.standardPatternStart() + "(" + PATTERN_STRING + ")"
            + germanVerbalizer.ordinalSuffixReg() + "?"
            + germanVerbalizer.standardPatternEnd(), ENTITY_MATCHER_GROUP);
        this.germanVerbalizer = germanVerbalizer;
        this.genderAnnotator = Objects.requireNonNull(genderAnnotator, "genderAnnotator shoud not be null");
        this.articleInflector = Objects.requireNonNull(articleInflector, "articleInflector shoud not be null");
    }

    /**
     * Genders unknown to the annotator fall back to NEUTER. When a tag is found, the lookup runs a
     * second time to return it.
     */
    private GenderEuropean getGender(Matcher nextEntityMatcher) {
        return genderAnnotator.getTag(nextEntityMatcher.group(HEAD_WORD_GROUP)) != null
            ? genderAnnotator.getTag(nextEntityMatcher.group(HEAD_WORD_GROUP))
            : GenderEuropean.NEUTER;
    }

    private CaseGerman getContextGrammaticalCase(TokenizedText input, Matcher matcher) {
        // The case is NOMINATIV for every match; input and matcher are not read.
        return CaseGerman.NOMINATIV;
    }

    @Override
    public GermanMetaNumber getContextMeta(TokenizedText input, Matcher matcher) {
        // Meta for the numeral: singular and nominative, with the head word's gender, so replace
        // inflects the article for that gender.
        return new GermanMetaNumber(
            false,
            GramNumberEuropean.SINGULAR,
            getGender(matcher),
            getContextGrammaticalCase(input, matcher)
        );
    }

    @Override
    public String replace(Matcher matcher, GermanMetaNumber germanMetaNumber) {
        String article = articleInflector.getDefiniteArticleInflectedForm(germanMetaNumber);
        String numberVerbalized = new CommonRomanNumberEntity<>(germanVerbalizer, matcher.group(ROMAN_NUMBER_GROUP))
            .verbalize(germanMetaNumber);
        String headWord = matcher.group(HEAD_WORD_GROUP);
        // The head word moves behind the numeral, so "Kapitel IV" becomes " <article> <numeral
        // words> Kapitel ". Each part is set off by single spaces, with a space at both ends.
        return TextBuilder.concat(new StringBuilder().append(" ").append(article).append(" ")
            .append(numberVerbalized).append(" "), headWord, " ");
    }
}
