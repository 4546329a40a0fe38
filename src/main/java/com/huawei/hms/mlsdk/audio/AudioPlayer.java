/*
 * Plays PCM audio for a run of tasks through one Android AudioTrack and reports task start, end,
 * progress, range and error events to a PlayerCallback. enqueueAudio queues segments. A worker
 * looper thread started by start2 waits on a lock condition, turns each segment into a stream and
 * writes it in bufferSize chunks. onSegmentEvent records each task's frame count in an ordered
 * map. A separate controller thread handles marker messages in onSegmentMarker, ending the current
 * task and promoting the next one. Call setCallback before the control methods, because they call
 * the listener without a null check.
 */
package com.huawei.hms.mlsdk.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AudioPlayer implements AudioPlayerApi {
    /**
     * Minimum buffer size in bytes for the audioTrack
     */
    private int bufferSize;

    /**
     * Current stream settings; AudioPositionListener also reads its sample rate to turn frames
     * into milliseconds.
     */
    AudioConfig audioConfig;

    /**
     * Stays null when the minimum buffer size is not positive; uninitialized then stays true, so
     * the methods that check it return before touching the track.
     */
    private AudioTrack audioTrack;

    /**
     * Created anew on each setVolume call and released in destroy.
     */
    private LoudnessEnhancer loudnessEnhancer;

    /**
     * Player event callback
     *
     */
    PlayerCallback listener;

    /**
     * Stream over the data of the segment now being played; it is volatile because pause and stop
     * touch it from other threads while the worker reads it.
     */
    private volatile DataInputStream inputStream;

    /**
     * Segments waiting to play; enqueueAudio fills it and the worker loop polls one segment at a
     * time.
     */
    private volatile Queue<AudioSegment> audioQueue = new LinkedBlockingQueue<>();

    /**
     * Bytes enqueued since the last segment end event; onSegmentEvent turns it into the task's
     * frame count and into range positions, then resets it.
     */
    private int bufferedBytes = 0;

    /**
     * Sum of the frame counts of tasks whose marker has been handled; the position listener adds
     * it to the current segment size to find where that segment ends.
     */
    int completedFrames = 0;

    /**
     * Running total of frames of ended segments since the last stop; it is the base for range
     * positions, and while it is zero a start event becomes current at once.
     */
    private int segmentOffset = 0;

    /**
     * Frame count of the most recently ended segment; while it is zero the position listener
     * reports no progress.
     */
    int currentSegmentFrames = 0;

    /**
     * Maps task ID to frame count in insertion order, so the first key is the next task to play; a
     * value of 0 means the task has started but not ended.
     */
    private volatile Map<String, Integer> taskSizes = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Range events in enqueue order, each with a frame position; the position listener fires the
     * head event once playback passes it.
     */
    volatile Queue<RangeEvent> eventQueue = new LinkedList<>();

    /**
     * Keeps the worker loop running; only destroy clears it.
     */
    private boolean needPlaying = true;

    /**
     * Bytes written to the track since the last stop; pause passes it as the read limit of the
     * stream mark.
     */
    private int writtenBytes = 0;

    /**
     * Makes the worker wait; stop also sets it, so after a stop nothing is written until start2 or
     * resume clears it.
     */
    boolean paused = false;

    /**
     * Head position at the last pause; resume overwrites it with the frames elapsed since then.
     */
    private volatile int pausePosition = 0;

    /**
     * Running sum of those differences, which the position listener adds to the head position.
     */
    volatile int pausedFrames = 0;

    /**
     * Set by destroy before it calls stop, so getHandler returns null and the worker loop exits
     * and quits its looper.
     */
    private volatile boolean destroyed = false;

    private Lock lock = new ReentrantLock();

    /**
     * The worker awaits this under lock; enqueueAudio, resume and destroy signal it.
     */
    private Condition dataAvailable = lock.newCondition();

    /**
     * True until the constructor or updateConfig creates an AudioTrack.
     */
    private boolean uninitialized = true;

    /**
     * Replaced by a new thread on each start2.
     */
    private PlayerThread playerThread;

    /**
     * Task whose events the player reports now; start events and onSegmentMarker set it, and the
     * position listener reads it.
     */
    String currentTaskId;

    /**
     * Controller thread whose handler runs onSegmentMarker, so task end and start callbacks happen
     * one at a time, off the writing thread.
     */
    private HandlerThread handlerThread = null;

    Handler handler = null;

    /**
     * Constructs an AudioPlayer instance.
     *
     * @param config Stream configuration
     */
    public AudioPlayer(AudioConfig config) {
        Log2.info("AudioPlayer", "Player init " + config);
        audioConfig = config;
        this.bufferSize = AudioTrack.getMinBufferSize(audioConfig.getSampleRate(),
            audioConfig.getChannelConfig(), audioConfig.getAudioFormat());
        handlerThread = new HandlerThread("AudioControllerThread");
        handlerThread.start();
        // Message 1 carries a Bundle with a head position and a task ID; removeMessages discards
        // marker messages queued behind this one, so a burst of markers ends only one task.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    audioTrack.setNotificationMarkerPosition(0);
                    handler.removeMessages(1);
                    Bundle b = (Bundle) msg.obj;
                    int position = b.getInt("position");
                    String taskid = b.getString("taskid");
                    onSegmentMarker(position, taskid);
                }
            }
        };
        // The track gets twice the minimum size; when getMinBufferSize returns zero or an error
        // code, no track is made, uninitialized stays true and setCallback reports error 11399.
        if (bufferSize > 0) {
            audioTrack = new AudioTrack(audioConfig.getStreamType(), audioConfig.getSampleRate(),
                audioConfig.getChannelConfig(), audioConfig.getAudioFormat(), bufferSize * 2,
                audioConfig.getMode());
            uninitialized = false;
        }
    }

    /**
     * Asks the playback handler to run its loop unless such a request is already pending.
     */
    private void notifyWorker() {
        // getHandler blocks on the thread's latch until its looper exists, and returns null after
        // destroy; hasMessages keeps at most one run request pending, since one run of the loop
        // serves all queued data.
        if (playerThread != null) {
            PlayerHandler worker = playerThread.getHandler();
            if (worker != null && !worker.hasMessages(1)) {
                worker.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Treats a missing stream and a read error the same as an empty stream, so the worker waits
     * instead of failing.
     */
    private boolean streamDrained() {
        DataInputStream stream = inputStream;
        try {
            return stream == null || stream.available() == 0;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Hosts the worker looper; the latch is released only in the branch that prepares a new
     * looper, so getHandler waits until run has created the PlayerHandler.
     */
    class PlayerThread implements Runnable {
        private PlayerHandler handler;

        private final CountDownLatch ready = new CountDownLatch(1);

        @Override
        public void run() {
            Looper looper = Looper.myLooper();
            if (looper == null) {
                Looper.prepare();
                handler = new PlayerHandler();
                ready.countDown();
                Looper.loop();
            }
        }

        public PlayerHandler getHandler() {
            try {
                // On interrupt it goes on and returns whatever handler holds, which may still be
                // null.
                ready.await();
            } catch (InterruptedException e) {
                Log2.info("AudioPlayer", Text.create("Exception: ").append(e.getMessage()).toString());
            }
            if (destroyed) {
                handler = null;
            }
            return handler;
        }
    }

    /**
     * Runs the playback loop on the worker looper.
     */
    class PlayerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log2.info("AudioPlayer", Text.create("isNeedPlaying: ").append(needPlaying).toString());
                // One message keeps this loop running until destroy; when there is nothing to play
                // it waits instead of returning.
                while (needPlaying && !destroyed) {
                    lock.lock();
                    try {
                        // Waits while nothing is queued and the stream is used up, or while
                        // paused.
                        while (((audioQueue.isEmpty() && streamDrained()) || paused) && !destroyed) {
                            try {
                                dataAvailable.await();
                            } catch (InterruptedException e) {
                                Log2.error("AudioPlayer", "Thread await failed: " + e.getMessage());
                            }
                        }
                        // Only destroy clears needPlaying, and it signals afterwards, so this ends
                        // the loop on shutdown.
                        if (!needPlaying) {
                            break;
                        }
                        try {
                            // A segment is taken only after the previous stream is fully read, so
                            // segments play in queue order without overlap.
                            if (inputStream == null || inputStream.available() == 0) {
                                if (audioQueue.isEmpty()) {
                                    // Reached only when woken with nothing to play, as on destroy.
                                    break;
                                }
                                AudioSegment segment = audioQueue.poll();
                                String taskId = "";
                                if (segment != null) {
                                    ByteArrayInputStream arrayStream = new ByteArrayInputStream(segment.getData());
                                    inputStream = new DataInputStream(arrayStream);
                                    taskId = segment.getTaskId();

                                    Integer taskSize = taskSizes.get(taskId);
                                    if (taskSize != null && taskSize != 0) {
                                        // For a boundary segment that is not an end, of a task
                                        // whose recorded size is not zero, the marker message
                                        // carries the current head and currentTaskId, not the
                                        // segment's own task.
                                        if (!segment.isEnd() && segment.isBoundary()) {
                                            if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                                                Log2.warn("AudioPlayer", "onMarkerReached|STATE_UNINITIALIZED");
                                            } else {
                                                try {
                                                    Bundle b = new Bundle();
                                                    b.putInt("position", audioTrack.getPlaybackHeadPosition());
                                                    b.putString("taskid", currentTaskId);
                                                    handler.sendMessage(Message.obtain(handler, 1, b));
                                                } catch (IllegalStateException e) {
                                                    Log2.error("AudioPlayer",
                                                        Text.create("IllegalStateException:").append(e.getMessage()).toString());
                                                }
                                            }
                                        }
                                    }
                                }
                                // Loops back so the new stream goes through the wait check and is
                                // written on the next pass.
                                continue;
                            }
                        } catch (IOException e) {
                            Log2.error("AudioPlayer", "Check available failed: " + e.getMessage());
                            continue;
                        }
                        // Writes one chunk per pass and releases the lock between passes, which
                        // lets pause, resume and stop get in.
                        writeChunk();
                    } finally {
                        lock.unlock();
                    }
                }
                if (destroyed) {
                    // Quitting the looper makes Looper.loop return, which ends PlayerThread.run.
                    Looper.myLooper().quit();
                }
            }
        }
    }

    /** 写入PCM从内部队列 **/
    private void writeChunk() {
        // Reads at most bufferSize bytes from the current stream and writes them to the track,
        // starting the track when it is not playing. For example, with a 3200-byte buffer and a
        // 5000-byte segment, two passes write 3200 and then 1800 bytes. Read and state errors go
        // to the listener with code 200 and end only this chunk.
        try {
            // Runs on the worker thread, so it raises that thread's priority for audio.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            if (inputStream == null || inputStream.available() == 0) {
                return;
            }
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                Log2.debug("AudioPlayer", "InputStream.available > 0, resume play");
                audioTrack.play();
                // Requests a periodic notification every 1600 frames, which drives progress and
                // range events in AudioPositionListener.
                audioTrack.setPositionNotificationPeriod(1600);
            }
            byte[] buf = new byte[bufferSize];
            if (inputStream == null) {
                return;
            }
            int bytesRead = inputStream.read(buf);
            if (bytesRead == 0 || bytesRead == -1) {
                return;
            }
            if (!paused) {
                audioTrack.write(buf, 0, bytesRead);
                writtenBytes += bytesRead;
            }
        } catch (IOException e) {
            listener.onError(currentTaskId, 200, "IOException: Failed to read the audio stream.");
        } catch (IllegalStateException e) {
            listener.onError(currentTaskId, 200, "IllegalStateException: play() called on uninitialized AudioTrack.");
            Log2.error("AudioPlayer", "Exception e = " + e.getMessage());
        }
    }

    @Override
    public void start2() {
        // Creates a fresh PlayerThread on each call and hands it to PlayerRegistry; notifyWorker
        // then blocks until that thread's run has created its handler.
        if (uninitialized) {
            return;
        }
        needPlaying = true;
        paused = false;
        playerThread = new PlayerThread();
        PlayerRegistry.getInstance().register(playerThread);
        notifyWorker();
        audioTrack.setPlaybackPositionUpdateListener(new AudioPositionListener(this));
    }

    @Override
    public void pause() {
        if (uninitialized) {
            return;
        }
        Log2.info("AudioPlayer", Text.create("Pause play; ").append(" current state:")
            .append(audioTrack.getPlayState()).toString());
        // A second pause returns before the saved head position is overwritten.
        if (paused) {
            return;
        }
        if (inputStream != null) {
            inputStream.mark(writtenBytes);
        }
        paused = true;
        needPlaying = true;
        try {
            // Head position before pausing, so resume can work out the frames elapsed.
            pausePosition = audioTrack.getPlaybackHeadPosition();
            audioTrack.pause();
        } catch (IllegalStateException e) {
            Log2.error("AudioPlayer", Text.create("IllegalStateException:").append(e.getMessage()).toString());
        }
        listener.onPause(currentTaskId);
    }

    @Override
    public void resume() {
        if (uninitialized) {
            return;
        }
        Log2.info("AudioPlayer",
            Text.create("Resume play; ").append(" current state:").append(audioTrack.getPlayState()).toString());
        // Posts a run request even when not paused.
        notifyWorker();
        if (!paused) {
            return;
        }
        try {
            // pausePosition now holds the head change since pause; for example, head 8000 at pause
            // and 9600 now adds 1600 to pausedFrames.
            pausePosition = audioTrack.getPlaybackHeadPosition() - pausePosition;
            pausedFrames += pausePosition;
        } catch (IllegalStateException e) {
            Log2.error("AudioPlayer", Text.create("IllegalStateException:").append(e.getMessage()).toString());
        }
        listener.onResume(currentTaskId);
        // paused is cleared under the lock, so a worker between its check and its await cannot
        // miss the signal.
        lock.lock();
        try {
            paused = false;
            dataAvailable.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        if (uninitialized) {
            return;
        }
        Log2.info("AudioPlayer",
            Text.create("Stop flush play; ").append("current state:").append(audioTrack.getPlayState()).toString());
        Log2.info("AudioPlayer", "Clears the playback data.");
        // Clearing under the lock waits out any pass the worker is in, so the worker never reads a
        // stream that has already been closed.
        lock.lock();
        try {
            audioQueue.clear();
            try {
                if (inputStream != null) {
                    inputStream.mark(0);
                    inputStream.reset();
                    inputStream.close();
                    inputStream = null;
                }
            } catch (IOException | RuntimeException e) {
                Log2.error("AudioPlayer", Text.create("Trying to close inputStream failed")
                        .append(e.getMessage()).toString());
            }
        } finally {
            lock.unlock();
        }

        // Counters and task bookkeeping restart from zero, so the next start event becomes the
        // current task at once.
        pausePosition = 0;
        pausedFrames = 0;
        writtenBytes = 0;
        bufferedBytes = 0;
        completedFrames = 0;
        segmentOffset = 0;
        currentSegmentFrames = 0;
        taskSizes.clear();
        eventQueue.clear();
        listener.onTaskProgress(currentTaskId);
        // Leaves the worker waiting until start2 or resume clears paused.
        paused = true;
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Log2.error("AudioPlayer", "audioTrack not initialized");
        } else {
            try {
                // The head position can only be set on a stopped or paused track, so stop comes
                // first; flush drops audio still in the buffer.
                audioTrack.stop();
                audioTrack.setPlaybackHeadPosition(0);
                audioTrack.flush();
            } catch (IllegalStateException e) {
                Log2.info("AudioPlayer", Text.create("player stop IllegalStateException:")
                    .append(e.getMessage()).toString());
            }
        }
        // Ends the current task with true, where onSegmentMarker passes false.
        listener.onTaskEnd(currentTaskId, true);
    }

    @Override
    public void setVolume(int gainmb) {
        if (uninitialized) {
            return;
        }
        if (audioTrack == null) {
            return;
        }
        // gainmb is a target gain in millibels applied to the track's audio session; failures are
        // only logged.
        try {
            loudnessEnhancer = new LoudnessEnhancer(audioTrack.getAudioSessionId());
            loudnessEnhancer.setEnabled(true);
            loudnessEnhancer.setTargetGain(gainmb);
            Log2.debug("AudioPlayer", "AudioTrack Volume:" + gainmb + "\u6beb\u8d1d(mB)");
        } catch (IllegalStateException | IllegalArgumentException | UnsupportedOperationException e) {
            Log2.error("AudioPlayer", Text.create("set player volume exception:").append(e.getMessage()).toString());
        }
    }

    @Override
    public void updateConfig(AudioConfig config) {
        // Unlike the other methods, this does not check uninitialized.
        this.audioConfig = config;
        this.bufferSize = AudioTrack.getMinBufferSize(config.getSampleRate(),
            config.getChannelConfig(), config.getAudioFormat());
        // Only a positive minimum size replaces the track; the listener is attached again because
        // the old track is released.
        if (bufferSize > 0) {
            if (audioTrack != null) {
                audioTrack.release();
            }
            audioTrack = new AudioTrack(
                config.getStreamType(),
                config.getSampleRate(),
                config.getChannelConfig(),
                config.getAudioFormat(),
                bufferSize * 2,
                config.getMode());
            uninitialized = false;
            audioTrack.setPlaybackPositionUpdateListener(new AudioPositionListener(this));
        }
        Log2.debug("AudioPlayer", Text.create("bufferSize==").append(bufferSize).toString());
        config.getSampleRate();
    }

    private void onSegmentMarker(int markerPos, String taskId) {
        // Runs on the controller thread. A task missing from taskSizes, such as one already ended
        // or cleared by stop, is ignored, so a repeated marker ends nothing. Otherwise its frame
        // count is added to completedFrames, and the first remaining task in insertion order
        // becomes current and is announced.
        Log2.info("AudioPlayer", "onMarkerReached:" + taskId + " " + markerPos);
        Integer taskSize = taskSizes.get(taskId);
        if (taskSize == null) {
            return;
        }
        completedFrames += taskSize;
        listener.onTaskEnd(taskId, false);
        taskSizes.remove(taskId);
        String nextTask = null;
        if (taskSizes.size() > 0) {
            // Iterating the key view of a synchronized map needs a lock on the map itself, as
            // Collections.synchronizedMap requires.
            synchronized (taskSizes) {
                Iterator<String> iterator = taskSizes.keySet().iterator();
                currentTaskId = iterator.hasNext() ? iterator.next() : null;
            }
            nextTask = currentTaskId;
            listener.onTaskStart(nextTask);
        }
    }

    public void setCallback(PlayerCallback listener) {
        this.listener = listener;
        // An uninitialized player reports error 11399 at once, because the other methods return
        // without a word.
        if (uninitialized) {
            listener.onError("", 11399, "System AudioTrack error!");
        }
    }

    public void enqueueAudio(AudioSegment seg) {
        if (uninitialized) {
            return;
        }
        Log2.info("AudioPlayer",
            Text.create("Input audio data; ").append("current state:").append(audioTrack.getPlayState()).append(" taskId = ")
                .append(seg.getTaskId()).append(" len:").append(seg.getData().length).toString());
        needPlaying = true;
        // bufferedBytes is updated together with the offer, so it counts the bytes queued since
        // the last end event.
        synchronized (audioQueue) {
            audioQueue.offer(seg);
            bufferedBytes += seg.getData().length;
        }
        // The signal wakes a worker waiting on an empty queue; no run request is posted, so start2
        // must already have started the loop.
        lock.lock();
        try {
            dataAvailable.signal();
        } finally {
            lock.unlock();
        }

        audioQueue.size();
    }

    @Override
    public void onSegmentEvent(int event, String taskId, Bundle bundle) {
        if (uninitialized) {
            return;
        }
        switch (event) {
            case 0: // segment start
                Log2.info("AudioPlayer", taskId + " AudioSegment.START taskSample=" + taskSizes);
                // A start becomes current at once only when no segment has ended since the last
                // stop or no task is tracked; otherwise onSegmentMarker promotes it when the
                // previous task ends.
                if (segmentOffset == 0 || taskSizes.size() == 0) {
                    currentTaskId = taskId;
                    Log2.info("AudioPlayer", Text.create("Update playing taskId=").append(currentTaskId).toString());
                    listener.onTaskStart(currentTaskId);
                }
                // Reset segment sample size
                taskSizes.put(taskId, 0);
                break;
            case 1: // segment end
                // An end event for a task with no start event is ignored.
                if (!taskSizes.containsKey(taskId)) {
                    break;
                }
                // How many bytes of audio data is per sample
                int bps = audioConfig.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1;
                // Total bytes written divided by bps is the number of samples
                currentSegmentFrames = bufferedBytes / bps;
                // Count the audio size
                taskSizes.put(taskId, currentSegmentFrames);
                // Example: 32000 bytes of 16-bit audio give 16000 frames, which are stored for the
                // task and added to segmentOffset.
                segmentOffset += currentSegmentFrames;
                // A task that received no bytes gets its marker message posted here, after a 100
                // ms sleep on the calling thread, with the track's current head.
                if (bufferedBytes == 0 && Integer.valueOf(0).equals(taskSizes.get(taskId))) {
                    try {
                        Thread.sleep(100);
                        Bundle b = new Bundle();
                        b.putInt("position", audioTrack.getPlaybackHeadPosition());
                        b.putString("taskid", taskId);
                        handler.sendMessage(Message.obtain(handler, 1, b));
                    } catch (InterruptedException | IllegalStateException e) {
                        Log2.error("AudioPlayer", Text.create("Exception e = ").append(e.getMessage()).toString());
                    }
                }
                Log2.info("AudioPlayer", taskId + " AudioSegment.END taskSampleSize=" + taskSizes);
                // Starts the byte count for the next task.
                bufferedBytes = 0;
                Log2.info("AudioPlayer", taskId + " has [" + currentSegmentFrames + "] audio segment");
                break;
            case 2: // range start
                // The position is bufferedBytes halved plus the frames of ended segments; for
                // example, segmentOffset 16000 with 8000 bytes buffered gives 20000, which the
                // position listener compares with its adjusted head. The bundle needs rangeStart
                // and rangeEnd for that listener.
                Log2.info("AudioPlayer", "Pushing the RANGE_START event to a queue, result: "
                        + eventQueue.offer(new RangeEvent().setTaskId(taskId).setBundle(bundle)
                        .setPosition(bufferedBytes / 2 + segmentOffset)));
                break;
            default:
                break;
        }
    }

    /** Stops playback and releases the track, the effect and the controller thread. */
    public void destroy() {
        if (uninitialized) {
            return;
        }
        Log2.info("AudioPlayer",
            Text.create("Destroy play; ").append("current state:").append(audioTrack.getPlayState()).toString());
        // Set before stop, so getHandler returns null from here on.
        destroyed = true;
        stop();
        // Clearing needPlaying and signalling lets a waiting worker leave its loop and quit its
        // looper.
        needPlaying = false;
        lock.lock();
        try {
            dataAvailable.signal();
        } finally {
            lock.unlock();
        }
        // The worker thread ends by quitting its own looper; here only the track, the effect and
        // the controller thread are released.
        audioTrack.release();
        audioTrack.setPlaybackPositionUpdateListener(null);
        if (loudnessEnhancer != null) {
            loudnessEnhancer.setEnabled(false);
            loudnessEnhancer.release();
            loudnessEnhancer = null;
        }
        handlerThread.quit();
    }
}
