/*
 * Static helpers for a translation pipeline that works on space-separated subword tokens with "▁"
 * marking word starts. segmentParagraphs turns paragraphs into sentence lines and cutLongLines
 * turns those into chunks of roughly 60 tokens, each returning a count list so the flat output can
 * be regrouped per input; both pick their splitter through chooseSplitter. buildInterventionMaps
 * sorts term interventions into source, target and DNT maps keyed by language-pair strings, then
 * runs attachSubMaps and sortedCopy on each. restoreDntLines runs splitProtectedLine on each line
 * to hide runs of out-of-vocabulary tokens behind placeholders and collect their text.
 */
package com.huawei.hms.translate.model.machine;

import com.huawei.hms.ml.common.utils.SmartLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TranslationTextUtils {
    /**
     * Checks whether a text content is blank.
     *
     * @param cs content
     * @return Returns whether the text is blank.
     */
    public static boolean isBlank(CharSequence cs) {
        if (cs == null || cs.length() == 0) {
            return true;
        }
        int sz = cs.length();
        // Returns true only when every character is whitespace, e.g. " \t" gives true and " a"
        // gives false.
        for (int i = 0; i < sz; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins multiple spliced elements with some delimiters.
     *
     * @param delimiter delimiters
     * @param list      results of each part
     * @return Spliced result
     */
    public static String join(String delimiter, List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            // Every element is followed by the delimiter and the trailing one is cut off, so
            // join(" ", [a, b]) gives "a b" and an empty list gives ""; a list of one empty
            // element gives " ", since its buffer is not longer than the delimiter.
            sb.append(s + delimiter);
        }
        if (delimiter.length() > 0 && sb.length() > delimiter.length()) {
            sb.delete(sb.length() - delimiter.length(), sb.length());
        }
        return sb.toString();
    }

    /**
     * Splits the input content into multiple segments.
     *
     * @param srcLang        source language
     * @param initialContent input content
     * @return Returns the segmented results.
     */
    public static Map<String, Object> segmentParagraphs(String srcLang, List<String> initialContent) {
        List<String> lines = new ArrayList<>();
        List<Integer> paraInfos = new ArrayList<>();
        Map<String, Object> result = new HashMap<>();
        SentenceSplitter sentenceSplitter = chooseSplitter(srcLang);
        for (String paragraph : initialContent) {
            // An empty paragraph adds no lines but still records 0, so paraInfo has one count per
            // paragraph and its sum equals the size of lines; e.g. counts [2, 0, 1] describe three
            // lines from three paragraphs. A null paragraph throws NullPointerException.
            if (paragraph.length() == 0) {
                paraInfos.add(0);
            } else {
                List<String> curlines = sentenceSplitter.splitSentences(paragraph);
                lines.addAll(curlines);
                paraInfos.add(curlines.size());
            }
        }
        result.put("lines", lines);
        result.put("paraInfo", paraInfos);
        return result;
    }

    /**
     * Connect the array to a character string.
     *
     * @param delimiter delimiters
     * @param strings   string array
     * @return Spliced result
     */
    public static String joinArray(String delimiter, String[] strings) {
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            // Same trimming rules as join; with an empty delimiter the strings are simply
            // concatenated.
            sb.append(s + delimiter);
        }
        if (delimiter.length() > 0 && sb.length() > delimiter.length()) {
            sb.delete(sb.length() - delimiter.length(), sb.length());
        }
        return sb.toString();
    }

    /**
     * Builds an intervention map.
     *
     * @param srcIntervences             Text intervention list of the source
     * @param dntIntervences             Text intervention list that contains DNT
     * @param srcLang              source language
     * @param dstLang              target language
     * @return Returns the built intervention dictionary.
     */
    public static Map<String, Map<String, List<List>>> buildInterventionMaps(List<SrcIntervention> srcIntervences, List<DntIntervention> dntIntervences, String srcLang, String dstLang) {
        // Three key forms are built: srcLang+"2all", "all2"+dstLang and srcLang+"2"+dstLang, e.g.
        // "zh2all", "all2en" and "zh2en"; an intervention whose own language is "all" lands under
        // one of the first two keys.
        String src2all = srcLang + "2all";
        String all2trg = "all2" + dstLang;
        Map<String, List<List>> srcIntervenceMaps = new HashMap<>();
        srcIntervenceMaps.put(src2all, new ArrayList<>());
        srcIntervenceMaps.put(all2trg, new ArrayList<>());
        Map<String, List<List>> dstIntervenceMaps = new HashMap<>();
        dstIntervenceMaps.put(src2all, new ArrayList<>());
        dstIntervenceMaps.put(all2trg, new ArrayList<>());
        String srcDotTrg = srcLang + "2" + dstLang;
        Map<String, List<List>> dntIntervenceMaps = new HashMap<>();
        dntIntervenceMaps.put(src2all, new ArrayList<>());
        dntIntervenceMaps.put(all2trg, new ArrayList<>());
        dntIntervenceMaps.put(srcDotTrg, new ArrayList<>());

        // The input DNT objects are modified in place: a null positions becomes an empty list and
        // a null count becomes 0, and each is stored as [key, value, positions, count] under the
        // request pair.
        for (DntIntervention dntIntervene : dntIntervences) {
            if (dntIntervene.positions == null) {
                dntIntervene.positions = new ArrayList<>();
            }
            if (dntIntervene.count == null) {
                dntIntervene.count = 0;
            }
            dntIntervenceMaps.get(srcDotTrg).add(Arrays.asList(dntIntervene.key, dntIntervene.value, dntIntervene.positions, dntIntervene.count));
        }

        for (SrcIntervention srcIntervence : srcIntervences) {
            // Only interventions of type 6 or 7 take part; offset is read only for type 7 and is 0
            // otherwise.
            if (srcIntervence.getType() != 6 && srcIntervence.getType() != 7) {
                continue;
            }
            if ("1".equals(srcIntervence.typeCode)) {
                srcIntervence.translation = srcIntervence.original;
            }
            srcIntervence.text = isBlank(srcIntervence.text) ? "" : srcIntervence.text;
            // Text holds keys separated by "|||"; e.g. "a||| |||b" splits into [a, " ", b] and the
            // loop below keeps [a, b], dropping blank entries without trimming the kept ones.
            List<String> iterList = Arrays.asList(srcIntervence.text.trim().split("\\|\\|\\|"));
            List<String> keys = new ArrayList<>();
            keys.addAll(iterList);
            Iterator<String> itr = keys.iterator();
            while (itr.hasNext()) {
                if (itr.next().trim().length() <= 0) {
                    itr.remove();
                }
            }
            if (keys.size() == 0) {
                keys = new ArrayList<>();
            }
            // Each intervention is filed under its own pair, which is created on demand in all
            // three maps so the later get calls find a list.
            String curSrc2Trg = srcIntervence.srcLang + "2" + srcIntervence.dstLang;
            if (!srcIntervenceMaps.containsKey(curSrc2Trg)) {
                srcIntervenceMaps.put(curSrc2Trg, new ArrayList<>());
            }
            if (!dstIntervenceMaps.containsKey(curSrc2Trg)) {
                dstIntervenceMaps.put(curSrc2Trg, new ArrayList<>());
            }
            if (!dntIntervenceMaps.containsKey(curSrc2Trg)) {
                dntIntervenceMaps.put(curSrc2Trg, new ArrayList<>());
            }
            List<String> srcTrg = new ArrayList<>();
            srcTrg.add(curSrc2Trg);
            srcTrg.add(srcDotTrg);
            int offset = 0;
            if (srcIntervence.getType() == 7) {
                offset = srcIntervence.offset;
            }
            // Each stored entry is [original, translation, keys, offset]; for type code 1
            // translation was set to original above, so the text is kept unchanged.
            List<Object> trans_mt = Arrays.asList(srcIntervence.original, srcIntervence.translation, keys, offset);
            String currentSrcTrg;
            String srcLanguage;
            String dstLanguage;
            // Type codes 1 and 4 go to the DNT map
            String srcDstLang = srcTrg.get(0);
            currentSrcTrg = srcTrg.get(1);
            // The parts of srcDotTrg before and after "2" give the request languages, which are
            // compared with the intervention's languages below.
            srcLanguage = currentSrcTrg.split("2")[0];
            dstLanguage = srcTrg.get(1).split("2")[1];
            // A matching source adds the full entry; a matching target alone adds the
            // three-element [translation, translation, keys]; if neither language matches the
            // request, nothing is added. E.g. a request from zh to en with an intervention from zh
            // to fr adds the full entry under "zh2fr".
            if ("1".equals(srcIntervence.typeCode)
                    || "4".equals(srcIntervence.typeCode)) {
                List<List> dntRelate = dntIntervenceMaps.get(srcDstLang);
                if (srcLanguage.equals(srcIntervence.srcLang)
                        && dstLanguage.equals(srcIntervence.dstLang)) {
                    dntRelate.add(trans_mt);
                } else {
                    if (srcLanguage.equals(srcIntervence.srcLang)) {
                        dntRelate.add(trans_mt);
                    }
                    if (dstLanguage.equals(srcIntervence.dstLang)) {
                        dntRelate.add(Arrays.asList(srcIntervence.translation, srcIntervence.translation, keys));
                    }
                }
            }
            // Type code 2 goes to the source map
            String currentSrcTrg2;
            String srcLanguage2;
            String dstLanguage2;
            currentSrcTrg2 = srcDotTrg;
            srcLanguage2 = currentSrcTrg2.split("2")[0];
            dstLanguage2 = currentSrcTrg2.split("2")[1];
            // Both branches reduce to one rule: the entry is added only when the intervention's
            // source language equals the request's, whatever its target.
            if ("2".equals(srcIntervence.typeCode)) {
                List<List> srcRelate = srcIntervenceMaps.get(srcDstLang);
                if (srcLanguage2.equals(srcIntervence.srcLang)
                        && dstLanguage2.equals(srcIntervence.dstLang)) {
                    srcRelate.add(trans_mt);
                } else if (srcLanguage2.equals(srcIntervence.srcLang)) {
                    srcRelate.add(trans_mt);
                }
            }
            // Type code 3 goes to the target map
            String currentSrcTrg3;
            String srcLanguage3;
            String dstLanguage3;
            currentSrcTrg3 = srcDotTrg;
            srcLanguage3 = currentSrcTrg3.split("2")[0];
            dstLanguage3 = currentSrcTrg3.split("2")[1];
            // Mirror of the source rule: the entry is added only when the intervention's target
            // language equals the request's.
            if ("3".equals(srcIntervence.typeCode)) {
                List<List> srcRelate = dstIntervenceMaps.get(srcDstLang);
                if (srcLanguage3.equals(srcIntervence.srcLang)
                        && dstLanguage3.equals(srcIntervence.dstLang)) {
                    srcRelate.add(trans_mt);
                } else if (dstLanguage3.equals(srcIntervence.dstLang)) {
                    srcRelate.add(trans_mt);
                }
            }
        }
        // Each map gets its wildcard lists attached to the matching specific pairs, then is copied
        // into a key-ordered map.
        Map<String, List<List>> integrated_srcIntervences = attachSubMaps(srcIntervenceMaps, srcLang, dstLang, src2all, all2trg);
        Map<String, List<List>> integrated_trgIntervences = attachSubMaps(dstIntervenceMaps, srcLang, dstLang, src2all, all2trg);
        Map<String, List<List>> integrated_dntIntervences = attachSubMaps(dntIntervenceMaps, srcLang, dstLang, src2all, all2trg);
        Map<String, List<List>> integrated_srcIntervences_copy = sortedCopy(integrated_srcIntervences);
        Map<String, List<List>> integrated_trgIntervences_copy = sortedCopy(integrated_trgIntervences);
        Map<String, List<List>> integrated_dntIntervences_copy = sortedCopy(integrated_dntIntervences);

        Map<String, Map<String, List<List>>> result = new HashMap<>();
        result.put("srcIntervences", integrated_srcIntervences_copy);
        result.put("dstIntervences", integrated_trgIntervences_copy);
        result.put("dntIntervences", integrated_dntIntervences_copy);
        return result;
    }

    /**
     * Restores the translated DNT lines.
     *
     * @param srcLines      input source line
     * @param dntList       DNT list matching the input source line
     * @param dntEntityRecord Dictionary for protecting entities
     * @param srcLang       Source language
     * @param dstLang       Target Language
     * @return Restored List
     */
    public static Map<String, Object> restoreDntLines(List srcLines, List<List> dntList, Map<String, String> dntEntityRecord, String srcLang, String dstLang) {
        Map<String, Object> result = new HashMap<>();
        List dntListPerLine = new ArrayList();
        List linesOut = new ArrayList();
        List srcLine_dntList = DntMerger.merge(srcLines, dntList);

        try {
            // Each merged element is read as a list whose first item is the line and whose second
            // item, when it is a List, holds that line's existing DNT entries; otherwise the line
            // is treated as having none.
            for (List srcLine_dnt : (List<List>) srcLine_dntList) {
                String srcLine = String.valueOf(srcLine_dnt.get(0));
                // When either language is "fa", a placeholder split by a space, "#*@$ 1", is
                // rejoined as its own token " ▁#*@$1 ".
                if ("fa".equals(srcLang) || "fa".equals(dstLang)) {
                    srcLine = srcLine.replace("#*@$ 1", " ▁#*@$1 ");
                }
                List dnt = new ArrayList();
                if (srcLine_dnt.get(1) instanceof List) {
                    dnt = (List) srcLine_dnt.get(1);
                }
                Map singleLineRes = splitProtectedLine(srcLine, dnt, dntEntityRecord);
                List dntListSingleLine = new ArrayList();
                if (singleLineRes.get("dntListPerLine") instanceof List) {
                    dntListSingleLine = (List) singleLineRes.get("dntListPerLine");
                }
                dntListPerLine.add(dntListSingleLine);
                linesOut.add(String.valueOf(singleLineRes.get("line")));
            }
        } catch (UnsupportedEncodingException e) {
            SmartLog.e("OutVocDnt", "UnsupportedEncodingException :" + e.getMessage());
        }
        result.put("linesOut", linesOut);
        result.put("dntList", dntListPerLine);
        return result;
    }

    /**
     * Truncate logic for long statements.
     *
     * @param srcLang       Source language
     * @param aftLines      Sentence list
     * @return Truncation results
     */
    public static Map<String, Object> cutLongLines(String srcLang, List<String> aftLines) {
        Map<String, Object> cutLongLinesForTrsansResult = new HashMap<>();
        // Lines longer than 60 space-separated tokens are cut; shorter ones pass through as a
        // single chunk with count 1.
        final int CutThreshold = Integer.parseInt("60");
        List<String> cutLines = new ArrayList<>();
        List<Integer> cutInfo = new ArrayList<>();
        for (String aftLine : aftLines) {
            // An empty line adds no chunk but records 0, so cutInfo keeps one count per input line
            // and sums to the size of aftLines.
            if (aftLine.length() == 0) {
                cutInfo.add(0);
            } else {
                String[] tokens = aftLine.split(" ");
                List<String> tokenList = new ArrayList(Arrays.asList(tokens));
                SentenceSplitter sentenceSplitter = chooseSplitter(srcLang);
                List<String> cutLine = new ArrayList<>();
                if (tokenList.size() > CutThreshold) {
                    List<String> tmpLongLines = new ArrayList<>();
                    while (tokenList.size() > 0) {
                        if (tokenList.size() > CutThreshold) {
                            // Searches backward from index 59 to index 20 (60/3) for a delimiter
                            // of the chosen splitter and cuts just after it; e.g. a "," at index
                            // 45 makes a first chunk of 46 tokens. If none is found the loop stops
                            // at 19 and the cut falls at exactly 60 tokens.
                            int cutpos = CutThreshold - 1;
                            List<String> splitTokens = sentenceSplitter.getDelimiters();
                            while (cutpos >= CutThreshold / 3) {
                                if (splitTokens.contains(tokenList.get(cutpos))) {
                                    cutpos += 1;
                                    break;
                                }
                                cutpos -= 1;
                            }
                            if (cutpos == CutThreshold / 3 - 1) {
                                cutpos = CutThreshold;
                            }
                            // The cut always falls between 21 and 60, so each cut chunk has at
                            // least 21 tokens and the remainder is never empty.
                            List<String> newTokenList = tokenList.subList(0, cutpos);
                            tmpLongLines.add(join(" ", newTokenList));
                            tokenList = tokenList.subList(cutpos, tokenList.size());
                        } else {
                            // At most 60 tokens remain, so they form the last chunk, and clearing
                            // the view ends the loop.
                            tmpLongLines.add(join(" ", tokenList));
                            tokenList.clear();
                        }
                    }
                    cutLine.addAll(tmpLongLines);
                    if (cutLine.size() > 1) {
                        // A chunk of a single token is glued to the chunk before it without a
                        // space, scanning from the end; e.g. 61 tokens with no delimiter give
                        // chunks of 60 and 1, which merge into one chunk. The first chunk has at
                        // least 21 tokens, so i - 1 is never negative when a merge happens.
                        for (int i = cutLine.size() - 1; i >= 0; i--) {
                            if (cutLine.get(i).split(" ").length == 1) {
                                cutLine.set(i - 1, cutLine.get(i - 1) + cutLine.get(i));
                                cutLine.remove(i);
                            }
                        }
                    }
                } else {
                    cutLine.addAll(Arrays.asList(aftLine));
                }
                cutLines.addAll(cutLine);
                cutInfo.add(cutLine.size());
            }
        }
        cutLongLinesForTrsansResult.put("aftLines", cutLines);
        cutLongLinesForTrsansResult.put("cutInfo", cutInfo);
        return cutLongLinesForTrsansResult;
    }

    // Languages tokenized like English use the English splitter, all others the Chinese one.
    public static SentenceSplitter chooseSplitter(String srcLang) {
        // The config value is cast to List, so the "same_senttoken_language" entry must hold a
        // List of language codes.
        if (((List) ConfigStore.getConfig("same_senttoken_language")).contains(srcLang) || srcLang.equals("en")) {
            return SplitterFactory.forLanguage("en");
        } else {
            return SplitterFactory.forLanguage("zh");
        }
    }

    // Groups out-of-vocabulary tokens behind placeholders and collects them per line.
    public static Map splitProtectedLine(String srcLine_dnt, List dnt, Map<String, String> oovAndEntityRecord) throws UnsupportedEncodingException {
        // These two rewrites make every placeholder a token of its own, e.g. "▁x#*@$1▁y" becomes
        // "▁x #*@$1 ▁y"; a "▁" right before the placeholder stays attached.
        srcLine_dnt = srcLine_dnt.replaceAll("(#\\*@\\$\\d)(\\S)", "$1 $2");
        srcLine_dnt = srcLine_dnt.replaceAll("([^▁\\s])(#\\*@\\$\\d)", "$1 $2");
        String[] src_tokens = srcLine_dnt.split(" ");
        List<String> dntPerLineList = new ArrayList<>();
        List<String> iterTokenList = new ArrayList<>();
        List<String> tmpSrcTokenList = new ArrayList<>();
        for (int i = 0; i < src_tokens.length; i++) {
            String src_token = src_tokens[i];
            Set<String> oovKeySet = oovAndEntityRecord.keySet();
            String src_token_split = src_token.replace("(", "").replace(")", "");
            src_token_split = src_token_split.replace("▁", "");
            // A token counts as out-of-vocabulary when its form without parentheses and "▁" is not
            // in SkipWords.words, the record map is not empty, the raw token is not one of its
            // keys, and it takes at least 3 UTF-8 bytes; with an empty map no token qualifies.
            Boolean isOov = SkipWords.words.contains(src_token_split) ? false
                    : (oovKeySet.size() > 0 && !oovKeySet.contains(src_token)
                    && src_token.getBytes("utf-8").length >= 3) ? true : false;
            if (isOov) {
                tmpSrcTokenList.add(src_tokens[i]);
            } else {
                // A run of consecutive out-of-vocabulary tokens collapses into one "#*@$2"
                // placeholder, and its text is rebuilt by dropping spaces and turning "▁" into
                // spaces, e.g. "▁ab cd ▁ef" gives "abcd ef".
                if (tmpSrcTokenList.size() != 0) {
                    iterTokenList.add("#*@$2");
                    String srcDnt = join(" ", tmpSrcTokenList);
                    dntPerLineList.add(srcDnt.replace(" ", "").replace("▁", " ").trim());
                    tmpSrcTokenList = new ArrayList<>();
                }
                iterTokenList.add(src_tokens[i]);
            }
            // Checked after the current token is handled, so a run reaching the end of the line is
            // still flushed.
            if (i == src_tokens.length - 1) {
                if (tmpSrcTokenList.size() != 0) {
                    iterTokenList.add("#*@$2");
                    String srcDnt = join(" ", tmpSrcTokenList);
                    dntPerLineList.add(srcDnt.replace(" ", "").replace("▁", " ").trim());
                    tmpSrcTokenList = new ArrayList<>();
                }
            }
        }
        String tmplin = join(" ", iterTokenList);
        Map res = new HashMap();
        // With no existing DNT entries, the collected runs are the whole list, in line order.
        if (dnt.size() == 0) {
            res.put("text", tmplin.replace("#*@$2", "#*@$1"));
            res.put("dntListPerLine", dntPerLineList);
        } else {
            List mergeDntListPerLine = new ArrayList();
            // The line is cut before every placeholder and the pieces are walked in order, so new
            // runs ("#*@$2") and existing entries ("#*@$1") are merged in the order their
            // placeholders appear; e.g. "#*@$1 ▁a #*@$2" with existing [X] and runs [Y] gives [X,
            // Y]. A placeholder with no entry left is removed from its piece.
            String[] iterLines = tmplin.replace("#*@$", System.lineSeparator() + "#*@$").split(System.lineSeparator());
            int iter_x = 0;
            int iter_y = 0;
            for (int i = 0; i < iterLines.length; i++) {
                String iterLine = iterLines[i];
                if (iterLine.startsWith("#*@$2")) {
                    if (iter_x < dntPerLineList.size()) {
                        mergeDntListPerLine.add(dntPerLineList.get(iter_x));
                        iter_x += 1;
                    } else {
                        iterLine = iterLine.replace("#*@$2", "");
                    }
                }
                if (iterLine.startsWith("#*@$1")) {
                    if (iter_y < dnt.size()) {
                        mergeDntListPerLine.add(dnt.get(iter_y));
                        iter_y += 1;
                    } else {
                        iterLine = iterLine.replace("#*@$1", "");
                    }
                }
                iterLines[i] = iterLine;
            }
            res.put("text", (joinArray("", iterLines)).replace("#*@$2", "#*@$1"));
            res.put("dntListPerLine", mergeDntListPerLine);
        }
        // Both placeholder kinds become "▁#*@$1", and doubled "▁" marks, also across a space, are
        // collapsed, e.g. "▁a #*@$2 ▁b" becomes "▁a ▁#*@$1 ▁b".
        String dntFlagSplitted = tmplin.replace("#*@$1", "▁#*@$1");
        dntFlagSplitted = dntFlagSplitted.replace("#*@$2", "▁#*@$1");
        dntFlagSplitted = dntFlagSplitted.replace("▁▁", "▁");
        dntFlagSplitted = dntFlagSplitted.replace("▁ ▁", "▁");
        List<String> dntListPerLine = (List<String>) res.get("dntListPerLine");
        if (dntListPerLine != null && !dntListPerLine.isEmpty()) {
            String[] tokens = dntFlagSplitted.split(" ");
            List<String> textResult = new ArrayList<>();
            List<String> dntIter = new ArrayList<>();
            List<String> dntResult = new ArrayList<>();
            String iterFlag = "";
            int dntiter = 0;
            // Each placeholder token takes the next list entry in order, and adjacent placeholders
            // collapse into one whose entries are joined with "▁"; e.g. "▁a ▁#*@$1 ▁#*@$1 ▁b" with
            // [X, Y] gives "▁a ▁#*@$1 ▁b" and ["X▁Y"].
            for (int i = 0; i < tokens.length; i++) {
                String iterToken = tokens[i];
                if (iterToken.trim().equals("▁#*@$1")) {
                    dntIter.add(dntListPerLine.get(dntiter));
                    dntiter += 1;
                    iterToken = "▁#*@$1";
                    iterFlag = iterToken;
                } else {
                    if (!iterFlag.isEmpty()) {
                        textResult.add(iterFlag);
                        String iterDnt = join("▁", dntIter);
                        dntResult.add(iterDnt);
                        dntIter = new ArrayList<>();
                        iterFlag = "";
                    }
                    textResult.add(iterToken);
                }
                // A placeholder group at the end of the line is flushed here, since no later token
                // would close it.
                if (i == tokens.length - 1) {
                    if (!iterFlag.isEmpty()) {
                        textResult.add(iterFlag);
                        String iterDnt = join("▁", dntIter);
                        dntResult.add(iterDnt);
                        dntIter = new ArrayList<>();
                        iterFlag = "";
                    }
                }
            }
            dntFlagSplitted = join(" ", textResult);
            dntListPerLine = dntResult;
        }
        Map ret = new HashMap();
        ret.put("line", dntFlagSplitted);
        ret.put("dntListPerLine", dntListPerLine);
        return ret;
    }

    /**
     * For every pair key starting with srcLang other than the src2all key, a non-empty src2all
     * list is appended as one nested element; likewise keys ending with trgLang get the all2trg
     * list. E.g. with a request from zh to en, "zh2en" receives both wildcard lists. The lists are
     * modified in place and the same map is returned.
     */
    public static Map<String, List<List>> attachSubMaps(Map<String, List<List>> integrated_dictRecord,
        String srcLang, String trgLang, String src2all, String all2trg) {
        for (Map.Entry<String, List<List>> trglangdict : integrated_dictRecord.entrySet()) {
            String src2trg = String.valueOf(trglangdict.getKey());
            if (src2trg.startsWith(srcLang) && !src2trg.equals(src2all)
                    && !integrated_dictRecord.get(src2all).isEmpty()) {
                integrated_dictRecord.get(src2trg).add(integrated_dictRecord.get(src2all));
            }
            if (src2trg.endsWith(trgLang) && !src2trg.equals(all2trg)
                    && !integrated_dictRecord.get(all2trg).isEmpty()) {
                integrated_dictRecord.get(src2trg).add(integrated_dictRecord.get(all2trg));
            }
        }
        return integrated_dictRecord;
    }

    /**
     * Null or empty input gives a new empty HashMap; otherwise the entries go into a TreeMap
     * ordered by KeyComparator, sharing the same list objects.
     */
    public static Map<String, List<List>> sortedCopy(Map<String, List<List>> integrated_trgIntervences) {
        if (integrated_trgIntervences == null || integrated_trgIntervences.size() == 0) {
            return new HashMap<String, List<List>>();
        } else {
            Map<String, List<List>> nstIntervences = new TreeMap(new KeyComparator());
            nstIntervences.putAll(integrated_trgIntervences);
            return nstIntervences;
        }
    }
}
