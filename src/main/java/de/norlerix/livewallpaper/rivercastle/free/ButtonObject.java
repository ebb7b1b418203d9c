/*
 * Builds a button from a background draw object and an optional text object whose texture is
 * rendered here from the string. Sizes and positions are fractions of the background height, so
 * both children are laid out from pYPos and pYSize. The text is centered vertically at
 * construction, and centered horizontally again on every draw from the current viewport sizes.
 * onTouch hit-tests the background rectangle with a two-state flag, firing onButtonPressed only on
 * a release that follows a press inside. Color, screen-relative mode and release are passed on to
 * both children.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

public class ButtonObject extends StandardDrawObject {
    
	private Texture mTextTexture = null;
	private StandardDrawObject mText = null;
	private final StandardDrawObject mBackground;
	private float mTextRelY = 0f;
	private final float mGfxPosRelY;
	private float mTextSizeRelY = 0f;
	private final float mGfxSizeRelY;
	/**
	 * 0 means a press began inside the button and a release may fire; 3 means no release will
	 * fire.
	 */
	private int mState = 0;
	
	public ButtonObject(GL10 pContext, Texture pTex, String pText, int pTextColor, Typeface pTypeFace, float pXPos, float pYPos, float pZPos, float pYSize, float pAlpha) {
		super();		
		
		boolean noText;
		mGfxPosRelY = pYPos;
		mGfxSizeRelY = pYSize;
		// A null or empty string leaves mText and mTextTexture null, which draw, setAddColor and
		// finalize all check.
		if(pText == null || pText.compareTo("") == 0) {
			noText = true;
		} else {
			noText = false;
		}
		mBackground = new StandardDrawObject(pContext, pTex, pXPos, pYPos, -50, pYSize);		
		
		if(!noText) {
			// Caps the text width just under the background's drawn width.
			Bitmap bmp = StaticUtil.textAsBitmap(pText, pTextColor, pTypeFace, mBackground.getDirectDrawWidth()* 0.987f);
			// Read before genPowerOfTwoBmp replaces bmp, so useWidth and useHeight keep the text's
			// own size and not the returned bitmap's.
			int orgHeight = bmp.getHeight();
			int orgWidth = bmp.getWidth();
			bmp = StaticUtil.genPowerOfTwoBmp(bmp);
						
			mTextTexture = new Texture(pContext);
			mTextTexture.loadBitmap(bmp);
			mTextTexture.useWidth = orgWidth;
			mTextTexture.useHeight = orgHeight;

			// The text takes its height share of the button, capped at 0.8, and the rest is split
			// above and below. Example: text 40 and button 100 texels high give 0.4; with pYPos
			// 0.1 and pYSize 0.2 the text starts at 0.16 and is 0.08 high, centered in 0.1 to 0.3.
			float textYFractionOfButton = Math.min(0.8f, (float) mTextTexture.useHeight / pTex.useHeight);
			float yLeftoverFraction = 1f - textYFractionOfButton;
			mTextRelY = pYPos + yLeftoverFraction * 0.5f * pYSize;
			mTextSizeRelY = textYFractionOfButton * pYSize;
			mText = new StandardDrawObject(pContext, mTextTexture, pXPos, mTextRelY, -50, mTextSizeRelY);
			mText.setAlpha(pAlpha);
		}
		
		//set alpha of bg
		mBackground.setAlpha(pAlpha);
		//set the position and size
		setXYRelative(pXPos, pYPos, pZPos, pYSize);
		
	}
	/**
	 * Draw this button
	 * @param viewPortWidth
	 * @param viewPortHeight
	 * @param canvasDrawOffset
	 * @param userMaxOffset - total width of the background
	 * @param usedMaxOffset - total height of the background
	 */
	@Override
	public void draw(int viewPortWidth, int viewPortHeight,	int canvasDrawOffset, int userMaxOffset, int usedMaxOffset) {
		if(mIsVisible) {
		
			mBackground.draw(viewPortWidth, viewPortHeight, canvasDrawOffset, userMaxOffset, usedMaxOffset);
			
			if(mText != null) {
				// Background height in pixels, with the width taken from its aspect ratio; for
				// example 0.2 of 1000 gives 200, and a 256 by 128 texture gives 400 wide.
				float bgHeight = mGfxSizeRelY * usedMaxOffset;
				float bgWidth = (bgHeight * mBackground.getDirectDrawWidth()) / mBackground.getDirectDrawHeight();
	
	
				//height and width of Text
				float textHeight = mTextSizeRelY * usedMaxOffset;
				float textWidth = mText.getDirectDrawWidth() * textHeight / mText.getDirectDrawHeight();
	
	
				// Half of the spare width, as a fraction of the viewport width when
				// screen-relative or of userMaxOffset otherwise, matching how the background's x
				// is stored.
				float xOffsetRel = ((bgWidth - textWidth) / 2f) / (mBackground.isScreenRel() ? viewPortWidth : userMaxOffset); 			
			
				// In landscape, a screen-relative background is placed through a landscape x, so
				// the text must take the same route to stay aligned.
				if(viewPortWidth > viewPortHeight && mBackground.isScreenRel()) {
					//relative text pos in landscape mode					
					mText.setScreenRel(true, (mBackground.getXPosRel(true) + xOffsetRel));
				} else {
					mText.setXYRelative(mBackground.getXPosRel(false) + xOffsetRel, mTextRelY, -50, mTextSizeRelY);
				}			
			
				mText.draw(viewPortWidth, viewPortHeight, canvasDrawOffset, userMaxOffset, usedMaxOffset);
			}
		}
	}
	
	@Override
	public void setAddColor(int pAddColor) {
		mBackground.setAddColor(pAddColor);
		if(mText != null) {
			mText.setAddColor(pAddColor);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Releases only the text texture built in the constructor; the background texture came
		// from the caller.
		if(mTextTexture != null) {
			mTextTexture.release();
		}
		super.finalize();
	}
	
	/**
	 * Checks if the button was pressed
	 * 
	 * @param event Touch event to handle
	 * @param viewPortWidth in pixels
	 * @param viewPortHeight in pixels
	 * @param currentOffsetMove - current offset of background movement
	 * @param maxOffsetPossible - total width of the background
	 * @param bottomYLimit - total height of the background
	 * @return true if button was pressed
	 */
	public boolean onTouch(MotionEvent event, int viewPortWidth, int viewPortHeight, int currentOffsetMove, int maxOffsetPossible, int bottomYLimit) {
		boolean result = false;
		
		int touchType = event.getAction();
		
		float xFrac = event.getX();
		float yFrac = event.getY();
		// Uses the same scale as draw, so the tested rectangle matches the drawn one.
		int bgXOnScreen = (int) mBackground.getXPos(viewPortWidth, viewPortHeight, currentOffsetMove, maxOffsetPossible);
		int bgYOnScreen = (int) (mGfxPosRelY * bottomYLimit);
		
		
		float bgHeight = mGfxSizeRelY * bottomYLimit;
		float bgWidth = (bgHeight * mBackground.getDirectDrawWidth()) / mBackground.getDirectDrawHeight();

		
		// Edges count as inside.
		if(xFrac >= bgXOnScreen && xFrac <= bgXOnScreen + bgWidth && yFrac >= bgYOnScreen && yFrac <= bgYOnScreen + bgHeight) {
	
			if(touchType == MotionEvent.ACTION_UP) {
				
				// Setting 3 right after firing means a second release without a new press inside
				// does nothing.
				if(mState == 0) {
					mState = 3;
					onButtonPressed();
					result = true;
				}
			} else if(touchType == MotionEvent.ACTION_DOWN) {
				
				mState = 0;
				
			}			
		} else {
			// A press or release outside cancels a pending press, so dragging off the button and
			// releasing never fires.
			if(touchType == MotionEvent.ACTION_DOWN || touchType == MotionEvent.ACTION_UP) {
				mState = 3;
			}
						
		}
		return result;		
	}
	
	/**
	 * Empty hook called on a valid release inside; subclasses override it to act.
	 */
	protected void onButtonPressed() {
				
	}

	@Override
	public int getPreferredBlendFuncion() {		
		return Texture.BLEND_SRC_ALPHA;
	}
	
	@Override
	protected void setScreenRel(boolean pIsScreenRel) {
		mBackground.setScreenRel(pIsScreenRel);
		if(mText != null) {
			mText.setScreenRel(pIsScreenRel);
		}
	}
	@Override
	protected void setScreenRel(boolean pIsScreenRel, float pLandscapeRelX) {
		mBackground.setScreenRel(pIsScreenRel, pLandscapeRelX);
		if(mText != null) {
			mText.setScreenRel(pIsScreenRel, pLandscapeRelX);
		}
	}
	@Override
	protected void setXYRelative(float pXPosRel, float pYPosRel, float pZPosRel, float pYFractionOfTotal) {
		super.setXYRelative(pXPosRel, pYPosRel, pZPosRel, pYFractionOfTotal);
		//maybe background and text coordinates should also be updated
	}

	
	
	

}
