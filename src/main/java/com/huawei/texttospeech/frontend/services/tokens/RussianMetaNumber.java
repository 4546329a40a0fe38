/*
 * Holds the grammatical features used to inflect a Russian number token: cardinal or ordinal,
 * gender, case, animacy, grammatical number and a trimmed flag. Every constructor ends in the
 * six-argument one at the bottom. The shorter ones default animacy to INANIM, number to SINGULAR
 * and trimmed to FALSE. Each get...Version method builds a new instance that differs in one
 * feature and leaves the receiver untouched.
 */
package com.huawei.texttospeech.frontend.services.tokens;

import com.huawei.texttospeech.frontend.services.tokens.entitymetaenum.number.TokenMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategories.animity.TokenMetaAnimity;
import com.huawei.texttospeech.frontend.services.tokens.gramcategories.gender.TokenMetaGender;
import com.huawei.texttospeech.frontend.services.tokens.gramcategories.gramcase.TokenMetaCase;
import com.huawei.texttospeech.frontend.services.tokens.gramcategories.gramnumber.TokenMetaGramNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.animity.AnimityRussian;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseRussian;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;

public class RussianMetaNumber implements TokenMetaNumber,
        TokenMetaGender<GenderEuropean>, TokenMetaCase<CaseRussian>,
        TokenMetaAnimity<AnimityRussian>, TokenMetaGramNumber<GramNumberEuropean> {
    public Boolean isCardinal;
    public GenderEuropean gender;
    /**
     * caseNumber() exposes this field's enum ordinal, so reordering the CaseRussian constants
     * changes what callers receive.
     */
    public CaseRussian xcase;
    public AnimityRussian anim;
    public GramNumberEuropean number;
    /**
     * Stored boxed and passed through unchecked by the constructors, so if null is supplied then
     * isTrimmed() throws NullPointerException when it unboxes.
     */
    public Boolean isTrimmed;

    public RussianMetaNumber(boolean cardinal, GenderEuropean gender, CaseRussian ruCase, AnimityRussian animity, GramNumberEuropean number) {
        this(cardinal, gender, ruCase, animity, number, Boolean.FALSE);
    }

    public RussianMetaNumber(boolean cardinal, GenderEuropean gender, CaseRussian ruCase) {
        // Only gender and case vary here; the resulting isTrimmed is FALSE via the five-argument
        // constructor.
        this(cardinal, gender, ruCase, AnimityRussian.INANIM, GramNumberEuropean.SINGULAR);
    }

    public RussianMetaNumber(boolean cardinal, GenderEuropean gender, CaseRussian ruCase, Boolean isTrimmed) {
        this(cardinal, gender, ruCase, AnimityRussian.INANIM, GramNumberEuropean.SINGULAR, isTrimmed);
    }

    /**
     * Returns the zero-based position of the case in CaseRussian's declaration order, for example
     * 0 for the first-declared constant.
     */
    public int caseNumber() {
        return this.xcase.ordinal();
    }

    /**
     * Copies every feature, including isTrimmed, and forces cardinal to true; getOrdinalVersion is
     * the mirror that forces false.
     */
    public RussianMetaNumber getCardinalVersion() {
        return new RussianMetaNumber(true, this.gender, this.xcase, this.anim, this.number, this.isTrimmed);
    }

    public RussianMetaNumber getFemineVersion() {
        return new RussianMetaNumber(this.isCardinal, GenderEuropean.FEMININE, this.xcase, this.anim, this.number, this.isTrimmed);
    }

    public RussianMetaNumber getNominativeVersion() {
        return new RussianMetaNumber(this.isCardinal, this.gender, CaseRussian.NOMINATIVE, this.anim, this.number, this.isTrimmed);
    }

    public RussianMetaNumber getOrdinalVersion() {
        return new RussianMetaNumber(false, this.gender, this.xcase, this.anim, this.number, this.isTrimmed);
    }

    @Override
    public boolean isCardinal() {
        return isCardinal.booleanValue();
    }

    public boolean isTrimmed() {
        return isTrimmed.booleanValue();
    }

    @Override
    public AnimityRussian animity() {
        return this.anim;
    }

    @Override
    public GenderEuropean gender() {
        return this.gender;
    }

    @Override
    public CaseRussian getCase() {
        return this.xcase;
    }

    @Override
    public GramNumberEuropean getNumber() {
        return this.number;
    }
    /**
     * Canonical constructor: the primitive cardinal flag is boxed, while the other arguments,
     * including isTrimmed, are stored as given.
     */
    public RussianMetaNumber(boolean cardinal, GenderEuropean gender, CaseRussian ruCase, AnimityRussian animity, GramNumberEuropean number, Boolean isTrimmed) {
        this.isCardinal = Boolean.valueOf(cardinal);
        this.gender = gender;
        this.xcase = ruCase;
        this.anim = animity;
        this.number = number;
        this.isTrimmed = isTrimmed;
    }
}
