/*
 * Wraps MediaExtractor around one track of a media file. setDataSource opens the file and selects
 * the first track whose MIME type starts with "video/" or "audio/". The other methods read
 * samples, report times and seek on that track. It must be opened successfully before any other
 * call, since they use the extractor directly.
 */
package com.quavovik.pocketvideo.movie;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.quavovik.pocketvideo.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MovieTrackExtractor {
    public enum Type {
        VIDEO,
        AUDIO
    };
    private MediaExtractor extractor;
    private int trackIndex;

    /**
     * On failure the extractor is released and set to null, so no further calls may follow a false
     * result.
     */
    private boolean selectTrackOfType(Type type) {
        String mimePrefix = (type == Type.VIDEO) ? "video/" : "audio/";
        trackIndex = findTrackIndex(extractor, mimePrefix);
        if(trackIndex < 0) {
            //TODO error handling
            Logger.debug(this, "specified track found in extractor");
            release();
            return false;
        }
        extractor.selectTrack(trackIndex);
        return true;
    }

    /**
     * Returns the first matching track index, or -1 when no track matches.
     */
    public int findTrackIndex(MediaExtractor extractor, String mimePrefix) {
        int trackCount = extractor.getTrackCount();
        for(int index = 0; index < trackCount; ++index) {
            MediaFormat format = extractor.getTrackFormat(index);
            String mimeType = format.getString(MediaFormat.KEY_MIME);
            if(mimeType.startsWith(mimePrefix)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Exceptions become a size of 0 instead of propagating; a negative size from MediaExtractor,
     * meaning no more samples, passes through unchanged.
     */
    public int readSampleData(ByteBuffer buffer, int offset) {
        int sampleSize;
        try {
            sampleSize = extractor.readSampleData(buffer, offset);
        } catch (Exception e) {
            Logger.errorWithThrowable(this, "Illegal Argument Exception", e);
            sampleSize = 0;
        }
        return sampleSize;
    }

    public MediaFormat getTrackFormat() {
        return extractor.getTrackFormat(trackIndex);
    }

    public void seekTo(final long timeUs) {
        // Moves to the sync sample at or before timeUs, so reading may resume slightly earlier
        // than requested.
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    /**
     * The null map passes no request headers; a failed open logs, releases and returns false.
     */
    public boolean setDataSource(String path, Type type) {
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path, null);
        } catch (IOException e) {
            Logger.errorWithThrowable(this, "movie extractor setup failed.", e);
            release();
            return false;
        }
        return selectTrackOfType(type);
    }

    /**
     * Safe to call repeatedly, since the extractor is nulled after release.
     */
    public void release() {
        if(extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    public long getSampleTime() {
        return extractor.getSampleTime();
    }

    public void advance() {
        extractor.advance();
    }

    public void seekToStart() {
        // Seeks to time 0 using the closest sync sample.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }
}
