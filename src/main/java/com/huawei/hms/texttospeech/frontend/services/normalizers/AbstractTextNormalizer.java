/*
 * Turns raw input text into speakable text by passing it through a fixed chain of replacers, set
 * between a preprocessing and a postprocessing regex pass. The constructor stores ten required
 * replacers, asks the subclass for its allowed-character class, and then builds both ordered
 * pattern maps. The postprocessing map is built from that character class, so the steps inside the
 * constructor must keep their order. normalize hands the string to run, which wraps it in a
 * TokenizedText, pads and cleans it, and feeds the same object through the replacers in a set
 * order. Money, time, date and number replacement only run when a non-digit search over the text
 * succeeds.
 */
package com.huawei.hms.texttospeech.frontend.services.normalizers;

import com.huawei.hms.mlkit.tts.e.LogMessageBuilder;
import com.huawei.hms.texttospeech.frontend.services.TokenizedText;
import com.huawei.hms.texttospeech.frontend.services.replacers.date.AbstractDateReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.link.CommonLinkReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.mathsymbols.MathSymbolReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.money.CommonMoneyReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.number.CommonNumberReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.shortening.CapitalLettersReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.shortening.ShorteningReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.specialsymbols.CommonSpecialSymbolReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.time.AbstractTimeReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.units.AbstractUnitReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.hms.texttospeech.frontend.services.utils.StringUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply the allowed character set and the concrete replacers; the sequence of
 * replacement steps is fixed here.
 */
