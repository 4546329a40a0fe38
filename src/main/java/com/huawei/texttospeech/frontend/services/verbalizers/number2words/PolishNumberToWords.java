/*
 * Converts a long into Polish words, as a cardinal or an ordinal, inflected for the gender, case,
 * animacy and count carried by a PolishMetaNumber. It also reads a decimal as "integer i
 * fraction", naming the fraction in tenths, hundredths and so on. convert is the entry point:
 * ordinals go through verbalizeOrdinal, which picks a stem by size and passes it to inflectOrdinal
 * and its palatal and non-palatal helpers. Cardinals go through toCardinal, which dispatches by
 * magnitude to the units, tens, hundreds, thousands and large-number helpers, and these call back
 * into toCardinal for their parts. Endings come from static five-case maps with no ACC key, so ACC
 * is rewritten to another case before any lookup. The constructor fills those maps, so they are
 * null until an instance has been built.
 */
package com.huawei.texttospeech.frontend.services.verbalizers.number2words;

import com.huawei.hms.mlkit.tts.synthesis.StringConcat;
import com.huawei.texttospeech.frontend.services.tokens.PolishMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.animity.AnimityEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramcase.CaseEuropean;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for verbalizing numbers in Polish language
 */
public class PolishNumberToWords extends AbstractNumberToWords<PolishMetaNumber> {

    /**
     * Used for the ordinal 2000, which is built as "dwu" plus the ordinal of 1000, giving
     * "dwutysięczny" in masculine nominative.
     */
    public static final int TWO_THOUSAND = 2000;

    /**
     * Indexed directly by values 0–19; toCardinal returns the teens in this single form whatever
     * the case.
     */
    public static final String[] CARDINAL_WORDS = new String[] {"zero", "jeden", "dwa", "trzy", "cztery", "pięć",
        "sześć", "siedem", "osiem", "dziewięć", "dziesięć", "jedenaście", "dwanaście", "trzynaście", "czternaście",
        "piętnaście", "szesnaście", "siedemnaście", "osiemnaście", "dziewiętnaście"};

    /**
     * Nominative tens from 20 to 90, indexed by the tens digit minus 2, so 20 is index 0 and 90 is
     * index 7.
     */
    public static final String[] CARDINAL_TENS = new String[] {"dwadzie\u015Bcia", "trzydzie\u015Bci",
        "czterdzie\u015Bci", "pi\u0119\u0107dziesi\u0105t", "sze\u015B\u0107dziesi\u0105t", "siedemdziesi\u0105t",
        "osiemdziesi\u0105t", "dziewi\u0119\u0107dziesi\u0105t"};

    /**
     * Oblique stems for the tens, indexed like CARDINAL_TENS; tensToCardinal appends "u", giving
     * forms such as "dwudziestu" or "pięćdziesięciu".
     */
    public static final String[] CARDINAL_TEN_STEMS = new String[] {"dwudziest", "trzydziest", "czterdziest",
        "pi\u0119\u0107dziesi\u0119ci", "sze\u015B\u0107dziesi\u0119ci", "siedemdziesi\u0119ci", "osiemdziesi\u0119ci",
        "dziewi\u0119\u0107dziesi\u0119ci"};

    /**
     * Nominative hundreds indexed by the hundreds digit minus 1.
     */
    public static final String[] CARDINAL_HUNDREDS = new String[] {"sto", "dwie\u015Bcie", "trzysta", "czterysta",
        "pi\u0119\u0107set", "sze\u015B\u0107set", "siedemset", "osiemset", "dziewi\u0119\u0107set"};

    /**
     * Indexed in exponentLengthToString by (digits after the leading group) / 6 - 1; each prefix
     * then takes "lion" or "liard".
     */
    public static final String[] EXPONENT_PREFIXES = new String[] {"mi", "bi", "try", "kwadry", "kwinty", "seksty",
        "septy", "okty", "nony", "decy"};

    /**
     * Ordinal stems for 0–9 without endings; "drugi" and "trzeci" already end in i and take the
     * palatal path.
     */
    public static final String[] ORDINAL_STEM_ONES = new String[] {"zerow", "pierwsz", "drugi", "trzeci", "czwart",
        "pi\u0105t", "sz\u00F3st", "si\u00F3dm", "\u00F3sm", "dziewi\u0105t"};

    /**
     * Ordinal stems for 10–19, indexed by the value minus 10.
     */
    public static final String[] ORDINAL_STEM_TEENS = new String[] {"dziesi\u0105t", "jedenast", "dwunast", "trzynast",
        "czternast", "pi\u0119tnast", "szesnast", "siedemnast", "osiemnast", "dziewi\u0119tnast"};

