package com.huawei.hms.texttospeech.frontend.services.replacers.money.patterns;

import com.huawei.hms.texttospeech.frontend.services.entities.MoneyEntity;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.money.MoneyVerbalizer;

import java.util.Locale;
import java.util.regex.Matcher;

public class MoneyPatternRightComma extends AbstractMoneyPatternApplier {

    public MoneyPatternRightComma(MoneyVerbalizer moneyVerbalizer, Verbalizer verbalizer) {
        super(moneyVerbalizer, verbalizer);

        init(String.format(Locale.ROOT, "%s(\\d{1,3}(\\,\\d{3})+)(\\.(\\d{2}))?\\s?%s%s",
                verbalizer.standardPatternStart(), currencySymbolReg, verbalizer.standardPatternEnd()));
    }

    @Override
    public String replaceMatch(Matcher matcher) {

        Long integer = Long.parseLong(matcher.group(1).replaceAll("\\,", ""));
        // Group 4 is the inner group that holds only the two digits, so it needs no substring:
        // ".50" → "50" → 50.
        Integer fraction = matcher.group(4) == null ? null : Integer.parseInt(matcher.group(4));
        // The currency key is group 5 because groups 2 to 4 are taken by the thousands and
        // fraction parts.
        MoneyEntity moneyEntity = new MoneyEntity(currenciesDict.get(matcher.group(5)), integer, fraction);

        return moneyVerbalizer.verbalizeMoney(moneyEntity);
    }
}
