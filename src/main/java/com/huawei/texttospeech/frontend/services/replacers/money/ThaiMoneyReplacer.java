/*
 * Finds money amounts written with a currency symbol before or after a number and hands them to
 * the Thai verbalizer. replaceAllMoney first rebuilds the symbol maps and both patterns through
 * setMoneyPatterns and setMoneySymbols. It then replaces left-symbol amounts, then right-symbol
 * amounts, in the tokenized text. Each map turns a matched spelling into one canonical symbol,
 * such as "Hkd" to "HKD" or "¥" to "￥". The public pattern and map fields are replaced on each
 * call.
 */
package com.huawei.texttospeech.frontend.services.replacers.money;

import com.huawei.texttospeech.frontend.services.TokenizedText;
import com.huawei.texttospeech.frontend.services.replacers.PatternApplier;
import com.huawei.texttospeech.frontend.services.tools.StringReplacer;
import com.huawei.texttospeech.frontend.services.tools.StringReplacerCallback;
import com.huawei.texttospeech.frontend.services.verbalizers.ThaiVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThaiMoneyReplacer extends CommonMoneyReplacer<ThaiVerbalizer> {
    public Pattern moneySymbolsLeftPattern;
    public Pattern moneySymbolsRightPattern;
    public Map<String, String> moneySymbolsLeft;
    public Map<String, String> moneySymbolsRight;

    public ThaiMoneyReplacer(ThaiVerbalizer verbalizer) {
        super(verbalizer);
    }

    @Override
    public List<PatternApplier> moneyReplacePipeline() {
        // A new empty list on each call, so this pipeline supplies no pattern appliers; amounts
        // are handled by replaceAllMoney.
        return new LinkedList<>();
    }

    /**
     * General entry point to replace moneys in given string.
     *
     * @param tokenizedText to be replaced
     */
    public TokenizedText replaceAllMoney(TokenizedText tokenizedText) {
        // Rebuilding here makes sure the patterns and maps exist before the callbacks read them.
        setMoneyPatterns();

        tokenizedText.text = StringReplacer.replace(tokenizedText.text, moneySymbolsLeftPattern,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher matcher) {
                        // Example: "$1,234.50" gives symbol "$", amount 1234 once the commas are
                        // removed, and decimals "50" without the dot. With no decimal part, null
                        // is passed. Digit runs longer than a long can hold make parseLong throw.
                        return verbalizer.verbalizeMoney(
                                moneySymbolsLeft.get(matcher.group(1)),
                                Long.parseLong(matcher.group(2).replaceAll(",", "")),
                                matcher.group(4) == null ? null : matcher.group(4).substring(1));
                    }
                });

        // Runs after the left pass, so it sees text where the left-symbol amounts are already
        // replaced. Here group 1 is the integer, group 3 the decimals and group 4 the symbol.
        tokenizedText.text = StringReplacer.replace(tokenizedText.text, moneySymbolsRightPattern,
                new StringReplacerCallback() {
                    @Override
                    public String replace(Matcher matcher) {
                        return verbalizer.verbalizeMoney(
                                moneySymbolsRight.get(matcher.group(4)),
                                Long.parseLong(matcher.group(1).replaceAll(",", "")),
                                matcher.group(3) == null ? null : matcher.group(3).substring(1));
                    }
                });

        return tokenizedText;
    }


    /**
     * The result is the next pattern:
     * 1. Left money symbol: any key of moneySymbolsLeft, with "$" escaped
     * 2. Number: \d{1,3}(\,?\d{3})*(\.\d+)?
     * 3. Right money symbol: any key of moneySymbolsRight, with "$" escaped
     */
    public void setMoneyPatterns() {
        setMoneySymbols();

        // Map keys become regex alternatives, so "$" and "HK$" are swapped for escaped forms. The
        // matched text stays unescaped and is still a key for the map lookup.
        Set<String> svl = new HashSet<>(moneySymbolsLeft.keySet());
        svl.remove("$");
        svl.add("\\$");
        svl.remove("HK$");
        svl.add("HK\\$");

        String MoneySymbolsLeft = "(" + StringUtils.join("|", svl) + ")";
        Set<String> svr = new HashSet<>(moneySymbolsRight.keySet());
        svr.remove("$");
        svr.add("\\$");
        svr.remove("HK$");
        svr.add("HK\\$");

        String MoneySymbolsRight = "(" + StringUtils.join("|", svr) + ")";
        // The lookbehind needs a non-word character before the symbol and the lookahead needs one
        // after the number, so an amount at the very start or end of the text is not matched.
        // Group 3 is the repeated thousands group.
        moneySymbolsLeftPattern = Pattern.compile("(?<=\\W)" + MoneySymbolsLeft + "\\s?(\\d{1,3}(\\,?\\d{3})*)" +
                "(\\.\\d+)?(?=\\W)");
        // Unlike the left pattern, this one has no lookahead after the symbol.
        moneySymbolsRightPattern = Pattern.compile("(?<=\\W)(\\d{1,3}(\\,?\\d{3})*)(\\.\\d+)?" +
                "\\s?" + MoneySymbolsRight);
    }

    /**
     * New maps are created on every call, and both get the same sixteen keys and values.
     */
    public void setMoneySymbols() {
        moneySymbolsLeft = new HashMap<>();
        moneySymbolsLeft.put("$", "$");
        moneySymbolsLeft.put("£", "£");
        moneySymbolsLeft.put("￡", "￡");
        moneySymbolsLeft.put("€", "€");
        moneySymbolsLeft.put("￠", "￠");
        moneySymbolsLeft.put("￥", "￥");
        moneySymbolsLeft.put("HK$", "HK$");
        moneySymbolsLeft.put("¥", "￥");
        moneySymbolsLeft.put("HKD", "HKD");
        moneySymbolsLeft.put("Hkd", "HKD");
        moneySymbolsLeft.put("hkd", "HKD");
        moneySymbolsLeft.put("HKd", "HKD");
        moneySymbolsLeft.put("RMB", "RMB");
        moneySymbolsLeft.put("RMb", "RMB");
        moneySymbolsLeft.put("Rmb", "RMB");
        moneySymbolsLeft.put("rmb", "RMB");

        moneySymbolsRight = new HashMap<>();
        moneySymbolsRight.put("$", "$");
        moneySymbolsRight.put("£", "£");
        moneySymbolsRight.put("￡", "￡");
        moneySymbolsRight.put("€", "€");
        moneySymbolsRight.put("￠", "￠");
        moneySymbolsRight.put("￥", "￥");
        moneySymbolsRight.put("¥", "￥");
        moneySymbolsRight.put("HK$", "HK$");
        moneySymbolsRight.put("HKD", "HKD");
        moneySymbolsRight.put("Hkd", "HKD");
        moneySymbolsRight.put("hkd", "HKD");
        moneySymbolsRight.put("HKd", "HKD");
        moneySymbolsRight.put("RMB", "RMB");
        moneySymbolsRight.put("RMb", "RMB");
        moneySymbolsRight.put("Rmb", "RMB");
        moneySymbolsRight.put("rmb", "RMB");
    }
}
