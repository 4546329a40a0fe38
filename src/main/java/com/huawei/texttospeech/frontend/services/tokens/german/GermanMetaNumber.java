/*
 * Extends the noun grammar inherited from GermanNounMeta (number, gender, case, definiteness) with
 * number-specific flags: cardinal or ordinal, quantifying, pre-number, and the neighbouring
 * previous and next words. The many constructors chain to a few base ones. Those without
 * definiteness use DEFINITE, and those without the quantifying flag set it to true. The
 * constructors that take no grammar arguments rely on GermanNounMeta's implicit no-argument
 * constructor for those fields. The static createMeta factories copy grammar from an existing meta
 * and replace only the flags and words.
 */
package com.huawei.texttospeech.frontend.services.tokens.german;

import com.huawei.texttospeech.frontend.services.tokens.entitymetaenum.number.TokenMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.definiteness.DefinitenessGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseGerman;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;

public class GermanMetaNumber extends GermanNounMeta implements TokenMetaNumber {
    /**
     * Named constants for the boolean arguments so call sites read as words rather than bare
     * true/false.
     */
    public static final boolean IS_CARDINAL = true;
    public static final boolean IS_NOT_QUANTIFYING_NUMBER = false;
    public static final boolean IS_QUANTIFYING_NUMBER = true;
    /**
     * Both neighbour words stay null unless a constructor that accepts them receives a non-null
     * value.
     */
    public String previousWord = null;
    public String nextWord = null;
    public Boolean isCardinal;
    public Boolean isQuantifyingNumber;
    /**
     * Primitive and false by default; only the seven- to nine-argument constructors and createMeta
     * (copied from the source meta) set it.
     */
    public boolean isPreNumber;
    public GermanMetaNumber(boolean cardinal, boolean quantifyingNumber) {
        this.isCardinal = Boolean.valueOf(cardinal);
        this.isQuantifyingNumber = Boolean.valueOf(quantifyingNumber);
    }
    /**
     * Copies number, gender, case, definiteness, isPreNumber and previousWord from stMeta but not
     * nextWord, which stays null in the result.
     */
    public static GermanMetaNumber createMeta(GermanMetaNumber stMeta, boolean cardinal,
                                              boolean isQuantifyingNumber) {
        return new GermanMetaNumber(cardinal, stMeta.gramNumber, stMeta.gender, stMeta.gramCase, stMeta.definiteness,
                isQuantifyingNumber, stMeta.isPreNumber, stMeta.previousWord);
    }
    /**
     * Ordinal with the quantifying flag true (via the one-argument constructor) and whatever
     * grammar defaults GermanNounMeta's no-argument constructor gives.
     */
    public static GermanMetaNumber createOrdinal() {
        return new GermanMetaNumber(false);
    }
    public String getPreviousWord() {
        return this.previousWord;
    }
    @Override
    public boolean isCardinal() {
        return this.isCardinal.booleanValue();
    }
    public boolean isPreNumber() {
        return this.isPreNumber;
    }
    public boolean isQuantifyingNumber() {
        return this.isQuantifyingNumber.booleanValue();
    }
    public String nextWord() {
        return this.nextWord;
    }
    @Override
    public String toString() {
        return super.toString();
    }
    /**
     * Unlike the three-argument overload, previousWord comes from the argument rather than stMeta,
     * so passing null drops the source's previous word.
     */
    public static GermanMetaNumber createMeta(GermanMetaNumber stMeta, boolean cardinal, boolean isQuantifyingNumber, String previousWord, String nextWord) {
        return new GermanMetaNumber(cardinal, stMeta.gramNumber, stMeta.gender, stMeta.gramCase, stMeta.definiteness,
                isQuantifyingNumber, stMeta.isPreNumber, previousWord, nextWord);
    }
    public GermanMetaNumber(boolean cardinal, GramNumberEuropean gramNumber, GenderEuropean gender, CaseGerman deCase, DefinitenessGerman definiteness, boolean isQuantifyingNumber, boolean isPreNumber) {
        super(gramNumber, gender, deCase, definiteness);
        this.isCardinal = Boolean.valueOf(cardinal);
        this.isQuantifyingNumber = Boolean.valueOf(isQuantifyingNumber);
        this.isPreNumber = isPreNumber;
    }
    public GermanMetaNumber(boolean cardinal, GramNumberEuropean gramNumber, GenderEuropean gender, CaseGerman deCase, DefinitenessGerman definiteness, boolean isQuantifyingNumber, boolean isPreNumber, String previousWord) {
        super(gramNumber, gender, deCase, definiteness);
        this.isCardinal = Boolean.valueOf(cardinal);
        this.isQuantifyingNumber = Boolean.valueOf(isQuantifyingNumber);
        this.isPreNumber = isPreNumber;
        this.previousWord = previousWord;
    }
    public GermanMetaNumber(boolean cardinal, GramNumberEuropean gramNumber, GenderEuropean gender, CaseGerman deCase, DefinitenessGerman definiteness, boolean isQuantifyingNumber, boolean isPreNumber, String previousWord, String nextWord) {
        super(gramNumber, gender, deCase, definiteness);
        this.isCardinal = Boolean.valueOf(cardinal);
        this.isQuantifyingNumber = Boolean.valueOf(isQuantifyingNumber);
        this.isPreNumber = isPreNumber;
        // The fields already start as null, so skipping null arguments gives the same result as
        // assigning them.
        if (previousWord != null) {
            this.previousWord = previousWord;
        }
        if (nextWord != null) {
            this.nextWord = nextWord;
        }
    }
    public GermanMetaNumber(boolean cardinal, GramNumberEuropean gramNumber, GenderEuropean gender, CaseGerman deCase, DefinitenessGerman definiteness, boolean isQuantifyingNumber) {
        super(gramNumber, gender, deCase, definiteness);
        this.isCardinal = Boolean.valueOf(cardinal);
        this.isQuantifyingNumber = Boolean.valueOf(isQuantifyingNumber);
    }
    public GermanMetaNumber(boolean cardinal, GramNumberEuropean gramNumber, GenderEuropean gender, CaseGerman deCase, DefinitenessGerman definiteness) {
        // Without an explicit flag the number counts as quantifying (true).
        this(cardinal, gramNumber, gender, deCase, definiteness, true);
    }
    public GermanMetaNumber(boolean cardinal, GramNumberEuropean gramNumber, GenderEuropean gender, CaseGerman deCase, DefinitenessGerman definiteness, String previousWord) {
        this(cardinal, gramNumber, gender, deCase, definiteness);
        this.previousWord = previousWord;
    }

