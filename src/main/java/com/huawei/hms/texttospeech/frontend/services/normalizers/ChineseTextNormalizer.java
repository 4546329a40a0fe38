/*
 * Rewrites mixed Chinese text so that symbols, ratios, ranges, temperature units and some Latin
 * letter runs become Chinese or spelled-out words. run drives the pipeline: full-width characters
 * are mapped to half-width, preprocess rewrites ratios, Kelvin/Celsius formulas, spacing and
 * ranges, then link and acronym replacers run, followed by money, date, time, unit and number
 * replacers only when the text contains a digit. After that come special-symbol and capital-letter
 * replacers, postprocess spells out letter runs such as www, and a final pass turns 二 into 两 and
 * slashes into 每 before trimming. The private helpers each overwrite tokenizedText.text in place,
 * so their call order decides what later patterns see. The two ratio patterns are built once in
 * the constructor and read by the ratio steps.
 */
package com.huawei.hms.texttospeech.frontend.services.normalizers;

import com.huawei.hms.texttospeech.frontend.services.TokenizedText;
import com.huawei.hms.texttospeech.frontend.services.replacers.capitalletter.ChineseCapitalLetterReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.date.AbstractDateReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.link.ChineseLinkReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.mathsymbols.MathSymbolReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.money.ChineseMoneyReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.money.CommonMoneyReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.number.CommonNumberReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.shortening.CapitalLettersReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.shortening.ChineseShorteningReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.specialsymbols.CommonSpecialSymbolReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.time.chinese.ChineseTimeReplacer;
import com.huawei.hms.texttospeech.frontend.services.replacers.units.chinese.ChineseUnitReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.hms.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.hms.texttospeech.frontend.services.utils.StringUtils;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.ChineseVerbalizer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextNormalizer is a class which standardises the vocalisations of symbols and
 * contains two methods for preprocessing and postprocessing a TokenizedText
 * object.
 */
public class ChineseTextNormalizer extends AbstractTextNormalizer {

    /**
     * Taken from the verbalizer's Chinese frontend context in the constructor; if it is null,
     * fullWidthConvertHalfWidth returns an empty string, so run would carry on with empty text.
     */
    public Map<String, String> fullWidthToHalfDict;

    public ChineseCapitalLetterReplacer chineseCapitalLetterReplacer;

    /**
     * In run, this replacer is the first of the digit-dependent replacers.
     */
    public ChineseMoneyReplacer chineseMoneyReplacer;

    /**
     * Joined without escaping into shortMonthReg, so each entry is used as raw regex text.
     */
    public static final String[] SHORT_MONTH_NAMES = {"Jan", "Feb", "Mar", "Apr", "Jun", "Jul", "Aug", "Sep", "Sept",
        "Oct", "Nov", "Dec"};

    /**
     * Holds exactly two patterns, keyed "比值" for a single keyword-led score and "多个比值" for one or
     * more scores followed by a result word; filled in the constructor and read by
     * replacePreChineseRatio and verbalizeReplaceRatioMultiReg.
     */
    public Map<String, Pattern> numbersWithAdditionSeparatorsReg;

    /**
     * Alternation of SHORT_MONTH_NAMES
     */
    public String shortMonthReg = StringUtils.join("|", SHORT_MONTH_NAMES);

