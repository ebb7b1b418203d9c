/*
 * Draws one texture across the whole viewport with the OES draw-texture extension, used for what
 * lies outside the transparency area. Each draw crops a horizontal window out of the texture that
 * follows the scroll offset, scaled by mBitmapRatio. For example, with ratio 2, offset 300 and a
 * 720-pixel viewport, texels 150 to 510 are stretched over 720 pixels. The object reports a fixed
 * depth, is always alive and asks for source-alpha blending.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class BackgroundDrawObject implements IFlowerDrawable{

	protected GL10 gl;

    private final int x, y, z;
    protected final float mTopFract = 0.4f;
    public Texture mTexture = null;
    /**
     * Crop rectangle as x, y, width, height in texels; it is refilled on every draw and then
     * handed to glTexParameteriv.
     */
    protected int[] mTextureCrop = new int[4];
    
    public float mBitmapRatio = 1f; 
    private boolean mIsTopFront = false;
    protected int mAddColor = 0xFFFFFFFF;    
    
    
    /**
     * GL Draw what's outside the transparency area
     * @param pContext
     * @param tex
     * @param pX
     * @param pY
     * @param pZ
     */
    public BackgroundDrawObject(GL10 pContext, Texture tex, final int pX, final int pY, final int pZ) {
    	this.gl = pContext;    
    	
        this.x = pX;
        this.y = pY;
        this.z = pZ;
        mTexture = tex;
        
    } 
    public BackgroundDrawObject(GL10 pContext, Texture tex) {
        this(pContext, tex, 0, 0, 0);
    } 
    

    @Override
    public void draw(int viewPortWidth, int viewPortHeight, int offsetMove, int minOffset, int maxOffset) {
		if(mTexture != null) { 
			//bind texture
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture.id);
    	     // Crop the renderable section of the bitmap
    	     mTextureCrop[0] = (int) ((offsetMove / mBitmapRatio));
    	     mTextureCrop[1] = mTexture.useHeight;
    	     mTextureCrop[2] = (int) ((viewPortWidth / mBitmapRatio));
    	     // Starting at row useHeight with a negative height reads the texture rows downward,
    	     // so the image is drawn vertically flipped.
    	     mTextureCrop[3] = -mTexture.useHeight;    	     
    	    ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureCrop, 0);

			((GL11Ext) gl).glDrawTexiOES(x, y, z, viewPortWidth, viewPortHeight);
		}
    }
    



	@Override
	public float getZ() {
		return 1f;  
	}
	
	public void setRatio(float pBitmapRatio) {
		mBitmapRatio = pBitmapRatio; 
	}

	/**
	 * Scales useWidth by the ratio, for example 512 × 1.5 gives 768; a negative ratio leaves the
	 * size unscaled.
	 */
	public int getDirectDrawWidth() {
		float effRat =  mTexture.useWidth;
		if(mBitmapRatio >= 0) {
			effRat *= mBitmapRatio;
		} else {
			effRat *= 1;
		}
		return (int) effRat;
	}

	public int getDirectDrawHeight() {
		float effRat =  mTexture.useHeight;
		if(mBitmapRatio >= 0) {
			effRat *= mBitmapRatio;
		} else {
			effRat *= 1;
		}
		return (int) effRat;
	}
	public void setAlwaysFront(boolean pIsAlwaysFront) {
		mIsTopFront = pIsAlwaysFront;		
	}

	@Override
	public boolean isAlwaysFront() {
		return mIsTopFront;
	}

	@Override
	public void setAddColor(int pAddColor) {
		mAddColor = pAddColor;
	}
	@Override
	public boolean isAlive() {
		return true;
	}
	@Override
	public int getPreferredBlendFuncion() {
		return Texture.BLEND_SRC_ALPHA;
	}

  
}
