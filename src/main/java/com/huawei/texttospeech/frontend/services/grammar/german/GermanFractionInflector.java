package com.huawei.texttospeech.frontend.services.grammar.german;

import com.huawei.hms.mlkit.tts.synthesis.Pair2;
import com.huawei.texttospeech.frontend.services.grammar.Inflector;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * German Fraction Inflector. -tel ending is used for fraction denominators below 20 and -stel for all others.
 * Denominators are capitalized.
 */
public class GermanFractionInflector implements Inflector<GramNumberEuropean, GermanMetaNumber> {

    public static final String DENOMINATOR_SUFFIX_SINGULAR = "s";
    public static final String DENOMINATOR_SUFFIX_PLURAL = "n";

    public static final String FRACTION_SUFFIX = "tel";
    public static final String LARGE_FRACTION_SUFFIX = "stel";
    // Threshold where the -tel turns into a -stel.
    public static final int THRESHOLD = 20;
    /**
     * These spellings carry a four-character "ein-" prefix, which is cut off: "ein-Million"
     * becomes "Million" before capitalizing and adding the suffix.
     */
    public static final String[] UNITS = {"ein-Billion", "ein-Milliarde", "ein-Million", "ein-tausend"};
    /**
     * Rows follow CASES and columns follow GENDER_AND_NUMBER, so HALVES[2][2] is DATIV, FEMININE:
     * "Einer halben".
     */
    public static final String[][] HALVES = {
            {"Ein halber", "Ein halbes", "Eine halbe", "Keine halben"},
            {"Eines halben", "Eines halben", "Einer halben", "Keiner halben"},
            {"Einem halben", "Einem halben", "Einer halben", "Keinen halben"},
            {"Einen halben", "Ein halbes", "Eine halbe", "Keine halben"}};

    public static final String[] CASES = {"NOMINATIV", "GENITIV", "DATIV", "AKKUSATIV"};
    public static final String[] GENDER_AND_NUMBER = {"MASCULINE", "NEUTER", "FEMININE", "PLURAL"};
    public static final String GRAM_NUMBER = "PLURAL";
    public static final int ROW_COLS = 4;
    public static final int UNUSE_PREFIX = 4;
    /**
     * This map is static and filled only by the no-arg constructor; the two-argument constructor
     * leaves it as it is. Each refill puts the same 16 entries.
     */
    public static Map<Pair2<String, String>, String> halfMap = new HashMap<>();

    public long numerator;
    public long denominator;

    public GermanFractionInflector() {
        for(int i =0; i< ROW_COLS; i++){
            for(int j= 0; j< ROW_COLS; j++){
                halfMap.put(new Pair2<String, String>(CASES[i], GENDER_AND_NUMBER[j]), HALVES[i][j]);
            }
        }
    }

    /**
     * These values, not the spelling, drive the suffix and case endings in inflectDenominator. The
     * no-arg constructor leaves both at 0, which gives -tel and no case ending.
     */
    public GermanFractionInflector(long numerator, long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    /**
     * Entry point for inflecting fraction. Inflect denominator and numerator separately,
     * @param spell spelling of fraction
     * @param isDenominator mark to suggest denominator and numerator
     * @param formInfo  gender, number and case information of fraction
     * @return corresponding inflected form
     */
    public String getInflectedForm(String spell, Boolean isDenominator, GermanMetaNumber formInfo){
        if(isDenominator){
            return inflectDenominator(spell, formInfo);
        }
        else{
            return inflectNumerator(spell, formInfo);
        }
    }

    /**
     * This function is to inflect numerator
     * @param spell spelling of numerator
     * @param formInfo gender, number and case information of numerator
     * @return corresponding inflected form
     */

    private String inflectNumerator(String spell, GermanMetaNumber formInfo){
        // Only the word for one changes with case; every other numerator is returned as spelled.
        if(spell.equals(GermanNumber.ONE_WORD.getNumber())){
            switch (formInfo.getCase()){
                case GENITIV:
                    spell = GermanNumber.ONE_WORD_GENITIV.getNumber();
                    break;
                case DATIV:
                    spell = GermanNumber.ONE_WORD_DATE.getNumber();
                    break;
                default:
                    break;
            }
        }

        return spell;
    }

    /**
     * This function is to inflect denominator
     * @param spell spelling of denominator
     * @param formInfo gender, number and case information of denominator
     * @return denominator Name (inflected)
     */

    private String inflectDenominator(String spell, GermanMetaNumber formInfo){
        // Replace default denominator words with words used in fraction.
        if(spell.equals(GermanNumber.TWO_WORD.getNumber())){
            // Two returns its fraction word directly, skipping capitalization and all suffixes.
            return GermanNumber.TWO_WORD_IN_FRACTION.getNumber();
        }
        if(spell.equals(GermanNumber.THREE_WORD.getNumber())){
            spell = GermanNumber.CAPITAL_THREE_IN_FRACTION.getNumber();
        }
        else if(spell.equals(GermanNumber.EIGHT_WORD.getNumber())){
            spell = GermanNumber.CAPITAL_EIGHT_IN_FRACTION.getNumber();
        }

        StringBuilder fractionName = new StringBuilder(spell);
        if (Arrays.asList(UNITS).contains(spell)) {
            fractionName.delete(0, UNUSE_PREFIX);
        }
        // Upper-cases the first character. An empty spelling throws here.
        fractionName.replace(0, 1, String.valueOf(Character.toUpperCase(fractionName.charAt(0))));
        // Example: "vier" with denominator 4 gives "Viertel", and "zwanzig" with denominator 20
        // gives "Zwanzigstel".
        if (denominator < THRESHOLD) {
            fractionName.append(FRACTION_SUFFIX);
        }
        else {
            fractionName.append(LARGE_FRACTION_SUFFIX);
        }

        // Add -s ending in one third
        if (numerator == 1 && formInfo.getCase().equals(CaseGerman.GENITIV)) {
            fractionName.append(DENOMINATOR_SUFFIX_SINGULAR);
        }
        // Add -n ending in two thirds ...
        if (numerator > 1 && formInfo.getCase().equals(CaseGerman.DATIV)) {
            fractionName.append(DENOMINATOR_SUFFIX_PLURAL);
        }
        return fractionName.toString();
    }

    @Override
    public String getNormalForm(String rawInflectedForm) {
        return rawInflectedForm;
    }

    @Override
    public String getInflectedForm(String spell, GermanMetaNumber formInfo){
        // A pre-number half uses the plain HALF word with no case or gender form.
        if(formInfo.isPreNumber()){
            return GermanNumber.HALF.getNumber();
        }
        // Otherwise look up the "half" form by case and gender (or plural).
        String gender = formInfo.gender().name();
        // In the plural, gender is replaced by "PLURAL" to select the last HALVES column.
        if(formInfo.getNumber().name().equals(GRAM_NUMBER)){
            gender = GRAM_NUMBER;
        }
        // Keys are compared with Pair2 equality. If the map is empty or nothing matches, the plain
        // HALF word is returned.
        for(Pair2<String, String> halfFeature : halfMap.keySet()){
            if(new Pair2<>(formInfo.getCase().name(), gender).equals(halfFeature)){
                return halfMap.get(halfFeature);
            }
        }

        return GermanNumber.HALF.getNumber();
    }

}