    /**
     * TextNormalizer class constructor; calls super class constructor.
     *
     * @param verbalizer The Verbalizer object that provides the full-width to half-width dictionary.
     * @param dateProcessor The date replacer that is used for matching text to tokens.
     * @param unitProcessor The unit replacer that is used for matching text to tokens.
     * @param moneyProcessor The money replacer that is used for matching text to tokens.
     * @param numberVerbalizer The number replacer that is used for matching text to tokens.
     * @param shorteningProcessor The shortening replacer that is used
     * for matching text to tokens.
     * @param capitalLetterProcessor The capital letters replacer that is
     * used for matching text to tokens.
     * @param timeProcessor The time replacer that is used for matching text to tokens.
     * @param linkProcessor The link replacer that is used for matching text to tokens.
     * @param mathSymbolProcessor The math symbol replacer that is used
     * for matching text to tokens.
     * @param specialSymbolProcessor The special symbol replacer that is
     * used for matching text to tokens.
     */
    public ChineseTextNormalizer(ChineseVerbalizer verbalizer, AbstractDateReplacer dateProcessor,
        ChineseUnitReplacer unitProcessor, CommonMoneyReplacer moneyProcessor,
        CommonNumberReplacer numberVerbalizer, ChineseShorteningReplacer shorteningProcessor,
        CapitalLettersReplacer capitalLetterProcessor, ChineseTimeReplacer timeProcessor,
        ChineseLinkReplacer linkProcessor, MathSymbolReplacer mathSymbolProcessor,
        CommonSpecialSymbolReplacer specialSymbolProcessor,
        ChineseCapitalLetterReplacer chineseCapitalLetterReplacer, ChineseMoneyReplacer chineseMoneyReplacer) {
        // The ten shared processors are handed to the base class; the two Chinese-specific
        // replacers are kept here because run calls them directly.
        super(dateProcessor, unitProcessor, moneyProcessor, numberVerbalizer, shorteningProcessor,
            capitalLetterProcessor, timeProcessor, linkProcessor, mathSymbolProcessor, specialSymbolProcessor);
        // The verbalizer must be non-null, because its context is read here.
        final Map<String, String> fullWidthDict = verbalizer.getChineseFrontendContext().fullWidthDict();
        this.fullWidthToHalfDict = fullWidthDict;
        this.chineseCapitalLetterReplacer = chineseCapitalLetterReplacer;
        this.chineseMoneyReplacer = chineseMoneyReplacer;

        this.numbersWithAdditionSeparatorsReg = new HashMap<>();
        // Matches a keyword, up to two non-digit characters, then digits, a separator (-, :, ∶ or
        // /) and digits; e.g. "比分是3:1" matches as a whole.
        this.numbersWithAdditionSeparatorsReg.put("比值",
            Pattern
                .compile("(比分|比赛|分数|比重|比值|拉齐奥|米兰|利物浦|切尔西|英超|比例|小组赛|宽屏|男篮|场|皇马|巴萨|VS|vs)(\\D{0,2})([0-9]+)[\\-:∶/]([0-9]+)"));
        // Matches a chain of scores with numbers of one to three digits, each optionally followed
        // by 、, but only when one of the listed words follows within twenty non-digit characters;
        // e.g. in "3：1、2-0战胜对手" the match is "3：1、2-0".
        this.numbersWithAdditionSeparatorsReg.put("多个比值",
            Pattern.compile( // \d{1,3}-\d{1,3}、\d{1,3}-\d{1,3}、\d{1,3}-\d{1,3}
                "(([0-9]\\d{0,2})[\\-:：∶]([0-9]\\d{0,2})[、]?)+(?=(\\D{0,20}(犀利|拉齐奥|米兰|切尔西|利物浦|英超|击溃|皇马|巴萨|优势|力克|不敌|小组赛|战胜|领先|赢|长宽|比例|逆转|胜|败|战平|宽屏|直落|拱手称臣|拔得头筹|回敬)))"));
    }


    /**
     * fullWidthConvertHalfWidth
     *
     * @param text
     * @return text replace
     */
    private String fullWidthConvertHalfWidth(String text) {
        if (null == fullWidthToHalfDict) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int len = text.length();
        for (int i = 0; i < len; i++) {
            // Each char is looked up as a one-character string, so only single-char keys can ever
            // hit, and a surrogate pair is looked up as two separate halves.
            String key = String.valueOf(text.charAt(i));
            if (fullWidthToHalfDict.containsKey(key)) {
                builder.append(fullWidthToHalfDict.get(key));
            } else {
                // Characters with no entry are copied unchanged.
                builder.append(text.charAt(i));
            }
        }
        return builder.toString();
    }

    /**
     * replaceChineseCharacter
     *
     * @param matcher
     * @return
     */
    private String replaceChineseCharacter(Matcher matcher) {
        final String group = matcher.group(0);
        // E.g. "廿三" becomes "二十三".
        return group.replaceAll("廿", "二十");
    }

