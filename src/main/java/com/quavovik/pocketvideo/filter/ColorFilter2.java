package com.quavovik.pocketvideo.filter;

/**
 * The separable blur: a horizontal Gaussian pass feeding a vertical one.
 */
public class ColorFilter2 extends jp.narr.gpuimage.filter.GPUImageFilterGroup {
    public ColorFilter2() {
        GaussianBlurPartFilter horizontal = new GaussianBlurPartFilter(GaussianBlurPartFilter.Type.HORIZONTAL);
        GaussianBlurPartFilter vertical = new GaussianBlurPartFilter(GaussianBlurPartFilter.Type.VERTICAL);
        horizontal.addTarget(vertical, 0);
        addInitialFilter(horizontal);
        setTerminalFilter(vertical);
    }
}
