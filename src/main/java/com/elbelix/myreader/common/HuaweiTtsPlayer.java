/*
 * Drives text-to-speech for the reader through the HMS ML Kit engine. create or applySettings
 * builds the static config, engine and callback from the speed, volume, language and speaker
 * values. speak cuts long text into segments, hands each one to the engine and counts it in a
 * shared counter. The callback lowers that counter on play-stop or synthesis-end events and tells
 * the listener when it reaches zero. When saveAudioToFile is set, synthesized audio goes to
 * numbered PCM files, which are converted to WAV on a background thread and played one after
 * another through a file queue. All engine state is static, so every instance shares one engine,
 * and shutdown releases it until the next create.
 */
package com.elbelix.myreader.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Pair;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.mlsdk.model.download.MLLocalModelManager;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadListener;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadStrategy;
import com.huawei.hms.mlsdk.tts.MLTtsAudioFragment;
import com.huawei.hms.mlsdk.tts.MLTtsCallback;
import com.huawei.hms.mlsdk.tts.MLTtsConfig;
import com.huawei.hms.mlsdk.tts.MLTtsEngine;
import com.huawei.hms.mlsdk.tts.MLTtsError;
import com.huawei.hms.mlsdk.tts.MLTtsLocalModel;
import com.huawei.hms.mlsdk.tts.MLTtsWarn;
import com.elbelix.myreader.ui.bookshelf.BookFileUtils;

