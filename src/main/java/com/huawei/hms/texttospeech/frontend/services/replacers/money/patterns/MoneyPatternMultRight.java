package com.huawei.hms.texttospeech.frontend.services.replacers.money.patterns;

import com.huawei.hms.texttospeech.frontend.services.entities.MoneyEntity;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.hms.texttospeech.frontend.services.verbalizers.money.MoneyVerbalizer;

import java.util.Locale;
import java.util.regex.Matcher;

public class MoneyPatternMultRight extends AbstractMoneyPatternApplier {

    public MoneyPatternMultRight(MoneyVerbalizer moneyVerbalizer, Verbalizer verbalizer) {
        super(moneyVerbalizer, verbalizer);

        init(String.format(Locale.ROOT, "%s(\\d+)\\s?(M|K)\\s?(%s)%s",
                verbalizer.standardPatternStart(), currencySymbolReg, verbalizer.standardPatternEnd()));

    }

    @Override
    public String replaceMatch(Matcher matcher) {

        Long multiplication;

        // The regex lets only "M" or "K" into group 2, so 5K → 5 × 1000 = 5000 and 3M → 3 ×
        // 1000000 = 3000000.
        switch (matcher.group(2)) {
            case "M":
                multiplication = 1000000L;
                break;
            case "K":
                multiplication = 1000L;
                break;
            default:
                multiplication = 1L;
                break;
        }

        // Long.parseLong throws NumberFormatException when the digits in group 1 exceed the long
        // range.
        Long integer = multiplication * Long.parseLong(matcher.group(1));

        // group 3 holds the currency symbol, group 2 the multiplier
        MoneyEntity moneyEntity = new MoneyEntity(currenciesDict.get(matcher.group(3)), integer, null);

        return moneyVerbalizer.verbalizeMoney(moneyEntity);
    }
}
