package com.huawei.texttospeech.frontend.services.verbalizers.money;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Holds a money amount as main part, cents and an optional power-of-ten multiplier, plus a
 * currency key.
 */
public class MoneyEntityContainer {

    /* the three parts that (possibly) build a MoneyEntity:
       main part (1st arrayList's element)
       cents (2nd arrayList's element)
       optional multiplier (3rd arrayList's element): the main part is multiplied by ten to this power
    */
    public enum MoneyComponent {
        MAIN(0),
        CENT(1),
        MULT(2);

        public final int value;

        MoneyComponent(int value) {
            this.value = value;
        }

    }

    //arrayList values: [mainValue, centsValue, (optional)mult]
    public ArrayList<BigInteger> moneyValue = new ArrayList<>(3);
    public String currencyKey;

    public MoneyEntityContainer(final String currencyKey, BigInteger mainPart, BigInteger centPart, BigInteger mult) {
        // Only the currency key is required. The main part, cents and multiplier may be null.
        this.currencyKey = Objects.requireNonNull(currencyKey);
        // Insertion order must match the MoneyComponent indexes: main, cent, multiplier.
        moneyValue.add(mainPart);   //main
        moneyValue.add(centPart);   //cent
        moneyValue.add(mult);   //optional
    }

    public BigInteger centPart() {
        return moneyValue.get(MoneyComponent.CENT.value);
    }

    public String currencyKey() {
        return currencyKey;
    }

    public BigInteger mainPart() {

        //a missing multiplier means no scaling
        BigInteger mult = moneyValue.get(MoneyComponent.MULT.value) == null ?
                BigInteger.ZERO : moneyValue.get(MoneyComponent.MULT.value);

        //main part before scaling
        BigInteger mainSmall = moneyValue.get(MoneyComponent.MAIN.value);

        BigInteger mainFull = mainSmall;
        // The multiplier is a decimal exponent, so main 3 with mult 6 gives 3000000. A zero or
        // negative multiplier leaves the main part unscaled.
        for(int i = 1; i <= mult.intValue(); i++) {
            mainFull = mainFull.multiply(BigInteger.valueOf(10));
        }
        return mainFull;
    }

    /**
     * Returns the raw multiplier, which may be null, unlike mainPart which treats null as zero.
     */
    public BigInteger mult() {
        return moneyValue.get(MoneyComponent.MULT.value);
    }


}
