/*
 * Animates a full-screen shade from one color and alpha to another over a set time, interpolating
 * in HSV so the hue takes the shorter way around the color wheel. startShadeChange records the
 * endpoints and start time; each draw works out the elapsed fraction, stores the resulting color
 * and alpha as the last shade, passes it to the parent with setShade and draws it unless drawing
 * was turned off. When a change ends, onShadeChangeComplete runs so a subclass can chain the next
 * change; after that the last shade keeps being drawn only while mDisplayDefault is true.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.graphics.Color;
import android.os.SystemClock;

import javax.microedition.khronos.opengles.GL10;

public class ShadeChangeObject extends ShadeDrawObject3 {

	private int mChangeTime = 1000;
	private int mAlphaStart=127;
	private int mAlphaEnd=127;
	protected long mChangeStart = -1;
	float[] mHsvStart = new float[3];
	float[] mHsvEnd = new float[3];
	float[] mHsvAct = new float[3];
	protected boolean mDisplayDefault=true;
	/**
	 * -1 marks that no shade has been computed yet; while no change runs and this is still
	 * negative, draw returns without drawing.
	 */
	protected int mLastAlpha = -1;
	protected int mLastCol=-1;
	private boolean mDoDrawShade=true;	// if false, shade will be set, but nothing drawn
	
	public ShadeChangeObject(GL10 gl, Texture texture, boolean doDrawShade) {
		super(gl, texture);
		mDoDrawShade = doDrawShade;
	}
	
	/**
	 * Computes one interpolated color without touching the running change's timing, but it fills
	 * mHsvStart, mHsvEnd and mHsvAct, the same arrays that draw interpolates.
	 */
	protected int getShadeChangeColor(float fractionComplete, int colorStart, int colorEnd, int alphaStart, int alphaEnd) {
		int r = Color.red(colorStart);
		int g = Color.green(colorStart);
		int b = Color.blue(colorStart);
		Color.RGBToHSV(r, g, b, mHsvStart);
		r = Color.red(colorEnd);
		g = Color.green(colorEnd);
		b = Color.blue(colorEnd);
		Color.RGBToHSV(r, g, b, mHsvEnd);

		float deltaH = mHsvEnd[0]-mHsvStart[0];
		if (deltaH > 180) {
			mHsvStart[0] += 360;
		} else if (deltaH < -180) {
			mHsvEnd[0] += 360;
		}

		mHsvAct[0] = (mHsvStart[0] + (mHsvEnd[0] - mHsvStart[0]) * fractionComplete)%360;
		mHsvAct[1] = mHsvStart[1] + (mHsvEnd[1] - mHsvStart[1]) * fractionComplete;
		mHsvAct[2] = mHsvStart[2] + (mHsvEnd[2] - mHsvStart[2]) * fractionComplete;
		int alpha = (int)(alphaStart + (alphaEnd - alphaStart) * fractionComplete);

		return Color.HSVToColor(alpha, mHsvAct);
		
	}
	
	public void startShadeChange(int changeTime, int colorStart, int colorEnd
										, int alphaStart, int alphaEnd) {
		mChangeTime = changeTime;
		mAlphaStart = alphaStart;
		mAlphaEnd = alphaEnd;
		mChangeStart = SystemClock.elapsedRealtime();
		
		int r = Color.red(colorStart);
		int g = Color.green(colorStart);
		int b = Color.blue(colorStart);
		Color.RGBToHSV(r, g, b, mHsvStart);
		r = Color.red(colorEnd);
		g = Color.green(colorEnd);
		b = Color.blue(colorEnd);
		Color.RGBToHSV(r, g, b, mHsvEnd);

		float deltaH = mHsvEnd[0]-mHsvStart[0];
		// Hue wraps at 360, so one endpoint is lifted by 360 to take the short way: 350 to 10
		// gives delta -340, the end becomes 370, and the midpoint 360 wraps to 0 through the
		// modulo in draw.
		if (deltaH > 180) {
			mHsvStart[0] += 360;
		} else if (deltaH < -180) {
			mHsvEnd[0] += 360;
		}
	}

	@Override
	public void draw(int canvasWidth, int canvasHeight, int offsetMove, int bitmapWidth, int bitmapHeight) {

		int col = -1;
		int alpha = -1;

		if (mChangeStart < 0) {
			if (!mDisplayDefault || mLastAlpha < 0)
				return;
		}

		while (mChangeStart >= 0) {

			// A change time of zero makes the fraction infinite once any time has passed, so the
			// change ends on that frame.
			float fractionComplete = (float) (SystemClock.elapsedRealtime() - mChangeStart) / (float) mChangeTime;
			if (fractionComplete > 1.0f) {
				mChangeStart = -1;
				// The hook may start a new change, which sets mChangeStart again and makes the
				// loop compute that change's first frame in this same draw.
				onShadeChangeComplete();
				// no new change started: only draw the last shade if the default is displayed
				if (mChangeStart < 0 && (!mDisplayDefault || mLastAlpha < 0))
					return;
			} else {

				if (fractionComplete >= 0) {
					mHsvAct[0] = (mHsvStart[0] + (mHsvEnd[0] - mHsvStart[0]) * fractionComplete)%360;
					mHsvAct[1] = mHsvStart[1] + (mHsvEnd[1] - mHsvStart[1]) * fractionComplete;
					mHsvAct[2] = mHsvStart[2] + (mHsvEnd[2] - mHsvStart[2]) * fractionComplete;
					// The color is opaque here; alpha is kept apart and applied through setShade,
					// e.g. alpha 0 to 255 at fraction 0.5 gives 127.
					col = Color.HSVToColor(mHsvAct);
					mLastCol = col;
					alpha = (int)(mAlphaStart + (mAlphaEnd - mAlphaStart) * fractionComplete);
					mLastAlpha = alpha;
				}

				break;
			}
		}

		setShade(mLastCol, mLastAlpha);
		if (mDoDrawShade)
			super.draw(canvasWidth, canvasHeight, offsetMove, bitmapWidth, bitmapHeight);
	}
	
	public void onShadeChangeComplete() {
		
		
	}
	
	/**
	 * Cancels any running change and runs the completion hook at once, without setting a new
	 * color.
	 */
	public void startShadeChange() {
		mChangeStart = -1;
		onShadeChangeComplete();
		
		
	}
	
}
