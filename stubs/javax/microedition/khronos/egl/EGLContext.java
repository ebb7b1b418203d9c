/*
 * Stand-in (stubs/): takes the place of the platform's EGLContext, whose getEGL() needs the
 * device's native EGL library; here it hands out StandInEGL, the GPU stand-in.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = StandInEGL.create();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
