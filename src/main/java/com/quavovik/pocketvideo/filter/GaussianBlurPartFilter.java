/*
 * One pass of a separable blur: the fragment shader averages each pixel with eight neighbours
 * along a single axis, and the constructor only records which axis. The offsets are not fixed when
 * the shader compiles. onInitialized uploads them as uniforms once the program exists, so the
 * direction must be chosen at construction and cannot change later. A full two-dimensional blur
 * therefore takes one instance per axis.
 */
package com.quavovik.pocketvideo.filter;

public class GaussianBlurPartFilter extends jp.narr.gpuimage.filter.GPUImageFilter {

    public enum Type {VERTICAL, HORIZONTAL}

    private Type direction;

    public GaussianBlurPartFilter(Type direction) {
        // The weights are 0.18 for the centre plus 0.05, 0.09, 0.12 and 0.15 on each side, which
        // sum to exactly 1.0, so flat regions keep their brightness. offsetCoord3 and offsetCoord4
        // are the nearest taps and get the largest side weight, 0.15.
        super(NO_FILTER_VERTEX_SHADER, "" +
                "varying highp vec2 textureCoordinate;" +

                "uniform sampler2D inputImageTexture;" +

                "uniform highp vec2 offsetCoord0;" +
                "uniform highp vec2 offsetCoord1;" +
                "uniform highp vec2 offsetCoord2;" +
                "uniform highp vec2 offsetCoord3;" +
                "uniform highp vec2 offsetCoord4;" +
                "uniform highp vec2 offsetCoord5;" +
                "uniform highp vec2 offsetCoord6;" +
                "uniform highp vec2 offsetCoord7;" +

                "void main()" +
                "{" +
                "\thighp vec4 colorSum = vec4(0.0);" +
                "\thighp vec2 coord;" +
                "\tcolorSum += texture2D(inputImageTexture, textureCoordinate) * 0.18;" +

                "\tcoord = textureCoordinate + offsetCoord0;" +
                "\tcolorSum += texture2D(inputImageTexture, coord) * 0.05;" +
                "\t" +
                "\tcoord = textureCoordinate + offsetCoord1;" +
                "\tcolorSum += texture2D(inputImageTexture, coord) * 0.09;" +
                "\tcoord = textureCoordinate + offsetCoord2;" +
                "\tcolorSum += texture2D(inputImageTexture, coord) * 0.12;" +
                "\tcoord = textureCoordinate + offsetCoord3;" +
                "\tcolorSum += texture2D(inputImageTexture, coord) * 0.15;" +
                "\tcoord = textureCoordinate + offsetCoord4;" +
                "\tcolorSum += texture2D(inputImageTexture, coord) * 0.15;" +
                "\tcoord = textureCoordinate + offsetCoord5;" +
                "\tcolorSum += texture2D(inputImageTexture, coord) * 0.12;" +
                "\tcoord = textureCoordinate + offsetCoord6;" +
                "\tcolorSum += texture2D(inputImageTexture, coord) * 0.09;" +
                "\tcoord = textureCoordinate + offsetCoord7;" +
                "\tcolorSum += texture2D(inputImageTexture, coord) * 0.05;" +

                "\tgl_FragColor = colorSum;" +
                "}");

        this.direction = direction;
    }

    /**
     * Looks up the uniform by name in the linked program, so it is only meaningful once
     * onInitialized has built that program.
     */
    private void setOffset(String name, float x, float y) {
        int offsetLocation = getUniformLocation(name);

        setFloatVec2(offsetLocation, x, y);
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        // Offsets are in texture coordinates, so the blur reach is a fraction of the frame rather
        // than a pixel count. Horizontally the taps sit at ±1/60, ±0.0125 (0.75/60), ±1/120 and
        // ±1/240, which are quarter steps of 1/60.
        if (direction == Type.HORIZONTAL) {
            setOffset("offsetCoord0", 1.0f / 60.0f, 0);
            setOffset("offsetCoord1", 0.012500001f, 0);
            setOffset("offsetCoord2", 1.0f / 120.0f, 0);
            setOffset("offsetCoord3", 1.0f / 240.0f, 0);
            setOffset("offsetCoord4", -1.0f / 240.0f, 0);
            setOffset("offsetCoord5", -1.0f / 120.0f, 0);
            setOffset("offsetCoord6", -0.012500001f, 0);
            setOffset("offsetCoord7", -1.0f / 60.0f, 0);
        }
        else {
            // Any direction other than HORIZONTAL lands here, including null. Vertical taps use
            // quarter steps of 1/80, so 0.009375 is 0.75/80.
            setOffset("offsetCoord0", 0, 1.0f / 80f);
            setOffset("offsetCoord1", 0, 0.009375f);
            setOffset("offsetCoord2", 0, 1.0f / 160.0f);
            setOffset("offsetCoord3", 0, 1.0f / 320.0f);
            setOffset("offsetCoord4", 0, -1.0f / 320.0f);
            setOffset("offsetCoord5", 0, -1.0f / 160.0f);
            setOffset("offsetCoord6", 0, -0.009375f);
            setOffset("offsetCoord7", 0, -1.0f / 80f);
        }
    }

}