public abstract class AbstractTextNormalizer implements Normalizer {
    public static final String NO_BREAK_SPACE = "\u00A0";
    public static final String FIGURE_SPACE = "\u2007";
    public static final String NARROW_NO_BREAK_SPACE = "\u202f";
    public static final String WORD_JOINER = "\u2060";
    public static final String EN_DASH = "\u2013";
    public static final String EM_DASH = "\u2014";
    public static final String FIGURE_DASH = "\u2012";
    public static final String HORIZONTAL_BAR = "\u2015";
    public static final String TWO_EM_DASH = "\u2E3A";
    public static final String THREE_EM_DASH = "\u2E3B";
    public static final String NON_BREAKING_HYPHEN = "\u2011";
    public static final String MINUS_SIGN = "\u2212";
    public static final String HYPHEN_MINUS = "-";
    public static final String STANDARD_APOSTROPHE = "'";
    public static final String STANDARD_QUOTE = "\"";
    public static final List<String> SINGLE_QUOTES_AND_APOSTROPHES =
            Arrays.asList("‚", "‘", "’", "‛", "❛", "❜", "'", "＇");
    public static final List<String> DOUBLE_QUOTES = Arrays.asList(
            "„", "“", "”", "‟", "\u00BB", "\u00AB", "»", "❝", "❞", "‹", "›", "＂", "〝", "〞", "〟");
    /**
     * Matches only the slash or fullwidth slash itself, and only when the lookahead finds one of
     * the listed characters or words within at most two following non-digit characters.
     */
    public Pattern unitPattern = Pattern.compile(
            "(/|\uff0f)(?=\\D{0,2}[\u74f6\u7fbd\u671f\u8fde\u5c81\u6b21\u514b\u7c73\u5ea6\u4e32\u518c\u4e0b\u4e08\u4e1d\u4e3e\u5177\u7f8e\u5305\u6beb\u5398\u5200\u5206\u5217\u5219\u5242\u526f\u4e9b\u531d\u961f\u964c\u9654\u90e8\u51fa\u4e2a\u4ecb\u4ee4\u4efd\u4f19\u4ef6\u4efb\u500d\u510b\u4ea9\u8bb0\u53cc\u53d1\u53e0\u8282\u830e\u839b\u836e\u843d\u84ec\u8538\u5de1\u8fc7\u8fdb\u901a\u9020\u904d\u9053\u906d\u5bf9\u5c0a\u5934\u5957\u5f13\u5f15\u5f20\u5f2f\u5f00\u5e84\u5e8a\u5ea7\u5eb9\u5e16\u5e27\u5e2d\u5e38\u5e45\u5e62\u53e3\u53e5\u53f7\u53f0\u53ea\u540a\u5408\u540d\u5428\u5473\u54cd\u9a91\u95e8\u95f4\u9615\u5b97\u5ba2\u5bb6\u5f6a\u5c42\u5c3e\u5c4a\u58f0\u624e\u6253\u6263\u628a\u629b\u6279\u6294\u62b1\u62e8\u62c5\u62c9\u62ac\u62c3\u6302\u6311\u633a\u6346\u63ac\u6392\u6367\u6390\u642d\u63d0\u63e1\u644a\u645e\u6487\u64ae\u6c6a\u6cd3\u6ce1\u6ce8\u6d54\u6d3e\u6e7e\u6e9c\u6ee9\u6ef4\u7ea7\u7eb8\u7ebf\u7ec4\u7ede\u7edf\u7efa\u7efc\u7f15\u7f17\u573a\u5757\u575b\u579b\u5835\u5806\u5802\u5854\u58a9\u56de\u56e2\u56f4\u5708\u5b54\u8d34\u70b9\u714e\u719f\u8f66\u8f6e\u8f6c\u8f7d\u8f86\u6599\u5377\u622a\u6237\u623f\u6240\u6247\u7089\u70b7\u89c9\u65a4\u7b14\u672c\u6735\u6746\u675f\u6761\u676f\u679a\u679d\u67c4\u680b\u67b6\u6839\u6844\u6883\u6837\u682a\u6869\u68ad\u6876\u68f5\u6980\u69fd\u728b\u723f\u7247\u6b47\u624b\u62f3\u6bb5\u6c93\u73ed\u6587\u66f2\u66ff\u80a1\u80a9\u812c\u8154\u652f\u6b65\u6b66\u74e3\u79d2\u79e9\u949f\u94b1\u94e2\u950a\u94fa\u9524\u952d\u9531\u7ae0\u76c6\u76cf\u76d8\u7709\u773c\u77f3\u7801\u7823\u7897\u78f4\u7968\u7f57\u7548\u756a\u7a9d\u8054\u7f36\u8026\u7c92\u7d22\u7d2f\u7dc9\u822c\u8258\u7aff\u7b65\u7b52\u7b79\u7ba1\u7bc7\u7bb1\u7c07\u89d2\u91cd\u8eab\u8eaf\u9172\u8d77\u8d9f\u9762\u9996\u9879\u9886\u9876\u9897\u9877\u88ad\u7fa4\u888b\u9875\u6862\u5929\u5e74\u6708\u65e5\u65f6\u5143\u767e\u5343\u4e07\u4ebf\u4f59\u5b57\u79cd\u5146]|\u4eba\u6c11\u5e01|\u6b27\u5143|\u5e73\u65b9|\u7acb\u65b9|\u516c\u9877|\u5347|\u6beb\u5347|\u78c5|\u514b\u62c9|\u5428|\u52a0\u4ed1|[\u5343\u5206\u5398\u6beb\u5fae\u7eb3]?\u7c73|[\u516c]?\u91cc|\u82f1[\u91cc\u5c3a\u5bf8]|\u516c\u65a4|\u5343\u514b|\u76ce\u53f8|\u5206\u949f|\u79d2\u949f|[\u6beb\u5fae]\u79d2|\u725b[\u987f\u7c73]?|\u7126\u8033|\u5e15\u65af\u5361|\u5146|\u4f0f|\u5b89\u57f9|\u5b89\u65f6|\u6b27\u59c6|\u6cd5\u62c9|[\u6beb\u5fae\u76ae]?\u6cd5|[\u6beb\u5fae]?\u4ea8|[\u5343\u5146G]?\u8d6b\u5179|[\u6beb\u5343\u5146]?\u74e6|\u6469\u5c14|\u6444\u6c0f\u5ea6|\u534e\u6c0f\u5ea6|\u5c0f\u65f6|\u7701(\u5e02)?)");
    /**
     * Matches a numeric range with an optional sign and decimals, such as "2.5-4", followed by an
     * optional space and then one of the listed characters or words; for "2.5-4", group 1 is ".5",
     * group 2 is the separator "-" and group 3 is empty.
     */
    public Pattern unitPatternRange = Pattern.compile(
            "(?<!\\d)[+-]?\\d+(\\.\\d+)?([~\uff5e-])[+-]?\\d+(\\.\\d+)?\\s?(?=[\u74f6\u5ea6\u4e32\u4e8b\u518c\u4e18\u4e58\u4e0b\u4e08\u4e1d\u4e24\u4e3e\u5177\u7f8e\u5305\u5398\u5200\u5206\u5217\u5219\u5242\u526f\u4e9b\u531d\u961f\u964c\u9654\u90e8\u51fa\u4e2a\u4ecb\u4ee4\u4efd\u4f19\u4ef6\u4efb\u500d\u510b\u5356\u4ea9\u8bb0\u53cc\u53d1\u53e0\u8282\u830e\u839b\u836e\u843d\u84ec\u8538\u5de1\u8fc7\u8fdb\u901a\u9020\u904d\u9053\u906d\u5bf9\u5c0a\u5934\u5957\u5f13\u5f15\u5f20\u5f2f\u5f00\u5e84\u5e8a\u5ea7\u5eb9\u5e16\u5e27\u5e2d\u5e38\u5e45\u5e62\u53e3\u53e5\u53f7\u53f0\u53ea\u540a\u5408\u540d\u5428\u5ea6\u5473\u54cd\u9a91\u95e8\u95f4\u9615\u5b97\u5ba2\u5bb6\u5f6a\u5c42\u5c3e\u5c4a\u58f0\u624e\u6253\u6263\u628a\u629b\u6279\u6294\u62b1\u62e8\u62c5\u62c9\u62ac\u62c3\u6302\u6311\u633a\u6346\u63ac\u6392\u6367\u6390\u642d\u63d0\u63e1\u644a\u645e\u6487\u64ae\u6c6a\u6cd3\u6ce1\u6ce8\u6d54\u6d3e\u6e7e\u6e9c\u6ee9\u6ef4\u7ea7\u7eb8\u7ebf\u7ec4\u7ede\u7edf\u7efa\u7efc\u7f15\u7f17\u573a\u5757\u575b\u579b\u5835\u5806\u5802\u5854\u58a9\u56de\u56e2\u56f4\u5708\u5b54\u8d34\u70b9\u714e\u719f\u8f66\u8f6e\u8f7d\u8f86\u6599\u5377\u622a\u6237\u623f\u6240\u6247\u7089\u70b7\u89c9\u65a4\u7b14\u672c\u6735\u6746\u675f\u6761\u676f\u679a\u679d\u67c4\u680b\u67b6\u6839\u6844\u6883\u6837\u682a\u6869\u68ad\u6876\u68f5\u6980\u69fd\u728b\u723f\u7247\u6b47\u624b\u62f3\u6bb5\u6c93\u73ed\u6587\u66f2\u66ff\u80a1\u80a9\u812c\u8154\u652f\u6b65\u6b66\u74e3\u79d2\u79e9\u949f\u94b1\u94e2\u950a\u94fa\u9524\u952d\u9531\u7ae0\u76c6\u76cf\u76d8\u7709\u773c\u77f3\u7801\u7823\u7897\u78f4\u7968\u7f57\u7548\u756a\u7a9d\u8054\u7f36\u8026\u7c92\u7d22\u7d2f\u7dc9\u822c\u8258\u7aff\u7b65\u7b52\u7b79\u7ba1\u7bc7\u7bb1\u7c07\u89d2\u91cd\u8eab\u8eaf\u9172\u8d77\u8d9f\u9762\u9996\u9879\u9886\u9876\u9897\u9877\u88ad\u7fa4\u888b\u9875\u6862\u5929\u6708\u65e5\u65f6\u5206\u79d2\u4eba\u81f3\u5143\u5341\u767e\u5343\u4e07\u4ebf\u591a\u6b21\u96c6\u4f4d\u5c81\u4f59\u91cc\u7c73\u514b\u7fbd\u5904\u80dc\u8d1f\u5e73\u5f3a\u519b\u5e08\u65c5\u8425\u884c\u79d2\u5206\u5b57\u79cd]|\u5343\u7126\u8033|\u4e16\u7eaa|\u5c0f\u65f6|\u516c\u65a4|\u5343\u514b|\u76ce\u53f8|[\u4e00-\u9fa5]?\u91cc|[\u4e00-\u9fa5]?\u7c73)");
    public Pattern singNumberReg = Pattern.compile(
            "(?<=[^零一二三四五六七八九十点比])(二)(米|毫升|千克)");
    /**
     * The lookbehind rejects a match when one of the listed characters appears up to five
     * non-digit characters before it; Java accepts this lookbehind because its length is bounded.
     */
    public Pattern startWithNumberReg = Pattern.compile(
            "(?<![\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u6bd4\u70b9]\\D{0,5})(\u4e8c)(?=(\u767e|\u5143|\u7c73|\u6beb\u5347|\u5343\u514b|\u5206\u949f|\u8d9f|\u7c92|\u4e2a|\u5c0f\u65f6|\u5bf8|\u7eb3\u7c73|\u5fae\u7c73|\u5206\u7c73|\u70b9\u6574|\u5343\u7c73|\u516c\u91cc|\u5428|\u516c\u65a4|\u65a4|\u514b|\u78c5|\u76ce\u53f8|\u6469\u5c14|\u5347|\u8d6b\u5179|\u6208\u745e|\u5206\u8d1d|\u6bd4\u7279|\u5b57\u8282|\u5343\u4f0f|\u5e73\u65b9\u7c73|\u7acb\u65b9\u7c73|\u5e73\u65b9|\u7acb\u65b9|\u5c81|\u6839|\u4ebf|\u9875|\u5757|\u9897|\u5ea6|\u5929|\u79cd|\u53f0|\u4ea9|\u6237|\u6b21|\u74f6|\u4efd|\u500d|\u53cc|\u904d|\u53ea|\u7bb1|\u8f86|\u676f|\u68f5|\u5377|\u5806|\u5468\u5e74|\u6d77\u91cc|\u6beb\u5b89|\u5398\u7c73|\u6735|\u7bc7|\u516c\u9877))");
    public Pattern numberReg = Pattern.compile(
            "(\u4e8c)(\u5230)(\u4e09|\u56db|\u4e94|\u516d|\u4e03|\u516b|\u4e5d)(\u5206\u949f|\u8d9f|\u7c92|\u4e2a|\u5c0f\u65f6|\u7c73|\u5bf8|\u7eb3\u7c73|\u5fae\u7c73|\u5398\u7c73|\u5206\u7c73|\u5343\u7c73|\u516c\u91cc|\u5428|\u516c\u65a4|\u5343\u514b|\u65a4|\u514b|\u78c5|\u76ce\u53f8|\u6469\u5c14|\u6beb\u5347|\u5347|\u8d6b\u5179|\u6208\u745e|\u5206\u8d1d|\u6bd4\u7279|\u5b57\u8282|\u5343\u4f0f|\u5e73\u65b9\u7c73|\u7acb\u65b9\u7c73|\u5e73\u65b9|\u7acb\u65b9|\u6444\u6c0f\u5ea6|\u5c81|\u6839|\u4ebf|\u9875|\u5757|\u9897|\u5ea6|\u5929|\u79cd|\u53f0|\u4ea9|\u6237|\u6b21|\u74f6|\u4efd|\u500d|\u53cc|\u904d|\u53ea|\u7bb1|\u8f86|\u676f|\u68f5|\u5377|\u5806|\u5468\u5e74|\u6d77\u91cc|\u6beb\u5b89|\u5398\u7c73|\u6735|\u7bc7|\u516c\u9877|\u51cf|\u52a0|\u4e58|\u9664|\u7b49\u4e8e|\u5361\u8def\u91cc|\u5343\u5361\u8def\u91cc|\u5343\u5361\u5361\u8def\u91cc|\u5343\u5361|\u6e2f\u5143|\u6cf0\u94e2|\u5370\u5ea6\u5362\u6bd4|\u4fc4\u7f57\u65af\u5362\u5e03|\u8d8a\u5357\u76fe|\u6fb3\u95e8\u5143|\u89d2|\u52fa|\u82f1\u5bf8|\u516c\u514b|\u6beb\u7c73|\u5c4a|\u4e07|\u82f1\u91cc|\u516c\u5206|\u82f1\u5c3a|\u6beb\u514b|\u67ec\u57d4\u5be8\u745e\u5c14|\u6fb3\u5143|\u5143)");
    /**
     * Both maps are keyed by Pattern, which compares by identity, so every put adds a new entry.
     * LinkedHashMap keeps the entries in insertion order, and StringReplacer receives them in that
     * order.
     */
    public LinkedHashMap<Pattern, String> patternsPreprocessing = new LinkedHashMap<>();
    public LinkedHashMap<Pattern, String> patternsPostprocessing = new LinkedHashMap<>();

