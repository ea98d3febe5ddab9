/*
 * Places one sticker on a video frame and draws it with OpenGL ES 2. Per frame, updateFrame turns
 * the playback time into visibility, a motion-filter matrix, an alpha and a frame index. Then draw
 * rebuilds the transform, either face-tracked or plain, maps a unit quad through it and draws it
 * with the sticker's blend mode. Serialization writes a versioned subset of fields, and readObject
 * rebuilds the transient scratch state through resetState. Text stickers have their DPSticker
 * rebuilt on an AsyncTask when their bounds change.
 */
package com.quavovik.pocketvideo.sticker;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.AsyncTask;

import com.quavovik.pocketvideo.PocketVideoApplication;
import com.quavovik.pocketvideo.model.BlendMode;
import com.quavovik.pocketvideo.model.DPTextInfo;
import com.quavovik.pocketvideo.util.DensityUtils;
import com.quavovik.pocketvideo.util.StreamStrings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import jp.narr.gpuimage.geom.Matrix4f;
import jp.narr.gpuimage.geom.Vector4f;

public class DPPostedSticker implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Four (x, y) corners of a quad spanning -1..1, in GL_TRIANGLE_STRIP order; TEXTURE_COORDS
     * pairs with them by index, so corner (1,-1) samples texture (1,1) and v runs opposite to y.
     */
    private static final float QUAD_POSITIONS[] = {
            1f, -1f, -1f, -1f, 1f, 1f, -1f, 1f
    };
    private static final float TEXTURE_COORDS[] = {
            1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f
    };

    /**
     * Set by toggleFaceTracking when tracking is switched on before any face data exists; cleared
     * by applyPosition.
     */
    transient boolean faceDirty;
    transient int frameIndex;
    transient public RectF bounds;
    transient public Float alpha;
    /**
     * Start and end as fractions of the whole duration, read by updateFrame to decide visibility
     * and the animation offset.
     */
    public DPRelativeRange mRelativeTimeRange;
    transient public RenderType renderType;
    transient public boolean centered;

    public enum RenderType
    {
        render_normal,
        render_current
    };

    public enum AnimSpeed {
        speed_slow,
        speed_normal,
        speed_fast
    };

    public AnimSpeed mSpeed;
    public boolean mFaceTracking;
    public String mUrl;
    public DPSticker mSticker = null;

    /**
     * Written by the motion filter in updateFrame and copied into stageMatrix by both transform
     * builders.
     */
    transient Matrix4f baseMatrix;
    /**
     * Final sticker-to-stage transform, rebuilt by updateTransform; drawWithBlend, containsPoint
     * and computeBounds all read it.
     */
    transient Matrix4f transformMatrix;
    transient jp.narr.gpuimage.GPUImage currentFrame;

    private float mUserScale;
    transient PointF textSize;
    //自分が操作した状態
    private Vector4f mUserAbsolutePos;
    //顔に対して動かした分
    private Vector4f mUserFaceRelativePos;
    /**
     * Null after construction and after resetState; updateTransform takes the face path only once
     * this is set.
     */
    transient FaceData faceData;
    private RecreateTask mRecreateTask = null;
    /**
     * Starts at 180; a text rebuild overwrites it with the fitted font size.
     */
    transient int maxFrames;
    /**
     * Drained on the drawing thread at the start of every drawWithBlend.
     */
    transient private LinkedList<Runnable> pendingTasks;
    transient private jp.narr.gpuimage.geom.Vector3f tempPoint;
    transient private Matrix4f stageMatrix;
    transient private Matrix4f scaleMatrix;
    transient private Matrix4f translateMatrix;
    transient private Matrix4f faceScratchMatrix;
    transient private float[] vertexData;
    transient private FloatBuffer positionBuffer;
    transient private FloatBuffer texCoordBuffer;
    transient boolean hidden;

    /**
     * Allocates only the scratch objects and no GL buffers; copy() relies on copyStateTo to call
     * initBuffers.
     */
    private DPPostedSticker() {
        mRecreateTask = null;
        mUserAbsolutePos = new Vector4f();
        mUserFaceRelativePos = new Vector4f();
        pendingTasks = new LinkedList<Runnable>();
        baseMatrix = new Matrix4f();
        transformMatrix = new Matrix4f();
        tempPoint = new jp.narr.gpuimage.geom.Vector3f();
        stageMatrix = new Matrix4f();
        scaleMatrix = new Matrix4f();
        translateMatrix = new Matrix4f();
        faceScratchMatrix = new Matrix4f();
        vertexData = new float[8];
    }

    /**
     * Example: a face-tracked sticker with mScale 0.5 and mYDiffRatio 0.2 starts with mUserScale
     * 0.75 and both positions at y 0.3.
     */
    public DPPostedSticker(DPSticker sticker) {
        this();
        initBuffers();

        baseMatrix.setIdentity();
        transformMatrix.setIdentity();
        currentFrame = null;
        hidden = true;

        mSpeed = AnimSpeed.speed_fast;
        mFaceTracking = sticker.mFaceTracking;
        alpha = 1.0f;
        centered = false;

        //scale指定がある場合にはmUserScaleを今のスケールとする
        mUserScale = sticker.mScale;

        //フルスクリーンの場合にはXY位置をクリア
        if(sticker.mFullScreenOrg) {
            // Sets the scale to 1 for full-screen stickers; both position vectors are assigned
            // again below, so only the scale reset lasts.
            resetTransform();
        }

        setSticker(sticker);

        //フェイストラッキングなしの時
        if(mFaceTracking == false) {
            //UserPosはインポートで指定されている位置
            mUserAbsolutePos.set(sticker.mXDiffRatio, sticker.mYDiffRatio * 1.5f, 0, 1);
            // Both position fields start at the same place but stay separate vectors, since the
            // face transform derives one from the other.
            mUserFaceRelativePos.set(sticker.mXDiffRatio, sticker.mYDiffRatio * 1.5f, 0, 1);
        }
        else {
            //フェイストラッキングありの場合はスケールを1.5倍にする
            mUserScale *= 1.5f;
            mUserFaceRelativePos.set(sticker.mXDiffRatio, sticker.mYDiffRatio * 1.5f, 0, 1);
            mUserAbsolutePos.set(sticker.mXDiffRatio, sticker.mYDiffRatio * 1.5f, 0, 1);
        }

        renderType = RenderType.render_normal;

        mRelativeTimeRange = new DPRelativeRange();
        bounds = null;

        maxFrames = 180;
    }

    /**
     * When face data exists, the face-relative position is recomputed from the new absolute one,
     * so the face-tracked transform puts the sticker at the same spot.
     */
    private void applyPosition(float cx, float cy, boolean recenter) {
        mUserAbsolutePos.set(cx, cy, 0, 1);
        if(faceData != null) {
            updateFaceMatrices();
        }
        centered = recenter;
        faceDirty = false;
        updateTransform();
    }

    /**
     * Fields are read in exactly the order writeObject writes them; the leading version int is
     * read and ignored.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readInt();//versionの保存読み込み

        // The stored ordinal is mapped back by position, so reordering AnimSpeed constants changes
        // what saved data decodes to.
        mSpeed = DensityUtils.enumFromOrdinal(AnimSpeed.class, in.readInt());
        mFaceTracking = in.readBoolean();
        mUrl = StreamStrings.readNullableString(in);
        mSticker = (DPSticker) in.readObject();
        mUserScale = in.readFloat();
        mUserAbsolutePos = (Vector4f) in.readObject();
        mUserFaceRelativePos = (Vector4f) in.readObject();
        mRelativeTimeRange = (DPRelativeRange) in.readObject();

        // Transient matrices, buffers and the task list are not in the stream, so without this
        // call they would be null at the first draw.
        resetState();
    }

    /**
     * GLES20 client-side attribute arrays need direct, native-order buffers; each is 8 floats
     * times 4 bytes, 32 bytes. Positions are filled on every draw, texture coordinates once here.
     */
    private void initBuffers() {
        positionBuffer = ByteBuffer
                .allocateDirect(QUAD_POSITIONS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffer = ByteBuffer
                .allocateDirect(TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffer.put(TEXTURE_COORDS).position(0);
    }

    /**
     * Holds the list's lock for the whole drain, so any code synchronizing on the same list waits
     * until it is empty.
     */
    private void runPendingTasks() {
        synchronized (pendingTasks) {
            while (!pendingTasks.isEmpty()) {
                pendingTasks.removeFirst().run();
            }
        }
    }

    private void resetState() {
        alpha = 1f;
        renderType = RenderType.render_normal;
        frameIndex = 0;
        baseMatrix = new Matrix4f();
        baseMatrix.setIdentity();
        transformMatrix = new Matrix4f();
        transformMatrix.setIdentity();
        centered = false;
        faceData = null;
        maxFrames = 180;
        pendingTasks = new LinkedList<Runnable>();
        tempPoint = new jp.narr.gpuimage.geom.Vector3f();
        stageMatrix = new Matrix4f();
        scaleMatrix = new Matrix4f();
        translateMatrix = new Matrix4f();
        faceScratchMatrix = new Matrix4f();
        vertexData = new float[8];
        initBuffers();
    }

    /**
     * Version 1 header, then the persistent fields; readObject must mirror this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(1);//version

        out.writeInt(mSpeed.ordinal());
        out.writeBoolean(mFaceTracking);
        StreamStrings.writeNullableString(out, mUrl);
        out.writeObject(mSticker);
        out.writeFloat(mUserScale);
        out.writeObject(mUserAbsolutePos);
        out.writeObject(mUserFaceRelativePos);
        out.writeObject(mRelativeTimeRange);
    }

    /**
     * A hidden sticker stays faintly visible at 0.1 in preview and is fully transparent otherwise.
     */
    public float getAlpha(boolean preview) {
        if(hidden)
            return preview ? 0.1f : 0.0f;
        return alpha;
    }

    /**
     * The DPSticker is deep-copied, but copyStateTo assigns positions, time range, bounds, base
     * matrix and face data by reference, so the copy shares those objects with the original.
     */
    public DPPostedSticker copy() {
        DPPostedSticker newSticker = new DPPostedSticker();
        newSticker.mSticker = mSticker.copy();
        copyStateTo(newSticker);
        return newSticker;
    }

    /**
     * (x, y) is the new top-left corner, and the size is kept. Example: bounds 0.4×0.2 moved to
     * (0.1, 0.1) become (0.1, 0.1, 0.5, 0.3) with centre (0.3, 0.2).
     */
    public void moveTo(float x, float y) {
        if(bounds == null || bounds.isEmpty()) {
            computeBounds();
        }
        RectF rect = new RectF(x, y, x + bounds.width(), y + bounds.height());
        this.bounds = rect;
        applyPosition(rect.centerX(), rect.centerY(), centered);
    }

    /**
     * Does nothing until updateFrame has picked a frame.
     */
    public void draw(int positionParam, int texCoordParam, float downScale) {
        if(currentFrame == null) {
            return;
        }
        if(mSticker == null)
            return;

        BlendMode blendMode = mSticker.mBlendMode;
        drawWithBlend(positionParam, texCoordParam, downScale, blendMode, currentFrame);
    }

    /**
     * Queued tasks run before the transform is rebuilt, so their changes are visible in this draw.
     */
    protected void drawWithBlend(int position, int texCoord, float downScale, BlendMode blendMode, jp.narr.gpuimage.GPUImage currentFrame) {
        // src,dest
        // front:back

        runPendingTasks();

        updateTransform();
        // Each corner is stretched by the sticker's X/Y scale before transforming. Example:
        // mXScale 0.5 and mYScale 0.25 turn (1,-1) into (0.5,-0.25).
        for(int i = 0; i < 4; i++) {
            float vx = QUAD_POSITIONS[i * 2] * mSticker.mXScale;
            float vy = QUAD_POSITIONS[i * 2 + 1] * mSticker.mYScale;
            tempPoint.set(vx, vy, 1);
            transformMatrix.transform(tempPoint);
            vertexData[i * 2] = tempPoint.x;
            // Only y is divided by downScale, so downScale 2 halves the quad's vertical extent on
            // screen.
            vertexData[i * 2 + 1] = tempPoint.y / downScale;
        }
        // Rewinds both buffers so glVertexAttribPointer reads from element 0.
        positionBuffer.put(vertexData).position(0);
        texCoordBuffer.position(0);
        GLES20.glEnable(GLES20.GL_BLEND);

        // glBlendFunc replaces the previous setting, so in cases with several calls the last one
        // is what the draw uses.
        switch(blendMode) {
            case BLEND_NORMAL:
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                break;
            case BLEND_SCREEN:
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
                break;
            case BLEND_COMPOSITE:
                GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR,GLES20.GL_ONE);
                break;
            case BLEND_REVERSE:
                GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR,GLES20.GL_ZERO);
                break;
            case BLEND_ADD:
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                break;
            case BLEND_MULTIPLY:
                GLES20.glBlendFunc(GLES20.GL_ZERO , GLES20.GL_SRC_COLOR);
                break;
            case BLEND_MULTIPLY_ALPHA:
                GLES20.glBlendFunc(GLES20.GL_ZERO , GLES20.GL_SRC_COLOR);
                GLES20.glBlendFunc(GLES20.GL_ZERO , GLES20.GL_SRC_ALPHA);
                break;
            case BLEND_MINUS:
                GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR,GLES20.GL_ZERO);
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR,GLES20.GL_ZERO);
                break;
            case BLEND_MINUS_ALPHA:
                GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR,GLES20.GL_ZERO);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
                GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR,GLES20.GL_ZERO);
                break;
        }

        currentFrame.bind();

        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positionBuffer);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Four strip vertices form two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        currentFrame.unbind();

        // Blending and both attribute arrays are switched off again, so later draws start from a
        // known state.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Uses the given frame with normal alpha blending whatever the sticker's own blend mode is.
     */
    public void drawNormal(int position, int texCoord, float downScale, jp.narr.gpuimage.GPUImage frame) {
        drawWithBlend(position, texCoord, downScale, BlendMode.BLEND_NORMAL, frame);
    }

    /**
     * Example: duration 10000 ms, range 0.2–0.8, pts 3000 gives 0.3, which is inside the range;
     * startInMs is 2000 and ofs 1000.
     */
    public void updateFrame(long ptsInMS, long roundedDurationInMs) {
        if(mSticker == null)
            return;
        if(mSticker.getFrameCount() == 0)
            return;

        float relTimePercent = 0f;
        // With a zero duration the position stays 0, so the sticker shows only if its range starts
        // at 0.
        if(roundedDurationInMs > 0)
            relTimePercent = (float)((double)ptsInMS / roundedDurationInMs);

        if(relTimePercent < mRelativeTimeRange.start || relTimePercent > mRelativeTimeRange.end) {
            // Keeps the last frame bound while hidden, so a preview can still draw it faintly.
            currentFrame = mSticker.getGpuImage(frameIndex);
            hidden = true;
            return;
        }
        hidden = false;

        long startInMs = (long)(roundedDurationInMs * mRelativeTimeRange.start);
        long ofs = ptsInMS - (long)startInMs;
        if(mSticker.motionFilter != null) {
            // A centered sticker samples the motion filter at a fixed 0.5 s; otherwise time is ofs
            // in seconds, 1.0 in the example above.
            float time = centered ? 0.5f : ofs * 0.001f;
            mSticker.motionFilter.applyAt(time, baseMatrix);
            alpha = mSticker.motionFilter.opacityAt(time);
        } else {
            baseMatrix.setIdentity();
            alpha = 1.0f;
        }

        if(mSticker.mAnimated) {
            // Milliseconds per frame: 15 fps (fast) gives about 66.7 ms.
            double loopableSpeed = 1000.0 / getFps();
            if (mSticker.mLooping) {
                // Example: ofs 1000 at 66.7 ms gives 15, and 15 % 10 frames gives 5.
                frameIndex = (int) (ofs / loopableSpeed);
                if (frameIndex < 0)
                    frameIndex = 0;
                frameIndex %= mSticker.getFrameCount();
            }else {
                int frmCount = mSticker.getFrameCount();
                if (frmCount == 1) {//最初と最後が一緒
                    frameIndex = 0;
                }else {
                    // Range end measured from the range start: 10000 × 0.8 − 2000 = 6000 ms in the
                    // example.
                    double rangeEndTime = roundedDurationInMs * mRelativeTimeRange.end - startInMs;

                    // Plays forward over the first (n−1) frame times, holds the last frame, then
                    // plays backward to frame 0 at the range end. Example with 4 frames at 100 ms
                    // and rangeEndTime 6000: ofs 200 gives 2, ofs 3000 holds 3, ofs 5800 gives
                    // back 200, so 2. The forward test is checked first, so it wins in short
                    // ranges.
                    if (ofs <= (frmCount - 1) * loopableSpeed) {
                        //前進
                        frameIndex = (int) (ofs / loopableSpeed);
                        if (frameIndex >= frmCount - 1)
                            frameIndex = frmCount - 1;
                    }else if (ofs >= rangeEndTime - (frmCount - 1) * loopableSpeed) {
                        //後退
                        double back = rangeEndTime - ofs;
                        if (back < 0)
                            back = 0;
                        frameIndex = (int) (back / loopableSpeed);
                        if (frameIndex >= frmCount - 1)
                            frameIndex = frmCount - 1;
                    } else {
                        //中間は最終フレームを維持
                        frameIndex = frmCount - 1;
                    }
                }
            }
        }
        // Non-animated stickers keep their current frameIndex, 0 unless changed.
        currentFrame = mSticker.getGpuImage(frameIndex);
    }

    /**
     * An empty or null rect recomputes bounds from the current transform. The sticker is
     * re-centred on the bounds, text is rebuilt asynchronously, and fitScale then sizes it from
     * the same bounds.
     */
    public void setBounds(RectF rect) {
        if(rect == null || rect.isEmpty()) {
            computeBounds();
        } else {
            this.bounds = rect;
        }
        applyPosition(this.bounds.centerX(), this.bounds.centerY(), this.centered);

        if(isText()) {
            recreateText();
        }
        fitScale();
    }

    /**
     * transformMatrix, currentFrame and the scratch objects are not copied; the copy draws nothing
     * until its own updateFrame sets a frame.
     */
    public void copyStateTo(DPPostedSticker copy) {
        copy.mSpeed = this.mSpeed;
        copy.mFaceTracking = this.mFaceTracking;
        copy.mUrl = this.mUrl;

        copy.mUserScale = this.mUserScale;
        copy.mUserAbsolutePos = this.mUserAbsolutePos;
        copy.mUserFaceRelativePos = this.mUserFaceRelativePos;
        copy.mRelativeTimeRange = this.mRelativeTimeRange;
        copy.bounds = this.bounds;
        copy.alpha = this.alpha;
        copy.renderType = this.renderType;
        copy.centered = this.centered;
        copy.frameIndex = this.frameIndex;
        copy.baseMatrix = this.baseMatrix;
        copy.faceData = this.faceData;
        copy.maxFrames = this.maxFrames;
        copy.initBuffers();
    }

    /**
     * Also adopts the sticker's URL, so sticker must be non-null.
     */
    public void setSticker(DPSticker sticker) {
        mSticker = sticker;
        mUrl = sticker.mUrl;
    }

    /**
     * Maps the point back through the inverse of the last transform; it is inside when within
     * ±mXScale and ±mYScale, the same extents drawWithBlend scales the quad corners by.
     */
    public boolean containsPoint(final PointF point) {
        tempPoint.set(point.x, point.y, 1);
        stageMatrix.setInverse(transformMatrix);
        stageMatrix.transform(tempPoint);
        return Math.abs(tempPoint.x) < mSticker.mXScale
            && Math.abs(tempPoint.y) < mSticker.mYScale;
    }

    public boolean isText() {
        return mSticker.mIsText;
    }

    public DPTextInfo getTextInfo() {
        return mSticker.mTextInfo;
    }

    /**
     * Afterwards draw and updateFrame return early because mSticker is null.
     */
    public void release() {
        if(mSticker != null) {
            mSticker.deleteCacheFile();
            mSticker = null;
        }
    }

    public boolean isFullScreen() {
        return mSticker.mFullScreenOrg;
    }

    /**
     * slow 5, normal 10, fast 15 fps, with 10 as the starting value.
     */
    public float getFps() {
        float fps = 10f;
        switch(mSpeed) {
            case speed_slow:
                fps = 5f;
                break;
            case speed_normal:
                fps = 10f;
                break;
            case speed_fast:
                fps = 15f;
                break;
            default:
                break;
        }
        return fps;
    }

    /**
     * Requires faceData. The inverse of the face transform carries the absolute position into
     * face-relative space; stageMatrix and scaleMatrix are used as scratch here.
     */
    public void updateFaceMatrices() {
        faceData.applyTransform(stageMatrix, mSticker.mXDiffRatio, mSticker.mYDiffRatio);
        scaleMatrix.setInverse(stageMatrix);
        scaleMatrix.transform(mUserAbsolutePos, mUserFaceRelativePos);
    }

    /**
     * Cycles slow → normal → fast → slow and returns the new speed.
     */
    public AnimSpeed cycleSpeed() {
        if(mSpeed == AnimSpeed.speed_slow) {
            mSpeed = AnimSpeed.speed_normal;
        }
        else if(mSpeed == AnimSpeed.speed_normal) {
            mSpeed = AnimSpeed.speed_fast;
        }
        else if(mSpeed == AnimSpeed.speed_fast) {
            mSpeed = AnimSpeed.speed_slow;
        }

        return mSpeed;
    }

    public AnimSpeed getSpeed() {
        return mSpeed;
    }

    public void resetTransform() {
        mUserScale = 1.0f;
        mUserAbsolutePos.set(0, 0, 0, 1);
    }

    /**
     * Requires faceData. Builds face × translate(face-relative position), reads its translation
     * column back into the absolute position unless centered, then appends user scale and the
     * motion matrix.
     */
    public void updateFaceTransform() {
        if(mSticker.motionFilter != null)
            stageMatrix.set(baseMatrix);
        else
            stageMatrix.setIdentity();

        scaleMatrix.setIdentity();
        scaleMatrix.scale(mUserScale, mUserScale, mUserScale);

        translateMatrix.setIdentity();
        translateMatrix.translate(mUserFaceRelativePos.x, mUserFaceRelativePos.y, mUserFaceRelativePos.z);

        faceData.applyTransform(faceScratchMatrix, mSticker.mXDiffRatio, mSticker.mYDiffRatio);
        transformMatrix.set(faceScratchMatrix);
        transformMatrix.multiply(translateMatrix);
        if (!centered) {
            mUserAbsolutePos.set(transformMatrix.m03, transformMatrix.m13, 0, 1);
        }

        transformMatrix.multiply(scaleMatrix);
        transformMatrix.multiply(stageMatrix);
    }

    /**
     * Combines user scale and absolute position in one matrix, then applies the motion-filter
     * matrix, or identity when there is no filter.
     */
    public void updatePlainTransform() {
        if(mSticker.motionFilter != null)
            stageMatrix.set(baseMatrix);
        else
            stageMatrix.setIdentity();

        scaleMatrix.setIdentity();

        scaleMatrix.scale(mUserScale, mUserScale, mUserScale);
        scaleMatrix.translate(mUserAbsolutePos.x, mUserAbsolutePos.y, 0);

        transformMatrix.set(scaleMatrix);
        transformMatrix.multiply(stageMatrix);
    }

    /**
     * The face path is used only when tracking is on and face data is present; otherwise the
     * absolute position applies.
     */
    public void updateTransform() {
        if(mFaceTracking && faceData != null) {
            updateFaceTransform();
        }
        else {
            updatePlainTransform();
        }
    }

    public boolean isCurrentRender() {
        return renderType == RenderType.render_current;
    }

    /**
     * faceDirty is raised only when tracking is switched on while no face data exists.
     */
    public void toggleFaceTracking() {
        this.mFaceTracking = !this.mFaceTracking;
        if(faceData != null)
            return;
        if(this.mFaceTracking) {
            faceDirty = true;
        }
    }

    /**
     * A running rebuild is cancelled first; the new task still checks isCancelled, so an older
     * task that was already past its checks may still apply its result.
     */
    public void recreateText() {
        if(!this.isText())
            return;
        if(mRecreateTask != null) {
            mRecreateTask.cancel(true);
        }
        mRecreateTask = new RecreateTask();
        mRecreateTask.execute(this);
    }

    /**
     * Reads and writes the outer sticker's bounds, textSize and maxFrames directly, and locks on
     * the sticker passed to execute.
     */
    class RecreateTask extends AsyncTask<DPPostedSticker, Void, Void> {
        private DPPostedSticker target;

        @Override
        protected Void doInBackground(DPPostedSticker[] params) {
            return buildText(params);
        }

        /**
         * Stores the bounds' aspect in the text info, then fits the text to it. The sticker is
         * replaced only when the fitted height differs from the current textSize.y, for example on
         * the first run after bounds change.
         */
        protected Void buildText(DPPostedSticker[] params) {
            target = params[0];
            float aspect = bounds.width() / bounds.height();
            getTextInfo().boxAspect = aspect;
            if (textSize == null) {
                textSize = new PointF(bounds.width(), bounds.height());
            }

            Context context = PocketVideoApplication.getContext();
            FontFit fit = StickerTextRenderer.findFit(getTextInfo().text, DPTextInfo.loadTypeface(context, getTextInfo().fontType), aspect, getTextInfo().insets);

            if(!isCancelled() && textSize.y != fit.bounds.y) {
                synchronized (this.target) {
                    DPSticker sticker = new DPSticker(getTextInfo());
                    if (!isCancelled()) {
                        setSticker(sticker);
                        maxFrames = fit.fontSize;
                        textSize = fit.bounds;
                    }
                }
            }

            target = null;
            return null;
        }
    }

    /**
     * Bounds are taken to be in -1..1 space, where a side of 2 means scale 1, and the longer side
     * sets the scale. Example: 1.0×0.5 gives aspect 2 and scale 0.5; with a face width of 0.25 it
     * gives 2.0. Face widths below 0.001 are treated as 1.
     */
    public void fitScale() {
        //bounds的には-1~1 の枠を想定している

        //width/height
        float aspect = bounds.width() / bounds.height();
        if(mFaceTracking && faceData != null) {
            //顔トラッキングの場合は顔の幅でスケールを割る
            float frameWidth = faceData.getScaledWidth();
            //万が一0除算にならないように防止
            if(frameWidth < 0.001)
                frameWidth = 1;
            float toScale;
            if(aspect > 1)
                toScale = (float)((bounds.width() / 2) / frameWidth);
            else
                toScale = (float)((bounds.height() / 2) / frameWidth);
            mUserScale = toScale;
        }
        else {
            float toScale;
            if(aspect > 1)
                toScale = (float)(bounds.width() / 2);
            else
                toScale = (float)(bounds.height() / 2);
            mUserScale = toScale;
        }

        //再計算
        updateTransform();
    }
    /**
     * Computes bounds lazily from the current transform when they are unset or empty.
     */
    public RectF getBounds() {
        if(bounds == null || bounds.isEmpty()) {
            bounds = computeBounds();
        }
        return bounds;
    }

    /**
     * Shrinks the -1..1 square on its shorter axis to the sticker's X/Y aspect, then applies only
     * the transform's diagonal scale and translation. Example: mXScale 2 and mYScale 1 give
     * (-1,-0.5,1,0.5); with m00 = m11 = 0.5 and m03 = 0.1 this becomes (-0.4,-0.25,0.6,0.25),
     * which is stored in bounds.
     */
    public RectF computeBounds() {
        RectF unit = new RectF(-1, -1, 1, 1);

        float nx = mSticker.mXScale / mSticker.mYScale;
        float mx = 1;
        float my = 1;
        if(nx > 1)
            mx = 1;
        else {
            mx = nx;
            my = 1;
        }

        if(nx > 1)
            my = 1 / nx;
        else {
            my = 1;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(mx, my);
        RectF size = new RectF();
        matrix.mapRect(size, unit);

        // 変換行列のスケールと平行移動を適用
        Matrix moveMatrix = new Matrix();
        moveMatrix.postScale(transformMatrix.m00, transformMatrix.m11);
        moveMatrix.postTranslate(transformMatrix.m03, transformMatrix.m13);

        RectF rect = new RectF();
        bounds = rect;
        moveMatrix.mapRect(bounds, size);
        return bounds;
    }

}