    public static final String[] ORDINAL_STEM_TENS = new String[] {"dwudziest", "trzydziest", "czterdziest",
        "pi\u0119\u0107dziesi\u0105t", "sze\u015B\u0107dziesi\u0105t", "siedemdziesi\u0105t", "osiemdziesi\u0105t",
        "dziewi\u0119\u0107dziesi\u0105t"};

    /**
     * Indexed by the hundreds digit minus 1; the tenth entry, at index 9, serves 1000.
     */
    public static final String[] ORDINAL_STEM_HUNDREDS = new String[] {"setn", "dwusetn", "trzechsetn",
        "czterechsetn", "pi\u0119\u0107setn", "sze\u015B\u0107setn", "siedemsetn", "osiemsetn", "dziewi\u0119\u0107setn",
        "tysi\u0119czn"};

    /**
     * Indexed by the digit count of the fractional part minus 1, so one digit gives tenths and six
     * give millionths; the leading space separates it from the number, and verbalizeFloat appends
     * an ending.
     */
    public static final String[] FLOAT_SUFFIX = new String[] {" dziesi\u0105t", " setn", " tysi\u0119czn",
        " dziesi\u0119ciotysi\u0119czn", " stutysi\u0119czn", " milionow"};

    public static final int SEVEN = 7;
    public static final String PREFIX_SIEDMI = "siedmi";

    public static final int EIGHT = 8;
    public static final String PREFIX_OSMI = "o\u015Bmi";

    public static final int NINE = 9;
    public static final String WORD_DWIE = "dwie";
    public static final String WORD_TRZECI = "trzeci";
    public static final String STEM_TRZECI = "trzeci";
    public static final String STEM_TRZ = "trz";
    public static final String STEM_DW = "dw";
    public static final String STEM_JEDN = "jedn";
    public static final String WORD_JEDEN = "jeden";
    public static final String WORD_ZERO = "zero";
    public static final char CHARACTER_C = 'c';
    public static final String INFIX_CI = "ci";
    public static final String STEM_CZTER = "czter";
    public static final String PREFIX_DWU = "dwu";
    public static final String STEM_DRUGI = "drugi";
    public static final String WORD_DRUDZY = "drudzy";
    public static final String WORD_DWAJ = "dwaj";
    public static final String PREFIX_DWUSTU = "dwustu";
    public static final String WORD_DWA = "dwa";
    public static final String PREFIX_STU = "stu";
    public static final String SUFFIX_STU = "stu";
    public static final String SUFFIX_CIUSET = "ciuset";
    public static final String ENDING_YM = "ym";
    public static final String ENDING_A_NASAL = "ą";
    public static final char CHARACTER_Y = 'y';
    public static final String ENDING_EGO = "ego";
    public static final String ENDING_EMU = "emu";
    public static final String ENDING_YMI = "ymi";
    public static final String ENDING_YCH = "ych";
    public static final String ENDING_E = "e";
    public static final String ENDING_A = "a";
    public static final String ENDING_Y = "y";
    public static final String ENDING_EJ = "ej";
    public static final int NUMBER_OF_CASES_WITHOUT_ACC = 5;
    public static final String ENDING_AJ = "aj";
    public static final String ENDING_OM = "om";
    public static final String ENDING_OMA = "oma";
    public static final String ENDING_AMI = "ami";
    public static final String ENDING_U = "u";
    public static final String ENDING_IE = "ie";
    public static final String ENDING_ACH = "ach";
    public static final String ENDING_EM = "em";
    public static final char CHARACTER_0 = '0';
    public static final String ENDING_LIARD = "liard";
    public static final String ENDING_LION = "lion";
    public static final String FLOAT_INFIX_WORD = " i ";
    public static final long HUNDRED_THOUSAND = 1000000;
    public static final char CHARACTER_T = 't';
    public static final String ENDING_I = "i";
    public static final String MINUS_PREFIX = "minus ";
    public static final int SINGULAR = 1;

    /**
     * Shared static tables assigned by the constructor; each holds endings only for NOM, GEN, DAT,
     * INSTR and LOC.
     */
    public static Map<GenderEuropean, Map<CaseEuropean, String>> ordinalInflections;
    public static Map<CaseEuropean, String> ordinalPluralInflections;
    public static Map<GenderEuropean, Map<CaseEuropean, String>> cardinalInflections2;
    public static Map<CaseEuropean, String> cardinalInflections34;
    public static Map<CaseEuropean, String> basicCardinalInflections;
    public static Map<CaseEuropean, String> oneThousand;
    public static Map<CaseEuropean, String> twoThousands;
    public static Map<CaseEuropean, String> twoMillions;

