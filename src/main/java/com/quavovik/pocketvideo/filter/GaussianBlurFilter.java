package com.quavovik.pocketvideo.filter;

/**
 * The separable blur: a horizontal Gaussian pass feeding a vertical one.
 */
public class GaussianBlurFilter extends jp.narr.gpuimage.filter.GPUImageFilterGroup {
    public GaussianBlurFilter() {
        GaussianBlurPartFilter horizontal = new GaussianBlurPartFilter(GaussianBlurPartFilter.Type.HORIZONTAL);
        GaussianBlurPartFilter vertical = new GaussianBlurPartFilter(GaussianBlurPartFilter.Type.VERTICAL);
        // The vertical pass takes the horizontal output in slot 0, so frames enter horizontally
        // and leave vertically.
        horizontal.addTarget(vertical, 0);
        addInitialFilter(horizontal);
        setTerminalFilter(vertical);
    }
}