    public AbstractDateReplacer dateReplacer;
    public AbstractUnitReplacer unitReplacer;
    public CommonMoneyReplacer moneyReplacer;
    public CommonNumberReplacer numberReplacer;
    public ShorteningReplacer acronymReplacer;
    public CapitalLettersReplacer capitalLettersReplacer;
    public AbstractTimeReplacer timeReplacer;
    public CommonLinkReplacer linkReplacer;
    public MathSymbolReplacer mathSymbolReplacer;
    public CommonSpecialSymbolReplacer specialSymbolReplacer;
    public String allowedCharsRegex;
    public Pattern patternContainDigit;

    public AbstractTextNormalizer(AbstractDateReplacer dateReplacer,
                                  AbstractUnitReplacer unitReplacer,
                                  CommonMoneyReplacer moneyReplacer,
                                  CommonNumberReplacer numberReplacer,
                                  ShorteningReplacer acronymReplacer,
                                  CapitalLettersReplacer capitalLettersReplacer,
                                  AbstractTimeReplacer timeReplacer,
                                  CommonLinkReplacer linkReplacer,
                                  MathSymbolReplacer mathSymbolReplacer,
                                  CommonSpecialSymbolReplacer specialSymbolReplacer) {

        // Fails with NullPointerException on the first missing replacer, before any field is
        // assigned.
        Objects.requireNonNull(dateReplacer);
        Objects.requireNonNull(unitReplacer);
        Objects.requireNonNull(moneyReplacer);
        Objects.requireNonNull(numberReplacer);
        Objects.requireNonNull(acronymReplacer);
        Objects.requireNonNull(capitalLettersReplacer);
        Objects.requireNonNull(timeReplacer);
        Objects.requireNonNull(linkReplacer);
        Objects.requireNonNull(mathSymbolReplacer);
        Objects.requireNonNull(specialSymbolReplacer);

        this.dateReplacer = dateReplacer;
        this.unitReplacer = unitReplacer;
        this.moneyReplacer = moneyReplacer;
        this.numberReplacer = numberReplacer;
        this.acronymReplacer = acronymReplacer;
        this.capitalLettersReplacer = capitalLettersReplacer;
        this.timeReplacer = timeReplacer;
        this.linkReplacer = linkReplacer;
        this.mathSymbolReplacer = mathSymbolReplacer;
        this.specialSymbolReplacer = specialSymbolReplacer;
        // Must run before setPostprocessingPatterns, which reads this value through
        // allowedCharsRegex(). Because it runs inside the superclass constructor, subclass
        // instance fields still hold their default values at that point.
        this.allowedCharsRegex = initializeAllowedCharsRegex();

        setPreprocessingPatterns();
        setPostprocessingPatterns();

        // Matches any single character that is not a digit; run uses it as a gate and never
        // replaces anything with it.
        patternContainDigit = Pattern.compile("\\D");
    }

