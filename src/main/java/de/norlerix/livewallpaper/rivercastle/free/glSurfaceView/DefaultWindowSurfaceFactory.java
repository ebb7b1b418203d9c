package de.norlerix.livewallpaper.rivercastle.free.glSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
                EGLConfig config, Object nativeWindow) {
        	// This loop never returns null: failed or throwing creations are retried every 10 ms
        	// for as long as it takes.
        	EGLSurface result = null;
        	// retry until a surface could be created
        	while (result == null) {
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
	        		// simply go on
	        	}
        	}
        	return result;
        }

        public void destroySurface(EGL10 egl, EGLDisplay display,
                EGLSurface surface) {
            egl.eglDestroySurface(display, surface);
        }
    }
