// Stand-in for the jp.narr.gpuimage library's off-screen stage that a reader reads from.
package jp.narr.gpuimage.filter;

public class GPUImageFilterTarget extends GPUImageFilter {
}
