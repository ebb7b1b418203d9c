/*
 * Stand-in (stubs/) for the device's EGL: one display and config, contexts whose GL is the
 * StandInGL, and window surfaces; eglSwapBuffers counts the frames shown. It lives beside
 * EGLContext so that Robolectric's sandbox and the tests share one copy of its counts.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.StandInGL;

public final class StandInEGL {
    private static final AtomicInteger SWAPS = new AtomicInteger();
    private static final EGLConfig CONFIG = new EGLConfig() { };
    private static volatile boolean sWindowGone;

    private StandInEGL() {
    }

    /** @return the frames shown through eglSwapBuffers so far */
    public static int frames() {
        return SWAPS.get();
    }

    /** While the window is gone, eglCreateWindowSurface throws, as EGL does for an invalid window. */
    public static void windowGone(final boolean gone) {
        sWindowGone = gone;
    }

    static EGL create() {
        return (EGL) Proxy.newProxyInstance(StandInEGL.class.getClassLoader(), new Class<?>[] { EGL10.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "eglGetDisplay":
                            return new EGLDisplay() { };
                        // Any attribute list gets the one config, with a count of 1, unlike EGL,
                        // which reports only the configs that match the attributes.
                        case "eglChooseConfig":
                            ((int[]) args[4])[0] = 1;
                            if (args[2] != null && (Integer) args[3] > 0) {
                                ((EGLConfig[]) args[2])[0] = CONFIG;
                            }
                            return true;
                        case "eglCreateContext":
                            final GL gl = StandInGL.create();
                            return new EGLContext() {
                                @Override
                                public GL getGL() {
                                    return gl;
                                }
                            };
                        case "eglCreateWindowSurface":
                            if (sWindowGone) {
                                throw new IllegalArgumentException("the window is gone");
                            }
                            return new EGLSurface() { };
                        case "eglSwapBuffers":
                            SWAPS.incrementAndGet();
                            return true;
                        case "eglGetError":
                            return EGL10.EGL_SUCCESS;
                        default:
                            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
    }
}