    /**
     * Must return the body of a character class without brackets, because postprocessing wraps it
     * in "[^" and "]". For example, "a-z ." becomes "[^a-z .]", which turns every other character
     * into a space.
     */
    public abstract String initializeAllowedCharsRegex();

    @Override
    public String allowedCharsRegex() {
        return allowedCharsRegex;
    }

    @Override
    public final String normalize(String text) {
        Objects.requireNonNull(text);
        // Only the text of the resulting TokenizedText is returned; the rest of the object is
        // dropped.
        return run(text).text;
    }

    /**
     * Each replacer's return value replaces the current object, while preprocess and postprocess
     * change the object's text in place. Preprocessing comes first, so the replacers see unified
     * spaces, dashes and quotes. Postprocessing comes last, so it cleans up whatever the replacers
     * produce.
     */
    public TokenizedText run(String text) {
        TokenizedText tokenizedText = preprocess(new TokenizedText(text));
        tokenizedText = acronymReplacer.replace(tokenizedText);
        tokenizedText = linkReplacer.replace(tokenizedText);
        // The same matcher is searched again below, continuing after its first match
        Matcher matcher = patternContainDigit.matcher(tokenizedText.text);
        // Succeeds when the text holds at least one non-digit character. For " 42 ", the first
        // find matches the leading space and the second find matches the trailing one, so every
        // gated replacer runs.
        if (matcher.find()) {
            tokenizedText = moneyReplacer.replace(tokenizedText);
            tokenizedText = timeReplacer.replace(tokenizedText);
            tokenizedText = dateReplacer.replace(tokenizedText);
        }
        // The unit and math symbol replacers run whatever the digit gate decided.
        tokenizedText = unitReplacer.replace(tokenizedText);
        tokenizedText = mathSymbolReplacer.replace(tokenizedText);
        // This search resumes after the first match in the text as it stood before the money
        // replacer, so it needs a second non-digit character there. Text produced by the money,
        // time and date replacers is not searched.
        if (matcher.find()) {
            tokenizedText = numberReplacer.replace(tokenizedText);
        }
        tokenizedText = capitalLettersReplacer.replace(tokenizedText);
        tokenizedText = specialSymbolReplacer.replace(tokenizedText);
        tokenizedText = postprocess(tokenizedText);
        return tokenizedText;
    }

