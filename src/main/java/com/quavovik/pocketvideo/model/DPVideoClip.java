/*
 * Models one source video clip on the timeline. It holds a file path, an optional edited copy,
 * duration and rotation read from the file, a trim window in milliseconds, and an audio volume.
 * create and readObject both go through loadMetadata, which reads metadata with
 * MediaMetadataRetriever and sample timing with MP4Parser. Icons and thumbnails are cached as PNG
 * files next to the video. Only the persistent fields are serialized, and everything transient is
 * rebuilt from disk when the clip is read back.
 */
package com.quavovik.pocketvideo.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.quavovik.pocketvideo.mp4.MP4Data;
import com.quavovik.pocketvideo.mp4.MP4Parser;
import com.quavovik.pocketvideo.util.DensityUtils;
import com.quavovik.pocketvideo.util.FileNameUtils;
import com.quavovik.pocketvideo.util.Logger;
import com.quavovik.pocketvideo.util.StreamStrings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class DPVideoClip implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface OnFileReadyListener {
        void onFileReady(String path);
    }

    /**
     * mVideoPath is the original recording. mEditVideoPath, when its file exists, is what plays
     * and carries no extra rotation.
     */
    private String mVideoPath = null;
    private String mEditVideoPath = null;

    /**
     * Stays null when parsing fails or returns nothing. The segment getters then fall back.
     */
    private transient MP4Data mp4Data;

    public boolean mIsYouTube = false;

    public transient Bitmap icon;
    public transient Bitmap thumbnail;

    /**
     * These values are already swapped for 90 and 270 degree rotations, so they describe the video
     * as it is displayed.
     */
    private transient int videoWidth;
    private transient int videoHeight;


    /**
     * mDuration, mStartTime and mEndTime are in milliseconds. The Us getters multiply them by
     * 1000.
     */
    public long mDuration;
    public int mRotation;

    public long mStartTime;
    public long mEndTime;

    public float mAudioVolume;

    /**
     * Instances come only from create or from deserialization, so loadMetadata has always run
     * first.
     */
    private DPVideoClip() {

    }

    /**
     * Returns null when the file is missing, its metadata cannot be read, or the duration is not
     * positive. Otherwise the trim covers the full clip at volume 1.
     */
    public static DPVideoClip create(String path, String editVideoPath) {
        DPVideoClip clip = new DPVideoClip();
        if (!clip.loadMetadata(path, editVideoPath)) {
            return null;
        }

        clip.resetTimes();
        return clip;
    }

    /**
     * Runs on a new thread and copies a prebuilt asset into the project folder. For example,
     * seconds 5 reads "blank_1080p_5s.mp4". The listener runs on that worker thread and gets the
     * new path, or null if writing fails.
     */
    public static void createBlankClip(final int seconds, final OnFileReadyListener listener) {
        new Thread(new Runnable() {
            public void run() {
                File dir = ProjectManager.getCurrentProjectDir();

                String fileName = "blank_1080p_" + seconds + "s.mp4";
                byte[] bytes = DensityUtils.readAsset(fileName);

                File newFile = new File(dir, "rec-" + DensityUtils.generateId() + ".mp4");

                try {
                    FileOutputStream fos = new FileOutputStream(newFile);
                    fos.write(bytes);
                    fos.close();
                }
                catch (java.io.IOException e) {
                    listener.onFileReady(null);
                    return;
                }


                listener.onFileReady(newFile.getAbsolutePath());
            }
        }).start();
    }

    /**
     * Writes the bitmap as PNG. A null bitmap is skipped, and write errors are only logged.
     */
    private void saveThumbnail(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return;
        }

        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(file), 1024);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
        } catch (IOException e) {
            Logger.errorWithThrowable(this, "Failed to save video clip thumbnail file", e);
        }
    }

    /**
     * Also used after deserialization, so it rebuilds all transient state as well as the duration
     * and rotation.
     */
    private boolean loadMetadata(String path, String editVideoPath) {
        this.mVideoPath = path;
        this.mEditVideoPath = editVideoPath;

        File file = new File(this.mVideoPath);
        if (!file.exists()) {
            return false;
        }

        // Bitmaps are loaded, or generated and saved, before any metadata check, so they exist
        // even when this method later returns false.
        loadThumbnail();
        loadIcon();

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(mVideoPath);
        } catch (IllegalArgumentException e) {
            Logger.errorWithThrowable(this, "video meta data retrieve failed", e);
            return false;
        } catch (RuntimeException e) {
            return false;
        }

        String mWidth = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String mHeight = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String mDurationString = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String mRotationString = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // release may declare IOException, and the strings have already been extracted, so a
        // failure here is ignored.
        try { metaRetriever.release(); } catch (IOException ignored) { }

        // A missing metadata key gives null, so parsing throws NumberFormatException and the clip
        // is rejected.
        try {
            this.videoWidth = Integer.parseInt(mWidth);
            this.videoHeight = Integer.parseInt(mHeight);
            this.mDuration = Long.parseLong(mDurationString);
            this.mRotation = Integer.parseInt(mRotationString);
        } catch (NumberFormatException e) {
            Logger.errorWithThrowable(this, "video meta data retrieve failed", e);
            return false;
        }

        // Makes the angle positive; for example, -90 becomes 270.
        if (mRotation < 0) {
            mRotation += 360;
        }

        // Swap width and height for portrait rotations
        if (mRotation == 90 || mRotation == 270) {
            int w = this.videoWidth;
            this.videoWidth = this.videoHeight;
            this.videoHeight = w;
        }

        // Create an mp4parser to read the video info
        MP4Parser parser = new MP4Parser();

        // When the MP4 has a full sample, its duration replaces the retriever's value. A parse
        // failure only logs and keeps the retriever value.
        try {
            mp4Data = parser.parse(file);
            if (mp4Data != null) {
                MP4Data.Sample sample = mp4Data.getFullSample();
                if (sample != null)
                    this.mDuration = sample.getDuration();
            }
        } catch (IOException e) {
            Logger.error(this, "failed to retrieve mp4 data");
            mp4Data = null;
        }


        return this.mDuration > 0;
    }

    private void resetTimes() {
        mStartTime = 0;
        mEndTime = mDuration;
        mAudioVolume = 1;
    }

    /**
     * Adds "_thumb.png" to the path returned by FileNameUtils.removeExtension, so the cache file
     * sits next to the video.
     */
    private String getThumbnailPath() {
        String fileName = FileNameUtils.removeExtension(mVideoPath);
        return fileName + "_thumb.png";
    }

    private String getIconPath() {
        String fileName = FileNameUtils.removeExtension(mVideoPath);
        return fileName + "_icon.png";
    }

    /**
     * Uses the cached PNG if it decodes. Otherwise it generates an icon from the video and writes
     * it to that same path for later calls.
     */
    private void loadIcon() {
        String fileName = getIconPath();
        File file = new File(fileName);
        if (file.exists()) {
            icon = BitmapFactory.decodeFile(fileName);
        }

        if (icon == null) {
            icon = DensityUtils.createVideoIcon(mVideoPath);
            saveThumbnail(icon, file);
        }
    }

    private void loadThumbnail() {
        String fileName = getThumbnailPath();
        File file = new File(fileName);
        if (file.exists()) {
            thumbnail = BitmapFactory.decodeFile(fileName);
        }

        if (thumbnail == null) {
            thumbnail = DensityUtils.createVideoThumbnail(mVideoPath);
            saveThumbnail(thumbnail, file);
        }
    }

    /**
     * Fields added in versions 2, 3 and 4 are read only when present. loadMetadata then reads
     * duration and rotation from the file again and ignores its own result, while the saved trim
     * times are kept.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        final int version = in.readInt();
        mVideoPath = StreamStrings.readNullableString(in);
        mDuration = in.readLong();
        mRotation = (version >= 2) ? in.readInt() : 0;
        mStartTime = in.readLong();
        mEndTime = in.readLong();
        mAudioVolume = in.readFloat();
        if (version >= 3) {
            mEditVideoPath = StreamStrings.readNullableString(in);
        }
        if (version >= 4) {
            this.mIsYouTube = in.readBoolean();
        }

        loadMetadata(mVideoPath, mEditVideoPath);
    }

    /**
     * Writes version 4. The field order must match readObject.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        final int VERSION = 4;
        out.writeInt(VERSION);
        StreamStrings.writeNullableString(out, mVideoPath);
        out.writeLong(mDuration);
        out.writeInt(mRotation);

        out.writeLong(mStartTime);
        out.writeLong(mEndTime);
        out.writeFloat(mAudioVolume);
        StreamStrings.writeNullableString(out, mEditVideoPath);
        out.writeBoolean(mIsYouTube);
    }

    /**
     * The edited file is used only while it still exists on disk; otherwise the original plays.
     */
    public String getPlaybackPath() {
        if (mEditVideoPath != null && (new File(mEditVideoPath).exists())) {
            return mEditVideoPath;
        }
        return mVideoPath;
    }

    /**
     * start and end are fractions of the duration. For example, a duration of 10000 ms with 0.25
     * and 0.75 gives 2500 and 7500.
     */
    public void setTrim(float start, float end) {
        mStartTime = (long)(mDuration * start);
        mEndTime = (long)(mDuration * end);
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    /**
     * Returns the stored rotation only when there is no usable edited file.
     */
    public int getEffectiveRotation() {
        if (mEditVideoPath == null || !(new File(mEditVideoPath).exists())) {
            return mRotation;
        }

        // The edited video file needs no extra rotation
        return 0;
    }

    public int getRotation() {
        return mRotation;
    }

    public boolean fileExists() {
        File file = new File(mVideoPath);
        return file.exists();
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * A negative start counts as 0 and a negative end counts as the full duration. For example,
     * start 2000 and end 7500 gives 5500.
     */
    public long getTrimmedDuration() {
        long start = (mStartTime >= 0) ? mStartTime : 0;
        long end = (mEndTime >= 0) ? mEndTime : mDuration;
        return end - start;
    }

    /**
     * -1 means no start trim; otherwise milliseconds are converted to microseconds.
     */
    public long getStartTimeUs() {
        if (mStartTime == 0) {
            return -1;
        }

        return mStartTime * 1000;
    }

    /**
     * -1 means the clip plays to its natural end.
     */
    public long getEndTimeUs() {
        if (mEndTime == mDuration) {
            return -1;
        }

        return mEndTime * 1000;
    }

    /**
     * The ratio is height over width after the rotation swap. For example, 1080x1920 gives about
     * 1.78.
     */
    public float getAspectRatio() {
        return (float)videoHeight/(float)videoWidth;
    }

    /**
     * Returns null when no MP4 data was parsed.
     */
    public MP4Data.Sample[] getSegments() {
        if (mp4Data != null) {
            return mp4Data.getSamples();
        }
        return null;
    }

    /**
     * Without MP4 data, a single sample is built from mDuration and 0.
     */
    public MP4Data.Sample getFullSegment() {
        if (mp4Data != null) {
            return mp4Data.getFullSample();
        }
        return new MP4Data.Sample(mDuration, 0L);
    }
}
