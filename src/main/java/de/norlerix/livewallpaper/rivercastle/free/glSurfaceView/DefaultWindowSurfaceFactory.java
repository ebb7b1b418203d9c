package de.norlerix.livewallpaper.rivercastle.free.glSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
                EGLConfig config, Object nativeWindow) {
        	// Throwing creations are retried every 10 ms for up to a second; after that, or when
        	// the thread is interrupted, null tells that the window takes no surface.
        	EGLSurface result = null;
        	// retry until a surface could be created
        	for (int tries = 0; result == null && tries < 100; tries++) {
	        	try {
	        		try {
	        			result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
	        		} catch (Throwable t) {
	        			// ignored, the creation is retried
	        		}
	        		if (result == null) {
	        			Thread.sleep(10);
	        		}
	        	} catch (InterruptedException e) {
	        		Thread.currentThread().interrupt();
	        		return null;
	        	}
        	}
        	return result;
        }

        public void destroySurface(EGL10 egl, EGLDisplay display,
                EGLSurface surface) {
            egl.eglDestroySurface(display, surface);
        }
    }
