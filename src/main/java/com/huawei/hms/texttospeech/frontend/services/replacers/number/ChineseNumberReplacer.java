/*
 * Rewrites numbers, and the symbols around them, in a TokenizedText into Chinese spoken forms:
 * phone and ID numbers, plates, dates, ranges, ratios and scores, fractions, coordinates and
 * arithmetic. The constructor compiles the regular expressions into fields and into a map keyed by
 * label. Each verbalize method runs one or more of them over text.text and hands every match to a
 * callback that builds the replacement with the verbalizer held by CommonNumberReplacer. replace
 * calls a fixed series of these passes on the same object, so each pass sees what earlier passes
 * wrote, and their order decides which pattern claims a number first.
 */
package com.huawei.hms.texttospeech.frontend.services.replacers.number;

import com.huawei.hms.mlkit.tts.e.LogMessageBuilder;
import com.huawei.hms.texttospeech.frontend.services.TokenizedText;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.hms.texttospeech.frontend.services.utils.StringUtils;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.ChineseVerbalizer;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数字转换类
 */
public class ChineseNumberReplacer extends CommonNumberReplacer<ChineseVerbalizer> {

    /**
     * Passed as the flag argument of readAlgorismAsEr only by
     * separateQuantifierLiangSpecialNumbers, for numbers before the 量词两 units; every other
     * readAlgorismAsEr call in this class passes 0.
     */
    public static final int LIANG_FLAG = 1;

    public static final int GROUP_TWO = 2;

    /**
     * Written in place of a standalone 0 by replaceratioReg, so 3:0 ends up as 3比零.
     */
    public static final String SYMBOL_LING_HANZI = "零";

    public static final String SYMBOL_LING = "0";

    /**
     * The hyphen already escaped for use inside a regular expression, unlike SYMBOL_HENG, which is
     * the plain character.
     */
    public static final String SYMBOL_GANG = "\\-";

    public static final String SYMBOL_HENG = "-";

    /**
     * An en dash, a different character from the ASCII hyphen in SYMBOL_HENG, so patterns and
     * replacements must list it separately.
     */
    public static final String SYMBOL_LONG_HENG = "–";

    public static final String SYMBOL_FEN = "分";

    public static final String SYMBOL_JIA = "加";

    public static final String SYMBOL_BI = "比";

    public static final String SYMBOL_BO = "~";

    public static final String SYMBOL_DAO = "到";

    /**
     * Number of parts a match must split into before replaceGameNumberSymbol or replacePowerSymbol
     * rewrites it; 2019-2020 split on the hyphen gives two parts and is read, while any other
     * count leaves the match text as it was.
     */
    public static final int GAME_REX_LEN = 2;

    /**
     * Group index of the second number in ratioDecimalReg: group 1 is the first number, 2 its
     * decimal tail, 3 and 5 the spaces around the separator in group 4, so the second number lands
     * in group 6.
     */
    public static final int RATIO_SECOND_NUM = 6;

    /**
     * Group index of the second number in ratioMultiReg, whose groups run number, spaces, colon,
     * spaces, number.
     */
    public static final int MULTY_RATIO_SECOND_NUM = 5;

    public final CommonPhoneNumberReplacer phoneNumberReplacer;

    /**
     * Supplies the integer that replaceRomanNumber writes in place of a Roman numeral match.
     */
    public final CommonRomanNumberReplacer romanNumberReplacer;

    public final ChinesePhoneNumberReplacer chinaMobilePhoneNumberReplacer;

    /**
     * Exactly one ASCII digit and nothing else, because both ends are anchored; isNumberString
     * uses it to test single characters.
     */
    public Pattern patternDigit;

    /**
     * Degrees, minutes and optional seconds, e.g. 30°15′20″, after one of the characters in the
     * lookbehind class. The minute and second marks listed here are the ones
     * replacelatitudeLongitude turns into 分 and 秒, so a new mark must be added in both places.
     */
    public Pattern latitudeLongitudeReg;

    /**
     * The same coordinate shape with no lookbehind, so it matches a coordinate anywhere in the
     * text.
     */
    public Pattern latitudeLongitudeNoFlagReg;

    /**
     * Two coordinates joined by ~, -, – or —. The lookarounds need a non-word character on both
     * sides but keep it out of the match, so the surrounding text is not rewritten.
     */
    public Pattern latitudeLongitudeRangeReg;

    /**
     * Minute-second notation such as 3'20" written with the ASCII quote characters only.
     */
    public Pattern timeRangeReg;

    /**
     * Chained ratios like 1:2:3. The lookbehind needs a character before the first digit that is
     * not a digit, letter, dot or comma, so a ratio at the very start of the text, or inside a
     * decimal or a word, is not matched; the lookahead applies the same rule after the last
     * number.
     */
    public Pattern ratioMultiReg;

    /**
     * One ratio or hyphen pair whose sides may carry a decimal part. × and * are also refused
     * before it, so in 2×3-4 the 3-4 tail is not taken as a ratio.
     */
    public Pattern ratioDecimalReg;

    /**
     * The integer-only form of ratioDecimalReg, with the same boundary rules.
     */
    public Pattern ratioReg;

    /**
     * The literal text 2个.
     */
    public Pattern twoNumberReg;

    public Pattern floatdigitalReg;

    /**
     * Digits with an optional decimal part directly after FM; FM sits in the lookbehind, so in
     * FM101.5 the match is only 101.5.
     */
    public Pattern floatdigitalSpecialReg;

    /**
     * The whole input must be digits, since the pattern is anchored at both ends.
     */
    public Pattern singdigitalReg;

    /**
     * Optional minus, digits, at most one comma group and an optional decimal part.
     */
    public Pattern numbersOnlyNumber = Pattern.compile("(-?\\d+(,\\d+)?(\\.\\d+)?)");

    /**
     * The same pattern as floatdigitalReg.
     */
    public Pattern intdigitalReg;

    /**
     * A digit run with a non-word character on each side; digits at the very start or end of the
     * text have no such neighbour and are not matched.
     */
    public Pattern numberInSentenceReg;

    /**
     * [\s\S]* matches any text, the empty string included.
     */
    public Pattern allDigitalReg;

    /**
     * A number, optionally in parentheses, followed by one or more operator-number pairs, e.g.
     * (3+4)×5; the lookarounds refuse a digit, letter, dot or comma on either side.
     */
    public Pattern multiArithmeticNumberReg;

    /**
     * The same expression shape, but it must be followed directly by a Chinese operator word such
     * as 乘以 or 等于 instead of a plain boundary.
     */
    public Pattern multiRightArithmeticNumberReg;

    /**
     * Operands may also be single letters and may sit in any mix of braces, brackets and
     * parentheses; the operand and operator pieces written out inside it are the same text as
     * ARITHMETIC_ELEMENT_REG and ARITHMETIC_SYMBOL.
     */
    public Pattern arithmeticNumberReg;

    /**
     * Whole-number base^exponent such as 2^3, matched only when an operator symbol or one of the
     * listed Chinese characters follows directly.
     */
    public Pattern powerFunctionNumberReg;

    // rangeNumber
    public Pattern rangeNumberReg;

    /**
     * Two numbers inside square brackets split by a comma; the brackets are lookarounds, so they
     * stay in the text and only the inner a,b is replaced.
     */
    public Pattern rangeNumberBracketsReg;

    /**
     * A range joined by ~ or - and followed by one of the date or level characters in the
     * lookahead class.
     */
    public Pattern rangeNumberWithLogoReg;

    /**
     * A token that starts and ends with digits and holds at least one letter, bounded by non-word
     * characters.
     */
    public Pattern numberLetterComposedReg;

    /**
     * A token that starts with letters and ends with digits, with at least one more letter after
     * the first run.
     */
    public Pattern numberLetterStartComposedReg;

    /**
     * Letters, then letters, digits or slashes, a hyphen and digits, as in CRH-380; it has no
     * boundary check, so it can match inside a longer token.
     */
    public Pattern numberLetterStartNumEndplusComposedReg;

    /**
     * Letters directly followed by digits as one whole token, as in A380; group 1 holds the
     * letters and group 2 the digits.
     */
    public Pattern numberLetterStartdigitalendComposedReg;

    /**
     * A token that starts and ends with letters and has digits between them.
     */
    public Pattern numberLetterEndComposedReg;

    /**
     * One or more # and then digits, optionally followed by more # and digits.
     */
    public Pattern numberSymbolEndComposedReg;

    /**
     * A numerator, optionally negative or with a decimal part, a slash with optional spaces, then
     * the denominator; non-word characters must border the whole fraction.
     */
    public Pattern fractionNumberReg;

    /**
     * A binary operation followed, within four non-digit characters, by a relation sign or word
     * and then a result number, e.g. 3+4=7.
     */
    public Pattern expresstionReg;

    /**
     * Like expresstionReg but needs no result number, also accepts an ASCII or full-width colon as
     * the operator, and allows no spaces between the operator and the second number.
     */
    public Pattern expresstionXReg;

    /**
     * Labelled patterns, most keyed by a sample of the text they target. Each verbalize method
     * fetches its pattern by the exact key, and HashMap.get returns null for a key that was never
     * put, so a key must be changed at its put and at every get together.
     */
    public Map<String, Pattern> numbersWithAdditionSeparatorsReg;

    /**
     * An equation with one or more operand-operator pairs on each side of a relation, e.g.
     * 2+3=x-1; an operand is a number, optionally with one thousands group and a decimal part, or
     * a single letter.
     */
    public Pattern expresstionRegM;

    /**
     * The same equation shape where every operand is a single letter, e.g. a+b=c+d.
     */
    public Pattern expresstionRegMEnglish;

    /**
     * A relation, a letter and an operator, then a two-letter operation that may sit in
     * parentheses, e.g. =a+(b-c).
     */
    public Pattern expresstionRegMEnglishPlus;

    /**
     * A relation followed by one letter-operator-letter operation, e.g. =a+b.
     */
    public Pattern expresstionRegMEnglishPlusOne;

    public static final String ARITHMETIC_ELEMENT_REG = "\\{*\\[*\\(*\\s?((\\d+(\\.\\d+)?)|[a-zA-Z])\\s?\\)*\\]*\\}*";

    public static final String ARITHMETIC_SYMBOL = "\\s?[\\+\\-±\\*×÷\\/%=≠≈<≤>≥]\\s?";

