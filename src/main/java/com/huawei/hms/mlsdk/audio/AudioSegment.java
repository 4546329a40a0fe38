/*
 * Carries one chunk of audio bytes with its task ID, a boundary marker, and sequence, offset,
 * count and flag values, built through the nested Builder. setData copies the array passed in and
 * getData returns a copy, so the segment's bytes cannot be changed through arrays a caller holds.
 * The exception is copyFrom, which makes two segments share one array.
 */
package com.huawei.hms.mlsdk.audio;

public class AudioSegment {
    private String taskId;

    private byte[] data;

    /**
     * The values 1 and -1 are boundaries, and -1 is also the end; any other value is neither.
     */
    private int marker;

    private boolean muted;

    private int frameCount;

    private int byteCount;

    private int sequence;

    private int offset;

    private boolean last;

    private boolean terminal;

    private boolean reset;

    /**
     * Package-private, so code outside the package builds segments through Builder.
     */
    AudioSegment(
        String taskId,
        byte[] data,
        int sequence,
        boolean reset,
        int marker,
        boolean muted,
        int frameCount,
        int byteCount,
        int offset,
        boolean last,
        boolean terminal) {
        this.taskId = taskId;
        this.data = data;
        this.sequence = sequence;
        this.reset = reset;
        this.marker = marker;
        this.muted = muted;
        this.frameCount = frameCount;
        this.byteCount = byteCount;
        this.offset = offset;
        this.last = last;
        this.terminal = terminal;
    }

    public boolean isTerminal() {
        return terminal;
    }

    public int getSequence() {
        return sequence;
    }

    public int getOffset() {
        return offset;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getByteCount() {
        return byteCount;
    }

    /**
     * Returns a new copy on each call, so AudioPlayer's worker reads its own array; throws
     * NullPointerException if the segment was built without data.
     */
    public byte[] getData() {
        return data.clone();
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean isBoundary() {
        return marker == 1 || marker == -1;
    }

    public boolean isEnd() {
        return marker == -1;
    }

    public boolean isReset() {
        return reset;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isLast() {
        return last;
    }

    /**
     * Unset fields stay null, 0 or false, so a segment built without setMarker is not a boundary.
     */
    public static class Builder {
        private String taskId;

        private int marker;

        private boolean muted;

        private byte[] data;

        private int byteCount;

        private int frameCount;

        private int sequence;

        private boolean reset;

        private boolean last;

        private boolean terminal;

        private int offset;

        public Builder setTaskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder setMarker(int marker) {
            this.marker = marker;
            return this;
        }

        public Builder setOffset(int offset) {
            this.offset = offset;
            return this;
        }

        public Builder setMuted(boolean muted) {
            this.muted = muted;
            return this;
        }

        public Builder setFrameCount(int frameCount) {
            this.frameCount = frameCount;
            return this;
        }

        public Builder setData(byte[] data) {
            // Copies the caller's array; a null array throws NullPointerException here.
            this.data = data.clone();
            return this;
        }

        public Builder setLast(boolean last) {
            this.last = last;
            return this;
        }

        public Builder setTerminal(boolean terminal) {
            this.terminal = terminal;
            return this;
        }

        public Builder setByteCount(int byteCount) {
            this.byteCount = byteCount;
            return this;
        }

        public Builder setSequence(int sequence) {
            this.sequence = sequence;
            return this;
        }

        public Builder setReset(boolean reset) {
            this.reset = reset;
            return this;
        }

        /**
         * Shares the source's array, while setData copies. The two counts are copied as they are,
         * so copyFrom then build keeps the source's frame and byte counts.
         */
        public Builder copyFrom(AudioSegment other) {
            taskId = other.taskId;
            data = other.data;
            sequence = other.sequence;
            reset = other.reset;
            marker = other.marker;
            muted = other.muted;
            byteCount = other.byteCount;
            frameCount = other.frameCount;
            offset = other.offset;
            last = other.last;
            terminal = other.terminal;

            return this;
        }

        /**
         * Each call makes a new segment from the current fields, so one builder can make several,
         * and after copyFrom they all share the source's data array.
         */
        public AudioSegment build() {
            return new AudioSegment(
                taskId, data, sequence, reset, marker, muted, frameCount, byteCount, offset, last, terminal);
        }
    }
}
