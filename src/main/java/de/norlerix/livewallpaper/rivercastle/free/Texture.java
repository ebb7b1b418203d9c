package de.norlerix.livewallpaper.rivercastle.free;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/*
 * Enhanced OpenGL Texture class 
 */
public class Texture {
	// Class request the gl interface we are part of.
	// Not really needed, but when auto loading bitmaps we need to know our target
	private final GL10 gl;
	
	public int width = 0;	// Texture width in pixels
	public int height = 0;	// Texture height in pixels
	
	/**
	 * -1 is the only value release() and loadBitmap treat as "no texture".
	 */
	public int id = -1;		// Generated open gl texture ID. Is set by loader.
							// Negative, if not there.
	
	//Only for user ares of this class:
	public int useWidth = 0;// Width of useful data (can be less than actual width)
	public int useHeight = 0;//Height of useful data
	
										//GLtype			Glvalue in target()
	public static final int BLEND_SRC_ALPHA	= 0;//GL_BLEND_SRC 	GL_SRC_ALPHA
	public static final int BLEND_SRC_ONE	= 1;//GL_BLEND_SRC 	GL_SRC_ONE
/*									 
 *									GLtype			Glvalue in target() from GLES10
	GL_ZERO							GLenum			GL_ZERO				0
	GL_ONE							GLenum			GL_ONE				1
	GL_SRC_COLOR					GLenum			GL_SRC_COLOR		0x0300
	GL_ONE_MINUS_SRC_COLOR			GLenum			GL_ONE_MINUS_SRC_COLOR	0x0301
	GL_SRC_ALPHA					GLenum			GL_SRC_ALPHA		0x0302
	GL_ONE_MINUS_SRC_ALPHA			GLenum			GL_ONE_MINUS_SRC_ALPHA	0x0303
	GL_DST_ALPHA					GLenum			GL_DST_ALPHA		0x0304
	GL_ONE_MINUS_DST_ALPHA			GLenum			GL_ONE_MINUS_DST_ALPHA	0x0305
	GL_DST_COLOR					GLenum			GL_DST_COLOR		0x0306
	
 */
	public int blendFunc = BLEND_SRC_ALPHA;
	
	/**
	 * Limits non-premultiplied uploads to 8192 pixels, e.g. 128x64. The static buffers are shared,
	 * so texImage2d is not reentrant.
	 */
	private static final int szPixels = StaticSpecials.MAX_NON_PREMULTI_IMG_SIZE; //Good enough for our needs
	private static final int [] pixels = new int [szPixels];
	private static final byte [] pixelComponents = new byte [ 4 * szPixels];
	
	// Constructor to initialize the texture object
	public Texture(GL10 gl) {
		this.gl = gl;
	}
	
	// Constructor to initialize the texture object
	public Texture(GL10 gl, int blendFunc) {
		this.gl = gl;
		this.blendFunc = blendFunc;
	}
	
	/**
	 * Free resources of texture
	 */
	public void release() {
		// Deletes whatever id holds, including -1, and always resets it to -1.
		final int[] textures = { id };
		gl.glDeleteTextures(1, textures, 0);
		id = -1;
	}
	
