/*
 * Blends a sharp frame (first input) with a blurred one (second input) by vertical position,
 * keeping a horizontal band in focus and blurring above and below it.
 */
package com.quavovik.pocketvideo.filter;

public class TiltShiftFilter extends jp.narr.gpuimage.filter.GPUImageTwoInputFilter {
    public TiltShiftFilter() {
        // blurIntensity is 1 for y up to topFocusLevel minus the falloff and falls to 0 at
        // topFocusLevel. It stays 0 through bottomFocusLevel and rises back to 1 at
        // bottomFocusLevel plus the falloff. With 0.4, 0.6 and 0.3, y = 0.25 mixes in half the
        // blur, and y of 0.9 or more uses only the blurred frame.
        super(NO_FILTER_VERTEX_SHADER,
                "" +
                        "varying highp vec2 textureCoordinate;" +
                        "uniform sampler2D inputImageTexture;" +
                        "uniform sampler2D inputImageTexture2;" +
                        "uniform highp float topFocusLevel;" +
                        "uniform highp float bottomFocusLevel;" +
                        "uniform highp float focusFallOffRate;" +
                        "void main()" +
                        "{" +
                        "    lowp vec4 sharpImageColor = texture2D(inputImageTexture, textureCoordinate);" +
                        "    lowp vec4 blurredImageColor = texture2D(inputImageTexture2, textureCoordinate);" +
                        "    " +
                        "    lowp float blurIntensity = 1.0 - smoothstep(topFocusLevel - focusFallOffRate, topFocusLevel, textureCoordinate.y);" +
                        "    blurIntensity += smoothstep(bottomFocusLevel, bottomFocusLevel + focusFallOffRate, textureCoordinate.y);" +
                        "    " +
                        "    gl_FragColor = mix(sharpImageColor, blurredImageColor, blurIntensity);" +
                        "}"
        );
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat("topFocusLevel", 0.4f);
        setFloat("bottomFocusLevel", 0.6f);
        setFloat("focusFallOffRate", 0.3f);
    }
}
