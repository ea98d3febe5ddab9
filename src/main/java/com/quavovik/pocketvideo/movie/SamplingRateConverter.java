/*
 * Thin Java wrapper over a native sample-rate converter in the "srconvert" library. init creates
 * native state for an input and output rate and keeps its opaque handle, where 0 means none.
 * convert passes that handle through, and release frees it.
 */
package com.quavovik.pocketvideo.movie;

public class SamplingRateConverter {
    private long handle = 0;

    static {
        // Loads once when the class initializes; a missing library throws UnsatisfiedLinkError at
        // that point.
        System.loadLibrary("srconvert");
    }

    private static native long nativeInit(int inRate, int outRate);
    private static native void nativeRelease(long handle);
    private static native boolean nativeConvert(long handle, float[] inData, int inSize, int[] inUsed, float[] outData, int[] outSize);

    public void release() {
        nativeRelease(handle);
        handle = 0;
    }

    public boolean init(int inRate, int outRate) {
        // Returns false when the native side returns a 0 handle; convert needs a successful init
        // first.
        handle = nativeInit(inRate, outRate);
        return handle != 0;
    }

    public boolean convert(float[] inData, int inSize, int[] inUsed, float[] outData, int[] outSize) {
        // inUsed and outSize are int arrays so the native code can write counts back to the
        // caller.
        return nativeConvert(handle, inData, inSize, inUsed, outData, outSize);
    }
}
