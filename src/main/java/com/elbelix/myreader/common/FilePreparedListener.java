/*
 * Starts a MediaPlayer as soon as it finishes preparing and logs the start; playFile attaches it
 * when no player exists yet.
 */
package com.elbelix.myreader.common;

    class FilePreparedListener implements android.media.MediaPlayer.OnPreparedListener{
        final HuaweiTtsPlayer owner;
        FilePreparedListener(HuaweiTtsPlayer ow){
            owner = ow;
        }
        @Override
        public void onPrepared(android.media.MediaPlayer mp) {
            AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS, " MediaPlayer begin");
            mp.start();
        }
    };
