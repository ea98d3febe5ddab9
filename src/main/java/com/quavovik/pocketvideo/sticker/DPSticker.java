/*
 * Holds one sticker overlay. A sticker is either text rendered to a bitmap or an image (GIF, WebP,
 * PNG, JPEG) decoded from raw bytes, together with its position, scale, blend and looping
 * settings. Frames start as a list of bitmaps, capped by setFrames at 640 pixels on the longer
 * side and 100 frames. The first getGpuImage call turns them into GPUImage objects and sets the
 * bitmap list to null. Image stickers write their raw bytes into the current project directory so
 * copy and deserialization can decode them again, while text stickers rerender from their text
 * info. Serialization writes a versioned field list by hand, and readObject ends by rebuilding the
 * transient frames and motion data.
 */
package com.quavovik.pocketvideo.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.quavovik.pocketvideo.PocketVideoApplication;
import com.quavovik.pocketvideo.model.BlendMode;
import com.quavovik.pocketvideo.model.DPTextInfo;
import com.quavovik.pocketvideo.model.GifSettings;
import com.quavovik.pocketvideo.model.ProjectManager;
import com.quavovik.pocketvideo.util.DensityUtils;
import com.quavovik.pocketvideo.util.Logger;
import com.quavovik.pocketvideo.util.StreamStrings;

