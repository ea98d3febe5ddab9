// Stand-in for the jp.narr.gpuimage library's two-input filter (inputImageTexture and inputImageTexture2).
package jp.narr.gpuimage.filter;

public class GPUImageTwoInputFilter extends GPUImageFilter {
    public GPUImageTwoInputFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }
}
