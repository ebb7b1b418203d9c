/*
 * Draws one textured quad, either at a fixed pixel position or at a position and height given as
 * fractions of the whole scrollable picture. Positions are shifted by the current scroll offset
 * unless the object is screen-relative, in which case x is a fraction of the visible surface width
 * and may use a separate landscape value. draw records the final position and size in mActX,
 * mActY, mActWidth and mActHeight, which isHit then reads, so hit tests reflect the last drawn
 * frame.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.graphics.Bitmap;
import android.graphics.Color;

import javax.microedition.khronos.opengles.GL10;

public class StandardDrawObject implements IFlowerDrawable {

	/**
	 * Static, so setAlwaysVisible on any instance switches the isVisible check for every instance.
	 */
	private static boolean mAlwaysVisible=false;
	protected final GL10 mGl;
	private Texture mTexture=null;
	protected int[] mTextureCrop = new int[4];
	public float mBitmapRatio=1;
	private boolean mIsTopFront=false;
	private int mBasicAddColor=Color.WHITE;
	private int mMoodAddColor=Color.WHITE;
	protected int mAddColor=Color.WHITE;
	private int mXPos=-1;
	protected int mYPos=-1;
	private float mZPosRel=-1;
	private float mXPosRel=-1;
	protected float mYPosRel=-1;
	protected boolean mXYRelative=false;
	protected boolean mIsScaled=false;
	protected float mAlpha=1f;
	protected boolean mIsVisible=true;
	protected boolean mIsScreenRel=false;
	protected boolean mRemoveFromDrawObjects=false;
	private float mRotation=0;
	protected final TextureSquare mTextureSquare;
	protected float mYFractionOfTotal;
	private boolean mUseXPosRelScreenRelLandscape=false;	// allow specific xposRel if isScreenRel is true and screen is landscape
	private float mXPosRelScreenRelLandscape=0;
	protected float mActX=-1;
	protected float mActY=-1;
	protected float mActWidth=-1;
	protected float mActHeight=-1;
	
	public StandardDrawObject() {
		// objects created with this constructor are never drawn
		this.mGl = null;
		// mTexture stays null as well, so the size getters return -1.
		this.mTextureSquare = null;
	}

	public StandardDrawObject(GL10 gl, Texture texture, float xPosRel, float yPosRel, float zPos, float heightFractionOfTotal) {
		mGl = gl;
		setXYRelative(xPosRel, yPosRel, zPos, heightFractionOfTotal);
		mTexture = texture;
		mTextureSquare = new TextureSquare();
		mTextureSquare.loadGLTexture(gl, mTexture);
	}

	/**
	 * Pixel position with no scaling: draw uses the texture's direct size.
	 */
	public StandardDrawObject(GL10 gl, Texture texture, int xPos, int yPos, float zPos) {
		mGl = gl;
		mXPos=xPos;
		mYPos=yPos;
		mZPosRel=zPos;
		mTexture = texture;
		mTextureSquare = new TextureSquare();
		mTextureSquare.loadGLTexture(gl, mTexture);
	}

	public StandardDrawObject(GL10 gl, Texture texture) {
		this(gl, texture, 0, 0, 1.0f);
	}

	protected void setXYRelative(float xPosRel, float yPosRel, float zPosRel,float yFractionOfTotal) {
		mXPosRel=xPosRel;
		mYPosRel=yPosRel;
		mZPosRel=zPosRel;
		mXYRelative=true;
		mYFractionOfTotal=yFractionOfTotal;
		// Relative placement also turns on scaling, so draw sizes the quad from yFractionOfTotal
		// of the total height instead of the texture size.
		mIsScaled=true;
		
	}

	protected void setScreenRel(boolean set) {
		mIsScreenRel = set;
	}

	protected void setScreenRel(boolean set, float landscapeRelX) {
		mIsScreenRel = set;
		// landscapeRelX replaces the relative x only while screen-relative and the surface is
		// wider than it is high.
		mXPosRelScreenRelLandscape = landscapeRelX;
		mUseXPosRelScreenRelLandscape = true;
	}

	public float getXPosRel(boolean isLandscape) {
		if (mIsScreenRel && mUseXPosRelScreenRelLandscape && isLandscape)
			return mXPosRelScreenRelLandscape;
		else
			return mXPosRel;
	}
	
	protected void setRotation(float rotation) {
		mRotation=rotation;
	}
	public boolean loadTextureBitmap(Bitmap bitmap, int useWidth, int useHeight, boolean noPreMultiply) {
		boolean b;
		// Needs a texture set by a GL constructor; the bitmap is loaded into the Texture and then
		// uploaded again through the texture square.
		b = mTexture.loadBitmap(bitmap, useWidth, useHeight, noPreMultiply);
		mTextureSquare.loadGLTexture(mGl, mTexture);
		return b;
	}
	public boolean loadTextureBitmap(Bitmap bitmap, int useWidth, int useHeight, int blendFunction) {
		boolean b;
		b = mTexture.loadBitmap(bitmap, useWidth, useHeight, false);
		mTextureSquare.loadGLTexture(mGl, mTexture);
		// The blend mode is stored after the upload and is reported by getPreferredBlendFuncion.
		mTexture.blendFunc=blendFunction;
		return b;	
		
	}


	@Override
	public float getZ() {
		return mZPosRel;
	}

	public void setZ(float zPos) {
		mZPosRel=zPos;
	}
	
	public void setRatio(float ratio) {
		mBitmapRatio = ratio;
	}
	
	// return direct size, not regarding scaling
	public int getDirectDrawWidth() {
		int w = -1;
		if (mTexture != null) {
			// A negative ratio counts as 1; a use width of 200 with ratio 0.5 gives 100.
			float r = mBitmapRatio >= 0 ? mBitmapRatio : 1.0f;
			w = (int)(mTexture.useWidth * r);
		}
		return w;
	}
	
	// return direct size, not regarding scaling
	public int getDirectDrawHeight() {
		int h = -1;
		if (mTexture != null) {
			float r = mBitmapRatio >= 0 ? mBitmapRatio : 1.0f;
			h = (int)(mTexture.useHeight * r);
		}
		return h;
	}
	
	public void setAlwaysFront(boolean isFront) {
		mIsTopFront=isFront;
	}

	public boolean isAlwaysFront() {
		return mIsTopFront;
	}
	
	public void setAddColor(int color) {
		mMoodAddColor = color;
		// Both setters recombine the basic and mood colors, so the tint always reflects the latest
		// value of each.
		mAddColor = StaticUtil.getBlendColor(mBasicAddColor, mMoodAddColor);
	}
	public void setBasicAddColor(int color) {
		mBasicAddColor = color;
		mAddColor = StaticUtil.getBlendColor(mBasicAddColor, mMoodAddColor);
	}

	public void draw(int srfWidth, int srfHeight, int xPosTotal, int totalWidth, int totalHeight) {

		if (mGl == null || mTextureSquare == null)
			return;

		if (mIsVisible) {
			mActX = getXPos(srfWidth, srfHeight, xPosTotal, totalWidth);
			// Relative y of 0.2 with a total height of 800 gives 160.
			mActY = mXYRelative ? mYPosRel * totalHeight : (float) mYPos;
			float scaleFac = 1.0f; 
			if (mIsScaled) {
				// Height fraction 0.25 of 800 over a direct height of 100 gives scale 2, so a
				// 150-wide texture draws 300 wide.
				scaleFac = mYFractionOfTotal * totalHeight / getDirectDrawHeight();
			}
			mActWidth = getDirectDrawWidth() * scaleFac;
			mActHeight = getDirectDrawHeight() * scaleFac;
			// An alpha of 0.5 becomes 127 after truncation.
			int alpha = (int)(255d * onGetAlpha());
			mTextureSquare.draw(mGl, mRotation, 0, mActX, mActY, mActWidth, mActHeight, alpha, mAddColor);
		}
	}

	public float getXPos(int srfWidth, int srfHeight, int xPosTotal, int totalWidth) {
		float xPos=mXPos;
		if(mXYRelative) {
			// A surface wider than it is high counts as landscape.
			float xPosRel = mIsScreenRel && mUseXPosRelScreenRelLandscape && srfWidth > srfHeight
					? mXPosRelScreenRelLandscape : mXPosRel;
			// Relative 0.5 of total width 2000 minus scroll 300 gives 700; screen-relative 0.5 of
			// a 480 surface gives 240 with no scroll shift.
			xPos = xPosRel * (mIsScreenRel ? srfWidth : totalWidth);
		}
		if (!mIsScreenRel)
			xPos -= xPosTotal;
		return xPos;
	}
	protected static boolean isVisible(int viewPort, float xOffset, int screenWidth, int itemWidth, int xPos) {
		boolean vis = true;
		if (!mAlwaysVisible) {
			// xPos is the item's center: width 40 at 100 spans 80 to 120, so with offset 130 the
			// right edge lies left of the view and the item is hidden; touching an edge still
			// counts as visible.
			int rightEdge = xPos + (itemWidth / 2);
			int leftEdge = xPos - (itemWidth / 2);
			vis = !(rightEdge < xOffset  || leftEdge > xOffset + screenWidth);
		}
		return vis;
	}

	/**
	 * Subclasses can override this to vary opacity per frame; draw scales the result by 255.
	 */
	public float onGetAlpha() {
		return mAlpha;
	}

	public void setAlpha(float a) {
		mAlpha=a;
	}

	public void setAlwaysVisible(boolean alwaysVisible) {
		mAlwaysVisible=alwaysVisible;
	}

	public void setVisible(boolean isVisible) {
		mIsVisible=isVisible;
		
	}

	public int getTextureUseWidth() {
		return (mTexture!=null ? mTexture.useWidth : -1);
	}

	public int getTextureUseHeight() {
		return (mTexture!=null ? mTexture.useHeight : -1);
	}

	@Override
	public int getPreferredBlendFuncion() {
		return (mTexture!=null ? mTexture.blendFunc : -1);
	}

	@Override
	public boolean isAlive() {
		// False once mRemoveFromDrawObjects has been set.
		return !mRemoveFromDrawObjects;
	}

	public boolean isScreenRel() {
		return mIsScreenRel;
	}

	public boolean isHit(float xPos, float yPos) {
		// Uses the values from the last draw; before any draw mActWidth is -1, so nothing is hit.
		return isHit(xPos, yPos, 1, 1);
	}

	public boolean isHit(float xPos, float yPos, float xFrac, float yFrac) {
		// xFrac and yFrac shrink the area toward mActX and mActY: 0.5 and 1 test only the left
		// half.
		return mActWidth > 0 && mActX <= xPos && mActY <= yPos && mActX + mActWidth * xFrac >= xPos && mActY + mActHeight * yFrac >= yPos;
	}

}