    /**
     * replaceChineseCharacter
     *
     * @param tokenizedText
     */
    private void replaceChineseCharacterReg(final TokenizedText tokenizedText) {
        // 廿 must be followed by one of the listed digit characters, so a lone 廿 is left as is.
        tokenizedText.text = StringReplacer.replace(tokenizedText.text, Pattern.compile(
            "(廿[十一二三四五六七八九])"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceChineseCharacter(matcher);
            }
        });
    }

    /**
     * replaceChineseLetter
     *
     * @param matcher
     * @return language
     */
    private String replaceChineseLetter(Matcher matcher) {
        String group = matcher.group(0);
        String language = "";
        // Only the exact lengths three, four and five get a count; e.g. "AAAA" becomes "四A".
        if ("AAA".equals(group)) {
            language = "三";
        } else if ("AAAA".equals(group)) {
            language = "四";
        } else if ("AAAAA".equals(group)) {
            language = "五";
        }
        return language + "A";
    }

    /**
     * replaceChineseLetter
     *
     * @param tokenizedText
     */
    private void replaceChineseLetterReg(final TokenizedText tokenizedText) {
        // Both lookarounds need a real character, so a run of A at the very start or end of the
        // text never matches; neighbouring letters, digits, dots or commas also block it.
        tokenizedText.text = StringReplacer.replace(tokenizedText.text, Pattern.compile(
            "(?<=[^\\.\\,\\da-zA-Z])(A{3,5})(?=[^a-zA-Z0-9\\.\\,])"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceChineseLetter(matcher);
            }
        });
    }

    /**
     * replaceChineseMonth
     *
     * @param tokenizedText
     */
    private void replaceChineseMonth(final TokenizedText tokenizedText) {
        // Only a single ., - or ~ right after a month abbreviation is matched; the month itself
        // stays, so "Jan.5" becomes "Jan 5".
        tokenizedText.text = StringReplacer.replace(tokenizedText.text, Pattern.compile("(?<=("
            + shortMonthReg + "))(\\.|-|~)"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceChineseMonth(matcher);
            }
        });
    }


    /**
     * replaceChineseMultiRatioReg method.
     *
     * @param tokenizedText .
     */
    private void replaceChineseMultiRatioReg(final TokenizedText tokenizedText) {
        // The negative lookbehind stops a match from starting inside a longer number, word or
        // time; e.g. "3:1、2-0战胜" becomes "3比1、2比0战胜".
        tokenizedText.text = StringReplacer.replace(tokenizedText.text,
            Pattern.compile("(?<![-0-9a-zA-Z.:])(([0-9]\\d{0,2})[-:∶]([0-9]\\d{0,2})[、]?){1,}(?=\\D{0,20}(?=力克|不敌|战胜|领先|赢|长宽|比例|逆转|胜|败|战平|宽屏|直落|拱手称臣|拔得头筹|回敬))"),
            new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return replaceratioReg(matcher);
                }
            });
    }

    /**
     * replaceChineseRatio
     *
     * @param matcher
     * @return
     */
    private String replaceChineseRatio(Matcher matcher) {
        final String group = matcher.group(0);
        // Unlike replaceratioReg, this also converts the full-width colon and the slash; e.g.
        // "3：1" becomes "3比1".
        return group.replaceAll("[\\-:：∶/]", "比");
    }


    /**
     * replaceChineseSpeacialSymbol
     *
     * @param tokenizedText
     */
    private void replaceChineseSpeacialSymbol(final TokenizedText tokenizedText) {
        // A k or K right after a digit becomes 开尔文 when 摄氏度 follows within four non-digit
        // characters.
        tokenizedText.text = StringReplacer.replace(tokenizedText.text, Pattern.compile(
            "(?<=[\\d])(k|K)(?=\\D{0,4}(摄氏度))"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceChineseSpeacialSymbol(matcher);
            }
        });
        // Rewrites a whole formula; e.g. "25℃ = 298K" becomes "25摄氏度 等于 298开尔文". Each number
        // allows at most one thousands group.
        tokenizedText.text = StringReplacer.replace(tokenizedText.text, Pattern.compile(
            "(\\d+(\\,\\d{3})?(\\.\\d+)?)" + "℃\\s?\\=\\s?" + "(\\d+(\\,\\d{3})?(\\.\\d+)?)"
                + "(k|K)"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceChineseSpeacialSymbol(matcher);
            }
        });
    }


    /**
     * replaceChineseUnneedColonSymbolCharacter
     *
     * @param matcher
     * @return
     */
    private String replaceChineseUnneedColonSymbolCharacter(Matcher matcher) {
        String group = matcher.group(0);
        // Swaps a half-width colon for the full-width one, e.g. "比分:3" becomes "比分：3".
        return group.replaceAll(":", "：");

    }

    /**
     * replaceChineseUnneedColonSymbolReg
     *
     * @param tokenizedText
     */
    private void replaceChineseUnneedColonSymbolReg(final TokenizedText tokenizedText) {
        // The colon must sit between a CJK ideograph in the range U+4E00–U+9FA5 and a digit or
        // hyphen.
        tokenizedText.text = StringReplacer.replace(tokenizedText.text, Pattern.compile(
            "(?<=[\u4e00-\u9fa5])(:)(?=[-0-9])"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceChineseUnneedColonSymbolCharacter(matcher);
            }
        });
    }

    /**
     * replaceChineseUnneedSymbolCharacter
     *
     * @param matcher
     * @return
     */
    private String replaceChineseUnneedSymbolCharacter(Matcher matcher) {
        String group = matcher.group(0);
        // Swaps a half-width comma for the full-width one under the same context rule as the
        // colon.
        return group.replaceAll(",", "，");

    }


    /**
     * replaceChineseUnneedSymbolReg
     *
     * @param tokenizedText
     */
    private void replaceChineseUnneedSymbolReg(final TokenizedText tokenizedText) {
        tokenizedText.text = StringReplacer.replace(tokenizedText.text,
            Pattern.compile("(?<=[\u4e00-\u9fa5])(,)(?=[-0-9])"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return replaceChineseUnneedSymbolCharacter(matcher);
                }
            });
    }


    /**
     * replaceChineseUnneedUnitSymbolCharacter
     *
     * @param matcher
     * @return
     */
    private String replaceChineseUnneedUnitSymbolCharacter(Matcher matcher) {
        String group = matcher.group(0);
        // Replaces the dot with a middle dot, so "kW.h" becomes "kW·h".
        return group.replaceAll("\\.", "·");

    }

    /**
     * replaceChineseUnneedUnitSymbolReg
     *
     * @param tokenizedText
     */
    private void replaceChineseUnneedUnitSymbolReg(final TokenizedText tokenizedText) {
        // kW.h is matched only when a non-letter character stands on both sides, so it is not
        // matched at the start or end of the text.
        tokenizedText.text = StringReplacer.replace(tokenizedText.text, Pattern.compile(
            "(?<=[^a-zA-Z])(kW)(\\.)(h)(?=[^a-zA-Z])"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceChineseUnneedUnitSymbolCharacter(matcher);
            }
        });
    }

    /**
     * replaceErToLiang
     *
     * @param matcher
     * @return
     */
    private String replaceErToLiang(Matcher matcher) {
        if (null == matcher.group(0)) {
            return "";
        }
        // Every 二 in the match becomes 两, e.g. "二个" becomes "两个".
        return matcher.group(0).replace("二", "两");
    }


    /**
     * 比值
     *
     * @param tokenizedText .
     */
    private void replacePreChineseRatio(final TokenizedText tokenizedText) {
        // Uses the "多个比值" pattern with replaceChineseRatio, so full-width colons and slashes in
        // score chains are also converted.
        tokenizedText.text =
            StringReplacer.replace(tokenizedText.text, this.numbersWithAdditionSeparatorsReg.get(
                "多个比值"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return replaceChineseRatio(matcher);
                }
            });
    }


    /**
     * replaceSpeacialSymbolSplit
     *
     * @param matcher
     * @return
     */
    private String replaceSpeacialSymbolSplit(Matcher matcher) {
        String group1 = matcher.group(0);
        // Hyphens are dropped first, then 、 is appended after every remaining character; e.g.
        // "1-2" gives "1、2、", with a trailing 、.
        String group2 = group1.replaceAll("\\-", "");
        return group2.replaceAll("(.{1})", "$1、");

    }

    /**
     * replaceSpecialNumberAddUnit
     *
     * @param matcher
     * @return
     */
    private String replaceSpecialNumberAddUnit(Matcher matcher) {
        String group = matcher.group(0);
        // Only uppercase K is rewritten, so "等于5K" becomes "等于5kay" while a match ending in
        // lowercase k comes back unchanged.
        return group.replaceAll("K", "kay");

    }

    /**
     * replaceSpecialNumberAddUnitReg
     *
     * @param tokenizedText
     */
    private void replaceSpecialNumberAddUnitReg(final TokenizedText tokenizedText) {
        // The number may have several dot-separated parts and must be followed by a non-letter
        // character.
        tokenizedText.text = StringReplacer.replace(tokenizedText.text, Pattern.compile(
            "(等于)([0-9]+(\\.[0-9]+)*)(K|k)(?=[^a-zA-Z])"), new StringReplacerCallback() {
            @Override
            public String replace(Matcher matcher) {
                return replaceSpecialNumberAddUnit(matcher);
            }
        });
    }


    /**
     * replaceUnitRange
     *
     * @param matcher
     * @return
     */
    private String replaceUnitRange(Matcher matcher) {

        if (null == matcher.group(0)) {
            return "";
        }

        final String group0 = matcher.group(0);
        // Any match containing 米兰 is returned as is and is not turned into a range.
        if (group0.contains("米兰")) {
            return matcher.group(0);
        } else {
            // Only a ~, ～ or - preceded by a digit becomes 到; a match such as "3-5米" would read
            // "3到5米".
            return "" + matcher.group(0).replaceAll("(?<=\\d)[~～\\-]", "到");
        }
    }

    /**
     * replaceUnitSlash
     *
     * @param matcher
     * @return
     */
    private String replaceUnitSlash(Matcher matcher) {

        if (null == matcher.group(0)) {
            return "";
        }

        // Both the half-width and the full-width slash become 每, e.g. "米/秒" reads "米每秒".
        return matcher.group(0).replaceAll("[\\/／]", "每");
    }

    /**
     * replaceratioReg
     *
     * @param matcher
     * @return
     */
    private String replaceratioReg(Matcher matcher) {
        final String group = matcher.group(0);
        // Converts ∶, : and -, but not the full-width colon or the slash; e.g. "2:1" becomes
        // "2比1".
        return group.replaceAll("[∶:\\-]", "比");
    }


    /**
     * separateLetter
     *
     * @param matcher
     * @return
     */
    private String separateLetter(Matcher matcher) {
        String group = matcher.group(0);
        // The case is ignored for the comparison, but the result is always lowercase for the
        // listed words; e.g. "HTTPS" gives "h t t p s". Any other match gets a space after each
        // character.
        return "www".equals(group.toLowerCase(Locale.ENGLISH)) ? "w w w" :
            "htp".equals(group.toLowerCase(Locale.ENGLISH)) ? "h t p"
                :
                "http".equals(group.toLowerCase(Locale.ENGLISH)) ? "h t t p" :
                "https".equals(group.toLowerCase(Locale.ENGLISH))
                    ? "h t t p s"
                    :
                    "jcb".equals(group.toLowerCase(Locale.ENGLISH))
                        ? "j c b"
                        :
                        group.replaceAll("(.{1})", "$1 ");
    }

    /**
     * separateLetterSpecialSymbols method.
     *
     * @param tokenizedText .
     */
    private void separateLetterSpecialSymbols(final TokenizedText tokenizedText) {
        // A following non-letter is required, so "https:" backtracks past the shorter "http"
        // alternative and matches "https"; a word at the very end of the text is not matched, and
        // there is no check before the word.
        final Pattern compile = Pattern
            .compile("(JCB|www|WWW|htp|HTP|HTTP|http|HTTPS|https)(?=[^a-zA-Z])");

        tokenizedText.text =
            StringReplacer.replace(tokenizedText.text, compile, new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return separateLetter(matcher);
                }
            });
    }

    /**
     * verbalizeReplaceRatioMultiReg preprocess.
     *
     * @param tokenizedText .
     */
    private void verbalizeReplaceRatioMultiReg(final TokenizedText tokenizedText) {
        // The single-score pattern runs first, then the chain pattern; by this point preprocess
        // has already applied the chain pattern once with replaceChineseRatio.
        tokenizedText.text = StringReplacer.replace(tokenizedText.text,
            this.numbersWithAdditionSeparatorsReg.get("比值"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return replaceratioReg(matcher);
                }
            });
        tokenizedText.text = StringReplacer.replace(tokenizedText.text,
            this.numbersWithAdditionSeparatorsReg.get("多个比值"), new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return replaceratioReg(matcher);
                }
            });
    }

    /**
     * Postprocesses numbers.
     *
     * @param text .
     * @return .
     */
    public String postProcessNumberEr(String text) {
        // The three patterns come from the base class and each passes its matches through
        // replaceErToLiang.
        text = StringReplacer
            .replace(text, this.numberReg, new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return replaceErToLiang(matcher);
                }
            });
        text = StringReplacer
            .replace(text, this.singNumberReg, new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return replaceErToLiang(matcher);
                }
            });
        text = StringReplacer
            .replace(text, this.startWithNumberReg, new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return replaceErToLiang(matcher);
                }
            });
        // The slash-to-每 pass always runs last, after the 二 to 两 passes.
        return postProcessUnitSlash(text);
    }

    /**
     * Postprocesses two units.
     *
     * @param text .
     * @return .
     */
    public String postProcessUnitSlash(String text) {
        return StringReplacer
            .replace(text, this.unitPattern, new StringReplacerCallback() {
                @Override
                public String replace(Matcher matcher) {
                    return replaceUnitSlash(matcher);
                }
            });
    }


    @Override
    public TokenizedText postprocess(TokenizedText tokenizedText) {
        // The only postprocessing step spells out letter runs such as www or http.
        separateLetterSpecialSymbols(tokenizedText);
        return tokenizedText;
    }

    @Override
    public TokenizedText preprocess(TokenizedText tokenizedText) {
        // Score chains are converted before any other step, while their separators are still
        // intact.
        replacePreChineseRatio(tokenizedText);
        // The Kelvin/Celsius rewrite must come before the whitespace removal below, so that spaces
        // left around 等于 can then be dropped between Chinese characters.
        replaceChineseSpeacialSymbol(tokenizedText);

        // Deletes whitespace after a CJK ideograph or digit when a CJK ideograph follows; e.g. "3
        // 个" becomes "3个", but "等于 298" keeps its space.
        tokenizedText.text = StringReplacer.replace(tokenizedText.text,
                Pattern.compile("(?<=([\u4e00-\u9fa5]|\\d))\\s{1,}(?=[\u4e00-\u9fa5])"),
                "");

        // Ranges are rewritten with 到 after the spacing cleanup, using the base class
        // unitPatternRange.
        tokenizedText.text = StringReplacer.replace(tokenizedText.text,
                this.unitPatternRange,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher matcher) {
                        return replaceUnitRange(matcher);
                    }
                });

        // The ratio passes run last, so the range step has already turned a digit-led hyphen in a
        // unit range into 到 and left it out of the ratio passes.
        verbalizeReplaceRatioMultiReg(tokenizedText);
        return tokenizedText;
    }

    @Override
    public TokenizedText run(String input) {
        TokenizedText tokenizedText = new TokenizedText(input); // Runs the preprocessor functions.
        // Conversion runs before preprocess, so the later patterns see the half-width symbols.
        tokenizedText.text = fullWidthConvertHalfWidth(tokenizedText.text);
        tokenizedText = preprocess(tokenizedText);
        tokenizedText = linkReplacer.replace(tokenizedText);
        tokenizedText = acronymReplacer.replace(tokenizedText);

        // Money, date, time, unit and number replacers are skipped entirely unless
        // patternContainDigit finds a match.
        if (patternContainDigit.matcher(tokenizedText.text).find()) {
            tokenizedText = chineseMoneyReplacer.replace(tokenizedText);
            tokenizedText = dateReplacer.replace(tokenizedText);
            tokenizedText = timeReplacer.replace(tokenizedText);
            tokenizedText = unitReplacer.replace(tokenizedText);
            tokenizedText = numberReplacer.replace(tokenizedText);
        }
        // The special-symbol and capital-letter replacers run whether or not digits are present.
        tokenizedText = specialSymbolReplacer.replace(tokenizedText);

        tokenizedText = chineseCapitalLetterReplacer.replace(tokenizedText);
        // Runs the postprocessor functions.
        tokenizedText = postprocess(tokenizedText);

        // The 二 to 两 and slash passes run on the final text, and surrounding whitespace is trimmed
        // last.
        tokenizedText.text = postProcessNumberEr(tokenizedText.text).trim();
        return tokenizedText;
    }

    @Override
    public void setPostprocessingPatterns() {
        // Each entry maps a compiled pattern to its replacement text; entries are added to the
        // inherited patternsPostprocessing map.
        patternsPostprocessing.put(Pattern.compile("\\r\\n"), " ");             // Replaces newline characters with spaces.
        patternsPostprocessing.put(Pattern.compile("\\s{2,}"), " ");            // Coalesces multiple spaces to a single space.
        patternsPostprocessing.put(Pattern.compile("(?<=([\u4e00-\u9fa5]))\\s(?=[\u4e00-\u9fa5])"),
            "");            // Removes a space between two Chinese characters.
        // Everything outside the allowed characters is removed; the set is built by
        // allowedCharsRegex().
        patternsPostprocessing.put(Pattern.compile("[^" + allowedCharsRegex() + "]"),
            "");        // Deletes banned characters.
        // A run of spaces is removed when a non-Latin character follows it.
        patternsPostprocessing.put(Pattern.compile("\\s+([^A-Za-z])"),
            "$1");        // Removes spaces before non-Latin characters.
        patternsPostprocessing.put(Pattern.compile("([^A-Za-z])\\s+"),
            "$1");        // Removes spaces following non-Latin characters.
        // The bracket is a character class, so a single listed character after the slash is
        // enough, e.g. "/天" becomes "每天".
        patternsPostprocessing.put(Pattern.compile("/(?=[小时|立方厘米|天|人])"),
            "每");
        patternsPostprocessing.put(Pattern.compile("(?<=[\u4e00-\u9fa5])([^\u4e00-\u9fa5a-zA-Zāáǎàōóǒòēéěèīíǐìūúǔù]){2,}(?=[a-zA-Zāáǎàōóǒòēéěèīíǐìūúǔù])"),
            "");          // Removes two or more consecutive symbols between Chinese and Latin text.
        patternsPostprocessing.put(Pattern.compile("(?<=[a-zA-Zāáǎàōóǒòēéěèīíǐìūúǔù])([^\u4e00-\u9fa5a-zA-Zāáǎàōóǒòēéěèīíǐìūúǔù]){2,}(?=[\u4e00-\u9fa5])"),
            "");          // Removes two or more consecutive symbols between Latin and Chinese text.
    }

    @Override
    public void setPreprocessingPatterns() {
        // The base patterns are added first, then one more.
        super.setPreprocessingPatterns();
        // Spaces around a single (, ), - or = between two numbers are removed while the symbol is
        // kept, e.g. "3 - 5" becomes "3-5".
        patternsPreprocessing
            .put(Pattern.compile("(\\d+)(\\s?([\\(\\)\\-\\=])\\s?)(\\d+)"),
                "$1$3$4");
    }

    private String replaceChineseMonth(Matcher matcher) {
        final String group = matcher.group(0);
        // The match is a single symbol, and the dot in the pattern matches any character, so the
        // symbol becomes exactly one space.
        return group.replaceAll("(.|-|~)", " ");
    }

    private String replaceChineseSpeacialSymbol(Matcher matcher) {
        // The three replacements run in order on the whole match: k or K first, then =, then ℃.
        return matcher.group(0).replaceAll("(k|K)", "开尔文").replaceAll("(\\=)", "等于")
            .replaceAll("(℃)", "摄氏度");
    }

    @Override
    public String initializeAllowedCharsRegex() {
        // Returned as the content of a bracket character class: pinyin vowels with tone marks, CJK
        // ideographs, Latin letters, the space and the listed Chinese and Latin punctuation.
        return "āáǎàōóǒòēéěèīíǐìūúǔù\\u4e00-\\u9fa5A-Za-z——,、!?;:【】。，、：‘’“”《》（）？！； \\.……·\\“\\[\\”>/\\]";
    }
}
