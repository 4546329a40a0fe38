package com.huawei.hms.mlsdk.audio;

/**
 * Listener receives errors by task id with a numeric code, task completion and raw audio segments.
 */
public interface PlayerCallbacks {
    /** 回调，通知状态和错误。 */
    interface Listener {
        /**
         * 显示错误
         *
         * @param taskId 任务ID
         * @param errorCode 错误码
         * @param message 错误提示
         */
        void onError(String taskId, int errorCode, String message);

        void onTaskFinished(String taskId);

        /**
         * 原始音频数据
         *
         * @param segment 实现AudioSegment查看原始音频数据
         */
        void onAudioData(AudioSegment segment);
    }
}
