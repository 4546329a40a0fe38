/*
 * Receives an AudioTrack's position callbacks for one AudioPlayer and turns them into task end,
 * progress and range events. Marker callbacks are forwarded as message 1 to the player's
 * controller handler. Periodic callbacks, which writeChunk requests every 1600 frames, compare the
 * head position plus pausedFrames with the player's frame totals and its range queue.
 */
package com.huawei.hms.mlsdk.audio;

import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Message;

class AudioPositionListener implements AudioTrack.OnPlaybackPositionUpdateListener {

    final AudioPlayer player;

    AudioPositionListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
        if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
            Log2.warn("AudioPlayer", "onMarkerReached|STATE_UNINITIALIZED");
            return;
        }
        try {
            Bundle b = new Bundle();
            b.putInt("position", track.getPlaybackHeadPosition());
            // The task to end is named by the player's current task, not by anything on the track.
            b.putString("taskid", player.currentTaskId);
            player.handler.sendMessage(Message.obtain(player.handler, 1, b));
        } catch (IllegalStateException e) {
            Log2.error("AudioPlayer", Text.create("IllegalStateException:").append(e.getMessage()).toString());
        }
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
            Log2.warn("AudioPlayer", "onPeriodicNotification|STATE_UNINITIALIZED");
            return;
        }
        try {
            int head = track.getPlaybackHeadPosition() + player.pausedFrames;
            // Example: at 16000 Hz with currentSegmentFrames 16000, completedFrames 0 and head
            // 8000, the remaining time is 500 ms, so progress is reported; it repeats on each
            // notification within the last second.
            if (!player.paused && player.currentSegmentFrames != 0) {
                // Remaining play time of the current segment in milliseconds
                float remainingTime =
                    (float) (player.currentSegmentFrames + player.completedFrames - head)
                        / player.audioConfig.getSampleRate() * 1000.0F;
                if (remainingTime <= 1000.0F) {
                    Log2.info("AudioPlayer", "onPeriodicNotification|position=" + head);
                    player.listener.onTaskProgress(player.currentTaskId);
                }
            }

            if (!player.eventQueue.isEmpty()) {
                Log2.info("AudioPlayer",
                    "onPeriodicNotification|position=" + head + " eventQueue:"
                        + ((RangeEvent) player.eventQueue.peek()).getPosition());
                // Only the head of the queue is checked and at most one event fires per
                // notification, so events must be queued in position order.
                if (head >= ((RangeEvent) player.eventQueue.peek()).getPosition()) {
                    RangeEvent event = (RangeEvent) player.eventQueue.poll();
                    Bundle bundle = event.getBundle();
                    int rangeStart = bundle.getInt("rangeStart");
                    int rangeEnd = bundle.getInt("rangeEnd");
                    player.listener.onRangeStart(event.getTaskId(), rangeStart, rangeEnd);
                }
            }
        } catch (IllegalStateException e) {
            Log2.error("AudioPlayer", Text.create("IllegalStateException:").append(e.getMessage()).toString());
        }
    }
}