import jp.narr.gpuimage.GPUImage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class DPSticker implements Serializable {
    private static final long serialVersionUID = 1L;

    public DPTextInfo getTextInfo() {
        return mTextInfo;
    }

    /**
     * A non-null value marks a text sticker: copy and restoreState rerender frames from it instead
     * of loading a data file.
     */
    public DPTextInfo mTextInfo;

    /**
     * Used by copy, which fills every field by hand and then builds its own frames.
     */
    private DPSticker() {}

    /**
     * Builds a text sticker. Position, scale, face tracking and blend come from the text info, and
     * the text is rendered into a single frame. updateScale then sets mXScale and mYScale from
     * that frame's shape.
     */
    public DPSticker(DPTextInfo textInfo) {
        this.mTextInfo = textInfo;
        mAnimated = true;
        mFaceTracking = mTextInfo.faceTracking;
        mXDiffRatio = mTextInfo.x;
        mYDiffRatio = mTextInfo.y;
        mScale = mTextInfo.scale;
        mIsText = true;
        mBlendMode = textInfo.blendMode;
        mName = TAG_TEXT_STICKER;

        // init motion data (move data)
        Context context = PocketVideoApplication.getContext();
        // A null config name means the motion type has no motion, which leaves motionFilter null.
        String configName = MotionDataLoader.getMotionName(textInfo.motionType);
        if (configName != null) {
            motionFilter = MotionDataLoader.loadMotion(context, configName);
        }

        // render text to bitmap, keep it for creating gpuImages deferred
        Bitmap image = renderText(context, textInfo);
        ArrayList<Bitmap> frames = null;
        if (image != null) {
            frames = new ArrayList<Bitmap>();
            frames.add(image);
        }
        // Assigned directly, skipping setFrames, so the rendered text bitmap is neither scaled
        // down to 640 pixels nor trimmed.
        this.frames = frames;

        updateScale();
    }

    /**
     * Builds an image sticker from downloaded bytes. When rawData is null, the bytes come from the
     * fallback file path if one is set, otherwise from the asset named by the url. On a read error
     * it logs and returns early, leaving the sticker with no frames, no data file and no position
     * settings.
     */
    public DPSticker(GifSettings gifSettings, byte[] rawData, String fileExtension) {
        this.mAnimated = true;
        this.mScale = gifSettings.scale;
        this.mName = TAG_WEB_STICKER;
        this.mBlendMode = BlendMode.BLEND_NORMAL;
        this.mUrl = gifSettings.url;

        if (rawData == null) {
            // try to get raw data from source file above if ioexception occurs, just return, do not save all data infos.
            Context context = PocketVideoApplication.getContext();
            try {
                if (gifSettings.fallbackUrl != null) {
                    rawData = DensityUtils.readFileBytes(new File(gifSettings.fallbackUrl));
                } else {
                    InputStream stream = context.getResources().getAssets().open(mUrl);
                    rawData = DensityUtils.readStream(stream);
                }
            } catch (IOException e) {
                Logger.errorWithThrowable(this, "load sticker failed", e);
                return;
            }

            // In this branch the passed extension is replaced by the one derived from the
            // settings.
            fileExtension = gifSettings.resolveUrl();
        }

        // Order matters here. Decoding fills frames, which applyStickerInfo reads for fullscreen
        // stickers. saveToFile records mDataFileName, so the bytes can be decoded again after
        // deserialization or copy.
        decodeWithFormat(rawData, fileExtension);
        saveToFile(rawData, fileExtension);
        applyStickerInfo(gifSettings);
    }

    /**
     * autoFit is true only when resizeMode equals FONT_DEFAULT. resizeMode is read from mTextInfo
     * while the other settings come from the argument; both callers pass the same object.
     */
    private Bitmap renderText(Context context, DPTextInfo textInfo) {
        boolean autoFit = mTextInfo.resizeMode == DPTextInfo.FONT_DEFAULT;

        StickerTextRenderer renderer = new StickerTextRenderer();
        Typeface typeface = DPTextInfo.loadTypeface(context, textInfo.resolveFontType());
        return renderer.renderAutoFit(textInfo.text, typeface, textInfo.getTextColor(), textInfo.getBgColor(), textInfo.boxAspect, textInfo.insets, autoFit, textInfo.fontSize, textInfo);
    }

    /**
     * Overwrites scale and position from the settings and turns face tracking off. A
     * non-fullscreen setting leaves an earlier true mFullScreenOrg in place.
     */
    private void applyStickerInfo(GifSettings gifSettings) {
        this.mScale = gifSettings.scale;
        this.mXDiffRatio = gifSettings.x;
        this.mYDiffRatio = gifSettings.y;
        this.mBlendMode = gifSettings.blendMode;
        this.mFaceTracking = false;
        this.mLooping = gifSettings.looping;
        if (gifSettings.fullscreen) {
            mFullScreenOrg = true;
        }

        // Fullscreen replaces the scale set by updateScale with one based on the last frame's
        // height-to-width ratio against 4:3. A 300x600 frame has ratio 2.0, above 1.333, so
        // mXScale is 1 and mYScale is 2.0. A 400x300 frame has ratio 0.75, so mXScale is
        // 1.333/0.75, about 1.78, and mYScale is about 1.33.
        if (mFullScreenOrg) {
            Bitmap bitmap = frames.get(frames.size() - 1);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float ratio = (float)height / width;

            float ratio43 = 4.0f / 3.0f;
            if (ratio > ratio43) {
                // fit height
                mXScale = 1;
                mYScale = ratio;
            } else {
                // fit width
                mXScale = ratio43 / ratio;
                mYScale = ratio43;
            }
        }
    }

    /**
     * Saved by ordinal in writeObject, so reordering these constants changes how saved stickers
     * read back.
     */
    enum ImageType {
        image_gif, image_webp, image_png, image_jpeg, image_other
    }

    /**
     * Set from the file extension on the first decode, then reused when frames are decoded again
     * from the data file or asset.
     */
    public ImageType mImageType = ImageType.image_other;

    /**
     * Name of the raw data file, in the form sticker-<id>.<ext>. It is resolved against whatever
     * project directory is current when getDataFile runs.
     */
    public String mDataFileName;
    public String mDataFileExt;

    public boolean mFaceTracking;
    public boolean mLooping;
    public boolean mAnimated;
    public boolean mFullScreenOrg;

    public boolean mIsText = false;

    public BlendMode mBlendMode;
    /**
     * Set by loadFromFile to the data file it read; deleteCacheFile removes that file from disk.
     */
    public transient File cacheFile;

    /**
     * Offsets and scale come from the text info or gif settings. mXScale and mYScale are set by
     * updateScale or by the fullscreen branch of applyStickerInfo.
     */
    public float mXDiffRatio;
    public float mYDiffRatio;
    public float mScale;
    public float mXScale;
    public float mYScale;

    /**
     * Picks the decoder from the image type, with PNG, JPEG and any other type going to
     * BitmapSticker. On success every decoded frame passes through setFrames and the scale is
     * recomputed. On a failed or throwing decode, the existing frames stay as they were and only
     * mImageType changes.
     */
    private void decodeFrames(byte[] rawData, ImageType imageType) {
        mImageType = imageType;

        ImageDecoder decoder;
        if (mImageType == ImageType.image_webp) {
            decoder = new WebPDecoder();
        } else if (mImageType == ImageType.image_gif) {
            decoder = new GifDecoder();
        } else {
            decoder = new BitmapSticker();
        }

        boolean succeed = false;
        try {
            ByteArrayInputStream buffer = new ByteArrayInputStream(rawData);
            succeed = decoder.decodeStream(buffer);
            buffer.close();
        } catch (IOException e) {
            Logger.errorWithThrowable(this, "load sticker failed", e);
        }

        if (succeed) {
            ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
            int count = decoder.frameCount();
            for (int i = 0; i < count; ++i) {
                frames.add(decoder.getFrame(i));
            }
            this.setFrames(frames);

            updateScale();
        }
    }

    /**
     * Writes the raw bytes unchanged into the current project directory under a generated name.
     * The name and extension are recorded before the file is opened, so they stay set even if
     * opening or writing fails.
     */
    private void saveToFile(byte[] rawData, String fileExtension) {
        mDataFileExt = fileExtension;
        mDataFileName = String.format("sticker-%s.%s", DensityUtils.generateId(), fileExtension);

        File dir = ProjectManager.getCurrentProjectDir();
        File file = new File(dir, mDataFileName);

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Logger.errorWithThrowable(this, "save sticker failed", e);
            return;
        }

        try {
            stream.write(rawData);
        } catch (IOException e) {
            Logger.errorWithThrowable(this, "save sticker failed", e);
        }
    }

    /**
     * Returns true whenever the read gives non-null bytes, even if decodeFrames then fails to
     * decode them. Any exception is logged and gives false.
     */
    private boolean loadFromFile(File file) {
        this.cacheFile = file;
        try {
            byte[] rawData = DensityUtils.readFileBytes(cacheFile);
            if (rawData != null) {
                decodeFrames(rawData, mImageType);

                return true;
            }
        } catch (Exception e) {
            Logger.errorWithThrowable(this, "load sticker failed", e);
        }

        return false;
    }

    /**
     * Matching ignores case, and only these exact extensions are recognised. For example "jpeg"
     * falls to image_other, which still decodes through BitmapSticker.
     */
    private void decodeWithFormat(byte[] rawData, String ext) {
        ImageType imageType = ImageType.image_other;

        if (ext.equalsIgnoreCase("webp")) {
            imageType = ImageType.image_webp;
        } else if (ext.equalsIgnoreCase("gif")) {
            imageType = ImageType.image_gif;
        } else if (ext.equalsIgnoreCase("png")) {
            imageType = ImageType.image_png;
        } else if (ext.equalsIgnoreCase("jpg")) {
            imageType = ImageType.image_jpeg;
        }

        decodeFrames(rawData, imageType);
    }

    /**
     * Rerenders the text into one frame through setFrames, so unlike the constructor, the
     * 640-pixel cap applies here.
     */
    private void rebuildTextFrames() {
        Bitmap image = renderText(PocketVideoApplication.getContext(), mTextInfo);
        ArrayList<Bitmap> frames = null;
        if (image != null) {
            frames = new ArrayList<Bitmap>();
            frames.add(image);
        }
        this.setFrames(frames);

        updateScale();
    }

    /**
     * Returns false when no name or extension is recorded or the file is absent. restoreState then
     * falls back to the asset.
     */
    private boolean loadFromDataFile() {
        boolean succeed = false;
        if (this.mDataFileName != null && this.mDataFileExt != null) {
            File file = getDataFile();
            if (file != null && file.exists()) {
                succeed = loadFromFile(file);
            }
        }

        return succeed;
    }

    /**
     * Reads the bundled asset named by mUrl and does nothing for a null or empty url.
     */
    private void loadFromAssets() {
        if (this.mUrl != null && this.mUrl.length() != 0) {
            try {
                Context context = PocketVideoApplication.getContext();
                InputStream stream = context.getResources().getAssets().open(mUrl);
                byte[] rawData = DensityUtils.readStream(stream);
                decodeFrames(rawData, mImageType);
            } catch (IOException e) {
                Logger.errorWithThrowable(this, "load sticker failed", e);
            }
        }
    }

    /**
     * The first call converts each bitmap frame into a GPUImage and drops the bitmap list, so
     * later calls, getFrameCount and getAspectRatio use gpuImages. An index at or past the end
     * returns null.
     */
    public GPUImage getGpuImage(int index) {
        if (this.gpuImages == null) {
            ArrayList<GPUImage> gpuImages = new ArrayList<GPUImage>();
            for (Bitmap image : this.frames) {
                GPUImage gpuImage = new GPUImage();
                gpuImage.setBitmap(image, true);
                gpuImages.add(gpuImage);
            }

            this.gpuImages = gpuImages;
            this.frames = null;
        }

        if (index < gpuImages.size()) {
            return this.gpuImages.get(index);
        } else {
            return null;
        }
    }

    /**
     * The reference is cleared only when the file existed, whatever delete returned.
     */
    public void deleteCacheFile() {
        if (cacheFile != null && cacheFile.exists()) {
            cacheFile.delete();
            cacheFile = null;
        }
    }

    /**
     * An empty list leaves frames unchanged. Size is judged from the last frame: if either side
     * exceeds 640, every kept frame is scaled so its longer side becomes 640. For example,
     * 1280x720 becomes 640x360 and 480x960 becomes 320x640. Either way, at most the first 100
     * frames are kept.
     */
    public void setFrames(ArrayList<Bitmap> frames) {
        if (frames.size() == 0) {
            return;
        }

        // resize image size if larger than 640 * 640
        Bitmap lastImg = frames.get(frames.size() - 1);
        int width = lastImg.getWidth();
        int height = lastImg.getHeight();
        int count = frames.size();
        if (width > 640 || height > 640) {
            float newWidth, newHeight;
            if (width > height) {
                newWidth = 640;
                newHeight = 640 * (float)height / (float)width;
            } else {
                newWidth = 640 * (float)width / (float)height;
                newHeight = 640;
            }

            ArrayList<Bitmap> newFrames = new ArrayList<Bitmap>();
            for (int i = 0; i < count && i < 100; ++i) {
                Bitmap image = frames.get(i);
                Bitmap newImage = Bitmap.createScaledBitmap(image, (int)newWidth, (int)newHeight, true);
                newFrames.add(newImage);
            }

            frames = newFrames;
        }else {
            if (frames.size() > 100) {
                ArrayList<Bitmap> newFrames = new ArrayList<Bitmap>();
                for (int i = 0; i < count && i < 100; ++i) {
                    newFrames.add(frames.get(i));
                }
                frames = newFrames;
            }
        }

        this.frames = frames;
    }

    /**
     * Returns null when no data file name is recorded; it does not check that the file exists.
     */
    public File getDataFile() {
        if (this.mDataFileName != null) {
            File dir = ProjectManager.getCurrentProjectDir();
            return new File(dir, this.mDataFileName);
        }

        return null;
    }

    /**
     * From the last frame, sets the longer side's scale to 1 and the shorter side's to the ratio
     * between them. For example, 800x400 gives mXScale 1 and mYScale 0.5, and a square gives 1 and
     * 1 through the else branch.
     */
    public void updateScale() {
        if (this.frames.size() > 0) {
            Bitmap bitmap = this.frames.get(this.frames.size() - 1);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width > height) {
                this.mXScale = 1;
                this.mYScale = (float)height / (float)width;
            } else {
                this.mXScale = (float)width / (float)height;
                this.mYScale = 1;
            }
        }
    }

    /**
     * Counts GPU images once they exist, otherwise bitmaps, and 0 when neither list is set.
     */
    public int getFrameCount() {
        ArrayList<?> frames = null;
        if (this.gpuImages != null) {
            frames = this.gpuImages;
        } else if (this.frames != null) {
            frames = this.frames;
        } else {
            return 0;
        }

        return frames.size();
    }

    /**
     * Width over height of the last frame, read from the bitmaps if any are present and otherwise
     * from the GPU images. A zero height gives 1.
     */
    public float getAspectRatio() {
        int width = 0;
        int height = 0;
        if (frames != null && frames.size() > 0) {
            Bitmap bitmap = this.frames.get(this.frames.size() - 1);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            GPUImage gpuImage = this.gpuImages.get(this.gpuImages.size() - 1);
            width = gpuImage.getWidth();
            height = gpuImage.getHeight();
        }

        if (height == 0) {
            return 1;
        }

        return (float)width / (float)height;
    }

    /**
     * Makes a new sticker that shares this one's settings, text info, motion track and cache file,
     * then builds its own frames. Text is rendered again, and images are decoded again from the
     * data file. An image sticker whose data file is missing therefore ends up with no frames.
     */
    public DPSticker copy() {
        DPSticker copy = new DPSticker();

        // the following fields must be copied
        copy.mName = this.mName;
        copy.mUrl = this.mUrl;
        copy.mDataFileName = this.mDataFileName;
        copy.mDataFileExt = this.mDataFileExt;
        copy.mFaceTracking = this.mFaceTracking;
        copy.mLooping = this.mLooping;
        copy.mAnimated = this.mAnimated;
        copy.mFullScreenOrg = this.mFullScreenOrg;
        copy.mImageType = this.mImageType;
        copy.mBlendMode = this.mBlendMode;
        copy.mIsText = this.mIsText;
        copy.mTextInfo = this.mTextInfo;
        copy.mScale = this.mScale;
        copy.mXScale = this.mXScale;
        copy.mYScale = this.mYScale;
        copy.mXDiffRatio = this.mXDiffRatio;
        copy.mYDiffRatio = this.mYDiffRatio;
        copy.motionFilter = this.motionFilter;
        copy.cacheFile = this.cacheFile;

        // reset gpuImages, they are rebuilt from frames in getGpuImage
        copy.gpuImages = null;

        // if this sticker is text, we regenerate its frames
        if (copy.mTextInfo != null) {
            copy.rebuildTextFrames();
        } else {
            copy.loadFromDataFile();
        }

        return copy;
    }

    /**
     * Not serialized; restoreState rebuilds frames after reading.
     */
    private transient ArrayList<Bitmap> frames;
    private transient ArrayList<GPUImage> gpuImages;

    public String mName;
    public String mUrl;
    /**
     * Not serialized; restoreState reloads it for text stickers only.
     */
    public transient MotionTrack motionFilter;

    /**
     * Releases the GPU images when the sticker is collected, even if the superclass finalizer
     * throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            this.releaseGpuImages();
        }
    }

    private void releaseGpuImages() {
        if (this.gpuImages != null) {
            for (GPUImage gpuImage : this.gpuImages) {
                gpuImage.release();
            }
            this.gpuImages = null;
        }
    }

    /**
     * Runs at the end of readObject. Text stickers get their motion and frames back from the text
     * info. Image stickers try the project data file first, then the bundled asset at mUrl.
     */
    private void restoreState() {
        if (mTextInfo != null) {     // text sticker
            Context context = PocketVideoApplication.getContext();
            // setup motion data path
            String configName = MotionDataLoader.getMotionName(mTextInfo.motionType);
            if (configName != null) {
                motionFilter = MotionDataLoader.loadMotion(context, configName);
            }

            rebuildTextFrames();
        } else {
            if (!this.loadFromDataFile()) {
                this.loadFromAssets();
            }
        }
    }

    /**
     * Reads fields in exactly the order writeObject writes them. The leading version int is read
     * and ignored, and enums come back by ordinal.
     */
    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        inputStream.readInt();   // version

        this.mName = StreamStrings.readNullableString(inputStream);
        this.mUrl = StreamStrings.readNullableString(inputStream);

        this.mDataFileName = StreamStrings.readNullableString(inputStream);
        this.mDataFileExt = StreamStrings.readNullableString(inputStream);
        this.mFaceTracking = inputStream.readBoolean();
        this.mLooping = inputStream.readBoolean();
        this.mAnimated = inputStream.readBoolean();
        this.mFullScreenOrg = inputStream.readBoolean();
        this.mImageType = DensityUtils.enumFromOrdinal(ImageType.class, inputStream.readInt());
        this.mBlendMode = DensityUtils.enumFromOrdinal(BlendMode.class, inputStream.readInt());
        this.mIsText = inputStream.readBoolean();
        this.mTextInfo = (DPTextInfo)inputStream.readObject();

        this.mScale = inputStream.readFloat();
        this.mXScale = inputStream.readFloat();
        this.mYScale = inputStream.readFloat();
        this.mXDiffRatio = inputStream.readFloat();
        this.mYDiffRatio = inputStream.readFloat();

        // after read all fields, reinit some fields
        restoreState();
    }

    /**
     * The order and types written here must match readObject. Frames, GPU images, motion and cache
     * file are not written.
     */
    private void writeObject(ObjectOutputStream outputStream) throws IOException {
        outputStream.writeInt(1);   // version

        StreamStrings.writeNullableString(outputStream, this.mName);
        StreamStrings.writeNullableString(outputStream, this.mUrl);

        StreamStrings.writeNullableString(outputStream, this.mDataFileName);
        StreamStrings.writeNullableString(outputStream, this.mDataFileExt);
        outputStream.writeBoolean(this.mFaceTracking);
        outputStream.writeBoolean(this.mLooping);
        outputStream.writeBoolean(this.mAnimated);
        outputStream.writeBoolean(this.mFullScreenOrg);
        outputStream.writeInt(this.mImageType.ordinal());
        outputStream.writeInt(this.mBlendMode.ordinal());
        outputStream.writeBoolean(this.mIsText);
        outputStream.writeObject(this.mTextInfo);

        outputStream.writeFloat(this.mScale);
        outputStream.writeFloat(this.mXScale);
        outputStream.writeFloat(this.mYScale);
        outputStream.writeFloat(this.mXDiffRatio);
        outputStream.writeFloat(this.mYDiffRatio);
    }

    public static final String TAG_TEXT_STICKER = "text";
    public static final String TAG_WEB_STICKER = "web";
}
