// Stand-in for the jp.narr.gpuimage library's two-input filter (inputImageTexture and inputImageTexture2).
package jp.narr.gpuimage.b;

import jp.narr.gpuimage.filter.GPUImageFilter;

public class d extends GPUImageFilter {
    public d(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }
}