    /**
     * Ordinal adjective endings, in the order NOM, GEN, DAT, INSTR, LOC that initCaseMapping
     * expects.
     */
    public static final String[] ORDINAL_INFLECTIONS_FEM_SG = new String[]{"a", "ej", "ej", "ą", "ej"};
    public static final String[] ORDINAL_INFLECTIONS_MASC_SG = new String[]{"y", "ego", "emu", "ym", "ym"};
    public static final String[] ORDINAL_INFLECTIONS_NEUT_SG = new String[]{"e", "ego", "emu", "ym", "ym"};
    public static final String[] ORDINAL_INFLECTIONS_PL = new String[]{"e", "ych", "ym", "ymi", "ych"};

    /**
     * Endings appended to "dw" for 2 in oblique cases, e.g. GEN "dwóch" and INSTR "dwoma"; the
     * neuter reuses the masculine row.
     */
    public static final String[] CARDINAL_INFLECTIONS_MASC = new String[]{"aj", "\u00F3ch", "\u00F3m", "oma", "u"};
    public static final String[] CARDINAL_INFLECTIONS_FEM = new String[]{"ie", "\u00F3ch", "\u00F3m", "iema", "u"};
    /**
     * Endings for 5–9 after their stems, e.g. "pięciu" or "siedmioma".
     */
    public static final String[] BASIC_CARDINAL_INFLECTIONS = new String[]{"u", "u", "u", "oma", "u"};
    /**
     * Endings for 3 and 4 after "trz" or "czter", e.g. "trzech" or "czterem".
     */
    public static final String[] CARDINAL_INFLECTIONS_34 = new String[]{"ej", "ech", "em", "ema", "ech"};

    /**
     * Forms of "tysiąc" used when the count of thousands is exactly 1.
     */
    public static final String[] THOUSAND_DECLINATION_SG = new String[]{"tysi\u0105c", "tysi\u0105ca", "tysi\u0105cowi",
        "tysi\u0105cem", "tysi\u0105cu"};
    /**
     * Plural forms of "tysiąc": the NOM slot gives the form after counts ending in 2–4, and the
     * GEN slot gives the form after other counts.
     */
    public static final String[] THOUSAND_DECLINATION_PL = new String[]{"tysi\u0105ce", "tysi\u0119cy", "tysi\u0105com",
        "tysi\u0105cami", "tysi\u0105cach"};
    /**
     * Endings appended to "milion" or "miliard" in bigNumberToCardinal, e.g. "miliony" after 2–4
     * and "milionów" otherwise.
     */
    public static final String[] MILLION_INFLECTIONS_PL = new String[]{"y", "\u00F3w", "om", "ami", "ach"};

    /**
     * Every construction overwrites the static maps with new ones built from the arrays above, and
     * all instances share them.
     */
    public PolishNumberToWords() {
        ordinalInflections = new HashMap<>();
        ordinalInflections.put(GenderEuropean.FEMININE, initCaseMapping(ORDINAL_INFLECTIONS_FEM_SG));
        ordinalInflections.put(GenderEuropean.MASCULINE, initCaseMapping(ORDINAL_INFLECTIONS_MASC_SG));
        ordinalInflections.put(GenderEuropean.NEUTER, initCaseMapping(ORDINAL_INFLECTIONS_NEUT_SG));
        ordinalPluralInflections = initCaseMapping(ORDINAL_INFLECTIONS_PL);

        cardinalInflections2 = new HashMap<>();
        cardinalInflections2.put(GenderEuropean.MASCULINE, initCaseMapping(CARDINAL_INFLECTIONS_MASC));
        cardinalInflections2.put(GenderEuropean.FEMININE, initCaseMapping(CARDINAL_INFLECTIONS_FEM));
        cardinalInflections2.put(GenderEuropean.NEUTER, initCaseMapping(CARDINAL_INFLECTIONS_MASC));
        cardinalInflections34 = initCaseMapping(CARDINAL_INFLECTIONS_34);
        basicCardinalInflections = initCaseMapping(BASIC_CARDINAL_INFLECTIONS);

        oneThousand = initCaseMapping(THOUSAND_DECLINATION_SG);
        twoThousands = initCaseMapping(THOUSAND_DECLINATION_PL);

        twoMillions = initCaseMapping(MILLION_INFLECTIONS_PL);
    }

