/*
 * Runs text-to-speech for the reader as a service around a ReaderView2 engine, which onBind
 * creates once through ReaderServiceManager from the speed, volume, speaker and language extras.
 * Public methods such as speak, play, pause, stop and setSpeechRange forward to the engine
 * whenever it exists. The engine reports back through the ReaderCallback methods, which re-send
 * its events as app broadcasts with string, int or error actions. onStartCommand moves the service
 * to the foreground with a media-style notification whose four buttons broadcast actions to
 * controlReceiver, registered in onCreate; onDestroy unregisters it, shuts the engine down and
 * removes the notification and its channel.
 */
package com.elbelix.myreader.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;

import com.elbelix.myreader.R;
import com.elbelix.myreader.ui.bookshelf.ReaderViewActivity;

import app.services.ReaderServiceManager;

public class ReaderTextToSpeechService extends Service implements ReaderView2.ReaderCallback {
    /**
     * Created with this service and returned from every onBind.
     */
    private IBinder binder = new ReaderTtsBinder(this);
    private ReaderView2 engine = null;
    /**
     * These defaults match the defaults onBind uses, and onBind overwrites all four from the
     * binding intent.
     */
    private int speed = 50;
    private int volume = 50;
    private int speaker = 2;
    private int language = 2;
    /**
     * True only after startForeground ran in onStartCommand; the done action and onDestroy check
     * it before calling stopForeground.
     */
    private boolean foreground = false;
    private final String channelId = "Huawei TTS";
    private final int notificationId = 1;
    /**
     * Creation is attempted on each build until it succeeds; it needs notificationManager, which
     * onCreate sets.
     */
    private boolean channelCreated = false;
    private NotificationManager notificationManager = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Only onToggle changes it; the play/pause action reads it to choose between play() and
     * pause().
     */
    private TTSStatus status = TTSStatus.PAUSED;
    /**
     * Text of the last speak call that reached the engine; the previous action speaks it again.
     */
    private String lastText = null;
    /**
     * Guards unregisterReceiver in onDestroy, which throws IllegalArgumentException for a receiver
     * that isn't registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Answers the notification's own buttons: play/pause toggles, previous says the current text
     * again, next ends it as done (so the reader moves to the next sentence), done stops speech
     * and takes the notification away.
     */
    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A switch on a null String throws NullPointerException, so an intent without an
            // action is dropped here.
            if (action == null)
                return;
            switch (action) {
                case "com.elbelix.myreader.tts.tts_play_pause":
                    if (status == TTSStatus.PAUSED)
                        play();
                    else
                        pause();
                    break;
                case "com.elbelix.myreader.tts.tts_prev":
                    if (lastText != null)
                        speak(lastText);
                    break;
                case "com.elbelix.myreader.tts.tts_next":
                    // Broadcasts code 1001 with finished false, the same event onToggle sends for
                    // engine code 1001, but status is left unchanged.
                    stopPlayback();
                    broadcastIntEvent(1001, false);
                    break;
                case "com.elbelix.myreader.tts.tts_done":
                    // Stops speech, leaves the foreground removing the notification, then asks the
                    // system to stop the service; onDestroy does the rest of the cleanup once no
                    // client is still bound.
                    stop();
                    if (foreground) {
                        stopForeground(true);
                        foreground = false;
                    }
                    stopSelf();
                    break;
                default:
                    break;
            }
        }
    };

    public ReaderTextToSpeechService() {
    }

    public void setSpeechRange(int newSpeaker, int newSpeed, int newVolume, int newLanguage) {
        // Applies the four values only when at least one differs, pushing them to the engine if it
        // exists; while the engine is null they are only stored, and onBind overwrites them.
        // Example: current (2, 50, 50, 2), call (2, 60, 50, 2) gives speed 60 and one
        // applySettings call.
        if (newSpeaker != speaker || newSpeed != speed || newVolume != volume || newLanguage != language ) {
            speaker = newSpeaker;
            speed = newSpeed;
            volume = newVolume;
            language = newLanguage;
            if (engine != null) {
                engine.applySettings(speaker, speed, volume, language);
            }
        }
    }

    /**
     * Returns null from API 26 when the channel can't be created because notificationManager is
     * still null, and onStartCommand then stays out of the foreground. The status parameter
     * shadows the field and only picks the first action's icon.
     */
    private Notification buildNotification(String title, String text, TTSStatus status) {
        // Tapping the notification body opens ReaderViewActivity; from API 31 a PendingIntent must
        // state its mutability, hence FLAG_IMMUTABLE here and below.
        PendingIntent startMain = PendingIntent.getActivity(this,0,
                new Intent(this, ReaderViewActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, channelId);
            // IMPORTANCE_LOW keeps the notification silent.
            if (!channelCreated) {
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        "TTS Control", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Huawei TTS control");
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                    channelCreated = true;
                }
            }
            if (!channelCreated) {
                return null;
            }

            builder =  builder.setChannelId(channelId);
        }
        else
            builder = new Notification.Builder(this);

        builder = builder.setSmallIcon(R.mipmap.ic_launcher_foreground);
        // A null or empty title or text falls back to a fixed string, so neither field is ever
        // blank.
        if (title == null || title.isEmpty()) {
            builder = builder.setContentTitle("TTS");
        }
        else {
            builder = builder.setContentTitle(title);
        }
        if (text != null && !text.isEmpty()) {
            builder = builder.setContentText(text);
        }
        else {
            builder = builder.setContentText("TTS Control");
        }
        // Marked ongoing and not cancelled on tap, so it stays up for as long as the service keeps
        // it.
        builder = builder.setOngoing(true).setAutoCancel(false).setShowWhen(false);
        // Actions are added in a fixed order, play/pause, previous, next, done, at indexes 0 to 3;
        // setShowActionsInCompactView refers to these indexes, so a reorder must update it. All
        // four PendingIntents use request code 0 but differ in action, so the system keeps them
        // apart.
        Intent playPauseIntent = new Intent("com.elbelix.myreader.tts.tts_play_pause");
        PendingIntent startPlayPause = PendingIntent.getBroadcast(this,0, playPauseIntent,PendingIntent.FLAG_IMMUTABLE);
        builder = builder.addAction(new Notification.Action.Builder(status == TTSStatus.PAUSED ? R.mipmap.pause : R.mipmap.play,
                "", startPlayPause).build());

        Intent previousPauseIntent = new Intent("com.elbelix.myreader.tts.tts_prev");
        PendingIntent startPreviousPause = PendingIntent.getBroadcast(this,0, previousPauseIntent,PendingIntent.FLAG_IMMUTABLE);
        builder = builder.addAction(new Notification.Action.Builder(R.mipmap.backward, "", startPreviousPause).build());

        Intent nextPauseIntent = new Intent("com.elbelix.myreader.tts.tts_next");
        PendingIntent startNextPause = PendingIntent.getBroadcast(this,0, nextPauseIntent,PendingIntent.FLAG_IMMUTABLE);
        builder = builder.addAction(new Notification.Action.Builder(R.mipmap.forward, "", startNextPause).build());

        Intent donePauseIntent = new Intent("com.elbelix.myreader.tts.tts_done");
        PendingIntent doneNextPause = PendingIntent.getBroadcast(this,0, donePauseIntent,PendingIntent.FLAG_IMMUTABLE);
        builder = builder.addAction(new Notification.Action.Builder(R.mipmap.stop, "", doneNextPause).build());

        // compact view shows the play/pause and stop actions
        builder = builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0,3));
        builder = builder.setColor(Color.GRAY).setVisibility(Notification.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            builder.setLargeIcon(Icon.createWithResource(this, R.mipmap.ic_launcher_foreground));
        builder = builder.setContentIntent(startMain);
        return builder.build();
    }


    @Override
    public void onStatus(int msg, String info) {
        broadcastStringEvent(msg, info);
    }

    /**
     * Text and progress callbacks are not forwarded; only status, error and toggle events reach
     * listeners.
     */
    @Override
    public void onText(String text) {
    }

    @Override
    public void onProgress(int offset, int total) {
    }

    @Override
    public void onError(String info) {
        broadcastErrorEvent(info);
    }

    @Override
    public void onToggle(int toggle, boolean finished) {
        // Codes 1000 and 1002 set PLAYED, 1001 and 1003 set PAUSED; any other code leaves status
        // as it is but is still broadcast with its finished flag.
        if (toggle == 1000 || toggle == 1002)
            status = TTSStatus.PLAYED;
        else if (toggle == 1001 || toggle == 1003)
            status = TTSStatus.PAUSED;
        broadcastIntEvent(toggle, finished);
    }



    public void play() {
        if (engine != null)
            engine.resume();
    }

    public void pause() {
        if (engine != null)
            engine.start();
    }

    public void resume() {
        if (engine != null)
            engine.resume();
    }

    /**
     * With no engine the text is dropped and lastText keeps its old value.
     */
    public void speak(String text) {
        if (engine != null) {
            lastText = text;
            engine.speak(text);
        }
    }

    public void stopPlayback() {
        if (engine != null) {
            engine.stop();
        }
    }

    public void stop() {
        if (engine != null) {
            engine.stop();
        }
    }


    /**
     * Listeners match on the action string and read TTS_EVENT_ID plus a payload: the string event
     * carries text, the int event carries the boolean finished flag, and the error event has text
     * but no ID.
     */
    private void broadcastStringEvent(int msg, String info) {
        Intent intent = new Intent("com.elbelix.myreader.tts.tts_string_event");
        intent.putExtra("TTS_EVENT_ID", msg);
        intent.putExtra("TTS_EVENT_STRING_EVENT", info);
        sendBroadcast(intent);
    }
    private void broadcastIntEvent(int msg, boolean info) {
        Intent intent = new Intent("com.elbelix.myreader.tts.tts_int_event");
        intent.putExtra("TTS_EVENT_ID", msg);
        intent.putExtra("TTS_EVENT_INT_EVENT", info);
        sendBroadcast(intent);
    }

    private void broadcastErrorEvent(String info) {
        Intent intent = new Intent("com.elbelix.myreader.tts.tts_erro_event");
        intent.putExtra("TTS_EVENT_STRING_EVENT", info);
        sendBroadcast(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind rereads the four settings from the intent, but the engine is created only on
        // the first bind; later binds change the fields without passing them to the existing
        // engine.
        speed = intent.getIntExtra("tts_speed",50);
        volume = intent.getIntExtra("tts_volume",50);
        speaker = intent.getIntExtra("tts_speaker", 2);
        language = intent.getIntExtra("tts_language", 2);
        if (engine == null) {
            engine = ReaderServiceManager.getInstance().createTtsEngine(this, this,
                    volume, speed, language, speaker);
        }
        AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS,"Received onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onBind, so notificationManager exists when the
        // first notification is built.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elbelix.myreader.tts.tts_play_pause");
        filter.addAction("com.elbelix.myreader.tts.tts_prev");
        filter.addAction("com.elbelix.myreader.tts.tts_next");
        filter.addAction("com.elbelix.myreader.tts.tts_done");
        // From API 33 the receiver is registered as not exported, so only broadcasts sent from
        // within the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(controlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(controlReceiver, filter);
        receiverRegistered = true;

    }

    @Override
    public void onDestroy() {
        AppLogger.logMessage(SystemModule.MODULE_HUAWEI_TTS,"Received onDestroy");
        super.onDestroy();
        // The receiver goes first so no notification action lands on a half-torn-down service;
        // then the engine is stopped and shut down, and the notification and its channel are
        // removed.
        if (receiverRegistered) {
            unregisterReceiver(controlReceiver);
            receiverRegistered = false;
        }
        if (engine  != null) {
            engine.stop();
            engine.shutdown();
            engine = null;
        }
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        }
        if (binder != null)
            binder = null;
        if (foreground)
            stopForeground(true);
        else
            stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first notification shows the PAUSED state with a fixed title, and from API 29 the
        // media-playback foreground type is passed; if building returns null the service stays in
        // the background. START_STICKY has the system recreate the service after it is killed, and
        // the intent is not read here.
        Notification notification = buildNotification("TTS",null, TTSStatus.PAUSED);
        if (notification != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
            else
                startForeground(notificationId,notification);
            foreground = true;
        }
        return START_STICKY;
    }

    /**
     * onToggle sets these from engine codes, and the notification's play/pause action reads them.
     */
    public enum TTSStatus {
        PLAYED,
        PAUSED;
    }



}