	/**
	 * Loads bitmap into texture
	 * @param bitmap Texture bitmap. Recycled once uploaded.
	 * @return true. if ok
	 */
	public boolean loadBitmap(Bitmap bitmap) {
		return loadBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());
	}
	
	/**
	 * Loads bitmap into texture
	 * @param bitmap Texture bitmap. Recycled once uploaded.
	 * @param noPreMultiply Load without alpha pre-multiplication
	 * @return true. if ok
	 */
	public boolean loadBitmap(Bitmap bitmap, boolean noPreMultiply) {
		return loadBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), noPreMultiply);
	}
	
	/**
	 * Loads bitmap into texture.
	 * @param bitmap Texture bitmap.  Recycled once uploaded.
	 * @param needWidth Width of useable data - upper left part of bitmap
	 * @param needHeight
	 * @return true. if ok
	 */
	public boolean loadBitmap(Bitmap bitmap, int needWidth, int needHeight) {
		return loadBitmap (bitmap, needWidth, needHeight, /*noPreMultiply*/false);
	}
	
	/**
	 * Loads bitmap into texture.
	 * @param bitmap Texture bitmap.  Recycled once uploaded.
	 * @param needWidth Width of useable data - upper left part of bitmap
	 * @param needHeight
	 * @param noPreMultiply Load without alpha pre-multiplication
	 * @return true. if ok
	 */
	public boolean loadBitmap(Bitmap bitmap, int needWidth, int needHeight, boolean noPreMultiply) {

		// These sizes are recorded even when loading fails below because gl is null.
		useWidth  = needWidth;
		useHeight = needHeight;

		width  = bitmap.getWidth();
		height = bitmap.getHeight();

		if (gl == null) {
			Log.e("de.norlerix.livewallpapers.rivercastle", "Failed to load resource.  Context/GL is NULL");
			return false;
		}

		//Release previous texture
		if (id != -1) {
			// Frees the old GL texture so reloading into the same object does not leak texture
			// names.
			release();
		}

		final int[] texture = new int[1];
		final int[] mCropWorkspace = new int[4];

		//Generate one texture pointer and bind it as our current texture
		gl.glGenTextures(1, texture, 0);
		id = texture[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
	
		//Nearest filter for minification
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR); // magnification has no mipmap levels - always LINEAR

		//Clamp to edge ...(to avoid border effect)
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

		if (noPreMultiply) {
			try {
				texImage2d(gl, bitmap);
			} catch (Exception e) {
				Log.e("de.norlerix.livewallpapers.rivercastle", "Non pre-multiplied loading failed."+bitmap.toString(), e);
				// On any failure, including Errors such as out-of-memory, the premultiplied upload
				// below is used instead.
				noPreMultiply = false;
			} catch (Error e) {
				Log.e("de.norlerix.livewallpapers.rivercastle", "Non pre-multiplied loading failed."+bitmap.toString(), e);
				noPreMultiply = false;
			}
		}
		
		if (!noPreMultiply)
			GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	
		//Clean up
		if (bitmap != null)
			bitmap.recycle();

		// Needed for glDrawTexiOES calls to work
		mCropWorkspace[0] = 0;
		// A negative height in the crop rectangle flips it vertically, e.g. {0, 256, 512, -256}
		// for a 512x256 bitmap.
		mCropWorkspace[1] = height;
		mCropWorkspace[2] = width;
		mCropWorkspace[3] = -height;
		((GL11) gl).glTexParameteriv(GL11.GL_TEXTURE_2D,
				GL11Ext.GL_TEXTURE_CROP_RECT_OES, mCropWorkspace, 0);

		// Reports only the first pending GL error, which may come from an earlier call.
		int error = gl.glGetError();

		if (error != GL10.GL_NO_ERROR) {
			Log.e("de.norlerix.livewallpapers.rivercastle", "GL Texture Load Error: " + error);
			return false;
		}
		return true;
	}
	
	/**
	 * @param n
	 * @return whether number is a power of two
	 */
	private static boolean isPowerOfTwo(int n) {
		// Returns true for 0, and for Integer.MIN_VALUE as well.
		return Integer.highestOneBit (n) == n;
	}
	
	/**
	 *  assumes pixels and pixelComponents are large enough to hold entire bitmap.
	 *  Attention: The alpha is non pre-multiplied here.
	 * @param gl
	 * @param bitmap
	 */
	public static void texImage2d (GL10 gl, Bitmap bitmap) {
		// This check is what keeps the shared static buffers from overflowing.
		if (bitmap.getWidth()*bitmap.getHeight()>szPixels) {
			throw new RuntimeException("Bitmap too big for non pre-multiplied loading: " + bitmap.toString());
		}
		
		final int h = bitmap.getHeight();
		final int w = bitmap.getWidth();
		
	    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
	    
	    // Now the pixels are ARGB ints
    	//and they need to be converted to RGBA bytes for texImage2D:
	    int index = 0;
	    // Converts the whole buffer, not just w*h pixels. Only the first w*h converted values are
	    // read by the upload.
	    for (int i = 0; i < pixels.length; i++) {
	        int p = pixels[i];
	        // Android gives ARGB. GL_RGBA with unsigned bytes expects R, G, B, A, so alpha moves
	        // to the last byte.
	        pixelComponents[index++] = (byte) (p >> 16 & 0xff);
	        pixelComponents[index++] = (byte) (p >> 8  & 0xff);
	        pixelComponents[index++] = (byte) (p       & 0xff);
	        pixelComponents[index++] = (byte) (p >> 24 & 0xff);
	    }
	    ByteBuffer pixelBuffer = ByteBuffer.wrap(pixelComponents);
	    gl.glTexImage2D (GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w, h, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
	}

}
