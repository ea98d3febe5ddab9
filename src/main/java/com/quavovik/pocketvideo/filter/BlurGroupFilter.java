package com.quavovik.pocketvideo.filter;

/**
 * The contrast filter feeds the color filter, whose result goes to slot 1 of the source filter;
 * the unfiltered frame goes to slot 0.
 */
public class BlurGroupFilter extends jp.narr.gpuimage.b.b {
    public BlurGroupFilter() {
        super();

        SourceFilter sourceFilter = new SourceFilter();

        jp.narr.gpuimage.b.a_2 blurFilter = new ContrastFilter();
        jp.narr.gpuimage.b.a_2 colorFilter = new ColorFilter2();

        jp.narr.gpuimage.b.a_2 passThroughFilter = new jp.narr.gpuimage.b.a_2();

        blurFilter.a(colorFilter, 0);
        passThroughFilter.a(sourceFilter, 0);
        colorFilter.a(sourceFilter, 1);

        a(new jp.narr.gpuimage.b.a_2[] {blurFilter,
                                passThroughFilter});
        // The source filter is the group's output.
        b(sourceFilter);

    }
}