    @Override
    public String convert(long value, PolishMetaNumber number) {
        // An ordinal counts as plural when the meta number's count is greater than 1.
        if (!number.isCardinal()) {
            return verbalizeOrdinal(value, number.gender(), number.getNumber() > 1, number.getCase(), number
                .animity());
        }
        // The number 1 is built like an adjective: "jedn" plus the singular ordinal ending for the
        // gender and case, e.g. feminine NOM "jedna" or masculine INSTR "jednym".
        if (value == 1) {
            CaseEuropean wc = number.getCase();
            if (number.gender() == GenderEuropean.MASCULINE) {
                if (number.getCase() == CaseEuropean.NOM || (number.getCase() == CaseEuropean.ACC && number
                    .animity() != AnimityEuropean.PERSON)) {
                    return WORD_JEDEN;
                }
                // A masculine person in ACC takes the GEN ending, giving "jednego".
                if (wc == CaseEuropean.ACC) {
                    wc = CaseEuropean.GEN;
                }
            } else if (wc == CaseEuropean.ACC) {
                wc = replaceAcc(number.gender(), false, number.animity());
            }
            return StringConcat.join(STEM_JEDN).append(ordinalInflections.get(number.gender()).get(wc)).toString();
        }

        // Cardinals other than 1 have ACC replaced by NOM, and for persons NOM replaced by GEN,
        // before toCardinal runs, so the helpers never meet ACC; for example, 5 for male persons
        // becomes GEN "pięciu".
        CaseEuropean wc = number.getCase() == CaseEuropean.ACC
            ? CaseEuropean.NOM : number.getCase();
        wc = wc == CaseEuropean.NOM && number.animity() == AnimityEuropean.PERSON
            ? CaseEuropean.GEN : wc;

        return toCardinal(value, new PolishMetaNumber(true, number.gender(),
            number.animity(), number.getNumber(), wc));
    }

    /**
     * An accusative is looked up under the case whose ending it shares: feminine singular under
     * INSTR ("ą"), masculine animate singular and masculine-person plural under GEN, and
     * everything else under NOM.
     */
    private CaseEuropean replaceAcc(final GenderEuropean gender, final boolean isPlural,
        final AnimityEuropean animity) {
        CaseEuropean wc;
        if (!isPlural) {
            if (gender == GenderEuropean.FEMININE) {
                wc = CaseEuropean.INSTR;
            } else if (gender == GenderEuropean.MASCULINE) {
                if (animity == AnimityEuropean.ANIM) {
                    wc = CaseEuropean.GEN;
                } else {
                    wc = CaseEuropean.NOM;
                }
            } else {
                wc = CaseEuropean.NOM;
            }
        } else if (gender == GenderEuropean.MASCULINE && animity == AnimityEuropean.PERSON) {
            wc = CaseEuropean.GEN;
        } else {
            wc = CaseEuropean.NOM;
        }
        return wc;
    }

    /**
     * Ordinals under 20 and round tens under 100 read one stem. Other values under 100 join the
     * ordinal tens and units, e.g. 23 masculine NOM gives "dwudziesty trzeci". Above 100 only the
     * final part is an ordinal: 123 is convert(100) plus the ordinal of 23, and 1234 is
     * convert(1200) plus the ordinal of 34.
     */
    private String verbalizeOrdinal(final long number, final GenderEuropean gender,
        final boolean isPlural,
        final CaseEuropean caseValue, final AnimityEuropean animity) {

        CaseEuropean wc = caseValue;

        if (number < 10) {
            return inflectOrdinal(ORDINAL_STEM_ONES[(int) number], gender, isPlural,
                wc, animity);
        }

        if (number < 20) {
            return inflectOrdinal(ORDINAL_STEM_TEENS[((int) number) - 10], gender, isPlural,
                wc, animity);
        }

        // The % 100 test keeps only 100 to 1000 in steps of 100 here, and 1000 lands on index 9 of
        // ORDINAL_STEM_HUNDREDS.
        if (number <= 1000 && number % 100 == 0) {
            return inflectOrdinal(ORDINAL_STEM_HUNDREDS[(((int) number) / 100) - 1], gender,
                isPlural, wc, animity);
        }

        if (number < 100 && number % 10 == 0) {
            return inflectOrdinal(ORDINAL_STEM_TENS[(((int) number) / 10) - 2], gender, isPlural,
                wc, animity);
        }

        if (number < 100) {
            return StringConcat.join(verbalizeOrdinal(((number / 10) * 10), gender, isPlural,
                wc, animity),
                " ", verbalizeOrdinal((number % 10), gender, isPlural, wc, animity));
        }

        if (number == TWO_THOUSAND) {
            return StringConcat.join(PREFIX_DWU, verbalizeOrdinal(1000, gender, isPlural, wc, animity));
        }

        // Above 1000, round hundreds pass the thousands through convert with a default
        // PolishMetaNumber. Only number % 1000 is inflected as an ordinal; round thousands have no
        // such rest, so their count of thousands is followed by the ordinal of 1000.
        if (number % 100 == 0) {
            if (number % 1000 == 0) {
                return StringConcat.join(convert(number / 1000, new PolishMetaNumber()), " ",
                    verbalizeOrdinal(1000, gender, isPlural, wc, animity));
            }
            return StringConcat.join(convert((number / 1000) * 1000, new PolishMetaNumber()), " ",
                verbalizeOrdinal(number % 1000, gender, isPlural, wc, animity));
        }

        // (number / 100) * 100 drops the last two digits, so the cardinal covers the thousands and
        // hundreds together and the ordinal covers only the last two digits.
        String hundreds = convert((number / 100) * 100, new PolishMetaNumber());
        String right = verbalizeOrdinal((number % 100), gender, isPlural, wc, animity);
        return StringConcat.join(hundreds, " ", right);
    }

