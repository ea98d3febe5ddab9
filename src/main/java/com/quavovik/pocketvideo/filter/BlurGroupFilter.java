package com.quavovik.pocketvideo.filter;

/**
 * The contrast filter feeds the color filter, whose result goes to slot 1 of the source filter;
 * the unfiltered frame goes to slot 0.
 */
public class BlurGroupFilter extends jp.narr.gpuimage.filter.GPUImageFilterGroup {
    public BlurGroupFilter() {
        super();

        SourceFilter sourceFilter = new SourceFilter();

        jp.narr.gpuimage.filter.GPUImageFilter blurFilter = new ContrastFilter();
        jp.narr.gpuimage.filter.GPUImageFilter colorFilter = new ColorFilter2();

        jp.narr.gpuimage.filter.GPUImageFilter passThroughFilter = new jp.narr.gpuimage.filter.GPUImageFilter();

        blurFilter.addTarget(colorFilter, 0);
        passThroughFilter.addTarget(sourceFilter, 0);
        colorFilter.addTarget(sourceFilter, 1);

        addInitialFilters(new jp.narr.gpuimage.filter.GPUImageFilter[] {blurFilter,
                                passThroughFilter});
        // The source filter is the group's output.
        setTerminalFilter(sourceFilter);

    }
}
