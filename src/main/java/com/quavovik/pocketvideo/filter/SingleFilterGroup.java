package com.quavovik.pocketvideo.filter;

public class SingleFilterGroup extends jp.narr.gpuimage.b.b {
    public SingleFilterGroup() {
        super();

        // Copies the input through unchanged; the copy filter is the group's output.
        jp.narr.gpuimage.filter.GPUImageFilter passThroughFilter = new PassThroughFilter();
        PassThroughFilter copyFilter = new PassThroughFilter();

        passThroughFilter.addTarget(copyFilter, 0);

        a(passThroughFilter);
        b(copyFilter);
    }

}
