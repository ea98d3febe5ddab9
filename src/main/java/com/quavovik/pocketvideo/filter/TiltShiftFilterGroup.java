package com.quavovik.pocketvideo.filter;

public class TiltShiftFilterGroup extends jp.narr.gpuimage.filter.GPUImageFilterGroup {
    public TiltShiftFilterGroup() {
        super();

        // Tilt shift gets the blurred frame as its second input (slot 1) and the unfiltered frame
        // as its first (slot 0).
        jp.narr.gpuimage.filter.GPUImageFilter blurFilter = new GaussianBlurFilter();
        TiltShiftFilter tiltShiftFilter = new TiltShiftFilter();
        // The tone curve filter takes the tilt-shift output and is the group's output.
        ToneCurveFilter toneCurveFilter = new ToneCurveFilter(ToneCurves.preset);

        jp.narr.gpuimage.filter.GPUImageFilter passThroughFilter = new jp.narr.gpuimage.filter.GPUImageFilter();

        blurFilter.addTarget(tiltShiftFilter, 1);
        tiltShiftFilter.addTarget(toneCurveFilter, 0);
        passThroughFilter.addTarget(tiltShiftFilter, 0);

        addInitialFilters(new jp.narr.gpuimage.filter.GPUImageFilter[] {blurFilter,
                                passThroughFilter});
        setTerminalFilter(toneCurveFilter);
    }

}
