/*
 * Supplies GLSurfaceView with one shared EGL context held by a process-wide instance.
 * createContext makes an OpenGL ES 2 context once and hands the same one back on later calls, and
 * destroyContext frees it and clears the cache. Calling markReleased before a view tears down
 * makes the next destroyContext skip destruction, so the cached context survives for the next
 * view; prepare cancels a pending skip.
 */
package com.quavovik.pocketvideo.movie;

import android.opengl.GLSurfaceView;

import com.quavovik.pocketvideo.util.Logger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglContextManager implements GLSurfaceView.EGLContextFactory
{
    /** EGL attribute selecting the client API version of the context */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private static EglContextManager instance = null;
    private boolean released = false;
    private EGLContext context = null;

    private EglContextManager()
    {
    }

    public static EglContextManager getInstance()
    {
        if (instance == null)
            instance = new EglContextManager();

        return instance;
    }

    public void markReleased()
    {
        released = true;
    }

    /** A view's surface was created: a skip left over from markReleased no longer applies. */
    public void prepare()
    {
        released = false;
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
    {
        // A cached context is returned without looking at the display or config passed in.
        if (context != null)
            return context;

        int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT,
                attrib_list);
        return context;
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
    {
        // The flag is consumed by exactly one destroy call; the cached context is kept and later
        // returned by createContext.
        if (released)
        {
            released = false;
            return;
        }

        boolean destroyed = egl.eglDestroyContext(display, context);
        // Cleared even when destruction failed, so the next createContext builds a fresh context.
        this.context = null;

        if (!destroyed)
        {
            Logger.error(this, "display:" + display + " context: " + context);

            Logger.info(this, "thread id=" + Thread.currentThread().getId());

            Logger.error(this, "egl destroy context failed error=" + egl.eglGetError());
        }
    }
}
