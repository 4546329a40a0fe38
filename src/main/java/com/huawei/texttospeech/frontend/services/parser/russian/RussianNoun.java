package com.huawei.texttospeech.frontend.services.parser.russian;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.animity.AnimityRussian;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseRussian;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;

import java.util.Locale;

/**
 * Russian noun entity.
 */
public class RussianNoun {
    /**
     * Number of grammatical cases of a word.
     */
    public static final int N_CASES = 6;

    /**
     * The number of forms of every word.
     * We consider the singular and the plural
     * forms of every noun.
     * All forms are numbered in this order:
     * the singular forms, then the plural forms.
     * In each of the two groups (singular and plural) the cases
     * are ordered exactly as in CaseRussian.
     */
    public static final int N_FORMS = N_CASES * 2;
    public final String[] forms;
    public final GenderEuropean gender;
    public final AnimityRussian animity;

    /**
     * Constructor of a given word.
     * @param forms   Forms of word
     * @param gender  Grammar gender
     * @param animity Animity
     */
    public RussianNoun(String[] forms, GenderEuropean gender, AnimityRussian animity) {
        // A null array fails here with a NullPointerException, and a length other than 12 is
        // rejected. This keeps every index that getForm can compute in range.
        if (forms.length != N_FORMS) {
            throw new IllegalArgumentException(
                    String.format(Locale.ENGLISH,
                            "Illegal number of forms %d",
                            forms.length));
        }
        // The array is stored as passed. Later writes to it by the caller change this noun's
        // forms.
        this.forms = forms;
        this.gender = gender;
        this.animity = animity;
    }

    public AnimityRussian animity() {return animity;}

    public GenderEuropean gender() {return gender;}

    /**
     * Getting the form of word of a given pair of gramNumber and Case .
     * @param c          Grammar case
     * @param gramNumber Grammar number
     * @return Given word on a given case
     */
    public String getForm(CaseRussian c, GramNumberEuropean gramNumber) {
        // Any number other than SINGULAR selects the plural half. For example, plural with a case
        // ordinal of 2 gives 1 * 6 + 2 = index 8.
        int i = 0;
        if (gramNumber != GramNumberEuropean.SINGULAR) {
            i = 1;
        }
        i *= N_CASES;
        // This relies on CaseRussian having exactly N_CASES constants in the array's order. An
        // extra constant would read into the plural half or past the end.
        return this.forms[i + c.ordinal()];
    }

    /**
     * Constructor of a given word.
     * @param forms Forms of word
     */
    @JsonCreator
    public RussianNoun(
            @JsonProperty("forms") String[] forms,
            @JsonProperty("gender") String gender,
            @JsonProperty("animity") String animity) {
        // The same length rule applies as in the other constructor, so JSON input with the wrong
        // number of forms fails before the codes are read.
        if (forms.length != N_FORMS) {
            throw new IllegalArgumentException(
                    String.format(Locale.ENGLISH,
                            "Illegal number of forms %d",
                            forms.length));
        }
        this.forms = forms;

        // Only the exact codes "M", "F" and "N" are accepted, and matching is case-sensitive. A
        // null code throws a NullPointerException from the switch.
        switch (gender) {
            case "M":
                this.gender = GenderEuropean.MASCULINE;
                break;

            case "F":
                this.gender = GenderEuropean.FEMININE;
                break;

            case "N":
                this.gender = GenderEuropean.NEUTER;
                break;

            default:
                throw new IllegalArgumentException(
                        String.format(Locale.ENGLISH, "Illegal string '%s' for gender.", gender));
        }

        // Only "A" and "I" are accepted. An unknown code throws, so no noun is built with an unset
        // animity.
        switch (animity) {
            case "A":
                this.animity = AnimityRussian.ANIM;
                break;

            case "I":
                this.animity = AnimityRussian.INANIM;
                break;

            default:
                throw new IllegalArgumentException(
                        String.format(Locale.ENGLISH, "Illegal string '%s' for animity.", animity));
        }
    }
}
