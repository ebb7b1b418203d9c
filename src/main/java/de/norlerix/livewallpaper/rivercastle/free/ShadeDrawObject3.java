/*
 * Draws its texture stretched over the whole canvas, tinted with a color and alpha that setShade
 * changes, at depth -10.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.graphics.Color;

import javax.microedition.khronos.opengles.GL10;

public class ShadeDrawObject3 extends BackgroundDrawObject {
	
	private int mColorRGB = Color.WHITE;
	private int mAlpha = 255;
	private final TextureSquare textureSquare;

	public ShadeDrawObject3(GL10 gl, Texture texture) {
		super(gl, texture);

		textureSquare = new TextureSquare();
		textureSquare.loadGLTexture(gl, texture);
	}

	@Override
	public void draw(int canvasWidth, int canvasHeight, int offsetMove, int bitmapWidth, int bitmapHeight) {
		// The scroll offset and bitmap size are ignored, so the shade stays fixed to the visible
		// screen.
		textureSquare.draw(gl, 0, 0, 0, 0, canvasWidth, canvasHeight, mAlpha, mColorRGB);
	}
	
	public void setShade(int col, int alpha) {
		mColorRGB = col;
		mAlpha = alpha;
	}
	
	public int getActShadeColor() {
		return mColorRGB;
	}

	@Override
	public float getZ() {
		return -10;
	}

}
