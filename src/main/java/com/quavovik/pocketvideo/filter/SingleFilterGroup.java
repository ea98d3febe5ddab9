/*
 * Chains two pass-through filters into a group: the first is the entry, and its output feeds slot
 * 0 of the second, which is the group's output.
 */
package com.quavovik.pocketvideo.filter;

public class SingleFilterGroup extends jp.narr.gpuimage.filter.GPUImageFilterGroup {
    public SingleFilterGroup() {
        super();

        jp.narr.gpuimage.filter.GPUImageFilter passThroughFilter = new PassThroughFilter();
        PassThroughFilter copyFilter = new PassThroughFilter();

        passThroughFilter.addTarget(copyFilter, 0);

        addInitialFilter(passThroughFilter);
        setTerminalFilter(copyFilter);
    }

}