    private String inflectOrdinal(final String stem, GenderEuropean gender,
        final boolean isPlural,
        final CaseEuropean caseValue, final AnimityEuropean animity) {

        CaseEuropean wc = caseValue;

        if (wc == CaseEuropean.ACC) {
            wc = replaceAcc(gender, isPlural, animity);
        }
        // Only these two stems end in a soft i, so inflectPalatal adjusts their endings.
        if (stem.equals(STEM_DRUGI) || stem.equals(WORD_TRZECI)) {
            return inflectPalatal(stem, gender, isPlural, wc, animity);
        }
        return inflectNonPalatal(stem, gender, isPlural, wc, animity);
    }

    private String inflectPalatal(final String stem, GenderEuropean gender,
        final boolean isPlural, final CaseEuropean wc, final AnimityEuropean animity) {

        String st = stem.equals(STEM_DRUGI) && gender == GenderEuropean.FEMININE
            ? stem.substring(0, stem.length() - 1) : stem;// drugi -> druga, trzeci -> trzecia
        if (gender == GenderEuropean.MASCULINE && animity == AnimityEuropean.PERSON &&
            (wc == CaseEuropean.NOM || wc == CaseEuropean.LOC)) {
            if (stem.equals(STEM_DRUGI)) {
                return WORD_DRUDZY;
            }
            if (stem.equals(WORD_TRZECI)) {
                return WORD_TRZECI;
            }
        }
        // An ending that begins with y loses the y after the stem's i: masculine GEN "drugiego",
        // INSTR "drugim", plural GEN "trzecich".
        String inflections = isPlural ? ordinalPluralInflections.get(wc)
            : ordinalInflections.get(gender).get(wc);
        return StringConcat.join(st, (inflections.charAt(0) == CHARACTER_Y
            ? inflections.substring(1) : inflections));
    }

    private String inflectNonPalatal(String stem, GenderEuropean gender,
        final boolean isPlural,
        final CaseEuropean caseValue, final AnimityEuropean animity) {

        CaseEuropean wc = caseValue;

        // Masculine persons in NOM or LOC take "i", and a final t softens to c, so "piąt" gives
        // "piąci".
        if (gender == GenderEuropean.MASCULINE && animity == AnimityEuropean.PERSON &&
            (wc == CaseEuropean.NOM || wc == CaseEuropean.LOC)) {
            if (stem.charAt(stem.length() - 1) == CHARACTER_T) {
                stem = stem.substring(0, stem.length() - 1) + CHARACTER_C;
            }
            return StringConcat.join(stem, ENDING_I);
        }
        String inflections = isPlural ? ordinalPluralInflections.get(wc)
            : ordinalInflections.get(gender).get(wc);
        // In every other case the stem takes the singular ending for gender and case, or the
        // plural ending, e.g. "piąt" plus "ego" gives "piątego".
        return StringConcat.join(stem).append(inflections).toString();
    }

