package com.quavovik.pocketvideo.filter;

public class SingleFilterGroup extends jp.narr.gpuimage.b.b {
    public SingleFilterGroup() {
        super();

        // Copies the input through unchanged; the copy filter is the group's output.
        jp.narr.gpuimage.b.a_2 passThroughFilter = new PassThroughFilter();
        CopyFilter copyFilter = new CopyFilter();

        passThroughFilter.a(copyFilter, 0);

        a(passThroughFilter);
        b(copyFilter);
    }

}
