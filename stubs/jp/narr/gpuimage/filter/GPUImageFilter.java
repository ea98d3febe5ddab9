// Stand-in for the jp.narr.gpuimage library's GL filter (a renderer is not rebuilt here): it keeps
// its shaders and the filters it feeds, draws nothing and hands frames on unchanged.
package jp.narr.gpuimage.filter;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\nvoid main()\n{\n    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";

    protected final String vertexShader;
    protected final String fragmentShader;
    private final List<GPUImageFilter> targets = new ArrayList<>();
    private final List<Integer> targetIndexes = new ArrayList<>();
    private int program;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /** Feeds this filter's output into the given input slot of target. */
    public void addTarget(GPUImageFilter target, int inputIndex) {
        targets.add(target);
        targetIndexes.add(inputIndex);
    }

    /** Hands a rendered RGBA frame on to the filters this one feeds. */
    public void deliverFrame(ByteBuffer rgba, int width, int height) {
        for (GPUImageFilter target : targets) {
            target.deliverFrame(rgba, width, height);
        }
    }

    /** Called once the program is linked. */
    public void onInitialized() {
    }

    /** Called before each draw. */
    protected void onDrawArraysPre() {
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    public void setFloat(int location, float value) {
        GLES20.glUniform1f(location, value);
    }

    public void setFloatVec2(int location, float x, float y) {
        GLES20.glUniform2f(location, x, y);
    }

    public void setFloat(String name, float value) {
        setFloat(getUniformLocation(name), value);
    }

    public int getProgram() {
        return program;
    }
}