    /**
     * Teen words come back unchanged whatever the case. Values from 1000 up to below
     * HUNDRED_THOUSAND (1,000,000) go to thousandsToCardinal through an int cast that fits that
     * range, and larger values go to bigNumberToCardinal.
     */
    private String toCardinal(final long value, final PolishMetaNumber num) {
        if (value < 0) {
            return StringConcat.join(MINUS_PREFIX).append(toCardinal(-value, num)).toString();
        }
        if (value < 10) {
            return unitsToCardinal((int) value, num);
        }
        if (value < 20) {
            return CARDINAL_WORDS[(int) value];
        }

        if (value < 100) {
            return tensToCardinal((int) value, num);
        }

        if (value < 1000) {
            return hundredsToCardinal((int) value, num);
        }

        if (value < HUNDRED_THOUSAND) {
            return thousandsToCardinal((int) value, num);
        }
        return bigNumberToCardinal(value, num);
    }

    private String thousandsToCardinal(final int number, final PolishMetaNumber num) {
        // The local named hundreds actually holds the count of thousands, number / 1000.
        int hundreds = number / 1000;
        CaseEuropean wc = num.getCase();

        String thousand;
        if (hundreds == 1) {
            thousand = oneThousand.get(wc);
        } else {
            // The count is verbalized as masculine, to agree with "tysiąc", and keeps the caller's
            // case.
            PolishMetaNumber newNum = new PolishMetaNumber(num.isCardinal(), GenderEuropean.MASCULINE,
                num.animity(), num.getNumber(), num.getCase());
            String thousandTotal;
            // Counts ending in 2–4, except those ending in 12–14, take the plural form in the
            // given case, so 22000 in NOM gives "dwadzieścia dwa tysiące". Other counts turn NOM
            // into GEN: 5000 gives "pięć tysięcy" and 12000 gives "dwanaście tysięcy".
            if ((hundreds % 100 <= 9 || hundreds % 100 >= 20) && hundreds % 10 <= 4 &&
                hundreds % 10 > 1) {
                thousandTotal = toCardinal(hundreds, newNum) + " " + twoThousands.get(wc);
            } else {
                wc = wc == CaseEuropean.NOM ? CaseEuropean.GEN : wc;
                thousandTotal = toCardinal(hundreds, newNum) + " " + twoThousands.get(wc);
            }
            thousand = thousandTotal;
        }
        int rest = number % 1000;
        // The remainder below 1000 keeps the caller's meta number, and a zero remainder adds
        // nothing, so 1234 in NOM for a non-person yields "tysiąc dwieście trzydzieści cztery".
        String restCardinal = rest == 0 ? "" : StringConcat.join(" ").append(toCardinal(rest, num)).toString();
        return StringConcat.join(thousand, restCardinal);
    }

    private String hundredsToCardinal(final int number, final PolishMetaNumber num) {
        int firstDigit = number / 100;
        String hundreds;
        // Non-persons in NOM get the plain words; any other case, or a person, gets oblique forms
        // such as "stu" or "pięciuset".
        if (num.getCase() == CaseEuropean.NOM && num.animity() != AnimityEuropean.PERSON) {
            hundreds = CARDINAL_HUNDREDS[firstDigit - 1];
        } else {
            if (firstDigit == 1) {
                hundreds = PREFIX_STU;
            } else if (firstDigit == 2) {
                hundreds = PREFIX_DWUSTU;
            } else {
                // NINE - 4 is 5. For 3 and 4, "stu" is appended to the full numeral; 7 and 8 use the
                // stems "siedmi" and "ośmi" with "uset"; for 5, 6 and 9, the last letter is dropped
                // and "ciuset" appended.
                if (firstDigit < NINE - 4) {
                    hundreds = StringConcat.join(new StringBuilder(), CARDINAL_WORDS[firstDigit], SUFFIX_STU);
                } else if (firstDigit == SEVEN || firstDigit == EIGHT) {
                    hundreds = (firstDigit == SEVEN ? PREFIX_SIEDMI : PREFIX_OSMI) + ENDING_U + "set";
                } else {
                    String numberString = CARDINAL_WORDS[firstDigit];
                    hundreds = numberString.substring(0, numberString.length() - 1) + SUFFIX_CIUSET;
                }
            }
        }
        int rest = number % 100;
        String restCardinal = rest == 0 ? "" : StringConcat.join(" ").append(toCardinal(rest, num)).toString();
        return StringConcat.join(hundreds, restCardinal);
    }

    private String tensToCardinal(final int number, final PolishMetaNumber num) {
        int firstDigit = number / 10;
        int rest = number % 10;
        String tens;
        // In an oblique case, 25 gives "dwudziestu pięciu" because the units receive the same meta
        // number and so agree with the tens.
        if (num.getCase() == CaseEuropean.NOM && num.animity() != AnimityEuropean.PERSON) {
            tens = CARDINAL_TENS[firstDigit - 2];
        } else {
            tens = StringConcat.join(new StringBuilder(), CARDINAL_TEN_STEMS[firstDigit - 2], ENDING_U);
        }
        String restCardinal = rest == 0 ? "" : StringConcat.join(" ").append(unitsToCardinal(rest, num)).toString();
        return StringConcat.join(tens, restCardinal);
    }

