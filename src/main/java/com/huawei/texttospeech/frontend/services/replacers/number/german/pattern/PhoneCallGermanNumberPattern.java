/*
 * Finds text containing a calling or messaging word such as "anrufen", "Hotline" or "Nummer" and
 * reads the phone number in it as a digit sequence. The whole-text pattern only locates such a
 * trigger word. getStringWIthParsedPhoneNumber then scans the matched text with POSTFIX_PHONE and
 * picks one candidate number, and parsePhoneNumber strips its punctuation and verbalizes it
 * through the number sequence verbalizer. The two replace overloads and the two scan methods
 * repeat the same logic for java.util.regex and the project's own Matcher type.
 */
package com.huawei.texttospeech.frontend.services.replacers.number.german.pattern;

import com.huawei.hms.mlkit.tts.synthesis.StringHelper;
import com.huawei.texttospeech.frontend.services.entities.numbersequence.CommonNumberSequenceEntity;
import com.huawei.texttospeech.frontend.services.entities.numbersequence.EndOrBeginning;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.number.sequence.german.GermanNumberSequenceVerbalizer;
import com.huawei.tts.voicesynthesizer.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneCallGermanNumberPattern extends AbsGermanPhoneCallPattern<GermanMetaNumber> {
    public final GermanNumberSequenceVerbalizer germanNumberSequenceVerbalizer;

    public static final String WORD_BOUNDARY_LEFT = "(?:^|[\\s,.!?:;])";
    public static final String WORD_BOUNDARY_RIGHT = "(?:$|[\\s,.!?:;])";
    public static final String PREFIX_NAMED_GROUP = "prefix";
    public static final String PHONE_NAMED_GROUP = "phone";

    /**
     * Each alternative is a trigger word with optional German endings. The three %s slots let
     * "Nummer", "Hotline" and "Serviceleistung" carry a compound prefix, as in "Telefonnummer" or
     * "Service-Hotline". Both boundary groups consume the separating character.
     */
    public static final String PREFIX_TEMPLATE = WORD_BOUNDARY_LEFT + "(?<" + PREFIX_NAMED_GROUP + ">"
        + StringUtils.join("|",
            "[Aa]n(?:ge)?ruf(?:en?)?",
            "[Rr]uf(?:en?)?",
            "[Tt]ext(?:en?)?",
            "[Ss]end(?:en?)?",
            "[%s]*-?[Nn]ummer",
            "[%s]*-?[Hh]otline",
            "[Ss]chreib(?:en?)?",
            "[Kk]undenservice",
            "[%s]*-?[Ss]erviceleistung",
            "[Tt]elefon(?:ieren?)?",
            "[Ww]\u00e4hl(?:en?)?",
            "[Vv]erschick(?:en?)?",
            "[Ss]chick(?:en?)?",
            "Nachricht"
        ) + ")" + WORD_BOUNDARY_RIGHT;
    /**
     * The same letter class, made of ASCII letters plus German umlauts, sharp s and apostrophe,
     * fills all three slots.
     */
    public static final String PREFIX_PATTERN = String.format(Locale.ROOT,
        PREFIX_TEMPLATE,
        "A-Za-z\u00e4\u00c4\u00f6\u00d6\u00df\u00fc\u00dc'",
        "A-Za-z\u00e4\u00c4\u00f6\u00d6\u00df\u00fc\u00dc'",
        "A-Za-z\u00e4\u00c4\u00f6\u00d6\u00df\u00fc\u00dc'");

    public static final int MIN_PHONE_LENGTH = 3;
    public static final String PHONE_NUMBER_PUNCTUATION_REG = "[()\\-]";
    /**
     * Matches the three-digit numbers 911, 110, 112, 115, 117 and 118, which are tried first in
     * the phone alternation.
     */
    public static final String EXTREMAL_PHONE_NUMBERS = "911|11[02578]";
    /**
     * An optional plus, then a digit or opening parenthesis, then digits, parentheses, whitespace
     * or hyphens, ending on a digit, as in "+49 (30) 123-45".
     */
    public static final String COMPLEX_PHONE_NUMBERS = "\\+?[(\\d][()\\d\\s\\-]+\\d";
    public static final String POSTFIX_PHONE = WORD_BOUNDARY_LEFT + "(?"
        + "<" + PHONE_NAMED_GROUP + ">"
        + EXTREMAL_PHONE_NUMBERS
        + "|" + COMPLEX_PHONE_NUMBERS
        + "|\\d+"
        + ")" +
        WORD_BOUNDARY_RIGHT;

    /**
     * The lazy parts around the trigger word stretch the match from the input's start to its end,
     * so group 0 is the full text the scan searches.
     */
    public static final String WHOLE_PHONE_PATTERN = StringHelper.appendAll(
            StringHelper.builderOf("^.*?"), PREFIX_PATTERN, ".*?$");

    public static final int SINGLE_MATCHING = 1;
    public static final int NOTHING_MATCHING = 0;
    public static final GermanMetaNumber DEFAULT_META = new GermanMetaNumber();

    public static final int CHUNK_SIZE = 1;
    public static final int MAX_NUMBER_DIGITS_TO_READ_AS_WHOLE_NUMBER = 1;

    public static final int WHOLE_PHONE_GROUP = 0;

    public PhoneCallGermanNumberPattern(GermanNumberSequenceVerbalizer germanNumberSequenceVerbalizer) {
        super(WHOLE_PHONE_PATTERN, WHOLE_PHONE_GROUP, DEFAULT_META, 2);
        this.germanNumberSequenceVerbalizer = germanNumberSequenceVerbalizer;
    }

    /**
     * Wraps the cleaned digits in a sequence entity of one-digit chunks counted from the
     * beginning, then verbalizes it.
     */
    private String getPhoneNumberEntity(String phoneNumber, GermanMetaNumber meta) {
        CommonNumberSequenceEntity entity = CommonNumberSequenceEntity.createEntityFromString(
            phoneNumber,
            CHUNK_SIZE,
            EndOrBeginning.BEGINNING,
            MAX_NUMBER_DIGITS_TO_READ_AS_WHOLE_NUMBER);
        return germanNumberSequenceVerbalizer.verbalize(entity, meta);
    }

    @Override
    public String replace(Matcher matched, GermanMetaNumber meta) {
        // A null matcher yields null, and a null meta falls back to DEFAULT_META.
        if (matched == null) {
            return null;
        }

        if (meta == null) {
            meta = DEFAULT_META;
        }
        // Without the prefix group there is no trigger word, and the matched text comes back
        // unchanged.
        String prefix = Utils.getMatcherGroup(matched, PREFIX_NAMED_GROUP);
        if (prefix != null) {
            return getStringWIthParsedPhoneNumber(matched, meta);
        } else {
            return matched.group(WHOLE_PHONE_GROUP);
        }
    }
    
    /**
     * Same handling as the overload above, for the project's Matcher type.
     */
    @Override
    public String replace(com.huawei.texttospeech.frontend.services.utils.regex.Matcher matched, GermanMetaNumber meta) {
        if (matched == null) {
            return null;
        }

        if (meta == null) {
            meta = DEFAULT_META;
        }
        String prefix = Utils.getMatcherGroup(matched, PREFIX_NAMED_GROUP);
        if (prefix != null) {
            return getStringWIthParsedPhoneNumber(matched, meta);
        } else {
            return matched.group(WHOLE_PHONE_GROUP);
        }
    }

    private String getStringWIthParsedPhoneNumber(Matcher matched, GermanMetaNumber meta) {
        String portion = matched.group(WHOLE_PHONE_GROUP);
        // The pattern is compiled again on every call.
        final Pattern phonePattern = Pattern.compile(POSTFIX_PHONE);
        final Matcher phoneMatcher = phonePattern.matcher(portion);
        List<String> numbers = new ArrayList<String>();
        List<Integer> starts = new ArrayList<Integer>();
        List<Integer> ends = new ArrayList<Integer>();
        // Collects every phone-shaped run with its start and end in portion. Runs shorter than
        // MIN_PHONE_LENGTH, such as "12", are dropped.
        while (phoneMatcher.find()) {
            String entity = Utils.getMatcherGroup(phoneMatcher, PHONE_NAMED_GROUP);
            int start = Utils.getMatcherStart(phoneMatcher, PHONE_NAMED_GROUP);
            int end = phoneMatcher.end(PHONE_NAMED_GROUP);
            if (entity.length() < MIN_PHONE_LENGTH) {
                continue;
            }
            numbers.add(entity);
            starts.add(start);
            ends.add(end);
        }

        if (numbers.size() == 0) {
            return portion;
        } else if (numbers.size() == 1) {
            // With a single candidate, every occurrence of its text in portion is replaced. This
            // path keeps a plain three-digit number such as "123", which the multi-candidate path
            // skips.
            String phone = numbers.get(0);
            return portion.replace(phone, parsePhoneNumber(phone, meta));
        } else {
            int start = 0;
            int end = 0;
            int max = 0;
            // Among several candidates, plain three-digit numbers that are not emergency numbers
            // are skipped. The first number containing +, -, ( or ), or the first three-digit
            // emergency number, wins at once. Otherwise the longest wins, and on equal length the
            // later one. Example: in "Nummer 12345 oder 030-1234", "12345" sets max to 5, then
            // "030-1234" has a hyphen and is taken.
            for (int i = 0; i < numbers.size(); i++) {
                String str = numbers.get(i);
                if (str.length() == MIN_PHONE_LENGTH && !str.matches(EXTREMAL_PHONE_NUMBERS)) {
                    continue;
                }
                if ((str.matches(COMPLEX_PHONE_NUMBERS)
                        && (str.contains("+") || str.contains("-") || str.contains("(") || str.contains(")")))
                        || (str.length() == MIN_PHONE_LENGTH && str.matches(EXTREMAL_PHONE_NUMBERS))) {
                    start = starts.get(i);
                    end = ends.get(i);
                    break;
                } else {
                    int potentialStart = starts.get(i);
                    int potentialEnd = ends.get(i);
                    if (str.length() >= max) {
                        max = str.length();
                        start = potentialStart;
                        end = potentialEnd;
                    }
                }
            }
            String number = portion.substring(start, end);
            // If every candidate was skipped, start and end stay 0, the substring is empty and
            // portion is returned as is.
            if (number.isEmpty()) {
                return portion;
            }
            // Only the chosen span is replaced, by position, so equal text elsewhere in portion is
            // kept.
            return portion.substring(0, start) + parsePhoneNumber(number, meta) + portion.substring(end);
        }
    }

    /**
     * Same as the method above, but group 0 comes from the project's Matcher; the inner search
     * still uses java.util.regex.
     */
    private String getStringWIthParsedPhoneNumber(
            com.huawei.texttospeech.frontend.services.utils.regex.Matcher matched, GermanMetaNumber meta) {
        String portion = matched.group(WHOLE_PHONE_GROUP);
        final Pattern phonePattern = Pattern.compile(POSTFIX_PHONE);
        final Matcher phoneMatcher = phonePattern.matcher(portion);
        List<String> numbers = new ArrayList<String>();
        List<Integer> starts = new ArrayList<Integer>();
        List<Integer> ends = new ArrayList<Integer>();
        while (phoneMatcher.find()) {
            String entity = Utils.getMatcherGroup(phoneMatcher, PHONE_NAMED_GROUP);
            int start = Utils.getMatcherStart(phoneMatcher, PHONE_NAMED_GROUP);
            int end = phoneMatcher.end(PHONE_NAMED_GROUP);
            if (entity.length() < MIN_PHONE_LENGTH) {
                continue;
            }
            numbers.add(entity);
            starts.add(start);
            ends.add(end);
        }

        if (numbers.size() == 0) {
            return portion;
        } else if (numbers.size() == 1) {
            String phone = numbers.get(0);
            return portion.replace(phone, parsePhoneNumber(phone, meta));
        } else {
            int start = 0;
            int end = 0;
            int max = 0;
            for (int i = 0; i < numbers.size(); i++) {
                String str = numbers.get(i);
                if (str.length() == MIN_PHONE_LENGTH && !str.matches(EXTREMAL_PHONE_NUMBERS)) {
                    continue;
                }
                if ((str.matches(COMPLEX_PHONE_NUMBERS)
                        && (str.contains("+") || str.contains("-") || str.contains("(") || str.contains(")")))
                        || (str.length() == MIN_PHONE_LENGTH && str.matches(EXTREMAL_PHONE_NUMBERS))) {
                    start = starts.get(i);
                    end = ends.get(i);
                    break;
                } else {
                    int potentialStart = starts.get(i);
                    int potentialEnd = ends.get(i);
                    if (str.length() >= max) {
                        max = str.length();
                        start = potentialStart;
                        end = potentialEnd;
                    }
                }
            }
            String number = portion.substring(start, end);
            if (number.isEmpty()) {
                return portion;
            }
            return portion.substring(0, start) + parsePhoneNumber(number, meta) + portion.substring(end);
        }
    }

    private String parsePhoneNumber(String phoneNumber, GermanMetaNumber meta) {
        StringBuilder parsedPhone = new StringBuilder();
        // A leading plus becomes the word "plus" followed by spaces, and the plus sign is dropped
        // before cleaning.
        if (phoneNumber.startsWith("+")) {
            parsedPhone.append(" plus ");
            parsedPhone.append(" ");
            phoneNumber = phoneNumber.substring(1);
        }
        // Only literal space characters are removed here, then parentheses and hyphens, so "+49
        // (30) 123-45" ends as "493012345".
        phoneNumber = StringUtils.join("", phoneNumber.split(" "));
        phoneNumber = phoneNumber.replaceAll(PHONE_NUMBER_PUNCTUATION_REG, "");
        String parsedEntity = getPhoneNumberEntity(phoneNumber, meta);
        parsedPhone.append(parsedEntity);
        return parsedPhone.toString();
    }

}
