/*
 * Recognises amounts written with the currency symbol first, then comma-grouped thousands and an
 * optional two-digit fraction after a dot, such as a symbol followed by 1,234,567.89. The
 * constructor builds the regex through init, and replaceMatch turns each match into a MoneyEntity
 * for the money verbalizer.
 */
package com.huawei.hms.texttospeech.frontend.services.replacers.money.patterns;

import com.huawei.hms.texttospeech.frontend.services.entities.MoneyEntity;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.money.MoneyVerbalizer;

import java.util.Locale;
import java.util.regex.Matcher;

public class MoneyPatternLeftComma extends AbstractMoneyPatternApplier {

    public MoneyPatternLeftComma(MoneyVerbalizer moneyVerbalizer, Verbalizer verbalizer) {
        super(moneyVerbalizer, verbalizer);

        init(String.format(Locale.ROOT, "%s%s\\s?(\\d{1,3}(\\,\\d{3})+)(\\.\\d{2})?%s",
                verbalizer.standardPatternStart(), currencySymbolReg, verbalizer.standardPatternEnd()));
    }

    @Override
    public String replaceMatch(Matcher matcher) {

        // At least one comma group is required, so plain 1234 never matches. Stripping the commas
        // gives 1,234,567 → 1234567.
        Long integer = Long.parseLong(matcher.group(2).replaceAll("\\,", ""));

        // Group 4 keeps its leading dot, so substring(1) removes it: ".89" → 89, and ".05" → 5.
        Integer fraction = matcher.group(4) == null ? null : Integer.parseInt(matcher.group(4).substring(1));

        MoneyEntity moneyEntity = new MoneyEntity(currenciesDict.get(matcher.group(1)), integer, fraction);

        return moneyVerbalizer.verbalizeMoney(moneyEntity);
    }
}
