/*
 * Wraps a ToneCurveFilter built from ToneCurves.preset in a group. A pass-through entry filter
 * feeds its output into the curve filter's slot 0.
 */
package com.quavovik.pocketvideo.filter;

public class ToneCurveFilterGroup extends jp.narr.gpuimage.filter.GPUImageFilterGroup {
    public ToneCurveFilterGroup() {
        super();

        jp.narr.gpuimage.filter.GPUImageFilter passThroughFilter = new PassThroughFilter();
        ToneCurveFilter toneCurveFilter = new ToneCurveFilter(ToneCurves.preset);

        passThroughFilter.addTarget(toneCurveFilter, 0);

        addInitialFilter(passThroughFilter);
        setTerminalFilter(toneCurveFilter);
    }
}
