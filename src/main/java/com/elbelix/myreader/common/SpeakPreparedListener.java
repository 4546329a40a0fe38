/*
 * Starts a MediaPlayer once it is prepared and logs the start; playFile attaches it when replacing
 * an existing player.
 */
package com.elbelix.myreader.common;

class SpeakPreparedListener implements android.media.MediaPlayer.OnPreparedListener {
    final HuaweiTtsPlayer owner;
    SpeakPreparedListener(HuaweiTtsPlayer ow){
        owner = ow;
    }
    @Override
    public void onPrepared(android.media.MediaPlayer mp) {
        AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS, " MediaPlayer begin");
        mp.start();
    }
};
