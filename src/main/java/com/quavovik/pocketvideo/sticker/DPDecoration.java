/*
 * Keeps the ordered list of stickers placed on a video and handles adding, removing, reordering,
 * hit-testing, timing, copying and drawing them. New stickers go to index 0. Drawing walks from
 * the end down to index 0, so the newest sticker is drawn last, and hit-testing favours the lowest
 * index. Most methods lock on the decoration itself, which serializes list changes and draws that
 * go through them. Text edits change a sticker's DPTextInfo, then build a new DPSticker from it
 * and hand it to the matching posted sticker.
 */
package com.quavovik.pocketvideo.sticker;

import android.graphics.PointF;

import com.quavovik.pocketvideo.model.DPTextInfo;

import jp.narr.gpuimage.GPUImage;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class DPDecoration implements Serializable {

    private static final long serialVersionUID = 1;

    /**
     * Index 0 holds the most recently added sticker, which is drawn last and so appears on top.
     */
    private ArrayList<DPPostedSticker> mPostedStickers;

    private void updateSticker(DPTextInfo textInfo, DPPostedSticker postedSticker) {
        updateStickerInfo(postedSticker, textInfo);
    }

    /**
     * Returns the first sticker whose image was marked full screen, or null if there is none; it
     * is called without taking the lock.
     */
    private DPPostedSticker findFullScreenSticker() {

        DPPostedSticker result = null;

        for (DPPostedSticker postedSticker : mPostedStickers) {
            if (postedSticker.mSticker.mFullScreenOrg) {
                result = postedSticker;
                break;
            }
        }
        return result;
    }

    private void readObject(java.io.ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        // Must mirror writeObject: a version int, then the whole list.
        stream.readInt(); // Class version
        mPostedStickers = (ArrayList<DPPostedSticker>)stream.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
        stream.writeInt(1); // Class version
        stream.writeObject(mPostedStickers);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Public

    public DPDecoration() {
        mPostedStickers = new ArrayList<DPPostedSticker>();
    }

    /**
     * Indices past the end yield 1, while a negative index still throws from ArrayList.get.
     */
    public float getStickerRatio(int i, boolean useWithFace) {
        synchronized (this) {
            if (i >= mPostedStickers.size()) {
                return 1;
            }
            return mPostedStickers.get(i).getAlpha(useWithFace);
        }
    }

    public int getStickerCount() {
        synchronized (this) {
            return mPostedStickers.size();
        }
    }

    public DPPostedSticker findStickerAt(PointF pointInPreview) {
        synchronized (this) {
            DPPostedSticker result = null;

            // The loop walks downward and overwrites result, so the last match wins, which is the
            // lowest index. Example: if stickers 2 and 0 both contain the point, 2 is found first
            // and then replaced by 0. Full-screen stickers never match.
            for (int i = mPostedStickers.size() - 1; i >= 0; i--) {
                DPPostedSticker testSticker = mPostedStickers.get(i);

                if (testSticker.containsPoint(pointInPreview)) {
                    if (!testSticker.isFullScreen()) {
                        result = testSticker;
                    }
                }
            }

            return result;
        }

    }

    public DPPostedSticker addTextSticker(DPTextInfo textInfo) {
        DPSticker sticker = new DPSticker(textInfo);
        DPPostedSticker postedSticker = new DPPostedSticker(sticker);

        synchronized (this) {

            mPostedStickers.add(0, postedSticker);
        }

        return postedSticker;
    }

    public DPPostedSticker addSticker(DPSticker sticker) {
        DPPostedSticker postedSticker;
        postedSticker = new DPPostedSticker(sticker);
        synchronized (this) {

            mPostedStickers.add(0, postedSticker);
        }

        return postedSticker;
    }

    public void replaceSticker(int idx1, int idx2) {
        synchronized (this) {
            // Collections.swap throws IndexOutOfBoundsException if either index is out of range.
            Collections.swap(mPostedStickers, idx1, idx2);
        }
    }

    public void drawAllStickers(int textureId, int targetId, float ratioOrg, GPUImage image) {
        synchronized (this) {
            // Drawn from the last index down, so index 0 ends on top. Stickers whose
            // isCurrentRender is false are skipped.
            for (int i = mPostedStickers.size() - 1; i >= 0; i--) {
                DPPostedSticker postedSticker = mPostedStickers.get(i);

                if (postedSticker.isCurrentRender()) {
                    postedSticker.drawNormal(textureId, targetId, ratioOrg, image);
                }
            }
        }
    }

    public void drawSticker(int postedIdx, int textureId, int targetId, float ratioOrg) {
        synchronized (this) {
            // An out-of-range index draws nothing.
            if (postedIdx >= mPostedStickers.size()) {
                return;
            }

            DPPostedSticker sticker = mPostedStickers.get(postedIdx);
            sticker.draw(textureId, targetId, ratioOrg);
        }
    }

    /**
     * The color is written into the sticker's own text info before the lookup, so it stays changed
     * even if the sticker is no longer in the list.
     */
    public void setStickerStart(int startColor, DPPostedSticker postedSticker) {
        DPTextInfo textInfo = postedSticker.getTextInfo();
        textInfo.setTextColor(startColor);
        updateSticker(textInfo, postedSticker);
    }


    public void updateTime(long cmTime, long cmDuration) {
        synchronized (this) {
            for (DPPostedSticker postedSticker : mPostedStickers) {
                postedSticker.updateFrame(cmTime, cmDuration);
            }
        }
    }

    public void insertSticker(DPPostedSticker sticker) {
        synchronized (this) {
            mPostedStickers.add(0, sticker);
        }

    }

    public void setStickerTimeRange(DPPostedSticker postedSticker, float beginRatio, float endRatio) {
        synchronized (this) {
            postedSticker.mRelativeTimeRange.setRange(beginRatio, endRatio);
        }
    }

    /**
     * Matches by equals, and a sticker not in the list is ignored. A fresh DPSticker is built from
     * textInfo each time, and the posted sticker decides which layer it replaces.
     */
    public void updateStickerInfo(DPPostedSticker sticker, DPTextInfo textInfo) {
        int index = -1;
        for (int i = 0; i < mPostedStickers.size(); i++) {
            DPPostedSticker postedSticker = mPostedStickers.get(i);
            if (postedSticker.equals(sticker)) {
                index = i;
                break;
            }
        }

        if (index < 0) {
            return;
        }

        DPSticker newSticker = new DPSticker(textInfo);

        synchronized (this) {
            mPostedStickers.get(index).setSticker(newSticker);
        }
    }

    public DPPostedSticker replaceFullScreenSticker(DPSticker sticker) {
        // Removes the first full-screen sticker, if any (removeSticker ignores null), and then
        // puts the new one at the front.
        DPPostedSticker oldFullScreen = findFullScreenSticker();
        removeSticker(oldFullScreen);

        DPPostedSticker postedSticker;
        postedSticker = new DPPostedSticker(sticker);
        synchronized (this) {

            mPostedStickers.add(0, postedSticker);
        }

        return postedSticker;
    }

    public void releaseStickers() {
        // Releases every sticker but leaves them all in the list.
        for (DPPostedSticker postedSticker : mPostedStickers) {
            postedSticker.release();
        }
    }

    public void setStickerEnd(int endColor, DPPostedSticker postedSticker) {
        DPTextInfo textInfo = postedSticker.getTextInfo();
        textInfo.setBgColor(endColor);
        updateSticker(textInfo, postedSticker);
    }

    public void removeSticker(DPPostedSticker sticker) {
        synchronized (this) {
            if (sticker != null) {
                mPostedStickers.remove(sticker);
                // The sticker is released even when it was not in the list.
                sticker.release();
            }
        }
    }

    public ArrayList<DPPostedSticker> getPostedStickers() {
        // Returns the list itself, not a copy.
        return mPostedStickers;
    }

    public void setMotionType(int type, DPPostedSticker postedSticker) {
        DPTextInfo textInfo = postedSticker.getTextInfo();
        textInfo.motionType = type;

        updateSticker(textInfo, postedSticker);
    }

    public void commitSticker(DPPostedSticker sticker) {
        synchronized (this) {
            if (sticker != null) {
                // A null sticker is ignored.
                sticker.toggleFaceTracking();
            }
        }
    }

    /**
     * Each sticker is copied through its own copy method, and the order is kept.
     */
    public DPDecoration copy() {
        DPDecoration copy = new DPDecoration();
        copy.mPostedStickers = new ArrayList<DPPostedSticker>();

        synchronized (this) {
            for (DPPostedSticker originSticker : mPostedStickers) {
                DPPostedSticker copySticker = originSticker.copy();
                copy.mPostedStickers.add(copySticker);
            }
        }

        return copy;
    }

    public DPPostedSticker.AnimSpeed getAnimSpeed(DPPostedSticker postedSticker) {
        synchronized (this) {
            return postedSticker.cycleSpeed();
        }
    }
}