    private String unitsToCardinal(final int n, final PolishMetaNumber num) {
        // The values 0 and 1 return fixed words for every case and gender.
        if (n == 0) {
            return WORD_ZERO;
        }
        if (n == 1) {
            return WORD_JEDEN;
        }
        // In NOM, 2 gives "dwaj" for masculine persons, "dwie" for the feminine and "dwa"
        // otherwise; other cases append the gender's ending to "dw".
        if (n == 2) {
            if (num.getCase() == CaseEuropean.NOM) {
                switch (num.gender()) {
                    case MASCULINE:
                        if (num.animity() == AnimityEuropean.PERSON) {
                            return WORD_DWAJ;
                        } else {
                            return WORD_DWA;
                        }
                    case FEMININE:
                        return WORD_DWIE;
                    default:
                        return WORD_DWA;
                }
            }
            return StringConcat.join(STEM_DW).append(cardinalInflections2.get(num.gender()).get(num.getCase()))
                .toString();
        } else {
            if (n < 5) {
                String basic = n == 3 ? STEM_TRZ : STEM_CZTER;

                if (num.getCase() == CaseEuropean.NOM) {
                    if (num.gender() == GenderEuropean.MASCULINE && num.animity() ==
                        AnimityEuropean.PERSON) {
                        return StringConcat.join(basic, ENDING_AJ);
                    } else {
                        return StringConcat.join(basic, ENDING_Y);
                    }
                }
                return StringConcat.join(basic).append(cardinalInflections34.get(num.getCase())).toString();
            }
        }

        // For 5–9, only non-persons in NOM get the plain word; everything else, person NOM
        // included, gets a stem plus a basicCardinalInflections ending, whose NOM slot is "u".
        if (num.getCase() == CaseEuropean.NOM && num.animity() != AnimityEuropean.PERSON) {
            return CARDINAL_WORDS[n];
        }

        if (n == SEVEN) {
            return StringConcat.join(PREFIX_SIEDMI).append(basicCardinalInflections.get(num.getCase())).toString();
        }

        if (n == EIGHT) {
            return StringConcat.join(PREFIX_OSMI).append(basicCardinalInflections.get(num.getCase())).toString();
        }

        // For 5, 6 and 9 the final letter is dropped and "ci" added, so "sześć" in GEN becomes
        // "sześciu".
        String basic = CARDINAL_WORDS[n];
        String suffix = basicCardinalInflections.get(num.getCase());
        return basic.substring(0, basic.length() - 1) + INFIX_CI + suffix;
    }

    /**
     * Splits the digits into a leading group and a rest, reads the group with its large-unit word
     * and then the rest. For 2,500,000: the group "2" with a six-digit rest gives "dwa miliony",
     * and the rest gives "pięćset tysięcy".
     */
    private String bigNumberToCardinal(final long number, final PolishMetaNumber num) {
        if (number > 999999999999999L) {
            return Long.toString(999999999999999L);
        }

        if (number == 0) {
            return WORD_ZERO;
        }

        String decimalString = Long.toString(number);
        // The leading group holds 1–3 digits so that the rest's length is a multiple of 3: seven
        // digits give a group of 1, nine digits a group of 3.
        int decadesSize = decimalString.length() % 3 > 0 ?
            decimalString.length() % 3 : 3;
        String firstGroup = decimalString.substring(0, decadesSize);
        String rest = decimalString.substring(decadesSize);
        String exponent = exponentLengthToString(rest.length());
        String cardinalFirst;
        CaseEuropean wc = num.getCase();

        // A leading group of exactly 1 drops the count, so 1,000,000 gives just "milion", with no
        // space in front of it.
        if (firstGroup.equals("1")) {
            cardinalFirst = "";
        } else {
            int firstGroupInt = Integer.parseInt(firstGroup);
            PolishMetaNumber newNum = new PolishMetaNumber(num.isCardinal(), GenderEuropean.MASCULINE,
                num.animity(), num.getNumber(), num.getCase());
            String exponentTotal;
            // Agreement follows the same rule as thousands: 5,000,000,000 has the group 5 and a
            // nine-digit rest, giving "pięć miliardów".
            if ((firstGroupInt % 100 <= 9 || firstGroupInt % 100 >= 20) && firstGroupInt % 10 <= 4 &&
                firstGroupInt % 10 > 1) {
                exponentTotal = " " + exponent + twoMillions.get(wc);
            } else {
                wc = wc == CaseEuropean.NOM ? CaseEuropean.GEN : wc;
                exponentTotal = " " + exponent + twoMillions.get(wc);
            }
            exponent = exponentTotal;
            cardinalFirst = toCardinal(Integer.parseInt(firstGroup), newNum);
        }

        // The rest is read only if it has a non-zero digit, using the caller's full meta number;
        // otherwise nothing is added and no trailing space appears.
        String cardinalRest = "";
        for (int i = 0; i < rest.length(); i++) {
            if (rest.charAt(i) != CHARACTER_0) {
                // the remaining digits may exceed the int range for numbers of a trillion or more
                cardinalRest = toCardinal(Long.parseLong(rest), num);
                break;
            }
        }
        if (cardinalRest.length() > 0) {
            exponent = StringConcat.join(exponent, " ");
        }

        return StringConcat.join(cardinalFirst, exponent, cardinalRest);
    }

