/*
 * Finds a phone number introduced by a call or contact key phrase, such as "Llame al 91 123 4567",
 * and rewrites only the number as verbalized parts separated by commas. The constructor builds the
 * key-phrase alternation, adding an unaccented form for each accented phrase, and places it as
 * regex group 1. replace takes group 6, removes its brackets and verbalizes each space-separated
 * part.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.spanish.pattern;

import com.huawei.texttospeech.frontend.services.entities.numbersequence.CommonNumberSequenceEntity;
import com.huawei.texttospeech.frontend.services.entities.numbersequence.EndOrBeginning;
import com.huawei.texttospeech.frontend.services.tokens.SpanishMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.verbalizers.SpanishVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.spanish.SpanishNumberSequenceVerbalizer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Regex pattern for Spanish phone call.
 */
public class PhoneCallSpanishNumberPattern extends AbstractSpanishNumberPatternApplier {

    public static final String BRACKET = "[()]";
    /**
     * These letters and the map keys are the same five lower-case accented vowels. The static
     * block fills the map at class initialization, before any constructor calls keyPhrasesRegex.
     */
    public static final String[] LETTERS_TO_REPLACE = {"á","é", "í","ó","ú"};
    public static final Map<String, String> LETTERS_TO_REPLACE_MAP = new HashMap<>();

    /**
     * Groups are numbered as follows: 1 is the key phrase, 2 is up to two plain words, 3 is an
     * optional word with a colon, 4 and 5 are an optional "al" or "a", and 6 is the number. The
     * key phrases add no groups, because they hold only character classes and optional dots.
     */
    public static final int GROUP_PHONE_NUMBER = 6;
    public static final int CHUNK_SIZE = 2;

    public static final SpanishMetaNumber DEFAULT_META = new SpanishMetaNumber(true, GenderEuropean.NEUTER);
    public static final String[] KEY_PHRASES = new String[]{"[Ll]lamar", "[Ll]lama", "[Ll]lame", "[Ll]lamando", "[Mm]ensaje",
            "[Mm]ensaje de texto", "[Nn]úmero", "[Tt]eléfono", "[Tt]el\\.?", "[Tt]fno\\.?", "[Tt]fn\\.?", "[Ll]lamo", "[Ll]lamas", "[Ll]lamamos", "[Ll]lamáis",
            "[Ll]laman", "[Tt]eléfono de contacto", "[Tt]eléfono de soporte","[Nn]úmero de soporte","[Ll]ínea de soporte","[Ll]ínea de contacto",
            "[Cc]ontactar","[Cc]ontacta","[Cc]ontacte","[Cc]ontactamos","[Cc]ontactan","[Cc]ontacto","[Cc]ontactas","[Pp]onerse en contacto","[Pp]onte en contacto",
            "[Ll]ínea de atención","[Nn]úmero de contacto","[Tt]eléfono móvil","[Tt]eléfono de urgencias","[Ff]íjo","[Mm]óvil","[Nn]úmero de atención al cliente",
            "[Ll]ínea de atención al cliente","[Tt]eléfono de atención al cliente"};

    public final SpanishNumberSequenceVerbalizer sequenceVerbalizer;

    static {
        LETTERS_TO_REPLACE_MAP.put("á", "a");
        LETTERS_TO_REPLACE_MAP.put("é", "e");
        LETTERS_TO_REPLACE_MAP.put("í", "i");
        LETTERS_TO_REPLACE_MAP.put("ó", "o");
        LETTERS_TO_REPLACE_MAP.put("ú", "u");
    }

    /**
     * Spanish number for phone call pattern constructor.
     *
     * @param verbalizer                      Spanish verbalizer
     * @param spanishNumberSequenceVerbalizer verbalizer of the digit sequences
     */
    public PhoneCallSpanishNumberPattern(SpanishVerbalizer verbalizer,
                                         SpanishNumberSequenceVerbalizer spanishNumberSequenceVerbalizer) {
        super(verbalizer);
        Objects.requireNonNull(spanishNumberSequenceVerbalizer);
        this.sequenceVerbalizer = spanishNumberSequenceVerbalizer;

        // Words between the phrase and the number may use only unaccented ASCII letters. The
        // number starts with a group of two or three digits, optionally in brackets. One or more
        // runs of at least three digits follow, each optionally followed by a space.
        init(String.format(Locale.ROOT,
                "%s(%s)\\s?([A-Za-z]+\\s){0,2}([A-Za-z]+\\:?\\s)?((al|a)\\s)?(\\(?\\d{2,3}\\)?\\s?((\\d{3,})\\s?)+)%s",
                verbalizer.standardPatternStart(), keyPhrasesRegex(), verbalizer.standardPatternEnd()), 2);

    }

    /**
     * Example: "[Tt]eléfono" adds "[Tt]eléfono|[Tt]elefono", while "[Ll]lamar" is added alone. The
     * break stops a phrase with several accents from being added again.
     */
    private String keyPhrasesRegex(){
        StringBuilder stringBuilder = new StringBuilder();
        for(int i = 0; i< KEY_PHRASES.length; i++){
            String phrase = KEY_PHRASES[i];
            stringBuilder.append(phrase);
            for (String str : LETTERS_TO_REPLACE) {
                if(phrase.contains(str)){
                    // also accept the phrase written without accents
                    for(Map.Entry<String, String> e: LETTERS_TO_REPLACE_MAP.entrySet()){
                        phrase = phrase.replaceAll(e.getKey(), e.getValue());
                    }
                    stringBuilder.append("|");
                    stringBuilder.append(phrase);
                    break;
                }
            }
            if(i < KEY_PHRASES.length - 1) {
                stringBuilder.append("|");
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public String replace(Matcher matcher, String input) {
        StringBuilder stringBuilder = new StringBuilder();
        String cleaned = matcher.group(GROUP_PHONE_NUMBER).replaceAll(BRACKET,"");
        String[] numbers = cleaned.split("\\s");
        CommonNumberSequenceEntity entity;
        for(int i=0; i<numbers.length;i++){
            // Each part is preceded by a space and followed by ", ", so the rewritten number ends
            // with a comma.
            stringBuilder.append(" ");
            String number = numbers[i];
            // Parts longer than two digits use grouping size 1, and shorter ones use CHUNK_SIZE.
            // "912345678" arrives as a single nine-digit part, while "(91) 123 4567" splits into
            // "91", "123" and "4567", with "91" passed at size 2.
            if(number.length() > CHUNK_SIZE) {
                entity = CommonNumberSequenceEntity.createEntityFromString(number, 1, EndOrBeginning.BEGINNING);
                stringBuilder.append(sequenceVerbalizer.verbalize(entity, DEFAULT_META));
            }
            else{
                entity = CommonNumberSequenceEntity.createEntityFromString(number, CHUNK_SIZE, EndOrBeginning.BEGINNING);
                stringBuilder.append(sequenceVerbalizer.verbalize(entity, DEFAULT_META));
            }
            stringBuilder.append(", ");
        }

        // Only the number text is replaced, so the key phrase and the words before the number
        // remain.
        return matcher.group(0).replace(matcher.group(GROUP_PHONE_NUMBER), stringBuilder.toString());
    }

}
