package com.quavovik.pocketvideo.filter;

/**
 * The end of the movie: the last scene fades to white over its last two seconds.
 */
public class EndingFilter extends jp.narr.gpuimage.filter.GPUImageFilter {
    private static final float FADE_MS = 2000f;

    private final long trimmedDurationMs;
    private final long clipStartMs;
    /**
     * Written by setTime and uploaded before each draw, so setTime has to run before the frame is
     * drawn.
     */
    private float whiteness;

    public EndingFilter(long trimmedDurationMs, long clipStartMs) {
        super(NO_FILTER_VERTEX_SHADER, "" +
                "varying highp vec2 textureCoordinate;" +
                "uniform sampler2D inputImageTexture;" +
                "uniform lowp float whiteness;" +
                "void main()" +
                "{" +
                "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);" +
                "    gl_FragColor = vec4(mix(color.rgb, vec3(1.0), whiteness), color.a);" +
                "}");
        this.trimmedDurationMs = trimmedDurationMs;
        this.clipStartMs = clipStartMs;
    }

    /** The decoder's presentation time in microseconds, counted in the clip file. */
    public void setTime(long timeUs) {
        // Example: trimmed 5000 ms, clip start 1000 ms and time 5000000 us leave 5000 - 4000 =
        // 1000 ms, which gives whiteness 0.5.
        long remainingMs = trimmedDurationMs - (timeUs / 1000 - clipStartMs);
        // Clamped to 0..1: it is 0 while more than two seconds remain and 1 once the end is
        // passed.
        whiteness = Math.max(0f, Math.min(1f, 1f - remainingMs / FADE_MS));
    }

    @Override
    protected void onDrawArraysPre() {
        setFloat("whiteness", whiteness);
    }
}
