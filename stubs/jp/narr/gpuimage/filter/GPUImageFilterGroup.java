// Stand-in for the jp.narr.gpuimage library's filter group: the filters that take the group's
// input and the one whose output is the group's.
package jp.narr.gpuimage.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> initialFilters = new ArrayList<>();
    private GPUImageFilter terminalFilter;

    public void addInitialFilter(GPUImageFilter filter) {
        initialFilters.add(filter);
    }

    public void addInitialFilters(GPUImageFilter[] filters) {
        initialFilters.addAll(Arrays.asList(filters));
    }

    public void setTerminalFilter(GPUImageFilter filter) {
        terminalFilter = filter;
    }
}
