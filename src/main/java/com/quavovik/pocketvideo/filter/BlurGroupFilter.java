package com.quavovik.pocketvideo.filter;

/**
 * The skin smoothing feeds the Gaussian blur, whose result goes to slot 1 of the source filter;
 * the unfiltered frame goes to slot 0.
 */
public class BlurGroupFilter extends jp.narr.gpuimage.filter.GPUImageFilterGroup {
    public BlurGroupFilter() {
        super();

        SourceFilter sourceFilter = new SourceFilter();

        jp.narr.gpuimage.filter.GPUImageFilter smoothingFilter = new SkinSmoothingFilter();
        jp.narr.gpuimage.filter.GPUImageFilter blurFilter = new GaussianBlurFilter();

        jp.narr.gpuimage.filter.GPUImageFilter passThroughFilter = new jp.narr.gpuimage.filter.GPUImageFilter();

        smoothingFilter.addTarget(blurFilter, 0);
        passThroughFilter.addTarget(sourceFilter, 0);
        blurFilter.addTarget(sourceFilter, 1);

        addInitialFilters(new jp.narr.gpuimage.filter.GPUImageFilter[] {smoothingFilter,
                                passThroughFilter});
        // The source filter is the group's output.
        setTerminalFilter(sourceFilter);

    }
}
