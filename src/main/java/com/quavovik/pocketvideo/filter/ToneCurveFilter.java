/*
 * Remaps each colour channel through its own 256-entry curve. The three curves are packed into a
 * 1×256 texture when the filter is initialized, and the shader looks up each channel value along
 * that texture's height. The lookup texture sits on texture unit 1 and is bound just before every
 * draw, while the input frame stays on unit 0.
 */
package com.quavovik.pocketvideo.filter;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.IntBuffer;

public class ToneCurveFilter extends jp.narr.gpuimage.filter.GPUImageFilter {
    protected int toneCurveLocation;

    protected boolean curveReady = false;
    protected int toneCurveTextureId = -1;
    protected int[] redCurve;
    protected int[] greenCurve;
    protected int[] blueCurve;

    public ToneCurveFilter(ToneCurves.ToneCurveData toneCurveData) {
        super(NO_FILTER_VERTEX_SHADER, "" +
                "varying highp vec2 textureCoordinate;" +
                "uniform sampler2D inputImageTexture;" +
                "uniform sampler2D toneCurveTexture;" +
                "void main()" +
                "{" +
                "    highp vec2 center;" +
                "    highp float distFromCenter;" +
                "    " +
                "    highp vec4 textureColor     = texture2D(inputImageTexture, textureCoordinate);" +
                "    highp float redCurveValue   = texture2D(toneCurveTexture, vec2(0.0, textureColor.r)).r;" +
                "    highp float greenCurveValue = texture2D(toneCurveTexture, vec2(0.0, textureColor.g)).g;" +
                "    highp float blueCurveValue  = texture2D(toneCurveTexture, vec2(0.0, textureColor.b)).b;" +
                "    " +
                "    gl_FragColor = vec4(redCurveValue, greenCurveValue, blueCurveValue, textureColor.a);" +
                "    " +
                "}");
        redCurve = toneCurveData.red;
        greenCurve = toneCurveData.green;
        blueCurve = toneCurveData.blue;
    }

    /**
     * Reads the redCurve, greenCurve and blueCurve fields, so each must hold at least 256 entries.
     * Each texel packs red in the low byte, then green, then blue, with alpha 255 in the top byte;
     * values outside 0–255 would spill into the neighbouring channel.
     */
    private IntBuffer createCurveBuffer(int[] red, int[] green, int[] blue) {
        final IntBuffer buffer = IntBuffer.allocate(256);
        for (int i =0 ; i < 256 ; i++) {
            buffer.put(redCurve[i] | (greenCurve[i] << 8) | (blueCurve[i] << 16) | (255 << 24));
        }
        ((Buffer) buffer).rewind();
        return buffer;
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        toneCurveLocation = GLES20.glGetUniformLocation(getProgram(), "toneCurveTexture");
        curveReady = true;
        // Passing -1 asks for a new texture. The id stays -1 until this runs, and onDrawArraysPre
        // checks for that to skip binding.
        toneCurveTextureId = jp.narr.gpuimage.util.OpenGlUtils.loadTexture(createCurveBuffer(redCurve, greenCurve, blueCurve), 1, 256, -1);
    }

    @Override
    protected void onDrawArraysPre() {
        // Bind the tone curve lookup texture
        if (toneCurveTextureId != -1) {
            // Unit 0 is made active again afterwards, so later texture calls act on it.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, toneCurveTextureId);
            GLES20.glUniform1i(toneCurveLocation, 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }
}
