/*
 * One axis of an edge-preserving smoothing pass. It works like a weighted blur, but each of the
 * eight neighbour samples loses weight the more its colour differs from the centre pixel, so
 * smooth areas are averaged while strong edges are kept. The constructor stores the axis, and
 * onInitialized then uploads that axis's offsets and the colour-distance factor, which needs the
 * program to exist. The accumulated colour is divided by the sum of the weights actually used, so
 * brightness stays stable whichever samples are rejected.
 */
package com.quavovik.pocketvideo.filter;

public class SkinPartFilter extends jp.narr.gpuimage.filter.GPUImageFilter {

    public enum Type {VERTICAL, HORIZONTAL}

    private Type direction;

    public SkinPartFilter(Type direction) {
        // calcWeight scales the RGBA distance between a sample and the centre (alpha included) by
        // distanceFactor, caps it at 1 and returns rate * (1 - dist). With distanceFactor 3, a
        // distance of 0.1 gives dist 0.3 and, for rate 0.15, a weight of 0.105; any distance of
        // 1/3 or more gives weight 0, so that sample is ignored. The centre always adds 0.18,
        // which keeps weightSum above zero and the final division defined even if every neighbour
        // is rejected. In a flat region the weights sum to 0.18 + 0.82 = 1.0.
        super(NO_FILTER_VERTEX_SHADER, "" +
                " varying highp vec2 textureCoordinate;" +
                "\tuniform sampler2D inputImageTexture;" +

                "\tuniform highp vec2 offsetCoord0;" +
                " uniform highp vec2 offsetCoord1;" +
                " uniform highp vec2 offsetCoord2;" +
                " uniform highp vec2 offsetCoord3;" +
                " uniform highp vec2 offsetCoord4;" +
                " uniform highp vec2 offsetCoord5;" +
                " uniform highp vec2 offsetCoord6;" +
                " uniform highp vec2 offsetCoord7;" +

                " uniform mediump float distanceFactor;" +

                "\t" +
                " highp float calcWeight(highp vec4 sampleColor, lowp vec4 centralColor, highp float rate) {" +
                "\t" +
                " highp float dist;" +
                "\t" +
                " highp float weight;" +
                "\t" +
                " " +
                "\t" +
                " dist = min(distance(centralColor, sampleColor) * distanceFactor, 1.0);" +
                "\t" +
                " weight = rate * (1.0 - dist);" +
                "\t" +
                " return weight; }" +

                " void main() {" +
                "\t" +
                " highp vec4 centralColor;" +
                "\t" +
                " " +
                "\t" +
                " highp float weight;" +
                "\t" +
                " highp float weightSum;" +
                "\t" +
                " highp vec4 accumColor;" +
                "\t" +
                " highp vec4 sampleColor;" +
                "\t" +
                " highp vec2 coord;" +
                "\t" +
                " centralColor = texture2D(inputImageTexture, textureCoordinate);" +
                "\t" +
                " weightSum = 0.18;" +
                "\t" +
                " accumColor = centralColor * 0.18;" +
                "\t" +
                " coord = textureCoordinate + offsetCoord0;" +
                "\t" +
                " sampleColor = texture2D(inputImageTexture, coord);" +
                "\t" +
                " weight = calcWeight(sampleColor, centralColor, 0.05);" +
                "\t" +
                " weightSum += weight;" +
                "\t" +
                " accumColor += sampleColor * weight;" +
                "\t" +
                " coord = textureCoordinate + offsetCoord1;" +
                "\t" +
                " sampleColor = texture2D(inputImageTexture, coord);" +
                "\t" +
                " weight = calcWeight(sampleColor, centralColor, 0.09);" +
                "\t" +
                " weightSum += weight;" +
                "\t" +
                " accumColor += sampleColor * weight;" +
                "\t" +
                " coord = textureCoordinate + offsetCoord2;" +
                "\t" +
                " sampleColor = texture2D(inputImageTexture, coord);" +
                "\t" +
                " weight = calcWeight(sampleColor, centralColor, 0.12);" +
                "\t" +
                " weightSum += weight;" +
                "\t" +
                " accumColor += sampleColor * weight;" +
                "\t" +
                " coord = textureCoordinate + offsetCoord3;" +
                "\t" +
                " sampleColor = texture2D(inputImageTexture, coord);" +
                "\t" +
                " weight = calcWeight(sampleColor, centralColor, 0.15);" +
                "\t" +
                " weightSum += weight;" +
                "\t" +
                " accumColor += sampleColor * weight;" +
                "\t" +
                " coord = textureCoordinate + offsetCoord4;" +
                "\t" +
                " sampleColor = texture2D(inputImageTexture, coord);" +
                "\t" +
                " weight = calcWeight(sampleColor, centralColor, 0.15);" +
                "\t" +
                " weightSum += weight;" +
                "\t" +
                " accumColor += sampleColor * weight;" +
                "\t" +
                " coord = textureCoordinate + offsetCoord5;" +
                "\t" +
                " sampleColor = texture2D(inputImageTexture, coord);" +
                "\t" +
                " weight = calcWeight(sampleColor, centralColor, 0.12);" +
                "\t" +
                " weightSum += weight;" +
                "\t" +
                " accumColor += sampleColor * weight;" +
                "\t" +
                " coord = textureCoordinate + offsetCoord6;" +
                "\t" +
                " sampleColor = texture2D(inputImageTexture, coord);" +
                "\t" +
                " weight = calcWeight(sampleColor, centralColor, 0.09);" +
                "\t" +
                " weightSum += weight;" +
                "\t" +
                " accumColor += sampleColor * weight;" +
                "\t" +
                " coord = textureCoordinate + offsetCoord7;" +
                "\t" +
                " sampleColor = texture2D(inputImageTexture, coord);" +
                "\t" +
                " weight = calcWeight(sampleColor, centralColor, 0.05);" +
                "\t" +
                " weightSum += weight;" +
                "\t" +
                " accumColor += sampleColor * weight;" +
                "\t" +
                " gl_FragColor = accumColor / weightSum; }");

        this.direction = direction;
    }