    /**
     * Every pattern is compiled once per instance here; replace and its helpers only read the
     * fields and the map afterwards.
     */
    public ChineseNumberReplacer(ChineseVerbalizer chineseVerbalizer, CommonPhoneNumberReplacer phoneNumberReplacer,
            CommonRomanNumberReplacer romanNumberReplacer, ChinesePhoneNumberReplacer phoneNumberReplacer_China) {
        super(chineseVerbalizer);
        this.phoneNumberReplacer = phoneNumberReplacer;
        this.chinaMobilePhoneNumberReplacer = phoneNumberReplacer_China;
        this.romanNumberReplacer = romanNumberReplacer;
        patternDigit = Pattern.compile("^[0-9]$");
        latitudeLongitudeReg = Pattern.compile("(?<=[北纬|东经|南纬|西经])(\\d+(\\.\\d+)?)\\s?°\\s?(\\d+(\\.\\d+)?)\\s?('|′|’)(\\d+(\\.\\d+)?(\"|“|”|″))?\\s?");
        latitudeLongitudeNoFlagReg = Pattern.compile("(\\d+(\\.\\d+)?)\\s?°\\s?(\\d+(\\.\\d+)?)\\s?('|′|’)(\\d+(\\.\\d+)?(\"|“|”|″))?\\s?");
        latitudeLongitudeRangeReg = Pattern.compile("(?<=\\W)(\\d+(\\.\\d+)?)\\s?°\\s?(\\d+(\\.\\d+)?)\\s?('|′|’)(\\d+(\\.\\d+)?(\"|“|”|″))?\\s?\\s?" +
                "(~|-|–|—)\\s?(\\d+(\\.\\d+)?)\\s?°\\s?(\\d+(\\.\\d+)?)\\s?('|′|’)(\\d+(\\.\\d+)?(\"|“|”|″))?\\s?(?=\\W)");
        timeRangeReg = Pattern.compile("(\\d+(\\.\\d+)?)\\s?'(\\d+(\\.\\d+)?)\"\\s?");

        ratioMultiReg = Pattern.compile("(?<=[^\\.\\,\\da-zA-Z])(\\d+)(\\s*)(:)(\\s*)(\\d+)(:(\\s*)(\\d+))*(?=[^a-zA-Z0-9\\.\\,])");
        ratioDecimalReg = Pattern.compile("(?<=[^\\.\\,\\da-zA-Z×\\*])(\\d+(\\.?[0-9]*))(\\s*)(-|:)(\\s*)(\\d+(\\.?[0-9]*))(?=[^a-zA-Z0-9\\.\\,])");
        ratioReg = Pattern.compile("(?<=[^\\.\\,\\da-zA-Z×\\*])(\\d+)(\\s*)(-|:)(\\s*)(\\d+)(?=[^a-zA-Z0-9\\.\\,])");

        twoNumberReg = Pattern.compile("2个");

        // 浮点数字
        floatdigitalReg = Pattern.compile("-?(\\d+)(\\.\\d+)?");
        floatdigitalSpecialReg = Pattern.compile("(?<=(FM))(\\d+)(\\.\\d+)?");
        singdigitalReg = Pattern.compile("^(\\d+)$");
        intdigitalReg = Pattern.compile("-?(\\d+)(\\.\\d+)?");
        numberInSentenceReg = Pattern.compile("(?<=\\W)\\d+(?=\\W)");
        allDigitalReg = Pattern.compile("([\\s\\S]*)");
        multiArithmeticNumberReg = Pattern.compile(
                "(?<=[^\\.\\,\\da-zA-Z])(\\(*\\s?(\\d+(\\.\\d+)?)\\s?\\)*)((\\s?[\\+\\-±\\*×÷\\/%=≠≈<≤>≥]\\s?\\(*\\s?(\\d+(\\.\\d+)?)\\s?\\)*)+)(?=[^a-zA-Z0-9\\.\\,])");
        multiRightArithmeticNumberReg = Pattern.compile(
                "(?<=[^\\.\\,\\da-zA-Z])(\\(*\\s?(\\d+(\\.\\d+)?)\\s?\\)*)((\\s?[\\+\\-±\\*×÷\\/%=≠≈<≤>≥]\\s?\\(*\\s?(\\d+(\\.\\d+)?)\\s?\\)*)+)(?=(乘|乘以|除|除以|加|减|等于))");
        arithmeticNumberReg = Pattern.compile(
                "(?<=\\W)(\\{*\\[*\\(*\\s?((\\d+(\\.\\d+)?)|[a-zA-Z])\\s?\\)*\\]*\\}*(\\s?[\\+\\-±\\*×÷\\/%=≠≈<≤>≥]\\s?\\{*\\[*\\(*\\s?((\\d+(\\.\\d+)?)|[a-zA-Z])\\s?\\)*\\]*\\}*)+)(?=\\W)");
        powerFunctionNumberReg = Pattern
                .compile("(?<=[^\\.\\,\\da-zA-Z])(\\d+)(\\^)(\\d+)(?=[加减乘除小大等约不\\+\\-±\\*×÷\\/%=≠≈<≤>≥])");
        rangeNumberReg = Pattern.compile("(?<=\\W)(\\-?\\d+(\\.\\d*)?)\\s?([–~])\\s?(\\-?\\d+(\\.\\d*)?)\\s?(?=\\W)");
        rangeNumberBracketsReg = Pattern.compile("(?<=(\\[))(\\-?\\d+)(\\.\\d*)?\\s?,\\s?(\\-?\\d+)(\\.\\d*)?\\s?(?=(\\]))");
        rangeNumberWithLogoReg = Pattern.compile("(?<=\\W)(\\-?\\d+)(\\.\\d*)?\\s?(~|-)\\s?(\\-?\\d+)(\\.\\d*)?\\s?(?=[月|级|日|年])");
        numberLetterComposedReg = Pattern.compile("(?<=\\W)(\\d+)([a-zA-Z0-9]*)([a-zA-Z]+)([a-zA-Z0-9]*)(\\d+)(?=\\W)");
        numberLetterStartComposedReg = Pattern.compile("(?<=\\W)([a-zA-Z]+)([a-zA-Z0-9]*)([a-zA-Z]+)([a-zA-Z0-9]*)(\\d+)(?=\\W)");
        numberLetterStartNumEndplusComposedReg = Pattern.compile("([a-zA-Z]+)([a-zA-Z0-9/]*)(\\-|-)([0-9]*)(\\d+)");
        numberLetterStartdigitalendComposedReg = Pattern.compile("(?<=\\W)([a-zA-Z]+)(\\d+)(?=\\W)");
        numberLetterEndComposedReg = Pattern.compile("(?<=\\W)([a-zA-Z]+)([a-zA-Z0-9]*)([0-9]+)([a-zA-Z0-9]*)([a-zA-Z]+)(?=\\W)");
        numberSymbolEndComposedReg = Pattern.compile("(?<=\\W)([#]+)([0-9]+)([0-9#]*)(?=\\W)");

        fractionNumberReg = Pattern.compile("(?<=\\W)(-?\\d+(\\.\\d*)?)\\s?/\\s?(\\d+(\\.\\d*)?)(?=\\W)");
        expresstionReg = Pattern.compile(
                "(\\d+(\\.\\d+)?)(\\s*)(\\+|-|\\*|×|÷|\\/)(\\s*)(\\d+(\\.\\d+)?)(\\D{0,4})(\\=|≈|≤|≥|结果|等于)(\\s*)(\\d+)");
        expresstionXReg = Pattern.compile(
                "(\\d+(\\.\\d+)?)(\\s*)(\\+|-|\\*|×|÷|\\/|:|：)(\\d+(\\.\\d+)?)(\\D{0,4})(\\=|≈|≤|≥|等于|结果)");

        numbersWithAdditionSeparatorsReg = new HashMap<>();
        // A zero followed by digits and 分; the character before the zero must not be a dot, comma
        // or digit.
        numbersWithAdditionSeparatorsReg.put("量词二零", Pattern.compile("(?<=[^\\.\\,\\d])零(\\d+)(分)"));
        // Digit groups joined by spaces, hyphens or parentheses after a letter and a hyphen or
        // colon, as in T-123-123-123; the letter stays outside the match.
        numbersWithAdditionSeparatorsReg.put("T-123-123-123", Pattern.compile(
                "(?<=[A-Za-z])[-|:](\\(?\\d+\\)?)((\\s|-|\\s\\(|-\\(|\\(|\\s\\)|-\\)|\\))(\\d+))+\\)?(?=\\W)"));
        // Phone-like groups with an optional plus sign, where each group after the first has three
        // or more digits.
        numbersWithAdditionSeparatorsReg.put("+(123)-123-123", Pattern.compile(
                "(?<=[^\\.\\,\\;\\d])\\+?(\\(?\\d+\\)?)((\\s|-|\\s\\(|-\\(|\\(|\\s\\)|-\\)|\\))(\\d){3,})+\\)?(?=[^0-9\\.\\,])"));
        // Three hyphen-joined digit runs and an extension after 转, e.g. 400-669-1017转2; groups 1
        // to 4 hold the four runs.
        numbersWithAdditionSeparatorsReg.put("400-669-1017转2", Pattern.compile("(\\d+)-(\\d+)-(\\d+)转(\\d+)"));
        // The two-run form with an extension; groups 1 to 3 hold the runs.
        numbersWithAdditionSeparatorsReg.put("400-669转2", Pattern.compile("(\\d+)-(\\d+)转(\\d+)"));
        // 号码 plus up to two non-digits in group 1, then three hyphen-joined digit runs in groups 2
        // to 4.
        numbersWithAdditionSeparatorsReg.put("号码", Pattern.compile("(号码\\D{0,2})(\\d+)-(\\d+)-(\\d+)"));
        // 波音 plus up to two non-digits in group 1, then two hyphen-joined runs such as 737-800 in
        // groups 2 and 3.
        numbersWithAdditionSeparatorsReg.put("波音", Pattern.compile("(波音\\D{0,2})(\\d+)-(\\d+)"));
        // Digits right after a letter and followed by a character that is not a letter, digit,
        // underscore or hyphen.
        numbersWithAdditionSeparatorsReg.put("T23", Pattern.compile("(?<=[A-Za-z])(\\d+)(?=[^a-zA-Z0-9_\\-])"));
        // Three or more digits after a calling word, allowing up to three words and "on" in
        // between.
        numbersWithAdditionSeparatorsReg.put("call 999", Pattern.compile(
                "(?<=\\W)(dial|call|Call|CALL|calling|Calling|CALLING|code)\\s(([A-Za-z]+\\s){0,3}on\\s)?(\\d{3,})(?=\\W)"));
        // Four dot-separated groups of one to three digits, such as 192.168.1.1.
        numbersWithAdditionSeparatorsReg.put("computerID",
                Pattern.compile("(?<=\\W)\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(?=\\W)"));
        // A decimal with optional thousands groups, e.g. 1,234.01.
        numbersWithAdditionSeparatorsReg.put("123.01", Pattern.compile("(?<=\\W)(\\d{1,3}(,\\d{3})*(\\.\\d+))(?=\\W)"));
        // A hyphen range before 分钟, 趟, 度, 日, 克 or 种, e.g. 3-5分钟; separateSpecialNumbers turns the
        // hyphen into 到.
        numbersWithAdditionSeparatorsReg.put("分钟", Pattern.compile(
                "(?<=[^×\\*.,\\d])(\\d+)(\\s*)-(\\s*)(\\d+)(分钟|趟|度|日|克|种)"));
        // Two or more digits after a phone-related word; the lookahead refuses a following digit,
        // underscore, hyphen or 个, so only a complete digit run is taken.
        numbersWithAdditionSeparatorsReg.put("电话", Pattern.compile(
                "(电话|报警|邮编|短信给|呼叫|找到|请拨|电话是|尾号|Tel|代码为|打电话给|区号是)\\s?(\\d{2,})(?=[^0-9_\\-个])"));
        // Phone groups preceded by punctuation, a digit or a CJK character in the range 一-龥.
        numbersWithAdditionSeparatorsReg.put("电话+(123)-123-123", Pattern.compile(
                "(?<=[\\.\\,\\:\\;\\d一-龥])\\+?(\\(?\\d+\\)?)((\\s|-|\\s\\(|-\\(|\\(|\\s\\)|-\\)|\\))(\\d+))+\\)?(?=\\W)"));
        // 第, a number in group 1 and a measure word in group 2; the match includes 第, so
        // separateQuantifierDiSpecialNumbers writes it back in front.
        numbersWithAdditionSeparatorsReg.put("量词二第", Pattern.compile(
                "(?<=[^\\.\\,\\d])第(\\d+)(趟|粒|个|日|天|朵|篇户|次|瓶|份|倍|双|遍|只|箱|辆|杯|棵|卷|堆|任)"));
        // A number in group 1 followed in group 2 by 月, an operator or one of the listed words;
        // these numbers go to readAlgorismAsEr with flag 0.
        numbersWithAdditionSeparatorsReg.put("量词二", Pattern.compile(
                "(?<=[^\\.\\,\\d])(\\d+)(月|减|加|乘|除|等于|\\+|=|\\*|±|×|次方|分之|次元|之间|副词|楼)"));
        // A number in group 1 followed in group 2 by a unit or measure word; these numbers go to
        // readAlgorismAsEr with LIANG_FLAG.
        numbersWithAdditionSeparatorsReg.put("量词两", Pattern.compile(
                "(?<=[^\\.\\,\\d])(\\d+)(分钟|趟|粒|个|日|小时|分|秒|米|寸|纳米|微米|厘米|分米|千米|公里|吨|公斤|千克|斤|克|磅|盎司|摩尔|毫升|升|赫兹|戈瑞|分贝|比特|字节|千伏|平方米|立方米|平方|立方|摄氏度|岁|根|亿|页|块|颗|度|天|种|台|亩|户|次|瓶|份|倍|双|遍|只|箱|辆|杯|棵|卷|堆|周年|海里|毫安|厘米|朵|篇|公顷|减|加|乘|除|等于|卡路里|千卡路里|千卡卡路里|千卡|港元|泰铢|印度卢比|俄罗斯卢布|越南盾|澳门元|角|勺|英寸|公克|毫米|届|万|英里|公分|英尺|毫克|柬埔寨瑞尔|澳元|部手机)"));
        // A range with optional decimal parts joined by ~ or -, in group 1, followed by the same
        // unit list plus 级, 任 and 元.
        numbersWithAdditionSeparatorsReg.put("量词范围两", Pattern.compile(
                "(?<=[^\\.\\,\\d×\\*])(\\d+(\\.?[0-9]*)\\s?(-|~)\\s?\\d+(\\.?[0-9]*)\\s?)(分钟|趟|粒|个|日|小时|分|秒|米|寸|纳米|微米|厘米|分米|千米|公里|吨|公斤|千克|斤|克|磅|盎司|摩尔|毫升|升|赫兹|戈瑞|分贝|比特|字节|千伏|平方米|立方米|平方|立方|摄氏度|岁|根|亿|页|块|颗|度|天|种|台|亩|户|次|瓶|份|倍|双|遍|只|箱|辆|杯|棵|卷|堆|周年|海里|毫安|厘米|朵|篇|公顷|减|加|乘|除|等于|卡路里|千卡路里|千卡卡路里|千卡|港元|泰铢|印度卢比|俄罗斯卢布|越南盾|澳门元|角|勺|英寸|公克|毫米|届|万|英里|公分|英尺|毫克|柬埔寨瑞尔|澳元|级|任|元)"));
        // A whole-number range followed by 月 or 人.
        numbersWithAdditionSeparatorsReg.put("量词范围二", Pattern.compile(
                "(?<=[^\\.\\,\\d])(\\d+\\s?(-|~)\\s?\\d+\\s?)(月|人)"));
        // Digits before 年 when the character before them is in the lookbehind class; 年 is a
        // lookahead and stays in the text.
        numbersWithAdditionSeparatorsReg.put("历经年", Pattern.compile(
                "(?<=[历经|在位|花了|过了|第])(\\d+)\\s?(?=[年])"));
        // Digits before 年, e.g. 2021年; verbalizeYearNumbers reads group 1 digit by digit and
        // writes 年 back.
        numbersWithAdditionSeparatorsReg.put("年月", Pattern.compile("(\\d+)\\s*?年"));
        // Two numbers joined by a dot right before 交稿, e.g. 11.5交稿; 交稿 is a lookahead and stays.
        numbersWithAdditionSeparatorsReg.put("11月", Pattern.compile("(\\d+)\\s*?\\.\\s*?(\\d+)(?=(交稿))"));
        // Digits before 日.
        numbersWithAdditionSeparatorsReg.put("11日", Pattern.compile("(\\d+)\\s*?日"));
        // A hyphen or en dash, after an optional space, that follows 年, 月, 日 or 号.
        numbersWithAdditionSeparatorsReg.put("年-", Pattern.compile("(?<=[年|月|日|号])\\s?[-–]"));
        // A ~ or - between two runs of two to four CJK characters, refused when it is one of a
        // doubled separator.
        numbersWithAdditionSeparatorsReg.put("上海~北京", Pattern.compile("(?<![-~])(?<=[\u4E00-\u9FA5]{2,4}\\s?)[-~](?=\\s?[\u4E00-\u9FA5]{2,4})(?![-~])"));
        // A two-character number starting with 0 before 年, 分 or 秒, e.g. 05年.
        numbersWithAdditionSeparatorsReg.put("零年", Pattern.compile("(?<=[^\\.\\,\\d])(0[0-9])(年|分|秒)"));
        // Ten or more digits starting with 0, bounded by non-number characters.
        numbersWithAdditionSeparatorsReg.put("10位", Pattern.compile("(?<=[^\\.\\,\\d])(0[0-9]{9,})(?=[^0-9\\.\\,])"));
        // Fourteen or more digits with an optional trailing X or x.
        numbersWithAdditionSeparatorsReg.put("IDCard",
                Pattern.compile("(?<=[^\\.\\,\\da-zA-Z])([0-9]{14,})[Xx]?(?=[^a-zA-Z0-9\\.\\,])"));
        // 12306 followed by 应用.
        numbersWithAdditionSeparatorsReg.put("12306", Pattern.compile("(?<=[^\\.\\,\\da-zA-Z])(12306)应用(?=[^a-zA-Z0-9\\.\\,])"));
        // Two numbers joined by 比.
        numbersWithAdditionSeparatorsReg.put("比分", Pattern.compile("(?<=[^\\.\\,\\da-zA-Z])([0-9]+)比([0-9]+)(?=[^a-zA-Z0-9\\.\\,])"));
        // A sports or ratio keyword in group 1, up to 20 non-digits in group 2, then two numbers
        // in groups 3 and 4 joined by -, :, ∶ or /; replaceScore keeps groups 1 and 2 as written.
        numbersWithAdditionSeparatorsReg.put("比值", Pattern
                .compile("(比分|比赛|分数|比重|比值|拉齐奥|米兰|利物浦|切尔西|赛季|英超|比例|小组赛|宽屏|男篮|场|皇马|巴萨|VS|vs)(\\D{0,20})([0-9]+)[\\-:∶/]([0-9]+)"));
        // One or more pairs of up to three digits joined by a hyphen or colon, each optionally
        // followed by 、, when one of the listed words comes within 20 non-digits after; the
        // lookbehind refuses a hyphen, digit, letter, dot or colon before the first pair.
        numbersWithAdditionSeparatorsReg.put("多个比值", Pattern.compile(
                "(?<![-0-9a-zA-Z.:∶])(([0-9]\\d{0,2})[\\-:：∶]([0-9]\\d{0,2})[、]?)+(?=(\\D{0,20}(拉齐奥|米兰|切尔西|利物浦|赛季|英超|击溃|皇马|巴萨|优势|力克|不敌|小组赛|战胜|领先|赢|长宽|比例|逆转|胜|败|战平|宽屏|直落|拱手称臣|拔得头筹|回敬)))"));
        // Everything from 找到 to 确认呼叫吗？ as one match; replaceTele reads every digit inside it.
        numbersWithAdditionSeparatorsReg.put("tele", Pattern.compile("找到.*([0-9]+).*确认呼叫吗？"));
        // Digits after 已为您找到多个 or 尾号是.
        numbersWithAdditionSeparatorsReg.put("tel1", Pattern.compile("(已为您找到多个|尾号是)([0-9]+)"));
        // Tel in three spellings, an optional tab and colon, then digits in group 3.
        numbersWithAdditionSeparatorsReg.put("tel",
                Pattern.compile("(?<=[^\\.\\,\\da-zA-Z])(Tel|tel|TEL)(\\t?:?\\t?)([0-9]+)(?=[^a-zA-Z0-9\\.\\,])"));
        // Digits with one or more comma groups, e.g. 1,234,567; replaceDotNumber removes the
        // commas before reading.
        numbersWithAdditionSeparatorsReg.put("dotNumber",
                Pattern.compile("(?<=[^\\.\\,\\da-zA-Z])([0-9]+(,[0-9]+)+)(?=[^a-zA-Z0-9\\.\\,])"));
        // A range whose second bound repeats the unit 平, 居 or 号; in 80平-100平 the match is 平-100平,
        // and replaceRangeUnit turns its separator into 到.
        numbersWithAdditionSeparatorsReg.put("rangeUnit", Pattern.compile("((平\\s*[-~\\-]\\s*[0-9]+平)|(居\\s*[-~\\-]\\s*[0-9]+居)"
                + "|(号\\s*[-~\\-]\\s*[0-9]+号))"));
        // A temperature range with both bounds marked 度, e.g. -5度~10度; group 2 holds the first
        // bound with its sign, group 3 the second.
        numbersWithAdditionSeparatorsReg.put("rangeDegree", Pattern.compile("((-?[0-9]+)度\\s*[-~\\-]\\s*([0-9]+)度)"));
        // A whole line with 给, then 114, 119, 120, 110 or five or more digits, then within five
        // non-digits a messaging or calling phrase; group 1 is the prefix, group 2 the number,
        // group 3 the rest.
        numbersWithAdditionSeparatorsReg.put("onlyNumberForTeleRight",
                Pattern.compile("^(.*给[^0-9]*)(114|119|120|110|[0-9]{5,})([^0-9]{0,5}(发短信|打电话|发送|的短信内容).*)"));
        // A whole line with a contact keyword, at most three non-digits, then 114, 119, 120, 110
        // or three or more digits; group 1 is the prefix, group 3 the number, group 4 the rest,
        // which must start with a non-digit, so a number ending the line is not matched.
        numbersWithAdditionSeparatorsReg.put("onlyNumberForTeleLeft", Pattern
                .compile("^(.*(手机|语音|移动为|发短信|打电话|拨打|号码|电话号码|拨|邮政区码|热线|尾号为|qq号是|联系方式是|邮编是|单元|交管|邮编为|移动|@)[^0-9]{0,3})(114|119|120|110|[0-9]{3,})([^0-9].*)"));
        // Two emergency numbers joined by 和 or a comma, followed within 20 CJK characters by 赶到.
        numbersWithAdditionSeparatorsReg.put("tele110", Pattern
                .compile("(?<=[^0-9.\\-—:])(114|119|120|110|911)(和|，|,)(114|119|120|110|911)(?=[\u4E00-\u9FA5]{0,20}" + "(?=赶到))"));
        // A whole line with 正在呼叫 or 秒后呼叫, then the first digit run after it; group 1 is the
        // prefix, group 4 the number, group 5 the rest.
        numbersWithAdditionSeparatorsReg.put("onlyNumberForTeleUsual",
                Pattern.compile("^(.*(正在呼叫|秒后呼叫)([^0-9]*))([0-9]+)([^0-9]*.*)"));
        // An interval of signed integers or ∞ in brackets or parentheses, e.g. (-1,2].
        numbersWithAdditionSeparatorsReg
                .put("IntervalRange", Pattern.compile("(\\[|\\()([-\\+]?(\\d+|∞),[-\\+]?(\\d+|∞))(\\]|\\))"));
        // Digits followed by @, 取意, 购物平台 or 手机助手.
        numbersWithAdditionSeparatorsReg.put("578465848@",
                Pattern.compile("(?<=\\W)(\\d+)(?=(@|取意|购物平台|手机助手))"));
        numbersWithAdditionSeparatorsReg.put("@qq", Pattern.compile("(?<=(@))([a-zA-Z]+)\\s?(\\.)"));
        // A season range such as 2019-2020 before 赛季; 赛季 is a lookahead and stays.
        numbersWithAdditionSeparatorsReg
                .put("赛季", Pattern.compile("([0-9]{1,}\\s?[-~/]\\s?[0-9]{1,})(?=(赛季))"));
        // A single number before 赛季.
        numbersWithAdditionSeparatorsReg.put("赛季one", Pattern.compile("([0-9]{1,})\\s?(?=(赛季))"));
        // A weight ending in G after 重量是 or 黄金, not followed by a letter.
        numbersWithAdditionSeparatorsReg.put("unitKilogram",
                Pattern.compile("(?<=(重量是|黄金))([0-9]+(\\.[0-9]+)*G)(?=[^a-zA-Z])"));
        // A year of two to four digits and a month after 出版于, joined by -, — or ~.
        numbersWithAdditionSeparatorsReg
                .put("yearPublish", Pattern.compile("(?<=(出版于))([0-9]{2,4})[\\-—~]([0-9]{1,2})(?=[^0-9\\-—~])"));
        // Month and day joined by a dot after 生日是, e.g. 3.15; months 1 to 12 and days 1 to 31,
        // each with an optional leading 0.
        numbersWithAdditionSeparatorsReg
                .put("birthdayPattern", Pattern.compile("(?<=(生日是))(0?[1-9]|1[0-2])[.](0?[1-9]|[1-2][0-9]|3[0-1])(?=[^0-9\\-—~\\.])"));
        // Width and height joined by a lowercase x after 分辨率为.
        numbersWithAdditionSeparatorsReg.put("resolution",
                Pattern.compile("(?<=(分辨率为))([0-9]+)[x]([0-9]+)(?=[^0-9\\-—~\\.])"));

        // Two years of three or four digits with a parenthesised note ending in 年 and an en dash
        // between them.
        numbersWithAdditionSeparatorsReg
                .put("yearRound",
                        Pattern.compile("(?<=[^0-9\\-—~\\.])([0-9]{3,4})(\\(.*年\\)–)([0-9]{3,4})(?=[^0-9\\-—~\\.])"));
        // Capital letter and slash pairs right after a CJK character, e.g. A/B/.
        numbersWithAdditionSeparatorsReg.put("slash", Pattern.compile("(?<=[\u4E00-\u9FA5])([A-Z]/)+"));
        // +86 after a CJK character or an opening parenthesis.
        numbersWithAdditionSeparatorsReg.put("+86", Pattern.compile("(?<=[\u4E00-\u9FA5\\(])(\\+86)"));
        // Two or more digits, dots or middle dots, followed within ten non-digits by one of the
        // listed words.
        numbersWithAdditionSeparatorsReg
                .put("幺节", Pattern.compile("([0-9.·]{2,})(?=(\\D{0,10}(取意|版|专案组|购物|奇迹|班机|平台|影视|手机|[^年春]节|部队|黄金周|国道|省道|县道|乡道|专用公路|线|狂欢|事件|事故|事变|晚会|级|同城|震后|邮箱|战争|京东|速运|淘宝|天猫)))"));
        // The same kind of digit run followed directly by 团.
        numbersWithAdditionSeparatorsReg.put("幺节near", Pattern.compile("([0-9.·]{2,})(?=(团))"));
        // One of the listed words in group 1, up to three non-digits in group 2, and the digit run
        // in group 3.
        numbersWithAdditionSeparatorsReg
                .put("幺节before", Pattern
                        .compile("(速运|淘宝|天猫|京东|不吐不快|专案组|药|购物|平台|影视|部队|黄金周|国道|账号|省道|县道|乡道|专用公路|线|狂欢|事件|事故|事变|晚会|同城|震后|邮箱|交稿|战争|移动)(\\D{0,3})([0-9.·]{2,})"));
        // Major.minor followed within 20 non-digits by 开发 or 版本; replaceSingleNumberDot reads the
        // major part as a number and the minor part digit by digit.
        numbersWithAdditionSeparatorsReg
                .put("版本号", Pattern.compile("([0-9]{1,})\\.([0-9]{1,})(?=(\\D{0,20}(开发|版本)))"));
        // A digit run followed within 20 non-digits by one of the listed words, refused when 分
        // comes right after that word.
        numbersWithAdditionSeparatorsReg
                .put("yi节", Pattern.compile("([0-9.·]{2,})(?=(\\D{0,20}(内地|HMS|HDC|战争|应顺|辉煌|游戏|录取|开幕|大会)(?!分)))"));
        // A digit run followed by 、 and then one of the listed words.
        numbersWithAdditionSeparatorsReg.put("yi节、", Pattern
                .compile("([0-9.·]{2,})(?=(、\\D{0,20}(京东|折|年|应顺|战争|辉煌|游戏|录取|开幕|大会|第一)))"));
        // Two years of three or four digits joined by ~, ～, 和, 至 or -, with 年 within 20 non-digits
        // after.
        numbersWithAdditionSeparatorsReg.put("yearRange",
                Pattern.compile("(\\d{3,4})\\s?(~|～|和|至|-)\\s?(\\d{3,4})(?=(\\D{0,20}[年]))"));
        // Two day numbers after 月 joined the same way.
        numbersWithAdditionSeparatorsReg.put("dayRange",
                Pattern.compile("(?<=[月])(\\d{1,2})\\s?(~|～|和|至|-)\\s?(\\d{1,2})"));
        // A slash and a day number after 月, refused when 日 follows.
        numbersWithAdditionSeparatorsReg.put("month", Pattern.compile("(?<=[月])(/\\d{1,2})(?![日])"));
        // Digits and dots after a character in the lookbehind class and up to two non-digits.
        numbersWithAdditionSeparatorsReg
                .put("年节", Pattern.compile("(?<=[走过|超过]\\D{0,2})([0-9.]{2,})"));
        // Digits and dots followed within five non-digits by one of the listed words.
        numbersWithAdditionSeparatorsReg
                .put("大小年", Pattern.compile("([0-9\\.]{1,})(?=\\D{0,5}(市民|小时|年期|年前|一挥|多年|省|代码|开尔文))"));
        // Digits followed by 家, with at most one character between.
        numbersWithAdditionSeparatorsReg.put("大小", Pattern.compile("([0-9]{1,})(?=\\D{0,1}(家))"));
        // Two or more year numbers, each followed by 年 and one more non-digit.
        numbersWithAdditionSeparatorsReg.put("连续多个年", Pattern.compile("([0-9]{1,}年\\D){2,}"));
        // Digits and dots after a character in the lookbehind class, followed within 20 non-digits
        // by 年.
        numbersWithAdditionSeparatorsReg
                .put("第大小年", Pattern.compile("(?<=[第|攒了|近])([0-9.]{2,})(?=(\\D{0,20}年))"));

        // A range with optional signs and decimal parts joined by ~, ～ or -; (?<!\d) keeps it from
        // starting inside a longer number. The lookahead needs a unit right after it: one
        // character from the set written as Unicode escapes, or one of the listed words, where
        // [一-龥]?里 and [一-龥]?米 allow one CJK character before 里 or 米.
        numbersWithAdditionSeparatorsReg.put("range",
                Pattern.compile("(?<!\\d)[+-]?\\d+(\\.\\d+)?[~～\\-][+-]?\\d+(\\.\\d+)?\\s?"
                        + "(?=[\u74f6\u5ea6\u4e32\u4e8b\u518c\u4e18\u4e58\u4e0b\u4e08\u4e1d\u4e24\u4e3e\u5177\u7f8e\u5305\u5398\u5200\u5206\u5217\u5219\u5242\u526f\u4e9b\u531d\u961f\u964c\u9654\u90e8\u51fa\u4e2a"
                        + "\u4ecb\u4ee4\u4efd\u4f19\u4ef6\u4efb\u500d\u510b\u5356\u4ea9\u8bb0\u53cc\u53d1\u53e0\u8282\u830e\u839b\u836e\u843d\u84ec\u8538\u5de1\u8fc7\u8fdb\u901a\u9020\u904d\u9053\u906d\u5bf9"
                        + "\u5c0a\u5934\u5957\u5f13\u5f15\u5f20\u5f2f\u5f00\u5e84\u5e8a\u5ea7\u5eb9\u5e16\u5e27\u5e2d\u5e38\u5e45\u5e62\u53e3\u53e5\u53f7\u53f0\u53ea\u540a\u5408\u540d\u5428\u5ea6\u5473\u54cd"
                        + "\u9a91\u95e8\u95f4\u9615\u5b97\u5ba2\u5bb6\u5f6a\u5c42\u5c3e\u5c4a\u58f0\u624e\u6253\u6263\u628a\u629b\u6279\u6294\u62b1\u62e8\u62c5\u62c9\u62ac\u62c3\u6302\u6311\u633a\u6346\u63ac"
                        + "\u6392\u6367\u6390\u642d\u63d0\u63e1\u644a\u645e\u6487\u64ae\u6c6a\u6cd3\u6ce1\u6ce8\u6d54\u6d3e\u6e7e\u6e9c\u6ee9\u6ef4\u7ea7\u7eb8\u7ebf\u7ec4\u7ede\u7edf\u7efa\u7efc\u7f15\u7f17"
                        + "\u573a\u5757\u575b\u579b\u5835\u5806\u5802\u5854\u58a9\u56de\u56e2\u56f4\u5708\u5b54\u8d34\u70b9\u714e\u719f\u8f66\u8f6e\u8f6c\u8f7d\u8f86\u6599\u5377\u622a\u6237\u623f\u6240\u6247"
                        + "\u7089\u70b7\u89c9\u65a4\u7b14\u672c\u6735\u6746\u675f\u6761\u676f\u679a\u679d\u67c4\u680b\u67b6\u6839\u6844\u6883\u6837\u682a\u6869\u68ad\u6876\u68f5\u6980\u69fd\u728b\u723f\u7247"
                        + "\u6b47\u624b\u62f3\u6bb5\u6c93\u73ed\u6587\u66f2\u66ff\u80a1\u80a9\u812c\u8154\u652f\u6b65\u6b66\u74e3\u79d2\u79e9\u949f\u94b1\u94e2\u950a\u94fa\u9524\u952d\u9531\u7ae0\u76c6\u76cf"
                        + "\u76d8\u7709\u773c\u77f3\u7801\u7823\u7897\u78f4\u7968\u7f57\u7548\u756a\u7a9d\u8054\u7f36\u8026\u7c92\u7d22\u7d2f\u7dc9"
                        + "\u822c\u8258\u7aff\u7b65\u7b52\u7b79\u7ba1\u7bc7\u7bb1\u7c07\u89d2\u91cd\u8eab\u8eaf\u9172\u8d77\u8d9f\u9762\u9996\u9879\u9886\u9876\u9897\u9877\u88ad\u7fa4\u888b\u9875\u6862"
                        + "\u5929\u6708\u65e5\u65f6\u5206\u79d2\u4eba\u81f3\u5143\u5341\u767e\u5343\u4e07\u4ebf\u591a\u6b21\u96c6\u4f4d\u2103\u5c81\u4f59\u91cc\u7c73\u514b\u7fbd\u5904\u80dc\u8d1f\u5e73\u5f3a\u519b\u5e08\u65c5\u8425\u884c\u79d2\u5206\u5b57\u79cd]"
                        + "|世纪|小时|公斤|千克|盎司|[一-龥]?里|[一-龥]?米)"));
        // A separator followed by one or two CJK characters and then a unit from a similar escaped
        // set or word list, for a range whose second bound is written in Chinese characters.
        numbersWithAdditionSeparatorsReg
                .put("到", Pattern.compile("[~～\\-]\\s?([一-龥]){1,2}"
                        + "(?=([\u74f6\u5ea6\u4e32\u4e8b\u518c\u4e18\u4e58\u4e0b\u4e08\u4e1d\u4e24\u4e3e\u5177\u7f8e\u5305\u5398\u5200\u5206\u5217\u5219\u5242\u526f\u4e9b\u531d\u961f\u964c\u9654\u90e8\u51fa\u4e2a"
                        + "\u4ecb\u4ee4\u4efd\u4f19\u4ef6\u4efb\u500d\u510b\u5356\u4ea9\u8bb0\u53cc\u53d1\u53e0\u8282\u830e\u839b\u836e\u843d\u84ec\u8538\u5de1\u8fc7\u8fdb\u901a\u9020\u904d\u9053\u906d\u5bf9"
                        + "\u5c0a\u5934\u5957\u5f13\u5f15\u5f20\u5f2f\u5f00\u5e84\u5e8a\u5ea7\u5eb9\u5e16\u5e27\u5e2d\u5e38\u5e45\u5e62\u53e3\u53e5\u53f7\u53f0\u53ea\u540a\u5408\u540d\u5428\u5ea6\u5473\u54cd"
                        + "\u9a91\u95e8\u95f4\u9615\u5b97\u5ba2\u5bb6\u5f6a\u5c42\u5c3e\u5c4a\u58f0\u624e\u6253\u6263\u628a\u629b\u6279\u6294\u62b1\u62e8\u62c5\u62c9\u62ac\u62c3\u6302\u6311\u633a\u6346\u63ac"
                        + "\u6392\u6367\u6390\u642d\u63d0\u63e1\u644a\u645e\u6487\u64ae\u6c6a\u6cd3\u6ce1\u6ce8\u6d54\u6d3e\u6e7e\u6e9c\u6ee9\u6ef4\u7ea7\u7eb8\u7ebf\u7ec4\u7ede\u7edf\u7efa\u7efc\u7f15\u7f17"
                        + "\u573a\u5757\u575b\u579b\u5835\u5806\u5802\u5854\u58a9\u56de\u56e2\u56f4\u5708\u5b54\u8d34\u70b9\u714e\u719f\u8f66\u8f6e\u8f6c\u8f7d\u8f86\u6599\u5377\u622a\u6237\u623f\u6240\u6247"
                        + "\u7089\u70b7\u89c9\u65a4\u7b14\u672c\u6735\u6746\u675f\u6761\u676f\u679a\u679d\u67c4\u680b\u67b6\u6839\u6844\u6883\u6837\u682a\u6869\u68ad\u6876\u68f5\u6980\u69fd\u728b\u723f\u7247"
                        + "\u6b47\u624b\u62f3\u6bb5\u6c93\u73ed\u6587\u66f2\u66ff\u80a1\u80a9\u812c\u8154\u652f\u6b65\u6b66\u74e3\u79d2\u79e9\u949f\u94b1\u94e2\u950a\u94fa\u9524\u952d\u9531\u7ae0\u76c6\u76cf"
                        + "\u76d8\u7709\u773c\u77f3\u7801\u7823\u7897\u78f4\u7968\u7f57\u7548\u756a\u7a9d\u8054\u7f36\u8026\u7c92\u7d22\u7d2f\u7dc9"
                        + "\u5341\u767e\u5343\u4e07\u4ebf\u822c\u8258\u7aff\u7b65\u7b52\u7b79\u7ba1\u7bc7\u7bb1\u7c07\u89d2\u91cd\u8eab\u8eaf\u9172\u8d77\u8d9f\u9762\u9996\u9879\u9886\u9876\u9897\u9877\u88ad\u7fa4\u888b\u9875\u6862"
                        + "\u5929\u5e74\u6708\u65e5\u65f6\u5206\u79d2\u4eba\u5e73\u33a1\u6876\u4ea9\u5428\u5b57\u79cd]"
                        + "|小时|分钟|秒钟|公斤|千克|盎司|[一-龥]?里|[一-龥]?米))"));
        // A slash followed by a unit from a similar escaped set or word list.
        numbersWithAdditionSeparatorsReg.put("每", Pattern.compile("/\\s?(?=([\u74f6\u5ea6\u4e32\u4e8b\u518c\u4e18\u4e58\u4e0b\u4e08\u4e1d\u4e24\u4e3e\u5177\u7f8e\u5305\u5398\u5200\u5206\u5217\u5219\u5242\u526f\u4e9b\u531d\u961f\u964c\u9654\u90e8\u51fa\u4e2a"
                + "\u4ecb\u4ee4\u4efd\u4f19\u4ef6\u4efb\u500d\u510b\u5356\u4ea9\u8bb0\u53cc\u53d1\u53e0\u8282\u830e\u839b\u836e\u843d\u84ec\u8538\u5de1\u8fc7\u8fdb\u901a\u9020\u904d\u9053\u906d\u5bf9"
                + "\u5c0a\u5934\u5957\u5f13\u5f15\u5f20\u5f2f\u5f00\u5e84\u5e8a\u5ea7\u5eb9\u5e16\u5e27\u5e2d\u5e38\u5e45\u5e62\u53e3\u53e5\u53f7\u53f0\u53ea\u540a\u5408\u540d\u5428\u5ea6\u5473\u54cd"
                + "\u9a91\u95e8\u95f4\u9615\u5b97\u5ba2\u5bb6\u5f6a\u5c42\u5c3e\u5c4a\u58f0\u624e\u6253\u6263\u628a\u629b\u6279\u6294\u62b1\u62e8\u62c5\u62c9\u62ac\u62c3\u6302\u6311\u633a\u6346\u63ac"
                + "\u6392\u6367\u6390\u642d\u63d0\u63e1\u644a\u645e\u6487\u64ae\u6c6a\u6cd3\u6ce1\u6ce8\u6d54\u6d3e\u6e7e\u6e9c\u6ee9\u6ef4\u7ea7\u7eb8\u7ebf\u7ec4\u7ede\u7edf\u7efa\u7efc\u7f15\u7f17"
                + "\u573a\u5757\u575b\u579b\u5835\u5806\u5802\u5854\u58a9\u56de\u56e2\u56f4\u5708\u5b54\u8d34\u70b9\u714e\u719f\u8f66\u8f6e\u8f6c\u8f7d\u8f86\u6599\u5377\u622a\u6237\u623f\u6240\u6247"
                + "\u7089\u70b7\u89c9\u65a4\u7b14\u672c\u6735\u6746\u675f\u6761\u676f\u679a\u679d\u67c4\u680b\u67b6\u6839\u6844\u6883\u6837\u682a\u6869\u68ad\u6876\u68f5\u6980\u69fd\u728b\u723f\u7247"
                + "\u6b47\u624b\u62f3\u6bb5\u6c93\u73ed\u6587\u66f2\u66ff\u80a1\u80a9\u812c\u8154\u652f\u6b65\u6b66\u74e3\u79d2\u79e9\u949f\u94b1\u94e2\u950a\u94fa\u9524\u952d\u9531\u7ae0\u76c6\u76cf"
                + "\u76d8\u7709\u773c\u77f3\u7801\u7823\u7897\u78f4\u7968\u7f57\u7548\u756a\u7a9d\u8054\u7f36\u8026\u7c92\u7d22\u7d2f\u7dc9"
                + "\u5341\u767e\u5343\u4e07\u4ebf\u822c\u8258\u7aff\u7b65\u7b52\u7b79\u7ba1\u7bc7\u7bb1\u7c07\u89d2\u91cd\u8eab\u8eaf\u9172\u8d77\u8d9f\u9762\u9996\u9879\u9886\u9876\u9897\u9877\u88ad\u7fa4\u888b\u9875\u6862"
                + "\u5929\u5e74\u6708\u65e5\u65f6\u5206\u79d2\u4eba\u5e73\u33a1\u6876\u4ea9\u5428\u5b57\u79cd]|小时|分钟|秒钟|公斤|千克|盎司|[一-龥]?里|[一-龥]?米))"));
        // Up to four CJK characters, a slash and a letter unit that may contain 2 or 3, e.g. /m2,
        // refused when one of the listed symbols follows.
        numbersWithAdditionSeparatorsReg.put("每eng", Pattern.compile("(?!/)[\u4E00-\u9FA5]{0,4}/(?:[a-zA-Z][a-zA-Z23]*)(?![-\\w.%/~*+=#^_$])"));
        // Letters, a hyphen, digits and more letters or digits, with a CJK character within five
        // non-digits after.
        numbersWithAdditionSeparatorsReg.put("specialDigital",
                Pattern.compile("([a-zA-Z]+)(-)([0-9]+)([a-zA-Z0-9]+)(?=\\D{0,5}[\u4E00-\u9FA5])"));
        // One or two digits before 折 or 开.
        numbersWithAdditionSeparatorsReg.put("5折", Pattern.compile("([0-9]{1,2})(?=(折|开))"));
        // Digits right after 米 or 秒; group 1 is the lookbehind's own capture, so the digits are
        // group 2.
        numbersWithAdditionSeparatorsReg.put("米秒OnebyOne", Pattern.compile("(?<=(米|秒))([0-9]{1,})"));

        // An interval with optional spaces and signs, an ASCII or full-width comma, and bounds
        // that are numbers or ∞, e.g. [0,+∞).
        numbersWithAdditionSeparatorsReg.put("range[0,1]",
                Pattern.compile("(\\(|\\[)\\s?(-|\\+)?\\s?(\\d+(\\.d+)?|∞)\\s?[,，]\\s?(-|\\+)?\\s?(\\d+(\\.d+)?|∞)\\s?(\\)|\\])"));
        // A value with a plus-or-minus tolerance, e.g. 90±5.
        numbersWithAdditionSeparatorsReg.put("90±5", Pattern.compile("(\\d+(\\.d+)?)\\s?±\\s?(\\d+(\\.d+)?)"));
        // The same pattern as the 90±5 entry.
        numbersWithAdditionSeparatorsReg.put("94#汽油", Pattern.compile("(\\d+(\\.d+)?)\\s?±\\s?(\\d+(\\.d+)?)"));
        numbersWithAdditionSeparatorsReg.put("车牌", Pattern.compile(
                "(?<=[京津沪渝蒙新藏宁桂港澳黑吉辽晋冀青鲁豫苏皖浙闽赣湘鄂粤琼甘陕黔滇川使领])[\\s-]?[A-Z][A-HJ-NP-Z0-9]{4}[A-HJ-NP-Z0-9挂学警港澳领试超练](?![\\w\\-_.:/])"));
        // A plate after a province character with a capital letter and then either five digits and
        // D or F, or D or F, one letter or digit and four digits.
        numbersWithAdditionSeparatorsReg.put("匹配新能源车牌", Pattern.compile(
                "(?<=[京津沪渝蒙新藏宁桂港澳黑吉辽晋冀青鲁豫苏皖浙闽赣湘鄂粤琼甘陕黔滇川使领])[\\s-]?[A-Z](?:(?:[0-9]{5}[DF])|(?:[DF](?:[A-HJ-NP-Z0-9])[0-9]{4}))(?![\\w\\-_.:/])"));
        // Three or more letter-digit runs each followed by -, / or ~, then a last run, as in the
        // key.
        numbersWithAdditionSeparatorsReg
                .put("ISBN978-7-80195-896-9/Co15", Pattern.compile("([A-Za-z0-9]+[\\-\\/~]){3,}[A-Za-z0-9]+"));
        // Digits after 户型 or 抵; group 1 is the lookbehind's capture, so the digits are group 2.
        numbersWithAdditionSeparatorsReg.put("Room", Pattern.compile("(?<=(户型|抵))(\\d+)"));
        timeRangeReg = Pattern.compile("(\\d+(\\.\\d+)?)\\s?'(\\d+(\\.\\d+)?)\"\\s?");
        // ^ and a parenthesised binary operation right after a digit, e.g. ^(3+1) in 2^(3+1); the
        // base digit is a lookbehind and stays, and group 1 begins after the opening parenthesis.
        numbersWithAdditionSeparatorsReg.put("exp", Pattern.compile("(?<=\\d)\\s?\\^\\s?" + "\\((\\d+(\\.\\d+)?[\\+\\-\\*×÷\\/]\\d+(\\.\\d+)?\\))"));
        // An operator or parenthesis, then (, then up to eight characters ending right before 括号
        // or 次方, the words the exp and exp1 passes write.
        numbersWithAdditionSeparatorsReg.put("expBefore", Pattern.compile("[\\+\\-\\*×÷\\/\\(\\)]\\(.{0,8}(?=(括号|次方))"));
        // Up to eight characters after 括号 or 次方 that end with an operator, = or a parenthesis.
        numbersWithAdditionSeparatorsReg.put("expAfter", Pattern.compile("(?<=(括号|次方)).{0,8}[\\+\\-\\*×÷\\/=\\(\\)]"));

        // ( and up to 20 characters before 次方.
        numbersWithAdditionSeparatorsReg.put("expBefore1", Pattern.compile("\\(.{0,20}(?=(次方))"));
        // ^ after a digit and the exponent number, e.g. ^3 in 2^3; an opening parenthesis may
        // stand before the exponent.
        numbersWithAdditionSeparatorsReg.put("exp1", Pattern.compile("(?<=\\d)\\s?\\^\\s?\\(?(\\d+(\\.\\d+)?)"));
        numbersWithAdditionSeparatorsReg.put("@163", Pattern.compile("(?<=\\w)@(\\d+)\\s?"));
        // This put reuses the key IDCard, so it replaces the entry made earlier and lookups get
        // this version, which has no lookahead after the digits.
        numbersWithAdditionSeparatorsReg.put("IDCard",
                Pattern.compile("(?<=[^\\.\\,\\da-zA-Z])([0-9]{14,})[Xx]?"));
        // Letter, 2, letter between two CJK characters, e.g. B2C.
        numbersWithAdditionSeparatorsReg.put("o2o", Pattern.compile("(?<=([\u4E00-\u9FA5]))[a-zA-Z](2)[a-zA-Z](?=([\u4E00-\u9FA5]))"));
        // 数学公式解析
        expresstionRegM = Pattern
                .compile("(" + "((\\d+(\\,\\d{3})?(\\.\\d+)?)|[a-zA-Z])" + "\\s?(\\+|-|\\*|\\/|\\:)){1,}"
                        + "((\\d+(\\,\\d{3})?(\\.\\d+)?)|[a-zA-Z])" + "\\s?(\\=|≤|<|>|≥|>=|<=)\\s?(" + "((\\d+(\\,\\d{3})?(\\.\\d+)?)|[a-zA-Z])"
                        + "\\s?(\\+|-|\\*|\\/|\\:)\\s?){1,}" + "((\\d+(\\,\\d{3})?(\\.\\d+)?)|[a-zA-Z])");
        expresstionRegMEnglish = Pattern.compile("(" + "([a-zA-Z])" + "\\s?(\\+|-|\\*|\\/|\\:)){1,}" + "([a-zA-Z])"
                + "\\s?(\\=|≤|<|>|≥|>=|<=)\\s?(" + "([a-zA-Z])" + "\\s?(\\+|-|\\*|\\/|\\:)\\s?){1,}" + "([a-zA-Z])");
        expresstionRegMEnglishPlus = Pattern
                .compile("(\\=|≤|<|>|≥|>=|<=)\\s?" + "[A-Za-z]\\s?(\\+|-|\\*|\\/|\\:)\\s?" + "\\(?" + "([a-zA-Z]\\s?(\\+|-|\\*|\\/|\\:)\\s?[a-zA-Z])" + "\\)?");
        expresstionRegMEnglishPlusOne = Pattern.compile("(\\=|≤|<|>|≥|>=|<=)\\s?[A-Za-z]\\s?(\\+|-|\\*|\\/|\\:)\\s?[a-zA-Z]");
        // Digits between *#*# and #*#*; both marks are lookarounds and stay in the text.
        numbersWithAdditionSeparatorsReg.put("在拨号界面输入*#*#51668#*#*", Pattern.compile("(?<=(\\*#\\*#))(\\d+)(?=(#\\*#\\*))"));
        // A fraction after 欧联杯, e.g. 1/8; group 1 is the lookbehind's capture, so the numerator is
        // group 2 and the denominator group 3.
        numbersWithAdditionSeparatorsReg.put("欧联杯1/8淘汰赛", Pattern.compile("(?<=(欧联杯))(\\d+)\\/(\\d+)"));
        // The digit 2 before 手机 with optional spaces; group 1 holds 2 and group 2 holds 手机.
        numbersWithAdditionSeparatorsReg.put("手机|pro", Pattern.compile("(?<=[^\\d])\\s?(2)\\s?(手机)"));
        // Digits after lowercase iphone with an optional space; group 1 is the lookbehind's
        // capture, so the digits are group 2.
        numbersWithAdditionSeparatorsReg.put("iphone10", Pattern.compile("(?<=(iphone))\\s?(\\d+)"));
    }

