package com.huawei.hms.translate.model.machine;

import android.text.TextUtils;

import com.github.google.sentencepiece.SentencePieceProcessor;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.translate.IdMatcher;
import com.huawei.noah.bolttranslator.BoltModel;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ModelManager {

    /**
     * ChineseSegmenter Processor
     */
    public ChineseSegmenter chineseSegmenter;

    /**
     * SentencePieceProcessor Model
     */
    public SentencePieceProcessor sentencePiece;

    /**
     * matcher model
     */
    public IdMatcher idMatcher;

    /**
     * bolt model
     */
    public BoltModel boltModel = null;

    public Map<String, Boolean> modelFlags = new HashMap<>();
    public Map<String, IdMatcher> idMatchers = new HashMap<>();

    public Map<String, ChineseSegmenter> segmenters = new HashMap<>();

    public Map<String, SentencePieceProcessor> sentencePieces = new HashMap<>();

    public Map<String, BoltModel> boltModels = new HashMap<>();

    public String modelFolder = "";
    public String modelName = "";
    public boolean initialized = false;

    /**
     * Loads the Chinese segmenter for the en-zh model when the status is not yet set.
     *
     * @param nModelStatus model status.
     * @param modelName model name.
     * @param modelFolder Model folder path.
     * @return model status.
     */
    public final boolean ensureCacheLoaded(boolean nModelStatus, String modelName, String modelFolder) {
        boolean status = nModelStatus;

        if (!nModelStatus) {
            // This goes three levels above modelFolder. For example, "/a/b/c/d" gives
            // "/a/b/c/d/../../../cache", which resolves to "/a/cache".
            String relativePath = File.separator + ".." + File.separator + ".." + File.separator
                    + ".." + File.separator + "cache";

            if (modelName.equalsIgnoreCase("translate-en_zh")) {
                // Only the en_zh model loads a segmenter. For any other name, the incoming status
                // is returned unchanged.
                status = loadChineseSegment(modelFolder, modelFolder + relativePath, modelName);
            }
        }

        return status;
    }

    /**
     * When segmenter file is missing for level3 models.
     *
     * @param nModelStatus Model status.
     * @param modelName Model name.
     * @return whether the en-zh segmenter is missing.
     */
    public final boolean checkSegmenterMissing(boolean nModelStatus, String modelName) {
        boolean status = false;
        if (!nModelStatus) {
            // Side effect: the chineseSegmenter field is replaced by the cached entry, or set to
            // null when none is cached.
            chineseSegmenter = this.segmenters.get(modelName);
            if (modelName.equalsIgnoreCase("translate-en_zh") && chineseSegmenter == null) {
                status = true;
            }
        }

        return status;
    }

    /**
     * Load chinese segment.
     *
     * @param modelFolder Model folder path.
     * @param cacheDir Cache folder path.
     * @param modelName Model name.
     * @return Status.
     */
    public final boolean loadChineseSegment(String modelFolder, String cacheDir, String modelName) {
        boolean status = false;
        // Determine whether there is a segment implementation
        boolean isSegmant;
        // Both values are required because the segmenter is cached by modelName and its data lives
        // under modelFolder.
        if (!TextUtils.isEmpty(modelFolder) && !TextUtils.isEmpty(modelName)) {
            String chinaSegmentDirPath =
                TextHelper.newStringBuilder(modelFolder)
                    .append(File.separator)
                    .append("CBG_DATA")
                    .toString();
            SmartLog.i("MLTranslate", "chinaSegmentDirPath: " + chinaSegmentDirPath);
            if (isPathValid(chinaSegmentDirPath)) {
                SmartLog.i("MLTranslate", "modelFolderPath exist!");
                isSegmant = true;
            } else {
                SmartLog.i("MLTranslate", " chinaSegmentDirPath is not exist");
                isSegmant = false;
            }
        } else {
            SmartLog.i("MLTranslate", "modelFolderPath or modelName is null");
            isSegmant = false;
        }
        // A missing CBG_DATA directory returns true without creating or caching a segmenter.
        if (!isSegmant) {
            SmartLog.i("MLTranslate", "Chinese Segment Dir is not Exist, model level is below 3");
            return true;
        }

        // The segmenter is cached before it is started, so it stays in segmenters even if starting
        // fails.
        chineseSegmenter = new ChineseSegmenter();
        // Cache the segmenter by model name.
        this.segmenters.put(modelName, chineseSegmenter);

        try {
            final String localDicPath = modelFolder;
            // The model folder itself, not CBG_DATA, is passed as the dictionary path.
            chineseSegmenter.ChineseSegmenterStart(localDicPath, cacheDir);
        } catch (UnsupportedEncodingException e) {
            SmartLog.e(
                "MLTranslate",
                TextHelper.newStringBuilder("loadChineseSegment failed: ")
                    .append(e.getMessage())
                    .toString());
            // False is returned only when the segmenter started without
            // UnsupportedEncodingException.
            status = true;
        }
        return status;
    }

    /**
     * Check whether the passed path is valid.
     *
     * @param path Folder path.
     * @return Status whether the passed path is valid.
     */
    public final boolean isPathValid(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        } else {
            File file = new File(path);
            // Only existence is checked, so a regular file also counts as valid.
            if (!file.exists()) {
                SmartLog.e("MLTranslate", path + " is not exist.");
                return false;
            }
            return true;
        }
    }

    /**
     * Release model.
     */
    public final void release() {
        // Each handle is released at most once and then nulled, so calling release again does
        // nothing.
        if (chineseSegmenter != null) {
            chineseSegmenter.engine.ExitNLPOR();
            chineseSegmenter = null;
        }

        if (boltModel != null) {
            boltModel.destRuctor();
            boltModel = null;
        }

        if (sentencePiece != null) {
            sentencePiece.close();
            sentencePiece = null;
        }

        if (idMatcher != null) {
            // A handle of 0 means no matcher model is held.
            if (idMatcher.modelHandle != 0) {
                idMatcher.releaseModel(idMatcher.modelHandle);
            }

            idMatcher = null;
        }
    }
}
