/*
 * A posted sticker with two layers: the image sticker inherited from DPPostedSticker, and a
 * separate text sticker drawn over it from mTextStartFrame on. Edits that carry text info replace
 * only the text layer. Custom serialization stores the text layer and its start frame after a
 * version number.
 */
package com.quavovik.pocketvideo.sticker;

import com.quavovik.pocketvideo.model.DPTextInfo;

import jp.narr.gpuimage.GPUImage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DPCompoundPostedSticker extends DPPostedSticker {

    public int mTextStartFrame;


    public DPSticker mTextSticker;

    public DPCompoundPostedSticker(DPSticker sticker, DPTextInfo textInfo) {
        super(sticker);

        // Changes the caller's textInfo in place, so the text box takes the image sticker's aspect
        // ratio.
        textInfo.resizeMode = DPTextInfo.FONT_BEBAS;

        textInfo.boxAspect = sticker.getAspectRatio();

        mTextSticker = new DPSticker(textInfo);
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Reads the fields in the order writeObject writes them; the version number is read and
        // skipped.
        stream.readInt(); // Class version
        mTextSticker = (DPSticker)stream.readObject();
        mTextStartFrame = stream.readInt();


    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeInt(1); // Class version

        stream.writeObject(mTextSticker);
        stream.writeInt(mTextStartFrame);
    }
    @Override
    public DPPostedSticker copy() {
        // A new DPTextInfo is built from the old one and the image sticker is copied, so the copy
        // gets its own objects for both layers.
        DPTextInfo oldTextInfo = mTextSticker.getTextInfo();
        DPTextInfo textInfo = new DPTextInfo(oldTextInfo, oldTextInfo.text);

        DPSticker sticker = mSticker.copy();
        DPCompoundPostedSticker newSticker = new DPCompoundPostedSticker(sticker, textInfo);
        copyStateTo(newSticker);

        return newSticker;
    }

    @Override
    public void draw(int textureId, int targetId, float ratioOrg) {
        if (currentFrame != null) {
            drawWithBlend(textureId, targetId, ratioOrg, mSticker.mBlendMode, currentFrame);
        }

        // Before mTextStartFrame only the image layer is drawn. The text layer uses the image
        // sticker's blend mode.
        if (frameIndex >= mTextStartFrame) {
            GPUImage image = mTextSticker.getGpuImage(0);
            if (image != null) {
                drawWithBlend(textureId, targetId, ratioOrg, mSticker.mBlendMode, image);
            }
        }
    }

    @Override
    public void setSticker(DPSticker sticker) {
        // A sticker with text info replaces the text layer; any other sticker goes to the image
        // layer through the base class.
        if (sticker.mTextInfo != null) {
            // Set text only
            mTextSticker = sticker;
        } else {
            // Set image only
            super.setSticker(sticker);
        }
    }

    @Override
    public boolean isText() {
        return true;
    }

    @Override
    public DPTextInfo getTextInfo() {
        return mTextSticker.mTextInfo;
    }

}
