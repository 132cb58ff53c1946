/*
 * Provides the display density and the GPU's maximum texture size as shared static values.
 * Building an instance, or calling updateDensity, stores that context's density in a static field
 * read by dpToPx and getDensity, so they use the 1.0 default until an instance exists.
 * queryMaxTextureSize creates a temporary EGL context and caches the answer.
 */
package com.quadarix.core;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.DisplayMetrics;

final class ScreenInfo {

    private static int maxTextureSize = 0;

    final Context context;
    final Resources resources;
    /**
     * Static and shared by every instance, so the most recent constructor or updateDensity call
     * wins.
     */
    private static float density = 1.0f;

    public ScreenInfo(Context context) {
        this.context = context;
        this.resources = context.getResources();

        if (resources != null) {
            density = getDisplayMetrics().density;
        }
    }

    final DisplayMetrics getDisplayMetrics() {
        return resources.getDisplayMetrics();
    }

    static float getDensity() {
        return density;
    }

    static int dpToPx(int dp) {
        // Truncates toward zero, e.g. 3 dp at density 1.5 gives 4.5, returned as 4.
        return (int) (dp * density);
    }

    void updateDensity() {
        density = resources.getDisplayMetrics().density;
    }

    static int queryMaxTextureSize() {

        // Only a positive result is cached, so a result of 0 is queried again on the next call.
        if (maxTextureSize > 0) {
            return maxTextureSize;
        }

        // The EGL renderable type bit for OpenGL ES 2, used to ask for an ES 2 capable config.
        final int EGL_OPENGL_ES2_BIT = 0x0004;

        int[] attribList = new int[]{
                EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                EGL14.EGL_LEVEL, 0,
                EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };

        int display_id = EGL14.EGL_DEFAULT_DISPLAY;
        EGLDisplay display = EGL14.eglGetDisplay(display_id);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        int[] num_config = new int[1];
        EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.length, num_config, 0);
        EGLConfig config = configs[0];
        int[] surfaceAttribs = {
                EGL14.EGL_WIDTH, 64,
                EGL14.EGL_HEIGHT, 64,
                EGL14.EGL_NONE
        };
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0);
        int[] contextAttrs = new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        EGLContext ctx = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttrs, 0);
        // glGetIntegerv needs a current GL context, hence the small 64 by 64 offscreen pbuffer and
        // ES 2 context made current here.
        EGL14.eglMakeCurrent(display, surface, surface, ctx);
        int[] maxSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        maxTextureSize = maxSize[0];


        // The context is unbound before the surface and context are destroyed and the display
        // terminated.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, ctx);
        EGL14.eglTerminate(display);

        return maxTextureSize;
    }
}
