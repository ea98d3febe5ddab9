// Stand-in for the jp.narr.gpuimage library's filter group: the filters that take the group's
// input and the one whose output is the group's.
package jp.narr.gpuimage.b;

import jp.narr.gpuimage.filter.GPUImageFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class b extends GPUImageFilter {
    private final List<GPUImageFilter> initialFilters = new ArrayList<>();
    private GPUImageFilter terminalFilter;

    public void a(GPUImageFilter filter) {
        initialFilters.add(filter);
    }

    public void a(GPUImageFilter[] filters) {
        initialFilters.addAll(Arrays.asList(filters));
    }

    public void b(GPUImageFilter filter) {
        terminalFilter = filter;
    }
}
