/*
 * Translates text with a locally loaded neural model, using instance fields that translate,
 * loadModels and release share. loadModels builds four parts from files named after the model: a
 * SentencePiece processor, a vocabulary and its reverse, an IdMatcher and a Bolt engine; translate
 * reloads them when the model name changes. For each line, translate normalizes punctuation, finds
 * spans to keep or replace (intervention entries, URLs, paths, units, codes, grouped numbers,
 * emails, camel-case words, extra patterns) and swaps them for markers. It then encodes the lines
 * to pieces and turns markers into rotating ids. After segmenting, cutting and prefixing the
 * lines, it runs the model and undoes those steps in reverse before detokenizing.
 */
package com.huawei.hms.translate.model.machine;

import com.github.google.sentencepiece.SentencePieceProcessor;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.translate.IdMatcher;
import com.huawei.noah.bolttranslator.BoltModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MachineTranslateCenter {
    public SentencePieceProcessor sbpeProcessor;
    public BoltTranslator boltTranslator;
    public IdMatcher idMatcher;
    /**
     * vocab maps a piece to its id string; reverseVocab is built by inverting it, so if two pieces
     * share an id only one of them survives there.
     */
    public Map<String, String> vocab, reverseVocab;
    /**
     * Passed with decodeLevel, unchanged, to TokenUtils.translateTokens; nothing in this class
     * assigns either of them again.
     */
    public String decodeParam = "1";
    /**
     * Set true only as the last step of a loadModels call that succeeded, and cleared by release;
     * translate returns its input unchanged while it is false.
     */
    public boolean loaded = false;
    /**
     * Holds the target tag as a piece, e.g. "▁<en> " for tg "en", and is prepended to every line
     * by TokenUtils.prefixTokens.
     */
    public String targetLan = null;
    public int decodeLevel = 0;
    /**
     * Compared case-insensitively with the requested model name to decide whether translate must
     * release and reload.
     */
    public String modelName;

    /**
     * Returns the translation as lines joined by the system line separator, or the input unchanged
     * when the models could not be loaded; tg is wrapped as "<tg>" to build the target tag.
     */
    public String translate(String modelPath, String processModelName, String input, String sourceLan, String tg) {
        String tgLag = "<"+tg+">";
        if (!loaded) {
            loadModels(modelPath,processModelName, tgLag);
        } else {
            // A different model name frees the native engine and matcher first, so two engines are
            // never loaded at once through this instance.
            if (!modelName.equalsIgnoreCase(processModelName)){
                release();
                loadModels(modelPath,processModelName, tgLag);
            }
        }
        if(!loaded){
            return input;
        }
        // Reset on every call because the target tag can change while the same model stays loaded.
        this.targetLan = "▁" + tgLag + " ";
        long startTime = System.currentTimeMillis();
        List<String> tokenInput = TokenUtils.tokenize(input);
        String translateDirection = sourceLan + "2" + tg;
        // Only the exact direction "sr2en" rewrites characters: each char of each token is looked
        // up as a one-char string in TokenUtils.charReplacements and replaced if present, else
        // kept.
        if (translateDirection.equals("sr2en")) {
            List<String> res = new ArrayList<>();
            for (String token : tokenInput) {
                String ch = "";
                for (char c : token.toCharArray()) {
                    if (TokenUtils.charReplacements.containsKey(c + "")) {
                        ch = TextHelper.newStringBuilder(ch).append(TokenUtils.charReplacements.get(c + "")).toString();
                    } else
                        ch += c;
                }
                res.add(ch);
            }
            tokenInput = res;
        }
        List<String> aftinput = new ArrayList<>(tokenInput);
        List<String> prepInput = new ArrayList<>();
        for (String text : aftinput) {
            // Removes spaces before punctuation and closes spaced dots, e.g. "Hi , you . . ."
            // becomes "Hi, you...".
            String res = text.replace(". . .", "...").replace(" .", ".").replace(" ,", ",").replace(" ?", "?").replace(" !", "!");
            Pattern p = Pattern.compile("[\"‘’“”]");
            Matcher m = p.matcher(res);
            int count = 0;
            while (m.find())
                count++;
            // A single unpaired quote mark is deleted, e.g. "he said “hi" loses the “; two or more
            // quote marks are all kept.
            if (count == 1) {
                Pattern newP = Pattern.compile("[\"‘’“”]");
                Matcher newM = newP.matcher(res);
                res = newM.replaceAll("");
            }

            prepInput.add(res);
        }

        List<String> normList = new ArrayList<>();
        Map<String, Object> normPunConfig = new HashMap<>();
        // norm_pun maps a source language to a per-character replacement map; if the config is
        // missing or not a Map, the step is skipped.
        if (ConfigStore2.getConfig("norm_pun") instanceof Map)
            normPunConfig = (Map<String, Object>) ConfigStore2.getConfig("norm_pun");
        if (normPunConfig.containsKey(sourceLan)) {
            Map<String, String> normPuncMap = new HashMap<>();
            if (normPunConfig.get(sourceLan) instanceof Map)
                normPuncMap = (Map<String, String>) normPunConfig.get(sourceLan);
            for (String text : prepInput) {
                StringBuffer nBuffer = new StringBuffer();
                // split("") yields one-character strings (one UTF-16 unit each), so only
                // single-character keys in the map can ever match.
                List<String> chars = Arrays.asList(text.split(""));
                for (String ch : chars)
                    if (normPuncMap.containsKey(ch)) {
                        nBuffer.append(normPuncMap.get(ch));
                    } else {
                        nBuffer.append(ch);
                    }
                normList.add(nBuffer.toString());
            }
            prepInput = normList;
        }

        //重要：义项和不译表的预处理及建立map映射的工作


        TranslateRules translateObj = new TranslateRules();
        List<String> newLines = new ArrayList<>();
        List<List> dntLists = new ArrayList<>();
        List<SrcIntervention> srcIntervencesList = new ArrayList();
        List<DntIntervention> dntIntervencesList = new ArrayList();
        TranslationTextUtils.buildInterventionMaps(srcIntervencesList, dntIntervencesList, sourceLan,
                tg);
        Map<String, Map<String, List<List>>> srcAndDntIntervenceList
                = TranslationTextUtils.buildInterventionMaps(srcIntervencesList, dntIntervencesList, sourceLan,
                tg);   //是个map，里面包含义项和不译表两个map

        String langDir = sourceLan + "2" + tg;
        String langDirTotal = sourceLan + "2" + "all";
        Map<String, List<List>> srcIntervenceMap = new HashMap<>();
        if (srcAndDntIntervenceList.get("srcIntervences") instanceof Map) {
            srcIntervenceMap = srcAndDntIntervenceList.get("srcIntervences");
        }
        List<List> srcIntervencesMapList;
        // The exact direction, e.g. "de2en", wins over the source-wide key "de2all"; with neither,
        // no sense entries are applied.
        if (srcIntervenceMap.containsKey(langDir)) {
            srcIntervencesMapList = srcIntervenceMap.get(langDir);
        } else if (srcIntervenceMap.containsKey(langDirTotal)) {
            srcIntervencesMapList = srcIntervenceMap.get(langDirTotal);
        } else {
            srcIntervencesMapList = new ArrayList();
        }

        String langDir2 = sourceLan + "2" + tg;
        Map<String, List<List>> dntIntervenceMap = new HashMap<>();
        if (srcAndDntIntervenceList.get("dntIntervences") instanceof Map) {
            dntIntervenceMap = srcAndDntIntervenceList.get("dntIntervences");
        }
        // Do-not-translate entries have no "2all" fallback; only the exact direction is used.
        List<List> dntIntervencesMapList = dntIntervenceMap.containsKey(langDir2)
                ? dntIntervenceMap.get(langDir2)
                : new ArrayList<>();

        Map<String, Object> segLineMaps = new HashMap<>();
        // For each line, entries of the shape [source text, translation, merge list, number] are
        // collected, their spans replaced by markers, and the translations kept in dnts in the
        // order the markers appear.
        for (String line : prepInput) {
            // Sense entries are applied first, so every pattern below searches the already
            // rewritten line.
            String aftSrc = translateObj.applySource(line, srcIntervencesMapList, sourceLan);    //查找义项
            List<String> dnts = new ArrayList<String>();
            List mixerList = new ArrayList();
            String newLine;
            String element;
            int start, end;
            List sublist;

            // 找网址
            Pattern pattern = Pattern.compile("(?<!\\w)([Hh]ttps?:\\/\\/|www\\.|ftp:\\/\\/|file:\\/\\/)([^ ]+)( [^ ]+[\\/][^ ]+)*");
            Matcher matcher = pattern.matcher(aftSrc);
            List<List> lists = new ArrayList();
            List webList;
            while (matcher.find()) {
                element = matcher.group();
                start = matcher.start();
                end = matcher.end();
                webList = Arrays.asList(element, String.valueOf(start), String.valueOf(end));
                lists.add(webList);
            }

            //找文件路径
            Pattern p = Pattern.compile("(?<!\\w)([\\w]:)([ ]?[\\\\][ ]?[^ ]+)*");
            matcher = p.matcher(aftSrc);
            while (matcher.find()) {
                element = matcher.group();
                start = matcher.start();
                end = matcher.end();
                List < String > fList = Arrays.asList(element, String.valueOf(start), String.valueOf(end));
                lists.add(fList);
            }

            List dntFilterList = new ArrayList();
            List terminologyFilterList;
            int length = aftSrc.length();
            // Hits are dropped when blank, when exactly one end is a double quote, or, outside
            // boundary-free languages, when not bounded by whitespace or the string edge on both
            // sides.
            for (List list : lists) {
                newLine = String.valueOf(list.get(0));
                if (TranslationTextUtils.isBlank(newLine.trim())) {
                    continue;
                }
                if (newLine.startsWith("\"") ^ newLine.endsWith("\"")) {
                    continue;
                }
                if (!TranslateRules.boundaryFreeLangs.contains(sourceLan)
                        && !((Integer.parseInt((String) list.get(1)) == 0 || TextHelper.isWhitespaceBefore(Integer.parseInt((String) list.get(1)), 1, aftSrc))
                        && (Integer.parseInt((String) list.get(2)) >= length || Character.isWhitespace(aftSrc.charAt(Integer.parseInt((String) list.get(2))))))) {
                    continue;
                }

                terminologyFilterList = new ArrayList<>();
                // Source and translation are the same text, so the span is kept as is; an entry
                // equal to one already in the dnt list is not added twice, since List.equals
                // compares elements.
                terminologyFilterList.addAll(Arrays.asList(newLine, newLine, new ArrayList<>(), 0));
                if (!dntIntervencesMapList.contains(terminologyFilterList)) {
                    dntFilterList.add(terminologyFilterList);
                }
            }

            List unitList = new ArrayList();
            Pattern p2 = Pattern.compile(PatternRules.unitPattern);
            // The line is lowercased with the English locale for matching, while the kept text is
            // later cut from the original-case line.
            matcher = p2.matcher(aftSrc.toLowerCase(Locale.ENGLISH));
            List<List> unitUrl = new ArrayList();
            while (matcher.find()) {
                String unitMatch = matcher.group(0);
                String group1 = matcher.group(1);
                String group2 = matcher.group(2);
                start = matcher.start();
                sublist = Arrays.asList(unitMatch, group1, group2, String.valueOf(start), TextHelper.groupEnd(matcher, 1));
                unitUrl.add(sublist);
            }

            for (List ll : unitUrl) {
                // Unlike the URL check, this boundary check treats index 4 as the last character
                // of the match and tests the character after it.
                if (TranslateRules.boundaryFreeLangs.contains(sourceLan)
                    || (((Integer.parseInt(String.valueOf(ll.get(3))) == 0
                        || Character.isWhitespace(aftSrc.charAt(Integer.parseInt(String.valueOf(ll.get(3))) - 1)))
                        && (Integer.parseInt(String.valueOf(ll.get(4))) == aftSrc.length() - 1
                        || Character.isWhitespace(aftSrc.charAt(Integer.parseInt(String.valueOf(ll.get(4))) + 1)))))) {
                    // With a non-blank second group both groups must appear in
                    // PatternRules.units(); otherwise only the first group is checked.
                    if (ll.size() == 5) {
                        String unit = String.valueOf(ll.get(0));
                        if (!TranslationTextUtils.isBlank((CharSequence) ll.get(2))) {
                            if (!PatternRules.units().contains(ll.get(1))
                                    || !PatternRules.units().contains(ll.get(2))) {
                                continue;
                            }
                        } else if (!PatternRules.units().contains(ll.get(1))) {
                            continue;
                        }
                        // The position is searched again with indexOf, so the first occurrence of
                        // the lowercased match is used; if it sits at 3 with length 4,
                        // substring(3, 7) keeps the original case.
                        start = aftSrc.toLowerCase(Locale.ENGLISH).indexOf(unit);
                        end = unit.length();
                        String res = aftSrc.substring(start, start + end).trim();

                        if (!TranslationTextUtils.isBlank(res)) {
                            sublist = Arrays.asList(res, res, new ArrayList<>(), 0);
                            if (!dntIntervencesMapList.contains(sublist)) {
                                unitList.add(sublist);
                            }
                        }
                    }
                }
            }

            List unspaceFilterList = new ArrayList();
            List<List> duList;
            if (aftSrc.split(" ").length <= 1 && aftSrc.length() <= 60) {
                String patt;
                if (!((List) ConfigStore.getConfig("no_space_lang_list")).contains(sourceLan)) {
                    patt = "^\\S*[a-zA-Z\\d]+\\S*[\\d\\-/@:,\\.]+\\S*[a-zA-Z\\d]+\\S*$";
                } else {
                    // For languages written without spaces, the whole line may only hold ASCII
                    // letters, digits and the separators - / @ : , .
                    patt = "^[a-zA-Z/\\d@:,\\.]*[a-zA-Z\\d]+[a-zA-Z\\d\\-/@:,\\.]*[\\d\\-/@:,\\.]+[a-zA-Z\\d\\-/@:,\\.]*[a-zA-Z\\d]+[a-zA-Z\\d\\-/@:,\\.]*$";
                }
                Pattern pp = Pattern.compile(patt);
                matcher = pp.matcher(aftSrc);
                duList = new ArrayList();
                List pattList;
                // Both patterns are anchored with ^ and $ and have no capture groups, so at most
                // one match, the whole line, is found and group1 and group2 stay null.
                while (matcher.find()) {
                    element = matcher.group(0);
                    String group1 = matcher.groupCount() >= 1 ? matcher.group(1) : null;
                    String group2 = matcher.groupCount() >= 2 ? matcher.group(2) : null;
                    start = matcher.start();
                    pattList = Arrays.asList(element, group1, group2, String.valueOf(start), TextHelper.groupEnd(matcher, 1));
                    duList.add(pattList);
                }

                length = aftSrc.length();
                for (List l : duList) {
                    newLine = String.valueOf(l.get(0));
                    if (TranslationTextUtils.isBlank(newLine)) {
                        continue;
                    }
                    if (TranslateRules.boundaryFreeLangs.contains(sourceLan)
                            || ((Integer.parseInt(String.valueOf(l.get(3))) == 0
                                || TextHelper.isWhitespaceBefore(Integer.parseInt(String.valueOf(l.get(3))), 1, aftSrc))
                            && (Integer.parseInt(String.valueOf(l.get(4))) == length - 1
                                || TextHelper.isWhitespaceAfter(Integer.parseInt(String.valueOf(l.get(4))), 1, aftSrc)))) {
                        terminologyFilterList = Arrays.asList(newLine, newLine, new ArrayList<>(), 0);
                        if (!dntIntervencesMapList.contains(terminologyFilterList)) {
                            unspaceFilterList.add(terminologyFilterList);
                        }
                    }
                }
            }

            List digitalList = new ArrayList();
            List<String> fixLanList1 = new ArrayList<>();
            int count;
            if (ConfigStore.getConfig("long_num_fix_lang_list") instanceof List) {
                fixLanList1 = (List) ConfigStore.getConfig("long_num_fix_lang_list");
            }
            // Only source languages listed in long_num_fix_lang_list get grouped numbers such as
            // "1,234,567.89" rewritten.
            if (fixLanList1.contains(sourceLan)) {
                Pattern pat = Pattern.compile("\\d+(,\\d{3,3})+(\\.\\d+)*");
                matcher = pat.matcher(aftSrc);

                List matchList;
                duList = new ArrayList();
                while (matcher.find()) {
                    start = matcher.start();
                    matchList = Arrays.asList(matcher.group(), String.valueOf(start), TextHelper.groupEnd(matcher, 1));
                    duList.add(matchList);
                }

                count = 0;
                length = aftSrc.length();
                for (List l : duList) {
                    count += 1;
                    String value = String.valueOf(l.get(0));
                    if (TranslationTextUtils.isBlank(value)) {
                        continue;
                    }
                    boolean flag = false;
                    if (!TranslateRules.boundaryFreeLangs.contains(sourceLan)) {
                        start = Integer.parseInt(String.valueOf(l.get(1)));
                        end = Integer.parseInt(String.valueOf(l.get(2)));
                        // && binds tighter than ||, so the match is rejected when it has a
                        // non-space before it away from index 0, or a non-space after it away from
                        // the last index.
                        if (start != 0 && !TextHelper.isWhitespaceBefore(start, 1, aftSrc)
                                || end != length - 1 && !TextHelper.isWhitespaceAfter(end, 1, aftSrc)) {
                            flag = true;
                        }
                    }

                    if (!flag) {
                        // Separators are first renamed to words so the two swaps cannot collide:
                        // for opposite_num_lang_list targets "1,234.5" becomes "1.234,5", for
                        // space_num_lang_list targets "1 234,5", otherwise it is unchanged.
                        value = value.replace(",", "Thousand semicolon").replace(".", "Decimal point");
                        List<String> fixLanList2 = new ArrayList<>();
                        if (ConfigStore.getConfig("opposite_num_lang_list") instanceof List) {
                            fixLanList2 = (List) ConfigStore.getConfig("opposite_num_lang_list");
                        }
                        List<String> fixLanList3 = new ArrayList<>();
                        if (ConfigStore.getConfig("space_num_lang_list") instanceof List) {
                            fixLanList3 = (List) ConfigStore.getConfig("space_num_lang_list");
                        }
                        value = fixLanList2.contains(tg) ? value.replace("Thousand semicolon", ".").replace("Decimal point", ",")
                                : (fixLanList3.contains(tg) ? value.replace("Thousand semicolon", " ").replace("Decimal point", ",")
                                : value.replace("Thousand semicolon", ",").replace("Decimal point", "."));

                        matchList = Arrays.asList(String.valueOf(l.get(0)), value, new ArrayList<>(), 0);
                        if (!dntIntervencesMapList.contains(matchList)) {
                            digitalList.add(matchList);
                        }
                    }
                }
                // count includes blank and rejected matches too; three or more number matches in
                // one line discard all number entries for that line.
                if (count >= 3) {
                    digitalList = new ArrayList<>();
                }

            }
            List emailList = new ArrayList();
            Pattern p3 = Pattern.compile("(?<!\\w)([a-zA-Z0-9]+@[a-zA-Z0-9]+(?:\\.com|\\.cn|\\.org|\\.edu))");
            Matcher m3 = p3.matcher(aftSrc);
            List<List> mails = new ArrayList();
            while (m3.find()) {
                String mail = m3.group(0);
                start = m3.start();
                sublist = Arrays.asList(mail, String.valueOf(start), TextHelper.groupEnd(m3, 1));
                mails.add(sublist);
            }

            length = aftSrc.length();
            for (List ll : mails) {
                newLine = String.valueOf(ll.get(0));
                if (TranslationTextUtils.isBlank(newLine.trim())) {
                    continue;
                }
                if (TranslateRules.boundaryFreeLangs.contains(sourceLan)
                        || ((Integer.parseInt(String.valueOf(ll.get(1))) == 0
                        || TextHelper.isWhitespaceBefore(Integer.parseInt(String.valueOf(ll.get(1))), 1, aftSrc))
                        && (Integer.parseInt(String.valueOf(ll.get(2))) == length - 1
                        || TextHelper.isWhitespaceAfter(Integer.parseInt(String.valueOf(ll.get(2))), 1, aftSrc)))) {
                    List terminology = Arrays.asList(newLine, newLine, new ArrayList<>(), 0);
                    if (!dntIntervencesMapList.contains(terminology)) {
                        emailList.add(terminology);
                    }
                }
            }
            List nsList = new ArrayList();
            // Matches two or more capitalized words run together with an optional leading '#',
            // e.g. "HelloWorld" or "#MyTag", not preceded by a word character.
            Pattern p4 = Pattern.compile("(?<!\\w)([#]*(?:[A-Z][a-z]+){2,})");
            Matcher m4 = p4.matcher(aftSrc);
            duList = new ArrayList();
            while (m4.find()) {
                element = m4.group(0);
                start = m4.start();
                List<String> camelMatch = Arrays.asList(element, String.valueOf(start), TextHelper.groupEnd(m4, 1));
                duList.add(camelMatch);
            }
            length = aftSrc.length();
            for (List ll : duList) {
                newLine = String.valueOf(ll.get(0));
                if (TranslationTextUtils.isBlank(newLine.trim())) {
                    continue;
                }
                if (TranslateRules.boundaryFreeLangs.contains(sourceLan) || ((Integer.parseInt(String.valueOf(ll.get(1))) == 0
                        || TextHelper.isWhitespaceBefore(Integer.parseInt(String.valueOf(ll.get(1))), 1, aftSrc))
                        && (Integer.parseInt(String.valueOf(ll.get(2))) == length - 1
                        || TextHelper.isWhitespaceAfter(Integer.parseInt(String.valueOf(ll.get(2))), 1, aftSrc)))) {
                    List madd = Arrays.asList(newLine, newLine, new ArrayList<>(), 0);
                    if (!dntIntervencesMapList.contains(madd)) {
                        nsList.add(madd);
                    }
                }
            }
            List other = new ArrayList();
            // Each key is a regex and each value its replacement; an empty value keeps the matched
            // text itself as the translation.
            if (TranslateRules.extra_patterns != null) {
                for (Map.Entry<String, String> entry : TranslateRules.extra_patterns.entrySet()) {
                    Pattern pattern1 = Pattern.compile(entry.getKey());
                    Matcher matcher1 = pattern1.matcher(aftSrc);
                    List<List> matches = new ArrayList();
                    while (matcher1.find()) {
                        String match = matcher1.group();
                        start = matcher1.start();
                        List<String> others = Arrays.asList(match, String.valueOf(start), TextHelper.groupEnd(matcher1, 1));
                        matches.add(others);
                    }
                    for (List list : matches) {
                        newLine = String.valueOf(list.get(0));
                        if (TranslationTextUtils.isBlank(newLine.trim())) {
                            continue;
                        }
                        String translation = newLine;
                        String replacement = entry.getValue();
                        if (!replacement.isEmpty()) {
                            translation = replacement;
                        }
                        List otherList = new ArrayList<>();
                        otherList.addAll(Arrays.asList(newLine, translation, new ArrayList<>(), 0));
                        if (!dntIntervencesMapList.contains(otherList)) {
                            other.add(otherList);
                        }
                    }
                }

            }
            // Entries are applied in this order, and each later entry is searched in text already
            // marked by earlier ones.
            mixerList.addAll(dntIntervencesMapList);
            mixerList.addAll(dntFilterList);
            mixerList.addAll(unitList);
            mixerList.addAll(unspaceFilterList);
            mixerList.addAll(digitalList);
            mixerList.addAll(emailList);
            mixerList.addAll(nsList);
            mixerList.addAll(other);

            Object text;
            List mergeList;
            Map<String, Object> maps = new HashMap<>();
            // Only 4-element entries are used; index 3 must parse as an int, and the merge list
            // falls back to empty when index 2 is not a List.
            for (Object merge : mixerList) {
                List<Object> macroList = (List) merge;
                if (macroList.size() != 4)
                    continue;
                text = String.valueOf(macroList.get(0));
                String translation = String.valueOf(macroList.get(1));
                if (macroList.get(2) instanceof List) {
                    mergeList = (List<String>) macroList.get(2);
                }
                else
                    mergeList = new ArrayList<>();

                String value = String.valueOf(macroList.get(3));
                List<List<Integer>> spans = translateObj.findSpans(aftSrc, (String) text, mergeList, sourceLan, (Integer.parseInt(value)));
                if (spans.size() == 0)
                    continue;
                // mergers是要合并的
                String markedText = translateObj.markSpans(aftSrc, spans, "#*@$2");
                List mergers = new ArrayList();
                for (int i = 0; i < spans.size(); i++) {
                    mergers.add(translation);
                }
                maps = new HashMap<>();
                // On the first entry that hits, the markers are renamed and the translations
                // become dnts directly; later hits need the merge below to keep dnts in text
                // order.
                if (dnts.size() == 0) {
                    maps.put("text", markedText.replace("#*@$2", "#*@$1"));
                    maps.put("mergerList", mergers);
                } else {
                    List mgerList = new ArrayList();
                    // Splitting before each marker puts every marker at a segment start; walking
                    // the segments pairs "#*@$2" with the next new translation and "#*@$1" with
                    // the next earlier one. E.g. dnts [A] and "#*@$1 x #*@$2" give [A, B].
                    String[] mgerTextList = markedText.replace("#*@$", System.lineSeparator() + "#*@$").split(System.lineSeparator());
                    int pi = 0;
                    int ji = 0;
                    for (int m=0; m < mgerTextList.length; m++) {
                        String mm = mgerTextList[m];
                        if (mm.startsWith("#*@$2")) {
                            if (pi < mergers.size()) {
                                mgerList.add(mergers.get(pi));
                                pi += 1;
                            } else {
                                // A marker with no translation left is dropped from the text.
                                mm = mm.replace("#*@$2", "");
                            }
                        }
                        if (mm.startsWith("#*@$1")) {
                            if (ji < dnts.size()) {
                                mgerList.add(dnts.get(ji));
                                ji += 1;
                            } else {
                                mm = mm.replace("#*@$1", "");
                            }
                        }
                        mgerTextList[m] = mm;
                    }
                    StringBuilder mgerText = new StringBuilder();
                    for (String mgerTextTemp:mgerTextList) {
                        mgerText.append(mgerTextTemp);
                    }
                    // After this step the line holds only "#*@$1" markers, and dnts lists their
                    // replacements in the order they appear.
                    maps.put("text", mgerText.toString().replace("#*@$2", "#*@$1"));
                    maps.put("mergerList", mgerList);
                }
                if (maps.get("mergerList") instanceof List) {
                    dnts = (List) maps.get("mergerList");
                }
                aftSrc = String.valueOf(maps.get("text"));
            }
            maps = new HashMap<>();
            maps.put("text", aftSrc);
            maps.put("dntList", dnts);

            List<String> dntListA = new ArrayList<>();
            if (maps.get("dntList") instanceof List) {
                dntListA = (List) maps.get("dntList");
            }
            // dntLists and newLines stay parallel, one entry per input line.
            dntLists.add(dntListA);

            newLines.add(String.valueOf(maps.get("text")));
        }

        String line;

        segLineMaps.put("dntLists", dntLists);
        segLineMaps.put("newLines", newLines);
        List<List> dntList = getListOfLists(segLineMaps, "dntLists");
        List<String> linesList = getStringList(segLineMaps, "newLines");
        SentencePieceProcessor sbpe = sbpeProcessor;
        String spUnderBar;
        List<String> encLineLists = new ArrayList<>();
        for (int i = 0; i < linesList.size(); i++) {
            spUnderBar = linesList.get(i);
            // Each line becomes SentencePiece pieces joined by single spaces; the later id loop
            // looks for pieces that start with "▁#*@$1".
            String encLine = TranslationTextUtils.join(" ", sbpe.encodeAsPieces(spUnderBar));
            encLineLists.add(encLine);
        }
        linesList = encLineLists;
        Map<String, Object> maps = TranslationTextUtils.restoreDntLines(linesList,dntList,this.vocab, sourceLan, tg);

        linesList = getStringList(maps, "linesOut");
        // restoreDntLines returns the encoded lines as "linesOut" together with a matching
        // per-line list.
        dntList = getListOfLists(maps, "dntList"); // 每个句子一个列表，里面是匹配到的需要干预或者不译的词

        List<String> mergerResList =new ArrayList<>();
        // Each merged result is a pair of the line and the replacements for its markers, in order.
        for (List l : DntMerger.merge(linesList, dntList)) {
            line = String.valueOf(l.get(0));
            List mergeList =new ArrayList();
            if(l.get(1) instanceof List)
                mergeList =(List)l.get(1);

            // The rotation builds new lists, so PatternRules.ids itself is never reordered, and
            // each line starts again at its first id.
            List<String> ls = PatternRules.ids;
            Map<String, String> replaceMap = new HashMap<>();
            String[] words = line.split(" ");
            int m = 0;
            for (int w = 0; w < words.length; w++) {
                String token = words[w];
                // Within a line the same replacement text reuses its id and new text takes the
                // next id; with ids [X, Y, Z], replacements A, B, A get X, Y, X, and a fourth
                // distinct text would wrap round to X.
                if (token.startsWith("▁#*@$1")) {
                    if (m < mergeList.size()) {
                        String repl = String.valueOf(mergeList.get(m));
                        m += 1;
                        String id;
                        if (replaceMap.containsKey(repl)) {
                            id = String.valueOf(replaceMap.get(repl));
                        } else {
                            // rotate the id list: take the first id and move it to the end
                            String first = ls.get(0);
                            List<String> tmp = new ArrayList<>(ls.subList(1, ls.size()));
                            tmp.add(first);
                            List<Object> r = Arrays.asList(first, tmp);
                            id = String.valueOf(r.get(0));
                            if (r.get(1) instanceof List)
                                ls = (List<String>) r.get(1);
                            replaceMap.put(repl, id);
                        }
                        words[w] = token.replace("▁#*@$1", id);
                    } else {
                        // Markers beyond the line's replacement list are removed.
                        words[w] = token.replace("▁#*@$1", "");
                    }
                }

            }
            line = TranslationTextUtils.join(" ", words);
            // Removing markers can leave double or edge spaces, so runs of whitespace are
            // collapsed and the line trimmed.
            line = line.replaceAll("\\s+", " ");
            line = line.trim();
            mergerResList.add(line);
        }

        // mergerResList is kept because restoreDntMap later needs these id-bearing lines with
        // dntList.
        linesList = mergerResList;

        // Paragraph splitting, long-line cutting and no-meaning marking each return an info list
        // so the post-processors can undo them in reverse order.
        maps = TranslationTextUtils.segmentParagraphs(sourceLan,linesList);
        linesList = getStringList(maps, "lines");
        List<Integer> paraInfo = getIntList(maps, "paraInfo");

        maps = TranslationTextUtils.cutLongLines(sourceLan, linesList);
        linesList = getStringList(maps, "aftLines");
        List<Integer>cutInfo = getIntList(maps, "cutInfo");

        maps = TokenUtils.markNoMeaning(linesList);
        linesList = getStringList(maps, "linesOut");
        List<String> noMeanLines = getStringList(maps, "noMeanLines");
        List<Integer> noMeanInfo = getIntList(maps, "noMeanInfo");
        // 对tokens加目标语种前缀
        String prefix4Tokens = targetLan;
        linesList = TokenUtils.prefixTokens(linesList, prefix4Tokens);
        // translate by model
        long modelT = System.currentTimeMillis();
        // Pieces become vocab ids, the Bolt engine translates them with the IdMatcher, and
        // reverseVocab maps the output ids back to pieces.
        linesList = TokenUtils.translateTokens(linesList, vocab, decodeParam, decodeLevel);
        List<List<String>> boltResultList = boltTranslator.translateIds(linesList, idMatcher);
        linesList = TokenUtils.mapVocab(boltResultList, reverseVocab);
        long modelSpendT = System.currentTimeMillis() - modelT;
        SmartLog.i("TimePrint","MttlTranslate: model MT spend: " + modelSpendT + " ms");
        // post_process to join.
        linesList = PostProcessor.restoreNoMeaning(linesList, noMeanLines, noMeanInfo);
        linesList = PostProcessor.restoreNumbers(linesList, cutInfo);
        linesList = PostProcessor.restoreSpecials(linesList,paraInfo,false);
        linesList = PostProcessor.restoreDntMap(linesList, mergerResList, dntList);
        linesList = TokenUtils.joinTokens(linesList);
        linesList = translateObj.applyTarget(linesList, sourceLan, tg);

        // Detokenizing also receives prepInput, the normalized source lines, together with the
        // translated lines.
        line = TranslationTextUtils.joinLines(System.lineSeparator(), PostProcessor.detokenize(prepInput, linesList, sourceLan, tg));
        long spend = System.currentTimeMillis() - startTime;
        SmartLog.i("TimePrint","MttlTranslate: translate process spend: " + (spend) + " ms");
        return line;
    }

    /**
     * Returns the stored list itself, cast unchecked, or a new empty list when the key is missing
     * or not a List.
     */
    public final List<String> getStringList(Map<String, Object> params, String id) {
        List<String> list = new ArrayList<>();
        if (params.get(id) instanceof List) {
            list = (List) params.get(id);
        }
        return list;
    }
    /**
     * Works like getStringList but for per-line lists of lists.
     */
    public final List<List> getListOfLists(Map<String, Object> params, String id) {
        List<List> list = new ArrayList<>();
        if (params.get(id) instanceof List) {
            list = (List) params.get(id);
        }
        return list;
    }

    /**
     * Needs name.model, name.txt, name.bin and name.bolt in modelPath; an IOException is logged
     * and leaves loaded false, so translate then returns its input, while fields set before the
     * failure stay assigned.
     */
    public final void loadModels(String modelPath,String name, String targetLan) {
        String sbpe = modelPath + File.separator + name + ".model";
        String vocab = modelPath + File.separator + name + ".txt";
        Map<String, String> voc;
        try {
            long sT = System.currentTimeMillis();
            sbpeProcessor = ModelFileLoader.loadSpm(sbpe);
            long sS = System.currentTimeMillis() - sT;
            SmartLog.i("TimePrint","MttlTranslate: load spm spend: " + (sS) + " ms");
            long vT = System.currentTimeMillis();
            voc = ModelFileLoader.loadVocab(vocab);
            this.vocab = voc;
            // Sized to the vocabulary so the inversion does not trigger rehashing.
            this.reverseVocab = new HashMap<>(this.vocab.size());
            for (Map.Entry<String, String> entry : voc.entrySet()) {
                reverseVocab.put(entry.getValue(), entry.getKey());
            }
            String encModel = modelPath + File.separator + name + ".bin";
            String bin = modelPath + File.separator + name + ".bolt";
            long vS = System.currentTimeMillis() - vT;
            SmartLog.i("TimePrint","MttlTranslate: load voc spend: " + (vS) + " ms");
            long iT = System.currentTimeMillis();
            idMatcher = new IdMatcher(encModel);
            idMatcher.b = idMatcher.loadModel(idMatcher.a);
            long iS = System.currentTimeMillis() - iT;
            SmartLog.i("TimePrint","MttlTranslate: loadIdMatcher spend: " + (iS) + " ms");
            // init is run here so the engine is ready before translate calls translateIds.
            boltTranslator = new BoltTranslator(bin, BoltModel.a_2.CPU_HIGH_PERFORMANCE);
            boltTranslator.init();
            // Recorded together with modelName so the next translate can compare names; translate
            // overwrites the tag anyway.
            this.targetLan = "▁" + targetLan + " ";
            this.modelName = name;
            loaded = true;
        } catch (IOException e) {
            SmartLog.e("MachineTranslateCenter", "load model file  error:" + e.getMessage());
        }
    }

    /**
     * Same fallback as getStringList; the elements are not checked to be Integers.
     */
    public final List<Integer> getIntList(Map<String, Object> params, String id) {
        List<Integer> list = new ArrayList<>();
        if (params.get(id) instanceof List) {
            list = (List<Integer>) params.get(id);
        }
        return list;
    }

    /**
     * Frees the native engine and the matcher, clears loaded and leaves the fields as they are.
     * translate calls loadModels right after it.
     */
    public void release(){
        loaded = false;
        if(boltTranslator != null){
            boltTranslator.engine.destRuctor();
        }
        if(idMatcher != null){
            if (idMatcher.b != 0){
                idMatcher.releaseModel(idMatcher.b);
            }
        }
    }

}
