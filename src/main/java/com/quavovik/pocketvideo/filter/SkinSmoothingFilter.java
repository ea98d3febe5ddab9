package com.quavovik.pocketvideo.filter;

/**
 * The edge-preserving smoothing: a horizontal skin pass feeding a vertical one.
 */
public class SkinSmoothingFilter extends jp.narr.gpuimage.filter.GPUImageFilterGroup {
    public SkinSmoothingFilter() {
        SkinPartFilter horizontal = new SkinPartFilter(SkinPartFilter.Type.HORIZONTAL);
        SkinPartFilter vertical = new SkinPartFilter(SkinPartFilter.Type.VERTICAL);
        // The vertical pass takes the horizontal output in slot 0, so frames enter horizontally
        // and leave vertically.
        horizontal.addTarget(vertical, 0);
        addInitialFilter(horizontal);
        setTerminalFilter(vertical);
    }
}