    /**
     * The length is the digit count after the leading group and must be at least 6: 6 gives
     * "milion", 9 gives "miliard" and 12 gives "bilion"; bigNumberToCardinal passes only such
     * lengths because its values are at least 1,000,000.
     */
    public static String exponentLengthToString(final int length) {
        String prefix = EXPONENT_PREFIXES[(length / 6) - 1];

        if (length % 6 == 0) {
            return StringConcat.join(prefix, ENDING_LION);
        }

        return StringConcat.join(prefix, ENDING_LIARD);
    }

    /**
     * The sign comes only from isPositive, and left's own sign is dropped. The fraction is read as
     * a feminine inanimate singular cardinal in num's case, followed by a unit word chosen by its
     * digit count; left 3 and right 25 in NOM for a non-person give "trzy i dwadzieścia pięć
     * setnych".
     */
    public String verbalizeFloat(final int left, final int right,
        final PolishMetaNumber num,
        final boolean isPositive) {

        StringBuilder str = new StringBuilder();

        int leftNum = left;
        if (left < 0) {
            leftNum = -leftNum;
        }
        if (!isPositive) {
            str.append(MINUS_PREFIX);
        }
        str.append(convert(leftNum, num));
        str.append(FLOAT_INFIX_WORD);

        PolishMetaNumber floatNum = new PolishMetaNumber(true, GenderEuropean.FEMININE, AnimityEuropean.INANIM,
            SINGULAR, num.getCase());

        str.append(convert(right, floatNum));

        final String lastWord;
        // A fraction of 1, or any fraction in INSTR or LOC, takes the feminine singular ordinal
        // ending, with ACC read as INSTR: 1 gives "jedna dziesiąta" in NOM and "jednej dziesiątej"
        // in GEN.
        if (right == 1 || num.getCase() == CaseEuropean.INSTR || num.getCase() == CaseEuropean.LOC) {
            CaseEuropean wc = num.getCase() == CaseEuropean.ACC ? CaseEuropean.INSTR : num.getCase();
            lastWord = ordinalInflections.get(GenderEuropean.FEMININE).get(wc);
        } else {
            // Otherwise the ending is "ych" for 5–19, for a last digit of 0 or 5–9, and for 21, 31
            // and the like, and "e" for the rest, so 2 gives "dwie dziesiąte" and 5 gives "pięć
            // dziesiątych".
            if (right < 20 && right > 4 || right % 10 > 4 || right % 10 == 0 || (right > 1 && right % 10 == 1)) {
                lastWord = ENDING_YCH;
            } else {
                lastWord = ENDING_E;
            }
        }
        return str.append(FLOAT_SUFFIX[Integer.toString(right).length() - 1]).append(lastWord).toString();
    }

    /**
     * Maps the first five endings to NOM, GEN, DAT, INSTR and LOC in that order; ACC gets no
     * entry, so callers must remap it before a lookup.
     */
    private HashMap<CaseEuropean, String> initCaseMapping(String[] endings) {
        CaseEuropean[] cases = new CaseEuropean[]{CaseEuropean.NOM, CaseEuropean.GEN, CaseEuropean.DAT, CaseEuropean
            .INSTR, CaseEuropean.LOC};
        HashMap<CaseEuropean, String> mapping = new HashMap<>();
        for (int i = 0; i < 5; i++) {
            mapping.put(cases[i], endings[i]);
        }
        return mapping;
    }
}