    public GermanMetaNumber(boolean cardinal, GramNumberEuropean gramNumber, GenderEuropean gen, CaseGerman deC) {
        // Definiteness defaults to DEFINITE; this chains through the five-argument constructor, so
        // quantifying is true as well.
        this(cardinal, gramNumber, gen, deC, DefinitenessGerman.DEFINITE);
    }

    public GermanMetaNumber(boolean cardinal, GramNumberEuropean gramNumber, GenderEuropean gen, CaseGerman deC, String previousWord) {
        this(cardinal, gramNumber, gen, deC);
        this.previousWord = previousWord;
    }
    public GermanMetaNumber(boolean cardinal, GramNumberEuropean gramNumber, GenderEuropean gen, CaseGerman deC, String previousWord, String nextWord) {
        this(cardinal, gramNumber, gen, deC);
        if (previousWord != null) {
            this.previousWord = previousWord;
        }
        if (nextWord != null) {
            this.nextWord = nextWord;
        }
    }
    /**
     * Passes DEFINITE and the given flag to the six-argument constructor, leaving isPreNumber
     * false and both words null.
     */
    public GermanMetaNumber(boolean cardinal, GramNumberEuropean gramNumber, GenderEuropean gen, CaseGerman deC, boolean isQuantifyingNumber) {
        this(cardinal, gramNumber, gen, deC, DefinitenessGerman.DEFINITE, isQuantifyingNumber);
    }
    public GermanMetaNumber(boolean cardinal) {
        this.isCardinal = Boolean.valueOf(cardinal);
        this.isQuantifyingNumber = Boolean.valueOf(true);
    }
    /**
     * No-argument form: cardinal, quantifying, not pre-number, no neighbour words.
     */
    public GermanMetaNumber() {
        this(true);
    }
}
