// Stand-in for the jp.narr.gpuimage library's GL utilities.
package jp.narr.gpuimage.util;

import android.opengl.GLES20;

import java.nio.IntBuffer;

public class OpenGlUtils {
    /** Loads width x height RGBA pixels into a texture (a new one when usedTexId is -1) and returns its id. */
    public static int loadTexture(IntBuffer data, int width, int height, int usedTexId) {
        int[] textures = {usedTexId};
        if (usedTexId == -1) {
            GLES20.glGenTextures(1, textures, 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE, data);
        return textures[0];
    }
}