    public void setPreprocessingPatterns() {
        patternsPreprocessing.put(Pattern.compile(String.format(Locale.ENGLISH, "[%s%s%s%s]", NO_BREAK_SPACE, FIGURE_SPACE, NARROW_NO_BREAK_SPACE, WORD_JOINER)), " ");
        // The five long dash forms become EN_DASH. The last preprocessing rule then turns EN_DASH
        // into "-", so an em dash ends up as a hyphen.
        patternsPreprocessing.put(Pattern.compile(String.format(Locale.ENGLISH, "[%s%s%s%s%s]", EM_DASH, FIGURE_DASH, HORIZONTAL_BAR, TWO_EM_DASH, THREE_EM_DASH)), EN_DASH);
        patternsPreprocessing.put(Pattern.compile(String.format(Locale.ENGLISH, "[%s%s]", NON_BREAKING_HYPHEN, MINUS_SIGN)), HYPHEN_MINUS);
        patternsPreprocessing.put(Pattern.compile("\\s{2,}"), " ");
        // The alternatives are joined with "|" and not escaped, which works because every entry is
        // a single character with no regex meaning. DOUBLE_QUOTES is handled the same way on the
        // next line.
        patternsPreprocessing.put(Pattern.compile("(" + StringUtils.join("|", SINGLE_QUOTES_AND_APOSTROPHES) + ")"), STANDARD_APOSTROPHE);
        patternsPreprocessing.put(Pattern.compile("(" + StringUtils.join("|", DOUBLE_QUOTES) + ")"), STANDARD_QUOTE);
        // Any remaining em dash, en dash or hyphen becomes "-", which makes HYPHEN_MINUS the only
        // dash left after preprocessing.
        patternsPreprocessing.put(Pattern.compile("(—|-|–)"), "-");
    }

