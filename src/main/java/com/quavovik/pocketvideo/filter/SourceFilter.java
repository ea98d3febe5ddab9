/*
 * A two-input GPUImage filter that averages its inputs pixel by pixel: each output channel, alpha
 * included, is the mean of the first and second textures.
 */
package com.quavovik.pocketvideo.filter;

/**
 * Blends the unfiltered frame (slot 0) half and half with the processed one (slot 1).
 */
public class SourceFilter extends jp.narr.gpuimage.filter.GPUImageTwoInputFilter {
    public SourceFilter() {
        // mix at 0.5 gives (source + processed) / 2. A source red of 1.0 and a processed red of
        // 0.2 give 0.6.
        super(NO_FILTER_VERTEX_SHADER, "" +
                "varying highp vec2 textureCoordinate;" +
                "uniform sampler2D inputImageTexture;" +
                "uniform sampler2D inputImageTexture2;" +
                "void main()" +
                "{" +
                "    lowp vec4 source = texture2D(inputImageTexture, textureCoordinate);" +
                "    lowp vec4 processed = texture2D(inputImageTexture2, textureCoordinate);" +
                "    gl_FragColor = mix(source, processed, 0.5);" +
                "}");
    }
}
