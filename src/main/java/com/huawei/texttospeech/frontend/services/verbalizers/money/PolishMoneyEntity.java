/*
 * Speaks a money amount in Polish as a number plus a currency word, with the two agreeing in form,
 * and adds the cents the same way when they are present. The dictionary entry for the container's
 * currency key supplies the unit and cent names. The morphology analyzer predicts the unit form
 * from the number in the nominative. A CurrencyInflector is then invoked before its getters are
 * read, and it yields the paired number and word.
 */
package com.huawei.texttospeech.frontend.services.verbalizers.money;

import com.huawei.texttospeech.frontend.services.context.PolishFrontendContext;
import com.huawei.texttospeech.frontend.services.tokens.PolishMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.PolishVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.morphology.polish.LexemeFactory;
import com.huawei.texttospeech.frontend.services.verbalizers.morphology.polish.PolishMorphologyAnalyzer;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class PolishMoneyEntity extends AbstractMoneyEntity {

    public static final PolishMetaNumber POLISH_META_NUMBER = new PolishMetaNumber();

    /* indexes into a currency dictionary entry */
    public static final int CURRENCY_NAME = 0;
    /**
     * Positions in the list the currency dictionary returns for a key; verbalize reads only the
     * two name positions.
     */
    public static final int CURRENCY_GENDER = 1;
    public static final int CURRENCY_DECLINATION_TYPE = 2;
    public static final int CENT_NAME = 3;
    public static final int CENT_GENDER = 4;
    public static final int CENT_DECLINATION_TYPE = 5;

    public final LexemeFactory lexemeFactory;
    public final PolishVerbalizer polishVerbaliser;

    public PolishMoneyEntity(PolishVerbalizer verbaliser, MoneyEntityContainer container) {
        super(verbaliser, container);
        this.polishVerbaliser = verbaliser;
        // The verbalizer's context must be a PolishFrontendContext; any other type fails with
        // ClassCastException at construction.
        this.lexemeFactory = new LexemeFactory((PolishFrontendContext) this.verbalizer.context());
    }

    @Override
    public String verbalize() {

        // The key is expected to be in the dictionary, because the returned list is indexed later
        // without a null check.
        List<String> currencyNames = this.verbalizer.context().currencyDict().get(this.currencyKey());

        String mainPartVerbalised;
        String mainUnitPartVerbalised;
        PolishMetaNumber metaCurrency;
        // mainPart() returns the amount scaled by ten to the power of the multiplier, so main 3
        // with multiplier 2 gives 300. This check rejects a null amount before any inflection
        // starts.
        Objects.requireNonNull(mainPart(), "Main part of MoneyEntity is null");
        PolishMorphologyAnalyzer analyzer = polishVerbaliser.morphologyAnalyzer();

        // predict the form of the currency name from the main amount
        metaCurrency = analyzer.predictUnitFormByNumber(mainPart().longValue(), CaseEuropean.NOM);

        // fresh meta shared by the main part and the cent part
        PolishMetaNumber numberMeta = new PolishMetaNumber();

        // And so, for the main part
        CurrencyInflector currencyInflector = new CurrencyInflector(metaCurrency, numberMeta,
                currencyNames.get(CURRENCY_NAME), mainPart().longValue(), lexemeFactory, polishVerbaliser);
        // invoke() must run before getNumberVerbalized and getWord are read.
        currencyInflector.invoke();

        //returned values: inflected number and inflected currency word
        mainPartVerbalised = currencyInflector.getNumberVerbalized();
        mainUnitPartVerbalised = currencyInflector.getWord();

        String centsVerbalized;
        String wordCentUnit;

        //cents are verbalized only when present and fitting in an int
        if (this.centPart() != null && (int) centPart().longValue() == this.centPart().longValue()) {
            //get meta for cents
            PolishMetaNumber centsMetaCurrency;
            // The int cast is lossless here because the guard above already checked that the cents
            // fit in an int.
            centsMetaCurrency = polishVerbaliser.morphologyAnalyzer().predictUnitFormByNumber((int) this.centPart().longValue(), CaseEuropean.NOM);

            // And so, for the cent part
            currencyInflector = new CurrencyInflector(centsMetaCurrency, numberMeta,
                    currencyNames.get(CENT_NAME), this.centPart().longValue(), lexemeFactory, polishVerbaliser);
            // The cent inflector receives the same numberMeta object as the main part, not a new
            // one.
            currencyInflector.invoke();

            //returned values: inflected number and inflected cent word
            centsVerbalized = currencyInflector.getNumberVerbalized();
            wordCentUnit = currencyInflector.getWord();

            // Produces four space-separated words: number, currency word, cents number and cent
            // word. Locale.ENGLISH keeps the formatting independent of the default locale.
            return String.format(Locale.ENGLISH, "%s %s %s %s", mainPartVerbalised, mainUnitPartVerbalised,
                    centsVerbalized, wordCentUnit);
        }

        // Null cents, or cents outside int range, are left out, and only the main number and
        // currency word are returned.
        return String.format(Locale.ENGLISH, "%s %s", mainPartVerbalised, mainUnitPartVerbalised);
    }
}
