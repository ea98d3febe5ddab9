/*
 * Holds one scene of a movie: a video clip plus optional music, voice over, sticker decoration,
 * filter index and thumbnail, identified by a generated scene ID. Custom serialization writes a
 * version number and then the fields in a fixed order, and reading follows that same order while
 * skipping fields that older versions lack. The thumbnail is carried through the stream as PNG
 * bytes. copy() shares the clip objects but duplicates the decoration, while release() frees the
 * stickers and drops the decoration.
 */
package com.quavovik.pocketvideo.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quavovik.pocketvideo.sticker.DPDecoration;
import com.quavovik.pocketvideo.sticker.DPPostedSticker;
import com.quavovik.pocketvideo.sticker.DPSticker;
import com.quavovik.pocketvideo.util.DensityUtils;
import com.quavovik.pocketvideo.util.StreamStrings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DPMovieScene implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mSceneID;
    public DPVideoClip mVideo;
    public DPMusicClip mMusic;
    public DPVoiceOver mVoiceOver;
    public DPDecoration mDecoration;
    public int mFilter;

    /**
     * Optional custom thumbnail; when it is null, getThumbnail falls back to the video clip's
     * icon.
     */
    private Bitmap mThumbImage;

    // Private constructor for use with "copy()"
    private DPMovieScene() { }

    /**
     * A new scene starts with no music or voice over, filter 0, an empty decoration and a freshly
     * generated ID.
     */
    public DPMovieScene(DPVideoClip video) {
        mVideo = video;
        mMusic = null;
        mFilter = 0;
        mDecoration = new DPDecoration();

        mSceneID = DensityUtils.generateId();
    }

    /**
     * Carries the thumbnail through the object stream as compressed image bytes instead of as a
     * bitmap.
     */
    protected class BitmapDataObject implements Serializable {
        private static final long serialVersionUID = 111696345129311948L;
        public byte[] imageByteArray;
    }

    // serialization
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Version 1 streams end after the filter, version 2 adds the thumbnail and version 3 adds
        // the voice over; fields must be read in exactly the order writeObject wrote them.
        int version = ois.readInt();

        mSceneID = StreamStrings.readNullableString(ois);
        mVideo = (DPVideoClip) ois.readObject();
        mMusic = (DPMusicClip) ois.readObject();
        mDecoration = (DPDecoration) ois.readObject();
        mFilter = ois.readInt();

        if (version >= 2) {
            BitmapDataObject bitmapDataObject = (BitmapDataObject) ois.readObject();
            // A null object means the scene was saved without a custom thumbnail, which leaves
            // mThumbImage null.
            if (bitmapDataObject != null) {
                mThumbImage = BitmapFactory.decodeByteArray(bitmapDataObject.imageByteArray, 0,
                        bitmapDataObject.imageByteArray.length);
            }
        }
        if (version >= 3) {
            mVoiceOver = (DPVoiceOver) ois.readObject();
        }

        // A missing scene ID gets a fresh one
        if (mSceneID == null || mSceneID.length() == 0) {
            mSceneID = DensityUtils.generateId();
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Always writes version 3, so every field below is present; adding or reordering fields
        // means raising this number and adding a matching branch in readObject.
        oos.writeInt(3);

        StreamStrings.writeNullableString(oos, mSceneID);
        oos.writeObject(mVideo);
        oos.writeObject(mMusic);
        oos.writeObject(mDecoration);
        oos.writeInt(mFilter);

        // version 2: writes/reads the thumbnail
        if (mThumbImage != null) {
            ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
            mThumbImage.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream);
            BitmapDataObject bitmapDataObject = new BitmapDataObject();
            bitmapDataObject.imageByteArray = bitmapStream.toByteArray();
            oos.writeObject(bitmapDataObject);
        } else {
            // Writing null keeps the slot, so readObject still finds the voice over at the
            // expected position.
            oos.writeObject(null);
        }

        // version 3: writes/reads the voice over
        oos.writeObject(mVoiceOver);
    }

    public DPPostedSticker postSticker(DPSticker sticker) {
        return mDecoration.addSticker(sticker);
    }

    public void setFilter(int filterIndex) {
        this.mFilter = filterIndex;
    }

    public void setThumbImage(Bitmap thumbImage) {
        // The previous bitmap is recycled here, so nothing else may keep drawing it after it is
        // replaced.
        if (mThumbImage != null) {
            mThumbImage.recycle();
        }
        mThumbImage = thumbImage;
    }

    public void setVoiceOver(DPVoiceOver voiceOver) {
        mVoiceOver = voiceOver;
    }

    public boolean hasValidVideo() {
        if (mVideo == null)
            return false;
        return mVideo.fileExists();
    }

    /**
     * Returns false when the other scene is null or has no music, or when this scene has no music;
     * otherwise the clip IDs decide.
     */
    public boolean hasSameMusic(DPMovieScene scene) {
        if (scene == null)
            return false;
        if (scene.getMusic() == null)
            return false;
        return isSameMusic(scene.getMusic());
    }

    public boolean isSameMusic(DPMusicClip music) {
        if (mMusic == null)
            return false;
        return (mMusic.isSameClip(music));
    }

    public Bitmap getThumbnail() {
        if (mThumbImage != null)
            return mThumbImage;
        return getVideoThumbnail();
    }

    public DPPostedSticker findPostedSticker(DPSticker sticker) {
        // Delegates to the decoration's replaceFullScreenSticker and returns whatever posted
        // sticker it gives back.
        return (mDecoration.replaceFullScreenSticker(sticker));
    }

    public Bitmap getVideoThumbnail() {
        return mVideo.icon;
    }

    public DPVideoClip getVideo() {
        return mVideo;
    }

    public DPMusicClip getMusic() {
        return mMusic;
    }

    public void removeMusic() {
        mMusic = null;
    }

    public DPDecoration getDecoration() {
        return mDecoration;
    }

    public boolean hasMusic() {
        return mMusic != null;
    }

    public int getFilter() {
        return mFilter;
    }

    public long getDurationMillis() {
        // Scales the clip duration by 1000, e.g. 12 becomes 12000.
        return mVideo.getDuration() * 1000L;
    }

    public long getDuration() {
        return mVideo.getDuration();
    }

    public long getStartTime() {
        // Returns the video's trimmed duration, which DPMusicClip.attachToScene adds to the music
        // offset.
        return mVideo.getTrimmedDuration();
    }

    public void release() {
        // The null check makes a second call do nothing.
        if (mDecoration != null) {
            mDecoration.releaseStickers();
            mDecoration = null;
        }
    }

    public DPMovieScene copy() {
        // Video, music and voice over are shared with the original and the decoration is
        // duplicated; the thumbnail stays null, so the copy shows the video icon.
        DPMovieScene newCopy = new DPMovieScene();

        newCopy.mSceneID = mSceneID;
        newCopy.mVideo = mVideo;
        newCopy.mMusic = mMusic;
        newCopy.mVoiceOver = mVoiceOver;
        newCopy.mDecoration = mDecoration.copy();
        newCopy.mFilter = mFilter;

        return newCopy;
    }

}