    public void setPostprocessingPatterns() {
        // Runs of dots and any dot, question mark or exclamation mark that touches a comma
        // collapse into that single mark plus a space. For example, "wait...Next" becomes "wait.
        // Next", and "yes!, ok" becomes "yes!  ok", which the later whitespace rule cuts to "yes!
        // ok".
        patternsPostprocessing.put(Pattern.compile("(\\.{2,})"), ". ");
        patternsPostprocessing.put(Pattern.compile("(\\.\\s?,)"), ". ");
        patternsPostprocessing.put(Pattern.compile("(,\\s?\\.)"), ". ");
        patternsPostprocessing.put(Pattern.compile("(\\?\\s?,)"), "? ");
        patternsPostprocessing.put(Pattern.compile("(,\\s?\\?)"), "? ");
        patternsPostprocessing.put(Pattern.compile("(!\\s?,)"), "! ");
        patternsPostprocessing.put(Pattern.compile("(,\\s?!)"), "! ");
        // Adds a space when a word character is followed directly by a dot or comma and then a
        // capital letter: "end.Next" becomes "end. Next" and "a,B" becomes "a, B".
        patternsPostprocessing.put(Pattern.compile("(?<=\\w)\\.(?=[A-Z])"), ". ");
        patternsPostprocessing.put(Pattern.compile("(?<=\\w),(?=[A-Z])"), ", ");
        // Every hyphen still left, including those made in preprocessing, gets spaces on both
        // sides: "A-B" becomes "A - B".
        patternsPostprocessing.put(Pattern.compile(HYPHEN_MINUS), " - ");
        // Any character outside the subclass's allowed set becomes a space, so the later rules
        // also collapse and trim what this rule produces.
        patternsPostprocessing.put(Pattern.compile("[^" + allowedCharsRegex() + "]"), " ");
        // Collapses runs of whitespace first, so the next rule only has to strip one character at
        // each end. This also removes the padding added by preprocess: " hello " becomes "hello".
        patternsPostprocessing.put(Pattern.compile("\\s{2,}"), " ");
        patternsPostprocessing.put(Pattern.compile("(^\\s|\\s$)"), "");
    }

    public TokenizedText preprocess(TokenizedText text) {
        // Pad with spaces so boundary patterns can match at the start and end
        text.text = LogMessageBuilder.create(" ").append(text.text).append(" ").toString();
        // Padding comes before the replacement map, so the whitespace-collapsing rule also merges
        // the added spaces with any whitespace already at the ends of the input. An empty input
        // ends up as a single space.
        text.text = StringReplacer.replaceMap(text.text, patternsPreprocessing);
        return text;
    }

    public TokenizedText postprocess(TokenizedText text) {
        // Runs once, after all replacers; because its last two rules collapse and trim whitespace,
        // the returned text has no leading or trailing space.
        text.text = StringReplacer.replaceMap(text.text, patternsPostprocessing);
        return text;
    }
}
