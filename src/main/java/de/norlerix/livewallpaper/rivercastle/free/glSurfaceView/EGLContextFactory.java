/*
 * Declares how an EGL context is created for a display and config, and how it is later released.
 */
package de.norlerix.livewallpaper.rivercastle.free.glSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

interface EGLContextFactory {
    EGLContext createContext(EGL10 egl, EGLDisplay display,
            EGLConfig config);
    /**
     * Takes the display that the context was created on.
     */
    void destroyContext(EGL10 egl, EGLDisplay display,
            EGLContext context);
}
