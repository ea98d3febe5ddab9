/*
 * Describes a music track placed in a movie: its song info, file path, duration, start point and
 * volume, plus a generated clip ID that tells clips apart. Both construction from song info and
 * deserialization read the track duration from the media file through MediaMetadataRetriever. The
 * start point can be set or read as a fraction of the duration. sceneOffset tracks where playback
 * stands when music continues across scenes; it and cachedFile are transient and never saved.
 */
package com.quavovik.pocketvideo.model;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.quavovik.pocketvideo.util.DensityUtils;
import com.quavovik.pocketvideo.util.StreamStrings;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A representation of a music clip that can be added to the movie.
 */
public class DPMusicClip implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mClipID;
    public long mStartTime;
    public long mDuration;
    public float mAudioVolume;
    public DPSongInfo mSongInfo;

    public transient long sceneOffset;
    public transient File cachedFile;
    public String mFilePath;

    // Copy constructor
    public DPMusicClip(DPMusicClip clip) {
        mClipID = clip.mClipID;
        mStartTime = clip.mStartTime;
        mDuration = clip.mDuration;
        mSongInfo = clip.mSongInfo;
        mAudioVolume = clip.mAudioVolume;
        mFilePath = clip.mFilePath;
        cachedFile = clip.cachedFile;
    }

    public DPMusicClip(DPSongInfo songInfo) {
        initFromSongInfo(songInfo);
        mStartTime = 0;
        mAudioVolume = 0.3f;

        mClipID = DensityUtils.generateId();
    }

    private void initFromSongInfo(DPSongInfo songInfo) {
        mSongInfo = songInfo;
        mFilePath = songInfo.localFilePath;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(mFilePath);
        String trackDuration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The duration metadata is a millisecond string; without it the duration becomes 1, so
        // getStartFraction never divides by zero.
        mDuration = (trackDuration != null) ? Long.parseLong(trackDuration) : 1; // fallback to 1 millisecond
    }

    // serialization
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // The version number is read and ignored, since writeObject only writes version 1.
        ois.readInt();
        mClipID = StreamStrings.readNullableString(ois);
        mStartTime = ois.readLong();
        mDuration = ois.readLong();
        mSongInfo = (DPSongInfo) ois.readObject();
        mAudioVolume = ois.readFloat();
        mFilePath = StreamStrings.readNullableString(ois);

        // Re-reads the media file, replacing the stored file path and duration with the ones taken
        // from the song info.
        initFromSongInfo(mSongInfo);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeInt(1);
        StreamStrings.writeNullableString(oos, mClipID);
        oos.writeLong(mStartTime);
        oos.writeLong(mDuration);
        oos.writeObject(mSongInfo);
        oos.writeFloat(mAudioVolume);
        StreamStrings.writeNullableString(oos, mFilePath);
    }

    public void resetOffset() {
        sceneOffset = mStartTime;
    }

    public void setStartFraction(float fraction) {
        // For example, a duration of 200000 and a fraction of 0.25 give a start time of 50000.
        mStartTime = (long) ((double) mDuration * fraction);
    }

    public void attachToScene(DPMovieScene movieScene) {
        DPMusicClip sourceMusic = movieScene.getMusic();
        mAudioVolume = sourceMusic.mAudioVolume;
        mStartTime = sourceMusic.mStartTime;
        // Continues the given scene's music by taking its volume and start point and advancing the
        // offset past that scene's trimmed duration, e.g. 1000 plus 5000 gives 6000.
        sceneOffset = sourceMusic.sceneOffset + movieScene.getStartTime();
    }

    public boolean isSameClip(DPMusicClip music) {
        // Compares clip IDs only, so copies made with the copy constructor count as the same clip.
        return (mClipID.compareTo(music.mClipID) == 0);
    }

    public float getStartFraction() {
        return (float) ((double) mStartTime / mDuration);
    }

    public String getSongTitle() {
        if (TextUtils.isEmpty(mSongInfo.title)) return "";
        return mSongInfo.title;
    }

    public String getArtistName() {
        if (TextUtils.isEmpty(mSongInfo.artistName)) return "";
        return mSongInfo.artistName;
    }

}