    /**
     * True only when text is a single ASCII digit, since patternDigit is anchored; replaceTele
     * calls it once for each character.
     */
    private boolean isNumberString(String text) {
        Matcher matcher = patternDigit.matcher(text);
        if (matcher.find()) {
            return true;
        } else {
            return false;
        }
    }

    private String linkDot(Matcher matcher) {
        String res = matcher.group(0).replaceAll("\\.", "点");
        res = res.replaceAll("(.{1})", "$1 ");
        return res;
    }

    /**
     * Every character other than a letter, digit, ^ or Chinese character becomes a space, and digit
     * runs are read one by one. Then each capital gets a trailing space, and every a or A becomes " ay ".
     */
    private String numberLetterStartNumEndplusReg(Matcher matcher) {
        // The capital-letter and a/A rules below run over the whole string, digit readings
        // included. For the plate match A12345 nothing turns into a space, 12345 goes to
        // readOneByOne with flag 1, then A gains a trailing space and becomes " ay ".
        String res = matcher.group(0).replaceAll("[^a-z^A-Z^0-9\u4E00-\u9FA5]", " ");

        res = StringReplacer.replace(res, Pattern.compile("(\\d+)"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return verbalizer.readOneByOne(matcher.group(), 1);
            }
        });

        res = res.replaceAll("([A-Z])", "$1 ");
        res = res.replaceAll("(A|a)", " ay ");
        return res;
    }

    /**
     * The letters pass through unchanged and only the digits in group 2 are read one by one, so
     * A380 keeps A in front of the reading of 380.
     */
    private String numberLetterStartdigitalendComposedReg(Matcher matcher) {
        return matcher.group(1) + verbalizer.readOneByOne(matcher.group(2), 1);
    }

    /**
     * Splitting on the empty string gives one element per character, so 110 becomes "1 1 0".
     */
    private String reformatPhone(String phoneNumber) {
        return StringUtils.join(" ", phoneNumber.split(""));
    }

    /**
     * All operators become words before the brackets are removed, so (3+4)×5 gives 3加4乘5; ± is a
     * separate character, so the earlier + and - steps do not touch it.
     */
    private String replaceArithmeticSymbol(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        res = res.replaceAll("\\+", "加");
        res = res.replaceAll("\\-", "减");
        res = res.replaceAll("\\±", "加减");
        res = res.replaceAll("\\*", "乘");
        res = res.replaceAll("\\×", "乘");
        res = res.replaceAll("\\÷", "除以");
        res = res.replaceAll("\\/", "除以");
        res = res.replaceAll("\\%", "取余");
        res = res.replaceAll("\\=", "等于");
        res = res.replaceAll("\\≠", "不等于");
        res = res.replaceAll("\\≈", "约等于");
        res = res.replaceAll("\\>", "大于");
        res = res.replaceAll("\\≥", "大于等于");
        res = res.replaceAll("\\<", "小于");
        res = res.replaceAll("\\≤", "小于等于");
        res = res.replaceAll("\\(", "");
        res = res.replaceAll("\\)", "");
        res = res.replaceAll("\\[", "");
        res = res.replaceAll("\\]", "");
        res = res.replaceAll("\\{", "");
        res = res.replaceAll("\\}", "");
        return res;
    }

    /**
     * Group 1 is the lookbehind's capture, so month and day are groups 2 and 3; 3.15 after 生日是
     * becomes the reading of 3, 月, the reading of 15 and 日.
     */
    private String replaceBirthdayNumber(Matcher matcher) {
        String month = matcher.group(2);
        String day = matcher.group(3);

        return verbalizer.readAlgorism(month) + "月" + verbalizer.readAlgorism(day) + "日";
    }

    /**
     * Group 1, 波音 with what follows it, is kept; the two runs are read one by one and joined with
     * no hyphen, so 737-800 loses its dash.
     */
    private String replaceBoyinNumberSpeical(Matcher matcher) {
        return matcher.group(1) + verbalizer.readOneByOne(matcher.group(2), 1) + verbalizer
                .readOneByOne(matcher.group(3), 1);
    }

    /**
     * Like replaceYearRange but each day is read with readAlgorism; ~, ～, 、 and - become 至, while
     * 和 and 至 stay as matched.
     */
    private String replaceDayRange(Matcher matcher) {
        String firstNum = matcher.group(1);
        String secondNum = matcher.group(3);
        String spec = matcher.group(2).replaceAll("~|～|、|-", "至");
        return verbalizer.readAlgorism(firstNum) + spec + verbalizer.readAlgorism(secondNum);
    }

    /**
     * 1,234,567 becomes 1234567 before readAlgorism, so it is read as one value; the reading is
     * trimmed.
     */
    private String replaceDotNumber(Matcher matcher) {
        String res = matcher.group(0).replaceAll(",", "");
        res = verbalizer.readAlgorism(res).trim();
        return res;
    }

    /**
     * (-1,2] loses its brackets to give -1,2, the minus becomes 负 and the comma 到, ending as 负1到2;
     * a plus sign is dropped.
     */
    private String replaceExpressionIntervalRange(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        res = res.replaceAll("\\[", "");
        res = res.replaceAll("\\]", "");
        res = res.replaceAll("\\)", "");
        res = res.replaceAll("\\(", "");
        res = res.replaceAll("-", "负");
        res = res.replaceAll("\\+", "");
        res = res.replaceAll(",", "到");
        return res;
    }

    /**
     * Operators become words in a set order. ^ becomes 的 before the final pass, which finds number
     * 的 number and appends 次方, so 3^2 ends as 3的2次方. Both parentheses become 括号, and 2+3=5 gives
     * 2加3等于5.
     */
    private String replaceExpressionSymbol(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        res = res.replaceAll("\\+", "加");
        res = res.replaceAll("\\-", "减");
        res = res.replaceAll("(\\*|×)", "乘");
        res = res.replaceAll("(÷|\\/)", "除以");
        res = res.replaceAll("\\(|\\)", "括号");
        res = res.replaceAll("\\=", "等于");
        res = res.replaceAll("\\≈", "约等于");
        res = res.replaceAll("\\≤", "小于等于");
        res = res.replaceAll("\\≥", "大于等于");
        res = res.replaceAll("：", "比");
        res = res.replaceAll("\\^", "的");
        res = res.replaceAll("(a|A)", "ay");
        res = res.replaceAll(":", "比");

        res = StringReplacer.replace(res, Pattern.compile("(\\d+(\\.\\d+)?)\\s?(的)\\s?(\\d+(\\.\\d+)?)"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return matcher.group(1) + matcher.group(3) + matcher.group(4) + "次方";
            }
        });

        return res;
    }

    /**
     * Group 1 starts after the opening parenthesis; its operators become words and it is wrapped
     * in 的括号 and 次方, replacing ^ and the parenthesis while the base digit before ^ stays.
     */
    private String replaceExpressionSymbolExp(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        return "的括号" + matcher.group(1).replaceAll("\\+", "加").replaceAll("\\-", "减")
                .replaceAll("(\\*|×)", "乘").replaceAll("(÷|\\/)", "除以")
                .replaceAll("\\=", "等于").replaceAll("\\≈", "约等于").replaceAll("\\≤", "小于等于")
                .replaceAll("\\≥", "大于等于") + "次方";
    }

    /**
     * The match holds ^ and the exponent only, so in 2^3 the match ^3 becomes 的3次方 after the
     * untouched 2.
     */
    private String replaceExpressionSymbolExp1(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        return "的" + matcher.group(0).replaceAll("\\^", "") + "次方";
    }

    /**
     * Both parentheses become 括号; unlike replaceExpressionSymbol, relations other than =, colons
     * and ^ are left as they are.
     */
    private String replaceExpressionSymbolexpBefore(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        res = res.replaceAll("\\+", "加");
        res = res.replaceAll("\\-", "减");
        res = res.replaceAll("(\\*|×)", "乘");
        res = res.replaceAll("(÷|\\/)", "除以");
        res = res.replaceAll("\\)", "括号");
        res = res.replaceAll("\\=", "等于");
        res = res.replaceAll("\\(", "括号");
        return res;
    }

    /**
     * The denominator is read first, then 分之, then the numerator: 3/4 gives the reading of 4, 分之
     * and the reading of 3. A null group keeps the match unchanged.
     */
    private String replaceFractionNumber(Matcher matcher) {
        String firstNum = matcher.group(1);
        String secondNum = matcher.group(3);
        if (firstNum == null || secondNum == null) {
            return matcher.group(0);
        }
        return verbalizer.readAlgorism(secondNum) + "分之" + verbalizer.readAlgorism(firstNum);
    }

    /**
     * Same order for the 欧联杯 pattern, whose numbers are groups 2 and 3: 1/8 gives the reading of
     * 8, 分之 and the reading of 1.
     */
    private String replaceGameNumberFraction(Matcher matcher) {
        String secondNum = matcher.group(3);
        String firstNum = matcher.group(2);
        return verbalizer.readAlgorism(secondNum) + "分之" + verbalizer.readAlgorism(firstNum);
    }

    /**
     * 2019-2020 splits on the hyphen into two parts, each read one by one with flag 0 and joined
     * by 至.
     */
    private String replaceGameNumberSymbol(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        String[] tmpGroupElement = res.split("[-~/]");
        if (tmpGroupElement.length == GAME_REX_LEN) {
            String firstNum = tmpGroupElement[0];
            String secondNum = tmpGroupElement[1];
            res = verbalizer.readOneByOne(firstNum, 0) + "至" + verbalizer.readOneByOne(secondNum, 0);
        }
        return res;
    }

    /**
     * The number before 赛季 is read digit by digit with flag 0.
     */
    private String replaceGameNumberSymbolone(Matcher matcher) {
        return verbalizer.readOneByOne(matcher.group(1), 0);
    }

    /**
     * Every digit run in the match is replaced by the reading of group 1; the pattern holds one
     * run, so a trailing X or x stays after the reading.
     */
    private String replaceIdCard(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        return res.replaceAll("\\d+",verbalizer.readOneByOne(matcher.group(1), 1));
    }

    /**
     * The match /15 after 月 becomes the reading of 15 followed by 日.
     */
    private String replaceMonthDayRange(Matcher matcher) {
        String secondNum = matcher.group(1).replaceAll("/", "");
        return verbalizer.readAlgorism(secondNum) + "日";
    }

    /**
     * Rebuilds the matched line from the prefix in group 1, the trimmed one-by-one reading of
     * group 3 and the rest in group 4, so text outside the number is unchanged.
     */
    private String replaceOnlyNumberForTeleLeftNumber(Matcher matcher) {
        String first = matcher.group(1);
        String number = matcher.group(3);
        String last = matcher.group(4);
        String readedNumber = verbalizer.readOneByOne(number, 1).trim();
        return LogMessageBuilder.create(first).append(readedNumber).append(last).toString();
    }

    /**
     * The same rebuild with groups 1, 2 and 3 of onlyNumberForTeleRight.
     */
    private String replaceOnlyNumberForTeleRightNumber(Matcher matcher) {
        String first = matcher.group(1);
        String number = matcher.group(2);
        String last = matcher.group(3);
        String readedNumber = verbalizer.readOneByOne(number, 1).trim();
        return LogMessageBuilder.create(first).append(readedNumber).append(last).toString();
    }

    /**
     * The same rebuild with groups 1, 4 and 5 of onlyNumberForTeleUsual, skipping the keyword
     * groups nested inside group 1.
     */
    private String replaceOnlyNumberForTeleRightNumberUsual(Matcher matcher) {
        String first = matcher.group(1);
        String number = matcher.group(4);
        String last = matcher.group(5);
        String readedNumber = verbalizer.readOneByOne(number, 1).trim();
        return LogMessageBuilder.create(first).append(readedNumber).append(last).toString();
    }

    /**
     * Each 2 in the match becomes " to ", so B2C becomes "B to C".
     */
    private String replaceOtoO(Matcher matcher) {
        return matcher.group(0).replaceAll("(2)", " to ");
    }

    /**
     * The four digit runs are read one by one; the hyphens are dropped and 转 is kept before the
     * extension, as in 400-669-1017转2.
     */
    private String replacePhoneNumber(Matcher matcher) {
        return verbalizer.readOneByOne(matcher.group(1), 1) + verbalizer.readOneByOne(matcher.group(2), 1)
                + verbalizer.readOneByOne(matcher.group(3), 1) + "转" + verbalizer
                .readOneByOne(matcher.group(4), 1);
    }

    /**
     * Reads group 1, the 2, with readAlgorism and appends 手机; spaces matched around them are
     * dropped.
     */
    private String replacePhoneNumberS(Matcher matcher) {
        return verbalizer.readAlgorism(matcher.group(1)) + matcher.group(2);
    }

    /**
     * Only group 2 is replaced, so iphone, which is in the lookbehind, stays in front of the
     * number's reading.
     */
    private String replacePhoneNumberSp(Matcher matcher) {
        return verbalizer.readAlgorism(matcher.group(2));
    }

    /**
     * Group 1 with 号码 is kept, then the three runs are read one by one and the hyphens dropped.
     */
    private String replacePhoneNumberSpeical(Matcher matcher) {
        return matcher.group(1) + verbalizer.readOneByOne(matcher.group(2), 1) + verbalizer
                .readOneByOne(matcher.group(3), 1) + verbalizer.readOneByOne(matcher.group(4), 1);
    }

    /**
     * Two runs read one by one with the hyphen dropped, then 转 and the extension read the same
     * way.
     */
    private String replacePhoneNumberTwo(Matcher matcher) {
        return verbalizer.readOneByOne(matcher.group(1), 1) + verbalizer.readOneByOne(matcher.group(2), 1) + "转"
                + verbalizer.readOneByOne(matcher.group(3), 1);
    }

    /**
     * 2^3 splits into 2 and 3, each read by readAlgorismAsEr with flag 0 and joined as base, 的,
     * exponent, 次幂. An empty match gives an empty string, and a split into any other number of
     * parts keeps the match.
     */
    private String replacePowerSymbol(Matcher matcher) {
        final String res = matcher.group(0);
        if (res == null || res.equals("")) {
            return "";
        }
        String[] tmpGroupElement = res.split("\\^");
        String tmpRes = res;
        if (tmpGroupElement.length == GAME_REX_LEN) {
            String firstNum = tmpGroupElement[0];
            String secondNum = tmpGroupElement[1];
            tmpRes = verbalizer.readAlgorismAsEr(firstNum, 0) + "的" + verbalizer.readAlgorismAsEr(secondNum, 0) + "次幂";
        }
        return tmpRes;
    }

    /**
     * For -5度~10度 the first bound starts with a minus, so it becomes 零下, the reading of 5, then
     * 度到, the reading of 10 and 度; without a minus the first bound is read directly.
     */
    private String replaceRangeDegree(Matcher matcher) {
        String firstNum = matcher.group(2);
        String secondNum = matcher.group(3);
        String res1 = LogMessageBuilder.create("度到").append(verbalizer.readAlgorism(secondNum)).append("度").toString();
        if (firstNum.startsWith("-")) {
            String firstTemp = firstNum.substring(1);
            return LogMessageBuilder.create("零下").append(verbalizer.readAlgorism(firstTemp)).append(res1).toString();
        } else {
            return verbalizer.readAlgorism(firstNum) + res1;
        }
    }

    /**
     * The brackets are outside the match, so -1,2 becomes -1到2 and then 负1到2.
     */
    private String replaceRangeNumberBracketsSymbol(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        res = res.replaceAll(",", "到");
        res = res.replaceAll("-", "负");
        return res;
    }

    /**
     * Groups 1 and 4 hold the bounds with their signs; 3~5 becomes the reading of 3, 到 and the
     * reading of 5, dropping the separator and spaces.
     */
    private String replaceRangeNumberSymbol(Matcher matcher) {
        String firstNum = matcher.group(1);
        String secondNum = matcher.group(4);
        if (firstNum == null || secondNum == null) {
            return matcher.group(0);
        }
        return verbalizer.readAlgorism(firstNum) + "到" + verbalizer.readAlgorism(secondNum);
    }

    private String replaceRangeReg(Matcher matcher) {
        return matcher.group(0).replaceAll("[\\-{1,2}|\\|～]", "到");
    }

    /**
     * In 80平-100平 the match 平-100平 becomes 平到100平, then it is trimmed.
     */
    private String replaceRangeUnit(Matcher matcher) {
        String res = matcher.group(0).replaceAll("[-~\\-]", "到").trim();
        return res;
    }

    /**
     * A first or second number that is exactly 0 becomes 零, rebuilt from groups 1 and 6: 0:5 gives
     * 零比5 and 5:0 gives 5比零. Otherwise hyphen and colon both become 比, so 2.5:1 gives 2.5比1.
     */
    private String replaceRatioDecimalReg(Matcher matcher) {
        if (matcher.group(0) == null) {
            return "";
        }
        if (matcher.group(1).equals("0")) {
            return LogMessageBuilder.create("零比").append(matcher.group(RATIO_SECOND_NUM)).toString();
        } else if (matcher.group(RATIO_SECOND_NUM).equals("0")) {
            return matcher.group(1) + "比零";
        }
        return matcher.group(0).replaceAll("-", "比").replaceAll(":", "比");
    }

    /**
     * 1920x1080 after 分辨率为 becomes 1920乘1080.
     */
    private String replaceResolutionNumberSymbol(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        res = res.replaceAll("x", "乘");
        return res;
    }

    /**
     * A match longer than one letter, or X or V alone, goes to romanNumberReplacer and its int is
     * written back as decimal digits; any other single letter stays as it is.
     */
    private String replaceRomanNumber(Matcher matcher) {
        String romanNumber = matcher.group(0);
        if (romanNumber == null) {
            return "";
        }
        if (romanNumber.length() > 1 || "X".equals(romanNumber) || "V".equals(romanNumber)) {
            return Integer.toString(romanNumberReplacer.processMatch(matcher));
        } else {
            return romanNumber;
        }
    }

    /**
     * The Room pattern's digits are in group 2 because group 1 is its lookbehind's capture.
     */
    private String replaceRoomNumber(Matcher matcher) {
        return verbalizer.readAlgorism(matcher.group(2));
    }

    /**
     * Groups 1 and 2 are kept and the separator is replaced by 比: 比分 3-1 gives 比分, the space, the
     * reading of 3, 比 and the reading of 1.
     */
    private String replaceScore(Matcher matcher) {
        String firstNum = matcher.group(3);
        String secondNum = matcher.group(4);
        if (firstNum == null || secondNum == null) {
            return "";
        }
        return matcher.group(1) + matcher.group(2) + verbalizer.readAlgorism(firstNum) + "比" + verbalizer
                .readAlgorism(secondNum);
    }

    /**
     * Dots and middle dots are removed first and the digits read one by one with flag 1, so 3·15
     * is read as 315 digit by digit.
     */
    private String replaceSingleNumber(Matcher matcher) {
        String res = matcher.group(0).replaceAll("\\.", "");
        res = res.replaceAll("·", "");
        if (res == null) {
            return "";
        }
        res = verbalizer.readOneByOne(res, 1);

        return res;
    }

    /**
     * 3.5 becomes the reading of 3, 点, and 5 read one by one with flag 0.
     */
    private String replaceSingleNumberDot(Matcher matcher) {
        String firstNum = matcher.group(1);
        String secondNum = matcher.group(2);

        return verbalizer.readAlgorism(firstNum) + "点" + verbalizer.readOneByOne(secondNum, 0);
    }

    /**
     * Like replaceSingleNumber but middle dots are kept and the digits are read with flag 0.
     */
    private String replaceSingleNumberYi(Matcher matcher) {
        String res = matcher.group(0).replaceAll("\\.", "");
        if (res == null) {
            return "";
        }
        res = verbalizer.readOneByOne(res, 0);
        return res;
    }

    /**
     * Groups 1 and 2 are kept; group 3 loses its dots and middle dots and is read one by one with
     * flag 1.
     */
    private String replaceSingleNumberbefore(Matcher matcher) {
        String specialNum = matcher.group(3).replaceAll("\\.", "");
        specialNum = specialNum.replaceAll("·", "");
        if (specialNum == null) {
            return matcher.group(1) + matcher.group(2);
        }
        specialNum = verbalizer.readOneByOne(specialNum, 1);
        return matcher.group(1) + matcher.group(2) + specialNum;
    }

    /**
     * Each slash becomes a space, so A/B/ becomes "A B ".
     */
    private String replaceSlash(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        res = res.replaceAll("/", " ");
        return res;
    }

    /**
     * Hyphens are removed and every remaining character gets a trailing space: AB-12 becomes "A B
     * 1 2 ".
     */
    private String replaceSpecial(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        res = res.replaceAll("\\-", "");
        res = res.replaceAll("(.{1})", "$1 ");
        return res;
    }

    /**
     * Each digit is read alone while every other character is kept, so Tel:110 keeps Tel: followed
     * by the readings of 1, 1 and 0; the result is trimmed.
     */
    private String replaceTele(Matcher matcher) {
        String phoneStr = matcher.group(0);
        StringBuilder res = new StringBuilder();
        if (phoneStr == null) {
            return "";
        }
        for (int i = 0; i < phoneStr.length(); i++) {
            if (isNumberString(String.valueOf(phoneStr.charAt(i)))) {
                res.append(verbalizer.readOneByOne(String.valueOf(phoneStr.charAt(i)), 1));
            } else {
                res.append(phoneStr.charAt(i));
            }
        }

        return res.toString().trim();
    }

    /**
     * Both emergency numbers are read one by one with the joining 和 or comma kept between them.
     */
    private String replaceTeleSpecialNumber(Matcher matcher) {
        String firstNum = matcher.group(1);
        String secondNum = matcher.group(3);
        String splitStr = matcher.group(2);
        return verbalizer.readOneByOne(firstNum, 1) + splitStr + verbalizer.readOneByOne(secondNum, 1);
    }

    /**
     * The digit run 12306 is replaced by its one-by-one reading and 应用 stays.
     */
    private String replaceTrain(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        res = res.replaceAll("\\d+", verbalizer.readOneByOne(matcher.group(1), 1));
        return res;
    }

    /**
     * The whole match is read one by one; the *#*# and #*#* marks are outside it and stay.
     */
    private String replaceTrainjingXing(Matcher matcher) {
        if (matcher.group(0) == null) {
            return "";
        }
        return verbalizer.readOneByOne(matcher.group(0), 1);
    }

    /**
     * 2019-5 splits into 2019, read digit by digit with flag 0 and followed by 年, and 5, read as a
     * number and followed by 月.
     */
    private String replaceYearPublishNumberSymbol(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder("");
        String[] tmpGroupElement = res.split("-");
        if (tmpGroupElement.length == 2) {
            String firstNum = tmpGroupElement[0];
            String secondNum = tmpGroupElement[1];
            stringBuilder.append(verbalizer.readOneByOne(firstNum, 0));
            stringBuilder.append("年");
            stringBuilder.append(verbalizer.readAlgorism(secondNum));
            stringBuilder.append("月");

        }
        res = stringBuilder.toString();
        return res;
    }

    /**
     * 1998~2005 becomes both years read digit by digit and joined by 至; ~, ～, 、 and - become 至,
     * other separators stay.
     */
    private String replaceYearRange(Matcher matcher) {
        String firstNum = matcher.group(1);
        String secondNum = matcher.group(3);
        String spec = matcher.group(2).replaceAll("~|～|、|-", "至");
        return verbalizer.readOneByOne(firstNum, 0) + spec + verbalizer.readOneByOne(secondNum, 0);
    }

    /**
     * Both years are read digit by digit; in group 2 only the en dash becomes 到 and the bracketed
     * note stays.
     */
    private String replaceYearRound(Matcher matcher) {
        String firstNum = matcher.group(1);
        String spec = matcher.group(2).replaceAll("–", "到");
        String secondNum = matcher.group(3);
        return verbalizer.readOneByOne(firstNum, 0) + spec + verbalizer.readOneByOne(secondNum, 0);
    }

    /**
     * 30°15′20″ becomes 30度15分20秒; every mark the coordinate patterns accept is converted, and the
     * numbers stay as digits.
     */
    private String replacelatitudeLongitude(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        res = res.replaceAll("°", "度");
        res = res.replaceAll("'", "分");
        res = res.replaceAll("′", "分");
        res = res.replaceAll("’", "分");
        res = res.replaceAll("“", "秒");
        res = res.replaceAll("”", "秒");
        res = res.replaceAll("″", "秒");
        res = res.replaceAll("\"", "秒");
        return res;
    }

    /**
     * The dash or tilde between the two coordinates becomes 到; degree, minute and second marks are
     * left as they are.
     */
    private String replacelatitudeLongitudeRange(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        res = res.replaceAll("([~～\\-–—])", "到");
        return res;
    }

    /**
     * Only the separator after the first number becomes 到; a minus sign before either number stays.
     */
    private String replaceUnitRangeSeparator(Matcher matcher) {
        // For -3~5 the first separator with a digit before it is ~, so the result is -3到5.
        return matcher.group(0).replaceFirst("(?<=\\d)[~～\\-]", "到");
    }

    /**
     * Each slash becomes 每, so 元/m2 becomes 元每m2.
     */
    private String replacelatitudeUnitSlash(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        res = res.replaceAll("([/])", "每");
        return res;
    }

    /**
     * 90±5 becomes 90正负5.
     */
    private String replacerPlusMinus(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        res = res.replaceAll("±", "正负");
        return res;
    }

    /**
     * [0,+∞) becomes 从0到正无穷: the opening bracket becomes 从, the comma 到, + becomes 正, ∞ becomes 无穷
     * and the closing bracket is removed.
     */
    private String replacerRangeReg(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        res = res.replaceAll("(\\[|\\()", "从");
        res = res.replaceAll("(,|，)", "到");
        res = res.replaceAll("-", "负");
        res = res.replaceAll("\\+", "正");
        res = res.replaceAll("∞", "无穷");
        res = res.replaceAll("(\\]|\\))", "");
        return res;
    }

    /**
     * For 3:0、2:1 the result is 3比零、2比1, while the 0 in 10:3 has a digit before it and stays a
     * digit.
     */
    private String replaceratioReg(Matcher matcher) {
        if (matcher.group(0) == null) {
            return "";
        }
        // A bare 0 on either side of a separator is read as 零. All three separators, including the
        // full-width colon, become 比.
        return matcher.group(0).replaceAll("(?<![0-9])0(?![0-9])", SYMBOL_LING_HANZI)
                .replaceAll("-", "比").replaceAll(":", "比").replaceAll("：", "比");
    }

    /**
     * The +86 prefix becomes 加八六 and the rest is read one by one; afterwards every 一 in the whole
     * result becomes 幺.
     */
    private String replacetTelephone(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        String res1 = LogMessageBuilder.create("加八六").append(verbalizer.readOneByOne(res.replaceAll("\\+86", ""), 1)).toString();
        res = res1.replaceAll("一", "幺");
        return res;
    }

    /**
     * Every +86 match becomes the fixed text 加八六, and the digits after it are left to other
     * passes.
     */
    private String replacetTelephoneAdd(Matcher matcher) {
        if (matcher.group(0) == null) {
            return "";
        }
        return "加八六";
    }

    /**
     * 3'20" becomes 3分20秒.
     */
    private String replacetimeRange(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        res = res.replaceAll("'", "分");
        res = res.replaceAll("\"", "秒");
        return res;
    }

    /**
     * The same conversion as replacetimeRange.
     */
    private String replacetimeRangeL(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        res = res.replaceAll("'", "分");
        res = res.replaceAll("\"", "秒");
        return res;
    }

    /**
     * Spaces, parentheses and hyphens are removed first: +86 (10) 1234-5678 becomes +861012345678,
     * loses its plus and is read one by one after 加. A result shorter than six characters, such as
     * 1234 from 12-34, keeps the original match.
     */
    private String separateChinaMobilePhoneNumbers(Matcher matcher) {
        boolean pluspattern = false;
        if (matcher.group(0) == null) {
            return "";
        }
        String[] res1 = matcher.group(0).split(" ");
        String res = StringUtils.join("", res1).replaceAll("[()\\-]", "");
        if (res.length() < 6) {
            return matcher.group(0);
        }

        if (res.charAt(0) == '+') {
            res = res.substring(1);
            pluspattern = true;
        }
        if (pluspattern) {
            return LogMessageBuilder.create("加").append(verbalizer.readOneByOne(res, 1)).toString();
        } else {
            return verbalizer.readOneByOne(res, 1);
        }
    }

    /**
     * Drops the first character of the match and keeps the rest.
     */
    private String separateLabelNumbers(Matcher matcher) {
        String res = matcher.group(0);
        if (res == null) {
            return "";
        }

        return res.substring(1);
    }

    /**
     * Keeps only the digits and reads them one by one with flag 1; a plus anywhere in the match
     * puts 加 in front.
     */
    private String separateLabelNumbersCh(Matcher matcher) {
        String res = matcher.group(0).replaceAll("[^0-9]", "");
        if (res == null) {
            return "";
        }
        if (matcher.group(0).contains("+")) {
            return LogMessageBuilder.create("加").append(verbalizer.readOneByOne(res, 1)).toString();
        }
        return verbalizer.readOneByOne(res, 1);
    }

    /**
     * The match includes 第, so it is written back before the number read by readAlgorismAsEr with
     * flag 0 and the measure word; the result is trimmed.
     */
    private String separateQuantifierDiSpecialNumbers(Matcher matcher) {
        StringBuilder str1 = new StringBuilder();
        if (matcher.group(0) == null) {
            return "";
        }
        str1.append("第").append(verbalizer.readAlgorismAsEr(matcher.group(1), 0)).append(matcher.group(2));
        return str1.toString().trim();
    }

    /**
     * The number is read by readAlgorismAsEr with LIANG_FLAG and the unit appended; the result is
     * trimmed.
     */
    private String separateQuantifierLiangSpecialNumbers(Matcher matcher) {
        StringBuilder str1 = new StringBuilder();
        if (matcher.group(0) == null) {
            return "";
        }
        str1.append(verbalizer.readAlgorismAsEr(matcher.group(1), LIANG_FLAG)).append(matcher.group(2));
        return str1.toString().trim();
    }

    /**
     * The number is read by readAlgorismAsEr with flag 0 and the following word appended; the
     * result is trimmed.
     */
    private String separateQuantifierSpecialNumbers(Matcher matcher) {
        StringBuilder str1 = new StringBuilder();
        if (matcher.group(0) == null) {
            return "";
        }
        str1.append(verbalizer.readAlgorismAsEr(matcher.group(1), 0)).append(matcher.group(2));
        return str1.toString().trim();
    }

    /**
     * Every ~ and - in the match becomes 到.
     */
    private String separateRange(Matcher matcher) {
        if (matcher.group(0) == null) {
            return "";
        }
        return matcher.group(0).replace("~", "到").replace("-", "到");
    }

    /**
     * 3-5分钟 becomes 3到5分钟; the numbers stay as digits.
     */
    private String separateSpecialNumbers(Matcher matcher) {
        final String res = matcher.group(0);
        if (res == null) {
            return "";
        }
        return res.replace("-", "到");
    }

    /**
     * 5.5G becomes 5.5克.
     */
    private String separateUnitKilogramSpecialNumbers(Matcher matcher) {
        if (matcher.group(0) == null) {
            return "";
        }
        return matcher.group(0).replaceAll("G", "克");
    }

    /**
     * Each hyphen and en dash in the match becomes 到.
     */
    private String separateYearRange(Matcher matcher) {
        if (matcher.group(0) == null) {
            return "";
        }
        return matcher.group(0).replace("-", "到").replaceAll("–", "到");
    }

    /**
     * Spells out the letters and dot after @ and the digits after @, both through linkDot.
     */
    private void verbalizeDigitAdditionSeparators(TokenizedText result) {

        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("@qq"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return linkDot(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("@163"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return linkDot(matcher);
            }
        });
    }

    /**
     * Replaces each fraction matched by fractionNumberReg with its 分之 reading.
     */
    private void verbalizeFractionNumbers(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, fractionNumberReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceFractionNumber(matcher);
            }
        });
    }

    /**
     * The range pattern runs before the single-number one so 2019-2020赛季 is read as a range; if
     * 赛季one ran first it would take 2020 alone and leave 2019- for a range pattern that could no
     * longer match.
     */
    private void verbalizeGameNumbers(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("赛季"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceGameNumberSymbol(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("赛季one"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceGameNumberSymbolone(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("欧联杯1/8淘汰赛"),
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher matcher) {
                        return replaceGameNumberFraction(matcher);
                    }
                });
    }

    /**
     * Uses only group 1 of the 11月 pattern and appends 月, then reads the digits before 日 and
     * writes 日 back.
     */
    private void verbalizeMonthNumbers(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("11月"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return (verbalizer).readAlgorism(matcher.group(1)) + "月";
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("11日"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return (verbalizer).readAlgorism(matcher.group(1)) + "日";
            }
        });
    }

    /**
     * Turns each +86 after a CJK character or parenthesis into 加八六.
     */
    private void verbalizeReplaceAddPhone(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("+86"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replacetTelephoneAdd(matcher);
            }
        });
    }

    /**
     * Rewrites month.day after 生日是 as month 月 day 日.
     */
    private void verbalizeReplaceBirthdayNumberReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("birthdayPattern"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceBirthdayNumber(matcher);
            }
        });

    }

    /**
     * Reads comma-grouped numbers as single values.
     */
    private void verbalizeReplaceDotNumberNumberReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("dotNumber"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceDotNumber(matcher);
            }
        });
    }

    /**
     * Reads long ID-style digit runs one by one.
     */
    private void verbalizeReplaceIdCardNumberReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("IDCard"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceIdCard(matcher);
            }
        });
    }

    /**
     * The mixed number-and-letter equation runs first, then the letter-only one, so both sides of
     * a full equation are converted before the shorter relation-prefixed patterns look at what is
     * left.
     */
    private void verbalizeReplaceMath(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, expresstionRegM, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceExpressionSymbol(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, expresstionRegMEnglish, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceExpressionSymbol(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, expresstionRegMEnglishPlus, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceExpressionSymbolexpBefore(matcher);
            }
        });

        result.text = StringReplacer.replace(result.text, expresstionRegMEnglishPlusOne, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceExpressionSymbolexpBefore(matcher);
            }
        });
    }

    /**
     * Digits right after 米 or 秒 are read one by one with flag 0 instead of as a value.
     */
    private void verbalizeReplaceMiMiaoOnebyOne(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("米秒OnebyOne"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return (verbalizer).readOneByOne(matcher.group(2), 0);
            }
        });

    }

    /**
     * Reads one phone number per line after a contact keyword, keeping the rest of the line.
     */
    private void verbalizeReplaceOnlyNumberForTeleLeftReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("onlyNumberForTeleLeft"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceOnlyNumberForTeleLeftNumber(matcher);
            }
        });
    }

    /**
     * Reads one number per line that sits between 给 and a messaging or calling phrase.
     */
    private void verbalizeReplaceOnlyNumberForTeleReg(TokenizedText result) {
        // 处理电话号码有指定端口(给)的场景 后缀词条为(发短信|打电话|发送|的短信内容)
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("onlyNumberForTeleRight"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceOnlyNumberForTeleRightNumber(matcher);
            }
        });
    }

    /**
     * Reads the first number after 正在呼叫 or 秒后呼叫 one by one.
     */
    private void verbalizeReplaceOnlyNumberForTeleUsualReg(TokenizedText result) {

        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("onlyNumberForTeleUsual"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceOnlyNumberForTeleRightNumberUsual(matcher);
            }
        });

    }

    /**
     * Reads B2C-style letter 2 letter as "to".
     */
    private void verbalizeReplaceOtoO(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("o2o"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceOtoO(matcher);
            }
        });
    }

    /**
     * Ten or more digits starting with 0 are read one by one with flag 1.
     */
    private void verbalizeReplaceOverTenNumberReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("10位"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return (verbalizer).readOneByOne(matcher.group(1), 1);
            }
        });

    }

    /**
     * 2 before 手机 and the number after iphone are read as values, not digit by digit.
     */
    private void verbalizeReplacePhone(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("手机|pro"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replacePhoneNumberS(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("iphone10"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replacePhoneNumberSp(matcher);
            }
        });
    }

    /**
     * The three-run 转 pattern runs before the two-run one; otherwise the two-run pattern would
     * take 669-1017转2 out of 400-669-1017转2 and leave 400- unread.
     */
    private void verbalizeReplacePhoneNumberReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("400-669-1017转2"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replacePhoneNumber(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("400-669转2"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replacePhoneNumberTwo(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("号码"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replacePhoneNumberSpeical(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("波音"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceBoyinNumberSpeical(matcher);
            }
        });

    }

    /**
     * Handles 第 with a number and a measure word.
     */
    private void verbalizeReplaceQuantifierErDiReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("量词二第"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return separateQuantifierDiSpecialNumbers(matcher);
            }
        });
    }

    /**
     * Handles a number before a month, operator or the listed words, with flag 0.
     */
    private void verbalizeReplaceQuantifierErReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("量词二"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return separateQuantifierSpecialNumbers(matcher);
            }
        });

    }

    /**
     * Handles a number before a unit or measure word, with LIANG_FLAG.
     */
    private void verbalizeReplaceQuantifierLiangReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("量词两"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return separateQuantifierLiangSpecialNumbers(matcher);
            }
        });
    }

    /**
     * Reads degree ranges with both bounds marked 度, including 零下 for a negative first bound.
     */
    private void verbalizeReplaceRangeDegreeNumberReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("rangeDegree"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceRangeDegree(matcher);
            }
        });
    }

    /**
     * Turns the separator in 平, 居 or 号 ranges into 到.
     */
    private void verbalizeReplaceRangeUnitNumberReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("rangeUnit"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceRangeUnit(matcher);
            }
        });
    }

    /**
     * Reads decimal ratios and hyphen pairs as 比.
     */
    private void verbalizeReplaceRatioDecimalReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, ratioDecimalReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceRatioDecimalReg(matcher);
            }
        });
    }

    /**
     * The keyword-first score form runs before the keyword-after list of pairs, so scores with a
     * leading keyword get readAlgorism readings; the remaining pairs keep their digits and only
     * gain 比 and 零.
     */
    private void verbalizeReplaceRatioMultiReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("比值"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceScore(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("多个比值"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceratioReg(matcher);
            }
        });
    }

    /**
     * Reads the number after 户型 or 抵 as a value.
     */
    private void verbalizeReplaceRoom(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("Room"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceRoomNumber(matcher);
            }
        });
    }

    /**
     * The keyword-first score pass on its own.
     */
    private void verbalizeReplaceScoreNumberReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("比值"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceScore(matcher);
            }
        });
    }

    /**
     * Turns letter-slash runs after CJK characters into spaced letters.
     */
    private void verbalizeReplaceSlash(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("slash"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceSlash(matcher);
            }
        });

    }

    /**
     * Reads each digit after Tel one by one.
     */
    private void verbalizeReplaceTelNumberReg(TokenizedText result) {
        // 处理电话号码的读法
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("tel"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceTele(matcher);
            }
        });
    }

    /**
     * Reads every digit between 找到 and 确认呼叫吗？.
     */
    private void verbalizeReplaceTeleNumberReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("tele"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceTele(matcher);
            }
        });
    }

    /**
     * Reads the digits after 已为您找到多个 or 尾号是 together with those words, digit by digit.
     */
    private void verbalizeReplaceTeleReluOneNumberReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("tel1"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceTele(matcher);
            }
        });
    }

    /**
     * Reads paired emergency numbers before 赶到 one by one.
     */
    private void verbalizeReplaceTeleSpecialReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("tele110"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceTeleSpecialNumber(matcher);
            }
        });
    }

    /**
     * A bundle of context rules run in a set order. 版本号 runs before 幺节, whose list includes 版, so
     * 3.5版本 is read as 3点5 rather than digit by digit, and the year and day passes run before the
     * digit-run passes that follow.
     */
    private void verbalizeReplaceTrainNumberReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("大小"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return (verbalizer).readAlgorism(matcher.group(1));
            }
        });

        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("版本号"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceSingleNumberDot(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("第大小年"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return (verbalizer).readAlgorism(matcher.group(1));
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("大小年"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return (verbalizer).readAlgorism(matcher.group(1));
            }
        });

        // Both groups are used here: 11.5交稿 becomes the reading of 11, 月, the reading of 5, 日,
        // with 交稿 kept.
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("11月"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return (verbalizer).readAlgorism(matcher.group(1)) + "月"
                        + (verbalizer).readAlgorism(matcher.group(2)) + "日";
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("yearRange"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceYearRange(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("12306"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceTrain(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("在拨号界面输入*#*#51668#*#*"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceTrainjingXing(matcher);
            }
        });

        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("yi节"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceSingleNumberYi(matcher);
            }
        });

        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("5折"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceSingleNumberYi(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("yi节、"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceSingleNumberYi(matcher);
            }
        });

        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("幺节"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceSingleNumber(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("幺节near"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceSingleNumber(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("幺节before"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceSingleNumberbefore(matcher);
            }
        });
    }

    /**
     * Each 0 in the match becomes 零, so 05年 becomes 零5年 and 00分 becomes 零零分.
     */
    private void verbalizeReplaceTwoNumberYearReg(TokenizedText result) {
        // 处理零2位数年份的读法
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("零年"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return matcher.group().replaceAll("0", "零");
            }
        });
    }

    /**
     * Turns G into 克 after 重量是 or 黄金.
     */
    private void verbalizeReplaceUnitKilogramReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("unitKilogram"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return separateUnitKilogramSpecialNumbers(matcher);
            }
        });
    }

    /**
     * Reads year pairs around a bracketed 年 note with 到.
     */
    private void verbalizeReplaceYearRoundReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("yearRound"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceYearRound(matcher);
            }
        });
    }

    /**
     * Turns the hyphen in ranges before 分钟 and the like into 到.
     */
    private void verbalizeSpecialNumbers(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("分钟"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return separateSpecialNumbers(matcher);
            }
        });
    }

    /**
     * 历经年 runs before 年月 so a number after 历经 or 第 is read as a value; the later digit-by-digit 年月
     * pass then finds no digits left before that 年.
     */
    private void verbalizeYearNumbers(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("dayRange"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceDayRange(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("month"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceMonthDayRange(matcher);
            }
        });

        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("历经年"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return (verbalizer).readAlgorism(matcher.group(1));
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("年月"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return verbalizer.readOneByOne(matcher.group(1), 0) + "年";
            }
        });
    }

    /**
     * exp runs before exp1 because exp1 would otherwise take ^(3 out of ^(3+1) and leave the
     * operation unreadable by exp; the expBefore and expAfter passes come after both because they
     * look for the 括号 and 次方 those passes write.
     */
    private void verbalizeexpresstionNumbers(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("exp"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceExpressionSymbolExp(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("exp1"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceExpressionSymbolExp1(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("expBefore"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceExpressionSymbolexpBefore(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("expAfter"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceExpressionSymbolexpBefore(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, expresstionXReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceExpressionSymbol(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("expBefore1"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceExpressionSymbolexpBefore(matcher);
            }
        });
    }

    /**
     * The plate patterns run before the broader letter-hyphen-digit and ISBN patterns, so plate
     * letters and digits are read in plate form before the broader patterns can claim parts of
     * them.
     */
    private void verbalizenumberEndLetterComposed(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("车牌"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return numberLetterStartNumEndplusReg(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("匹配新能源车牌"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return numberLetterStartNumEndplusReg(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numberLetterStartNumEndplusComposedReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return numberLetterStartNumEndplusReg(matcher);
            }
        });
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("ISBN978-7-80195-896-9/Co15"),
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher matcher) {
                        return numberLetterStartNumEndplusReg(matcher);
                    }
                });
    }

    /**
     * Reads the frequency after FM, e.g. 101.5, with readAlgorism as one value.
     */
    private void verbalizenumberSpecialLetterComposed(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, floatdigitalSpecialReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return (verbalizer).readAlgorism(matcher.group(0));
            }
        });
    }

    /**
     * Reads bracketed intervals such as [0,+∞) with 从, 到 and 无穷.
     */
    private void verbalizereplaceRangeReg(TokenizedText result) {

        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("range[0,1]"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replacerRangeReg(matcher);
            }
        });

    }

    /**
     * Turns only the first separator of each unit range into 到.
     */
    private void verbalizereplaceUnitRange(TokenizedText result) {
        // 处理量词范围 如：1~300台2.7-8.8米 36-38日
        result.text = StringReplacer.replace(result.text, numbersWithAdditionSeparatorsReg.get("range"),
                new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceUnitRangeSeparator(matcher);
            }
        });

    }

    /**
     * Converts degree, minute and second marks after one of the lookbehind characters.
     */
    private void verbalizereplacelatitudeLongitude(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, latitudeLongitudeReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replacelatitudeLongitude(matcher);
            }
        });
    }

    /**
     * Converts coordinate marks anywhere in the text.
     */
    private void verbalizereplacelatitudeLongitudeNoFlag(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, latitudeLongitudeNoFlagReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replacelatitudeLongitude(matcher);
            }
        });
    }

    /**
     * Turns the dash or tilde between two coordinates into 到.
     */
    private void verbalizereplacelatitudeLongitudeRange(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, latitudeLongitudeRangeReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replacelatitudeLongitudeRange(matcher);
            }
        });
    }

    /**
     * Reads simple integer ratios and hyphen pairs as 比.
     */
    private void verbalizereplaceratioReg(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, ratioReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceratioReg(matcher);
            }
        });
    }

    /**
     * Converts minute-second notation to 分 and 秒.
     */
    private void verbalizereplacetimeRange(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, timeRangeReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replacetimeRange(matcher);
            }
        });
    }

    /**
     * Runs the same timeRangeReg conversion as verbalizereplacetimeRange.
     */
    private void verbalizereplacetimeRangeL(TokenizedText result) {
        result.text = StringReplacer.replace(result.text, timeRangeReg, new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replacetimeRange(matcher);
            }
        });
    }

    /**
     * Runs the passes in a fixed order on the same object and returns that object; each pass reads
     * the text left by the one before.
     */
    @Override
    public TokenizedText replace(TokenizedText text) {
        // Phone model numbers go first so that 2手机 and iphone numbers are read as values before
        // any digit-by-digit pass reaches them.
        verbalizeReplacePhone(text);
        verbalizeReplaceRoom(text);
        // Equations are converted before the ID-number and phone passes reach their digits.
        verbalizeReplaceMath(text);
        verbalizeReplaceIdCardNumberReg(text);
        verbalizeDigitAdditionSeparators(text);
        verbalizeGameNumbers(text);
        // Bracketed intervals run before the phone and unit-range passes, which also match digits
        // joined by separators.
        verbalizereplaceRangeReg(text);
        verbalizeReplacePhoneNumberReg(text);
        verbalizereplaceUnitRange(text);
        verbalizeReplaceTrainNumberReg(text);
        verbalizeReplaceRatioMultiReg(text);
        // The coordinate range pass must come before the single-coordinate passes, because those
        // replace ° with 度 and the range pattern would then no longer match.
        verbalizereplacelatitudeLongitudeRange(text);
        verbalizereplacelatitudeLongitudeNoFlag(text);
        verbalizereplacelatitudeLongitude(text);
        verbalizereplacetimeRange(text);
        verbalizenumberSpecialLetterComposed(text);
        // Letter-digit codes run after the coordinate and time passes and before the exponent
        // passes at the end.
        verbalizenumberEndLetterComposed(text);
        verbalizeReplaceMiMiaoOnebyOne(text);// 时间和间距为米秒时
        verbalizeReplaceOtoO(text);
        // The exponent passes run last, after the equation passes near the start have already
        // converted full equations.
        verbalizeexpresstionNumbers(text);
        return text;
    }

}
