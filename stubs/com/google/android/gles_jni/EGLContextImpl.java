/*
 * Stand-in (stubs/): EGL10's constants construct this class; the platform's copy makes a native
 * GLImpl, so this plain one stands in for it. It has no GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        // Always null here, unlike the platform's class, which returns its GLImpl.
        return null;
    }
}