    /**
     * Sets how sharply colour differences cut a neighbour's weight. A larger value rejects samples
     * at smaller differences, since the cutoff distance is 1 / value.
     */
    private void setDistanceFactor(float value) {
        int distanceFactorLocation = getUniformLocation("distanceFactor");

        setFloat(distanceFactorLocation, value);
    }

    /**
     * Uses the same uniform lookup as setDistanceFactor, so it also needs the compiled program.
     */
    private void setOffset(String name, float x, float y) {
        int offsetLocation = getUniformLocation(name);

        setFloatVec2(offsetLocation, x, y);
    }

    /**
     * Must run after super.onInitialized(), which builds the program that the uniform lookups
     * below depend on.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();

        // Horizontal taps sit at quarter steps of 1/120 in texture coordinates: ±1/120, ±0.00625
        // (0.75/120), ±1/240 and ±1/480. That is half the reach of GaussianBlurPartFilter's
        // horizontal pass.
        if (direction == Type.HORIZONTAL) {
            setOffset("offsetCoord0", 1.0f / 120.0f, 0);
            setOffset("offsetCoord1", 0.0062500006f, 0);
            setOffset("offsetCoord2", 1.0f / 240.0f, 0);
            setOffset("offsetCoord3", 1.0f / 480.0f, 0);
            setOffset("offsetCoord4", -1.0f / 480.0f, 0);
            setOffset("offsetCoord5", -1.0f / 240.0f, 0);
            setOffset("offsetCoord6", -0.0062500006f, 0);
            setOffset("offsetCoord7", -1.0f / 120.0f, 0);
        }
        else {
            // Every other direction, null included, takes the vertical branch. Its steps are
            // quarters of 1/160, so 0.0046875 is 0.75/160.
            setOffset("offsetCoord0", 0, 1.0f / 160.0f);
            setOffset("offsetCoord1", 0, 0.0046875f);
            setOffset("offsetCoord2", 0, 1.0f / 320.0f);
            setOffset("offsetCoord3", 0, 1.0f / 640.0f);
            setOffset("offsetCoord4", 0, -1.0f / 640.0f);
            setOffset("offsetCoord5", 0, -1.0f / 320.0f);
            setOffset("offsetCoord6", 0, -0.0046875f);
            setOffset("offsetCoord7", 0, -1.0f / 160.0f);
        }

        // With factor 3, a neighbour whose colour lies 1/3 or more from the centre in RGBA space
        // gets no weight at all.
        setDistanceFactor(3);
    }

}