import app.cloud.drive.BackgroundThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HuaweiTtsPlayer extends ReaderView2 {

    /**
     * Config, engine and callback are shared by all instances; after shutdown they stay null until
     * create or applySettings rebuilds them.
     */
    private static MLTtsConfig ttsConfig;
    private static MLTtsEngine ttsEngine;
    private static MLTtsCallback ttsCallback;
    /**
     * Segment being handed to the engine during the online split loop in speak.
     */
    private String currentSegment;
    /**
     * Upper bound for one segment passed to the engine. It is static, so the value set by the last
     * create call applies to all instances.
     */
    private static int maxSegmentLength = 400;
    /**
     * create sets both from the same temp-dir lookup; cacheDir holds the numbered PCM and WAV
     * files.
     */
    private static String filesDir, cacheDir;
    /**
     * Text still left to cut after the last nextSegment call; nextSegment(null) continues from it
     * and sets it to null once the rest fits in one segment.
     */
    public static String pendingText = null;
    /** Number of segments handed to the Huawei TTS engine that have not finished yet. */
    private static Integer segmentCount = 0;
    /**
     * Guards every read and write of segmentCount made through the static helpers at the end of
     * the class.
     */
    private static final Object segmentLock = new Object();
    /**
     * Read from preferences on each create; it selects the model-check path in speak and the
     * offline voice and synthesis mode in applyTtsConfig.
     */
    private static boolean offlineMode;
    private static Context appContext;
    /** Whether Saving Audio to File and play */
    private static boolean saveAudioToFile = false;
    private PlaybackCompletionListener completionListener = null;
    /**
     * 文件队列
     */
    private static LinkedList<String> fileQueue = new LinkedList<String>();
    /**
     * Single shared player; playFile releases it and makes a fresh one for each file.
     */
    private static android.media.MediaPlayer mediaPlayer = null;
    Boolean started = Boolean.FALSE;

    /**
     * Reuses the static config, engine and callback when they exist. After shutdown has released
     * them, they are rebuilt here.
     */
    @Override
    public ReaderView2 create(Context context, ReaderCallback ttsEngineListener, int volume, int speed,
                             int language, int speaker) {
        filesDir = StoragePaths.getTempDir(context);
        cacheDir = StoragePaths.getTempDir(context);
        if(saveAudioToFile){
            mediaPlayer = new android.media.MediaPlayer();
            try {
                mediaPlayer.setDataSource("");
                mediaPlayer.prepare();
            }catch (IOException e){
                AppLogger.logWarning(SystemModule.MODULE_HUAWEI_TTS,e.getMessage());
            }
        }
        // A new create starts with no segments outstanding.
        resetSegmentCount();
        this.appContext = context;
        offlineMode = PreferenceStore.isTtsOfflineEnabled(context);
        // Offline mode sets the limit to 400 and saving audio sets it to 100; the save check runs
        // second, so it wins when both hold. Otherwise the value left by the last create stays.
        if(offlineMode)
            this.maxSegmentLength = 400;
        if(saveAudioToFile)
            this.maxSegmentLength = 100;
        listener = ttsEngineListener;

        // Piecewise around 50: 50 gives 1.0, 75 gives 3.0, 100 gives 5.0 and 0 gives 0.0; values
        // outside 0..100 leave the previous scale unchanged.
        if (speed >= 0 && speed <= 100) {
            if (speed >= 50) {
                speedScale = (speed - 50) * 4.0f / 50f + 1;
            }else{
                speedScale = (speed - 50) * 1.0f / 50f + 1;
            }
        }
        // Linear around 50: 0 gives 0.0, 50 gives 1.0 and 100 gives 2.0.
        if (volume >= 0 && volume <= 100) {
            volumeScale = (volume - 50) * 1.0f / 50f + 1;
        }
        ReaderView2.language = language;
        ReaderView2.speaker = speaker;

        // Both branches reapply the current language, voice, speed and volume; only a missing
        // config is allocated first.
        if(ttsConfig == null){
            ttsConfig = new MLTtsConfig();
            applyTtsConfig();
        }else{
            applyTtsConfig();
        }

        // An existing engine takes the new config in place instead of being rebuilt.
        if(ttsEngine == null){
            ttsEngine = new MLTtsEngine(ttsConfig);
        }else{
            ttsEngine.updateConfig(ttsConfig);
        }
        // The callback is built once and kept across creates until shutdown clears it, so its file
        // index carries over between creates.
        if(ttsCallback == null) {
            ttsCallback = createTtsCallback();
        }

        ttsEngine.setTtsCallback(ttsCallback);

        return this;
    }

    @Override
    public void start(){
        if(ttsEngine != null){
            ttsEngine.pause();
        }
    }

    @Override
    public void resume(){
        if(ttsEngine != null){
            ttsEngine.resume();
        }
    }

    @Override
    public void speak(final String text) {
        // Nothing is spoken without an engine, that is, before create or after shutdown.
        if (ttsEngine == null) {
            return;
        }
        // If an offline voice package has not been downloaded, download the offline voice package first
        // and then perform the speech generation operations.
        if (offlineMode) {
            // This is the same name the offline config sets as the voice, so the existence check
            // targets the configured voice.
            String offlineVoiceModelName = getOfflineVoiceName();
            MLLocalModelManager modelManager = MLLocalModelManager.getInstance();
            MLTtsLocalModel model = new MLTtsLocalModel.Factory(offlineVoiceModelName).create();

            modelManager.isModelExist(model)
                    .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean isDownloaded) {
                            // The engine may have been released by shutdown while the existence
                            // check was running. Nothing is spoken then.
                            if (ttsEngine == null) return;
                            if (isDownloaded) {
                                // Model exists, speak directly.
                                AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS,"say length = "+text.length());
                                AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS,"  current segments = " + segmentCount);
                                // Offline text is cut at punctuation by splitText, not by
                                // nextSegment; each piece is queued in order and counted.
                                List<String> splitedString = splitText(text);
                                if(splitedString.size() > 0){
                                    for(String s : splitedString) {
                                        AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS, " TTS-splitedString say: " + s);
                                        if (saveAudioToFile) {
                                            ttsEngine.speak(s, 6);
                                        } else {
                                            ttsEngine.speak(s, 0);
                                        }
                                        // Each queued piece raises the counter that play-stop or
                                        // synthesis-end events lower.
                                        countSpokenSegment();
                                    }
                                    splitedString.clear();
                                }else{
                                    // Empty or punctuation-only text gives no pieces, so
                                    // completion (1001) is reported at once.
                                    if (listener != null) {
                                        listener.onToggle(1001, false);
                                    }
                                }
                            } else {
                                // Code 1010 is reported before the download starts; the download
                                // path then speaks the text as one unsplit request.
                                if (listener != null) {
                                    listener.onToggle(1010, false);
                                }
                                // Model does not exist, first download and then speak.
                                downloadModelAndSpeak(offlineVoiceModelName, text);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed existence check reports the error and speaks nothing.
                            if (listener != null) {
                                listener.onError(e.getLocalizedMessage());
                            }
                        }
                    });
        } else {
            AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS, "TTS-speak");
            // Online voice
            // Submit the text to the TTS engine for synthesis and playback.
            // Mode 6 is used when the audio is saved to files; otherwise the first segment
            // uses mode 1 and the following segments mode 0.
            if(text.length() > maxSegmentLength){
                this.currentSegment = text;
                this.currentSegment = nextSegment(text);
                do {
                    AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS, "TTS-splitedString: " + currentSegment);
                    if(this.currentSegment == null) return;
                    AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS, "TTS-speak : " + text);
                    //Schedule to speak texts
                    if(saveAudioToFile){
                        ttsEngine.speak(this.currentSegment, 6);
                    }else{
                        // Mode 1 goes only to a segment submitted while the counter is zero; later
                        // segments of the same text get mode 0, because the first one has already
                        // raised the counter.
                        if(isSegmentCountZero()){
                            ttsEngine.speak(currentSegment, 1);
                        }else {
                            ttsEngine.speak(currentSegment, 0);
                        }
                    }
                    incrementSegmentCount();
                } while ((this.currentSegment = nextSegment(null)) != null);
                return;
            }else {
                AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS, "TTS-speak : " + text);
                if (saveAudioToFile) {
                    ttsEngine.speak(text, 6);
                } else {
                    // Short online text uses mode 1 whatever the counter holds.
                    ttsEngine.speak(text, 1);
                }
                incrementSegmentCount();
            }
        }
    }

    @Override
    public void shutdown() {
        // Stops playback and releases the engine.
        if (ttsEngine != null) {
            ttsEngine.stop();
            ttsEngine.shutdown();
            // Engine, config, callback, context and listener are all cleared, so later speak calls
            // return at once and the callback's file index starts over when it is rebuilt.
            ttsEngine = null;
            ttsConfig = null;
            ttsCallback = null;
            appContext = null;
            listener = null;
        }
        // The counter is reset even when there was no engine.
        resetSegmentCount();
    }

    /**
     * Stops playback but keeps the engine and config, so speak can be called again without
     * create.
     */
    @Override
    public void stop() {
        if (ttsEngine != null) {
            ttsEngine.stop();
        }
        // Outstanding segments are dropped from the count; an interrupted play-stop event from the
        // engine also resets it.
        resetSegmentCount();
    }

    /**
     * Applies the same volume and speed mapping as create and pushes the new config to the
     * engine. If shutdown released the engine, a new one is created.
     */
    @Override
    public void applySettings(int speaker, int speed, int volume, int language) {
        if (speed >= 0 && speed <= 100) {
            if (speed >= 50) {
                speedScale = (speed - 50) * 4.0f / 50f + 1;
            }else{
                speedScale = (speed - 50) * 1.0f / 50f + 1;
            }
        }

        if (volume >= 0 && volume <= 100) {
            volumeScale = (volume - 50) * 1.0f / 50f + 1;
        }
        ReaderView2.language = language;
        ReaderView2.speaker = speaker;

        if(ttsConfig == null){
            ttsConfig = new MLTtsConfig();
            applyTtsConfig();
        }else{
            applyTtsConfig();
        }

        // When the engine already exists, no callback is reattached; it keeps the one set earlier.
        if(ttsEngine == null){
            ttsEngine = new MLTtsEngine(ttsConfig);
            // The new engine reports through the callback, as one built by create does.
            if(ttsCallback == null) {
                ttsCallback = createTtsCallback();
            }
            ttsEngine.setTtsCallback(ttsCallback);
        }else {
            ttsEngine.updateConfig(ttsConfig);
        }
    }

    /**
     * Builds the engine callback. It maps engine events to listener codes, lowers the shared
     * counter as segments finish and, in save-to-file mode, collects audio into numbered PCM
     * files.
     */
    private MLTtsCallback createTtsCallback() {
        return new MLTtsCallback() {
            // Number of the PCM/WAV file pair the current synthesis writes to; it advances on each
            // synthesis end and wraps from 15999 to 0.
            private Integer segmentIndex = 0;

            private String eventName(int e) {
                String name = "Unknown-" + e;
                switch (e) {
                    case 1:
                        name = "EVENT_PLAY_START";
                        break;
                    case 2:
                        name = "EVENT_PLAY_RESUME";
                        break;
                    case 3:
                        name = "EVENT_PLAY_PAUSE";
                        break;
                    case 4:
                        name = "EVENT_PLAY_STOP";
                        break;
                    case 5:
                        name = "EVENT_SYNTHESIS_START";
                        break;
                    case 6:
                        name = "EVENT_SYNTHESIS_END";
                        break;
                    case 7:
                        name = "EVENT_SYNTHESIS_COMPLETE";
                        break;
                    default:
                        break;
                }
                return name;
            }


            // Index 7, for example, gives tts_7.pcm in cacheDir, and wavPath gives tts_7.wav.
            private String pcmPath() {
                synchronized (segmentIndex) {
                    return HuaweiTtsPlayer.cacheDir + "/tts_" + segmentIndex + ".pcm";
                }
            }

            private String wavPath() {
                synchronized (segmentIndex) {
                    return HuaweiTtsPlayer.cacheDir + "/tts_" + segmentIndex + ".wav";
                }
            }

            // Uses the same wrap as segmentIndex: 15999 gives tts_0.pcm.
            private String nextPcmPath(int index) {
                synchronized (segmentIndex) {
                    int next = (index + 1) % 16000;
                    return HuaweiTtsPlayer.cacheDir + "/tts_" + next + ".pcm";
                }
            }

            // Runs on the background thread: it converts one PCM file to WAV, queues the result
            // for playback and then removes the PCM file.
            private void processFile(String pcmPath, String wavPath){
                AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS, "Process file "+pcmPath);
                String wavFile = WavConverter.convertPcmToWav(pcmPath, wavPath, 16000, 16, 2);
                enqueueFile(wavFile);
                // The PCM file is deleted only after the conversion has read it.
                FileCacheHelper.deleteFile(pcmPath);
            }

            @Override
            public void onAudioAvailable(String taskId, MLTtsAudioFragment audioFragment, int offset,
                                         Pair<Integer, Integer> range, Bundle bundle) {
                // Each fragment's bytes go to the PCM file for the current index; nothing is
                // stored when audio is not saved to files.
                if(saveAudioToFile) {
                    String pcmPath = pcmPath();
                    String wavPath = wavPath();
                    FileCacheHelper.writeBytes(audioFragment.getAudioData(), pcmPath, true);
                }
            }

            @Override
            public void onError(String taskId, MLTtsError err) {
                // Processing logic for TTS failure.
                AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS_EVENT, "onError: msg = " + err.getErrorMsg() + ", segments = " + segmentCount);
                if (listener != null) {
                    listener.onError(err.getErrorMsg());
                }
            }

            @Override
            public void onWarn(String taskId, MLTtsWarn warn) {
                if (listener != null) {
                    // Warnings reach the listener as text, not as errors.
                    listener.onText(warn.getWarnMsg());
                }
            }

            @Override
            public void onRangeStart(String taskId, int start, int end) {
                // Process the mapping between the currently played segment and text.
                if (listener != null) {
                    listener.onProgress(start, end);
                }
            }

            @Override
            public void onEvent(String taskId, int eventId, Bundle bundle) {
                // Each event is turned into a listener toggle code; events 4, 6 and 7 also update
                // the segment counter.
                AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS_EVENT, "onEvent: event = " + eventName(eventId) + ", segments = " + segmentCount);
                switch (eventId) {
                    case 1: // EVENT_PLAY_START
                        if (listener != null) {
                            listener.onToggle(1000, false);
                        }
                        break;
                    case 4: { // EVENT_PLAY_STOP

                        // An interrupted stop clears the counter outright and reports 1001 with
                        // true.
                        boolean interrupted = bundle.getBoolean("interrupted");
                        if (interrupted) {
                            resetSegmentCount();
                            if (listener != null) {
                                listener.onToggle(1001, interrupted);
                            }
                        }else if(!saveAudioToFile){
                            AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS, "TTS-PLAYSTOP: segments = " + segmentCount);
                            decrementSegmentCount();
                            // 1001 follows only the stop of the last outstanding segment; three
                            // queued segments, for example, give a single 1001 after the third
                            // stop.
                            if (listener != null && isSegmentCountZero()) {
                                listener.onToggle(1001, interrupted);
                            }
                        }
                        break;
                    }
                    case 2: // EVENT_PLAY_RESUME
                        if (listener != null) {
                            listener.onToggle(1002, false);
                        }
                        break;
                    case 3: { // EVENT_PLAY_PAUSE
                        if (listener != null) {
                            listener.onToggle(1003, false);
                        }
                        break;
                    }

                    case 5: // EVENT_SYNTHESIS_START
                        if (listener != null) {
                            listener.onToggle(1004, false);
                        }
                        break;
                    case 6: // EVENT_SYNTHESIS_END
                        // Paths are taken before the index advances, so the posted conversion
                        // works on the file this synthesis filled while the next synthesis writes
                        // to a new index.
                        if (saveAudioToFile) {
                            String pcmPath = pcmPath();
                            String wavPath = wavPath();
                            BackgroundThread.getInstance().post(() -> processFile(pcmPath,wavPath));
                            synchronized (segmentIndex) {
                                // Any file left at the next index, such as one from before a wrap,
                                // is removed before that index becomes current.
                                FileCacheHelper.deleteFile(nextPcmPath(segmentIndex));
                                segmentIndex++;
                                segmentIndex = segmentIndex % 16000;
                            }
                            AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS, "EVENT_SYNTHESIS_COMPLETE: segments = " + segmentCount);
                            // Here the counter falls once per synthesized segment, and 1001 is
                            // reported when it reaches zero; 1005 then follows, as it does in the
                            // other mode.
                            decrementSegmentCount();
                            if (listener != null) {
                                if (isSegmentCountZero()) {
                                    listener.onToggle(1001, false);
                                }
                            }
                        }
                        if (listener != null) {
                            listener.onToggle(1005, false);
                        }
                        break;
                    case 7: { // EVENT_SYNTHESIS_COMPLETE
                        boolean interrupted = false;
                        // The bundle may be null here; without one the event counts as not
                        // interrupted.
                        if (bundle != null) {
                            interrupted = bundle.getBoolean("interrupted");
                        }
                        // A completed synthesis that was not interrupted changes nothing; counting
                        // is left to events 4 and 6.
                        if (interrupted) {
                            resetSegmentCount();
                            AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS, "EVENT_SYNTHESIS_COMPLETE: segments = " + segmentCount);
                            if (listener != null) {
                                listener.onToggle(1001, interrupted);
                            }
                        }
                        break;
                    }
                }
            }
        };

    }

    /**
     * Advances the file queue when a WAV file finishes: the finished head is removed and deleted,
     * and the new head, if any, is played on the background thread.
     */
    public class PlaybackCompletionListener implements android.media.MediaPlayer.OnCompletionListener{
        @Override
        public void onCompletion(android.media.MediaPlayer mp) {
            AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS_MPLAYER, " MediaPlayer finished, queue Length = " + fileQueue.size());
            String laseFile = null;
            String delFile = null;
            // Both queue reads happen under the lock enqueueFile uses, so a file added at the same
            // time is either seen here as the new head or starts playback itself.
            synchronized (fileQueue) {
                if (fileQueue.size() > 0) {
                    laseFile = fileQueue.getFirst();
                    fileQueue.removeFirst();
                }
                if (fileQueue.size() > 0) {
                    delFile = fileQueue.getFirst();
                }
            }
            AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS_MPLAYER, " MediaPlayer queue length NOW = " + fileQueue.size());
            if(laseFile != null) {
                AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS_MPLAYER, " MediaPlayer delete last file = " + BookFileUtils.getFileName(laseFile));
                FileCacheHelper.deleteFile(laseFile);
            }
            if(delFile != null){
                AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS_MPLAYER, " del to MediaPlayer list, file = " + BookFileUtils.getFileName(delFile));
                // delFile is the next file to play, not one to delete.
                playFileAsync(delFile);
            }
        }

    };

    /**
     * Plays the given audio file, replacing any previous player.
     *
     * @param player path of the audio file
     */
    private void playFile(String player) {
        try {
            // An existing player is stopped and released before a new one is made, so only one
            // file plays at a time. With no player yet, the else branch attaches
            // FilePreparedListener; otherwise SpeakPreparedListener is used. Both start playback
            // once the player is prepared.
            if (mediaPlayer != null) {
                if(completionListener == null){
                    completionListener = new PlaybackCompletionListener();
                }
                // 停止当前播放
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;

                mediaPlayer = new android.media.MediaPlayer();
                AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS, " MediaPlayer file = " + BookFileUtils.getFileName(player));
                mediaPlayer.setDataSource(player);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new SpeakPreparedListener(this));
            } else {
                mediaPlayer = new android.media.MediaPlayer();
                AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS, " MediaPlayer file = " + BookFileUtils.getFileName(player));
                mediaPlayer.setDataSource(player);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new FilePreparedListener(this));
            }
        }catch(IOException e){
            // The IO failure is only logged; no completion callback follows for that file, so the
            // queue waits at it.
            AppLogger.logWarning(SystemModule.MODULE_HUAWEI_TTS, e.getMessage());
        }
    }

    private void playFileAsync(final String player) {
        // Player setup runs on the shared background thread instead of the caller's thread.
        BackgroundThread.getInstance().post(() -> playFile(player));
    }

    /**
     * Appending under the lock and choosing from the size seen there means exactly one file starts
     * playback each time the queue goes from empty to non-empty.
     */
    private void enqueueFile(String player){
        boolean fillPlayer = false;
        synchronized (fileQueue){
            AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS_MPLAYER, " add to MediaPlayer list, file = " + BookFileUtils.getFileName(player));
            // 当前队列为空，并且是第一个，则开始播放。
            if(fileQueue.size() > 0){
                fileQueue.addLast(player);
            }else{
                fileQueue.addLast(player);
                fillPlayer = true;
            }
        }
        // Playback starts outside the lock; the path stays at the queue head until its completion
        // removes it.
        if(fillPlayer){
            AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS_MPLAYER, " del to MediaPlayer list, file = " + BookFileUtils.getFileName(player));
            playFileAsync(player);
        }
    }

    /**
     * Copies language, voice, speed and volume from the shared fields into ttsConfig; a null
     * config is left alone.
     */
    private void applyTtsConfig() {
        if (ttsConfig == null) {
            return;
        }
        String languageCode;
        // The language number: 1 English, 3 French, 4 Spanish, 5 German, 6 Italian.
        // Any other value, including 2, gives zh-Hans.
        switch (language) {
            case 6:
                languageCode = "it-IT";
                break;
            case 5:
                languageCode = "de-DE";
                break;
            case 4:
                languageCode = "es-ES";
                break;
            case 3:
                languageCode = "fr-FR";
                break;
            case 1:
                languageCode = "en-US";
                break;
            default:
                languageCode = "zh-Hans";
                break;
        }
        ttsConfig.setLanguage(languageCode);
        // Only offline mode sets the synthesis mode; the online branch sets the voice alone.
        if (offlineMode) {
                String voiceName = getVoiceName();
                ttsConfig.setPerson(voiceName);
                ttsConfig.setSynthesizeMode("offline");
        } else { ttsConfig.setPerson(getVoiceName()); }
        // The scales come from the last create or applySettings.
        ttsConfig.setSpeed(speedScale);
        ttsConfig.setVolume(volumeScale);
    }

    /**
     * The voice follows the same language mapping as applyTtsConfig. For Chinese and English,
     * speaker == 2 picks the first voice variant.
     */
    private String getVoiceName() {
        // The offline branch returns the same names as getOfflineVoiceName, so the voice set in
        // the config matches the model that speak checks and downloads.
        if (offlineMode) {
            String voiceName;
            switch (language) {
                default:
                    if(speaker == 2){
                        voiceName = "zh-Hans-st-eagle-1";
                    }else {
                        voiceName = "zh-Hans-st-eagle-2";
                    }
                    break;
                case 6:
                    voiceName = "it-IT-st-bee-1";
                    break;
                case 5:
                    voiceName = "de-DE-st-bee-1";
                    break;
                case 4:
                    voiceName = "es-ES-st-bee-1";
                    break;
                case 3:
                    voiceName = "fr-FR-st-bee-1";
                    break;
                case 1:
                    if(speaker == 2){
                        voiceName = "en-US-st-eagle-1";
                    }else{
                        voiceName = "en-US-st-eagle-2";
                    }
                    break;
            }
            return voiceName;
        } else {
            // Online voices: Chinese and English choose between two names by speaker, and each
            // other language has one name.
            String voiceName;
            switch (language) {
                default:
                    if(speaker == 2){
                        voiceName = "Female-zh";
                    }else{
                        voiceName = "Male-zh";
                    }
                    break;
                case 6:
                    voiceName = "it-IT-st-1";
                    break;
                case 5:
                    voiceName = "de-DE-st-1";
                    break;
                case 4:
                    voiceName = "es-ES-st-1";
                    break;
                case 3:
                    voiceName = "fr-FR-st-1";
                    break;
                case 1:
                    if(speaker == 2){
                        voiceName = "Female-en";
                    }else{
                        voiceName = "Male-en";
                    }
                    break;
            }
            return voiceName;
        }
    }

    /**
     * Gives the model name for the offline existence check and download; for example, language 5
     * gives de-DE-st-bee-1, and language 1 with speaker 2 gives en-US-st-eagle-1.
     */
    private String getOfflineVoiceName() {
        String voiceName ;
        switch (language) {
            default:
                if(speaker == 2){
                    voiceName = "zh-Hans-st-eagle-1";
                }else{
                    voiceName = "zh-Hans-st-eagle-2";
                }
                break;
            case 6:
                voiceName = "it-IT-st-bee-1";
                break;
            case 5:
                voiceName = "de-DE-st-bee-1";
                break;
            case 4:
                voiceName = "es-ES-st-bee-1";
                break;
            case 3:
                voiceName = "fr-FR-st-bee-1";
                break;
            case 1:
                if(speaker == 2){
                    voiceName = "en-US-st-eagle-1";
                }else{
                    voiceName = "en-US-st-eagle-2";
                }
                break;
        }
        return voiceName;
    }

    // Method to download model and then speak
    private void downloadModelAndSpeak(String voiceModelName, final String text) {
        // Downloads the model over Wi-Fi only and reports progress as 1009. On success it reports
        // 1008 and speaks the whole text in one request; on failure it reports 1007 and speaks
        // nothing.
        MLLocalModelManager modelManager = MLLocalModelManager.getInstance();
        MLTtsLocalModel model = new MLTtsLocalModel.Factory(voiceModelName).create();
        MLModelDownloadStrategy downloadStrategy = new MLModelDownloadStrategy.Factory()
        .needWifi().create();
        modelManager.downloadModel(model, downloadStrategy, new MLModelDownloadListener() {
            @Override
            public void onProcess(long alreadyDownLength, long totalLength) {
                // Progress is a whole percent by integer division; 512 of 2048, for example, gives
                // 25%.
                AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS, "下载进度 " + alreadyDownLength * 100 / totalLength + "%");
                if (listener != null) {
                    String l = alreadyDownLength * 100 / totalLength + "%";
                    listener.onStatus(1009,l);
                }
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (listener != null) {
                    listener.onToggle(1008, false);
                }
                // The engine may have been shut down during the download; then nothing is spoken.
                if (ttsEngine != null) {
                    ttsEngine.updateConfig(ttsConfig);
                    AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS, "TTS-speak");
                    if(saveAudioToFile) {
                        ttsEngine.speak(text, 6);
                    }else{
                        ttsEngine.speak(text, 0);
                    }
                }
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (listener != null) {
                    listener.onToggle(1007,false);
                }
            }
        });
    }

    /**
     * Covers sentence and clause marks in both full-width and ASCII forms; these are the cut
     * points for nextSegment and splitText.
     */
    private boolean isPunctuation(char c){
        boolean result = false;
        switch (c){
            case '，':
            case '。':
            case '！':
            case '；':
            case '？':
            case '：':
            case '、':
            case ',':
            case '.':
            case '!':
            case ';':
            case '?':
            case ':':
                result = true;
                break;
            default://ignore
        }
        return result;
    }

    private boolean isDigit(char c){
        return (c >= '0') && (c <= '9');
    }

    /**
     * Returns the next piece, at most maxSegmentLength+1 characters long, and leaves the rest in
     * pendingText; a null argument continues from pendingText, and null comes back when nothing is
     * left.
     */
    private String nextSegment(String string){
        if(string == null) {
            if(pendingText == null)
                return null;
            else
                string = pendingText;
        }
        if(string.length() <= maxSegmentLength){
            // Text that fits clears pendingText; empty text gives null.
            pendingText = null;
            if(string.length() > 0){
                return string;
            }else {
                return null;
            }
        }
        // Only the first maxSegmentLength+1 characters are searched, from the end back to index 1,
        // for the last punctuation mark.
        String s2 = string.substring(0,maxSegmentLength+1);
        int i = s2.length()-1;
        while (i > 0){
            char c = string.charAt(i);
            if(isPunctuation(c)){
                break;
            }
            i--;
        }
        String result ;
        // With a mark at i the piece ends just after it. With no mark, or one only at index 0, the
        // cut falls hard at maxSegmentLength+1 characters, which is 401 for a limit of 400.
        if(i > 0){
            result =  string.substring(0, i+1);
            pendingText = string.substring(i+1);
        }else{
            result = string.substring(0, maxSegmentLength+1);
            pendingText = string.substring(maxSegmentLength+1);
        }
        return result;
    }

    /**
     * Cuts at every punctuation mark, keeping the mark on its piece, and halves pieces that reach
     * maxSegmentLength; for example, "Hi, 3.5 ok." gives "Hi," and " 3.5 ok.".
     */
    private List<String> splitText(String string){
        List<String> result = new ArrayList<String>();
        String segment = "";
        if(string == null || string.length() <= 0){
            return result;
        }
        int length = string.length();
        for(int i=0; i < length; i++){
            char c = string.charAt(i);
            if(isPunctuation(c)){
                // A mark between two digits, such as the point in 3.5, stays inside the piece; the
                // first and last characters never get this check.
                if (i > 0 && i < length - 1) {
                    char c1 = string.charAt(i - 1);
                    char c2 = string.charAt(i + 1);
                    if (isDigit(c1) && isDigit(c2)) {
                        segment = segment + c;
                        continue;
                    }
                }
                // A mark with nothing before it, such as a leading mark or the second of "!!", is
                // dropped rather than kept as a piece of its own.
                if(segment.length() > 0) {
                    segment = segment + c;
                    // The piece is split once, at maxSegmentLength/2+1; with a limit of 400, a
                    // 450-character piece becomes 201 and 249, and a 900-character one becomes 201
                    // and 699.
                    if(segment.length() >= maxSegmentLength) {
                        int split = maxSegmentLength / 2 + 1;
                        String s1 = segment.substring(0, split);
                        String s2 = segment.substring(split);
                        int size = result.size();
                        result.add(size, s1);
                        result.add(size + 1, s2);
                    }else{
                        result.add(result.size(), segment);
                    }
                }
                segment = "";
            }else{
                segment = segment + c;
            }
        }
        // Trailing text without a closing mark becomes the last piece.
        if(segment.length() > 0){
            result.add(result.size(), segment);
        }
        return result;
    }

    /**
     * Used by the offline path in speak; it has the same effect as incrementSegmentCount.
     */
    static void countSpokenSegment(){
        incrementSegmentCount();
    }

    private static void resetSegmentCount() {
        synchronized (segmentLock) {
            segmentCount = 0;
        }
    }

    private static void incrementSegmentCount(){
        synchronized (segmentLock) {
            segmentCount++;
        }
    }
    /**
     * Stops at zero, so stop or end events that arrive after a reset leave the counter at zero.
     */
    private static void decrementSegmentCount(){
        synchronized (segmentLock) {
            if(segmentCount > 0) {
                segmentCount--;
            }
        }
    }
    /**
     * The answer reflects the counter only at the moment of the read; other threads may change it
     * right after.
     */
    private static boolean isSegmentCountZero(){
        synchronized (segmentLock) {
            if(segmentCount == 0) {
                return true;
            }
        }
        return false;
    }
}
