/*
 * Describes a recorded voice-over track. It stores the file path, a duration measured with
 * MediaPlayer, a trim range in milliseconds, a volume and two cue rates. load checks that the file
 * exists and re-measures the duration; it runs both on construction and after deserialization. The
 * binary layout is versioned, and version 2 added the cue rates.
 */
package com.quavovik.pocketvideo.model;

import android.media.MediaPlayer;

import com.quavovik.pocketvideo.util.Logger;
import com.quavovik.pocketvideo.util.StreamStrings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DPVoiceOver implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mPath;
    private long mDuration = 0;

    private long mStartTime = 0;
    private long mEndTime = 0;
    private float mVolume = 1.0f;
    private float mStartCueRate = 0.0f;
    private float mEndCueRate = 0.0f;

    /**
     * Fails fast with FileNotFoundException when the path does not exist.
     */
    public DPVoiceOver(String path) throws FileNotFoundException {
        load(path);
    }

    private void load(String path) throws FileNotFoundException {
        this.mPath = path;

        if (!new File(mPath).exists()) {
            throw new FileNotFoundException("File Not Found");
        }


        System.gc();
        MediaPlayer mediaPlayer = new MediaPlayer();

        // prepare runs synchronously, so getDuration returns milliseconds here. On IOException the
        // error is logged and the duration and end keep their previous values.
        try {
            mediaPlayer.setDataSource(mPath);
            mediaPlayer.prepare();
            this.mDuration = mediaPlayer.getDuration();
            // After a successful measurement the end is reset to the full length.
            this.mEndTime = mDuration;
            mediaPlayer.release();
        } catch (IOException e) {
            Logger.errorWithThrowable(this, "IOException", e);
            return;
        }
    }

    /**
     * After the fields are read, load runs again: it resets mEndTime to the measured duration and
     * throws FileNotFoundException if the file has gone.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        final int version = in.readInt();

        this.mPath = StreamStrings.readNullableString(in);
        this.mDuration = in.readLong();
        this.mStartTime = in.readLong();
        this.mEndTime = in.readLong();
        this.mVolume = in.readFloat();
        if (version >= 2) {
            this.mStartCueRate = in.readFloat();
            this.mEndCueRate = in.readFloat();
        }
        load(this.mPath);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        final int VERSION = 2;
        out.writeInt(VERSION);
        StreamStrings.writeNullableString(out, mPath);
        out.writeLong(mDuration);
        out.writeLong(mStartTime);
        out.writeLong(mEndTime);
        out.writeFloat(mVolume);
        out.writeFloat(mStartCueRate);
        out.writeFloat(mEndCueRate);
    }

    public String getPath() {
        return this.mPath;
    }

    public void setVolume(float volume) {
        this.mVolume = volume;
    }

    /**
     * Values are in milliseconds.
     */
    public void setTrimRange(long start, long end) {
        this.mStartTime = start;
        this.mEndTime = end;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getStartTimeUs() {
        return mStartTime * 1000;
    }

    /**
     * The end is computed from the start plus the full duration, not from mEndTime. For example, a
     * start of 2000 and a duration of 10000 give 12,000,000 microseconds.
     */
    public long getEndTimeUs() {
        return (mStartTime + mDuration) * 1000;
    }

    public float getVolume() {
        return mVolume;
    }
}
