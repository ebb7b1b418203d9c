/*
 * Cross-fades three textured layers over a repeating cycle timed by MovingObject, with a fourth
 * texture held in reserve. On each draw, calcAlpha turns the cycle progress into every layer's
 * alpha and sets the index where drawing starts. When that index changes, the reserve replaces the
 * layer there with probability one half, and that slot gets a new random position. Position and
 * size fields are then set from the bounds and the first layer's size.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class LayersAnimateObject extends MovingObject {
	private static final float MAX_ALPHA = 1.0f;
	private static final int TEMPLATES_NUM = 3;
	private final ArrayList<StandardDrawObject> mLayersList = new ArrayList<StandardDrawObject>();
	/**
	 * Kept in 0..2 by calcAlpha; it changes at each new third of the cycle, which draw detects by
	 * comparing it with the old value.
	 */
	private int mStartDrawIndex = 0;
	/**
	 * Swapping this with a list entry changes which textures are shown while the list stays at
	 * three.
	 */
	private StandardDrawObject mExtraLayer = null;
	//movement
	private float mMovementOffsetRel = -1f; //<= 0 => no movement, > 0 => max random offset
	private float mFadeInSpeedFactor = -1.0f; //<= 0 => no fading, > 0 => fade in speed
	//position
	private final float mGfxPosRelX;
	private final float mGfxPosRelY;
	private final float mGfxSizeRelY;

	
	public LayersAnimateObject(GL10 gl, int cycleTime,
							Texture layer1, Texture layer2, 
							Texture layer3, Texture layer4,
							float gfxPosRelX, float gfxPosRelY , float gfxPosRelZ, float gfxSizeRelY, 
							float movementOffsetRel, float fadeInSpeedFactor) {
		super(cycleTime);
        mGfxPosRelX = gfxPosRelX;
        mGfxPosRelY = gfxPosRelY;
        mGfxSizeRelY = gfxSizeRelY;
        mGfxRelZ = gfxPosRelZ;
        
		//setting values
		mMovementOffsetRel = movementOffsetRel;
		mFadeInSpeedFactor = fadeInSpeedFactor;
		
		//add templates to list
		mLayersList.add(new StandardDrawObject(gl, layer1));
		mLayersList.add(new StandardDrawObject(gl, layer2));
		mLayersList.add(new StandardDrawObject(gl, layer3));
		mExtraLayer = new StandardDrawObject(gl, layer4);
	
		//create first waters
		for (StandardDrawObject water : mLayersList) {
			setXY(water);
		}
		setXY(mExtraLayer);
		
        //positioning
		mXYRelative = true;
		mIsScreenRel = false;
	}
	
	protected float calcAlpha(int waterIndex) {
		// each template is active for one third of the cycle, then fades out over the following thirds
		float alpha = 1.0f;
		
		float cycleTimeProgress = getCycleTimeProgress();
		if (cycleTimeProgress < 0 || cycleTimeProgress > 1) {
			cycleTimeProgress = Math.abs(cycleTimeProgress) % 1.0f;
		}
		float templateOffsetTime = 1.0f / TEMPLATES_NUM;
		
		//rel_progress of actual template
		int actTempOffset = (int) (cycleTimeProgress / templateOffsetTime );
		// Example with progress 0.5: actTempOffset 1 and waterProgress 0.5; layer 0 is at stage 1
		// with alpha 0.75, layer 1 at stage 2 with 0.25, and layer 2 at stage 0 with 1 or the fade
		// factor times 0.5, capped at 1.
		int fadeStage = (waterIndex + actTempOffset) % TEMPLATES_NUM;
		float waterProgress = (cycleTimeProgress - actTempOffset * templateOffsetTime )
								/ templateOffsetTime; //0..1 for water
		alpha = MAX_ALPHA * 
					( mFadeInSpeedFactor > 0 ? mFadeInSpeedFactor * waterProgress : 1 );
		if (fadeStage > 0) {
			alpha = MAX_ALPHA * (0.5f + (1 - waterProgress) / 2.0f );
			if (fadeStage > 1){
				alpha -= MAX_ALPHA * 0.5f;
			}
		}
		if (alpha > MAX_ALPHA) {
			alpha = MAX_ALPHA;
		}
		
		//draw index for calling aspects
		mStartDrawIndex = 0 - actTempOffset;
		if (mStartDrawIndex < 0) {
			mStartDrawIndex += TEMPLATES_NUM;
		}
		if (mStartDrawIndex < 0 || mStartDrawIndex >= TEMPLATES_NUM) {
			mStartDrawIndex = Math.abs(mStartDrawIndex) % TEMPLATES_NUM;
		}
		
		return alpha;
	}
	
	@Override
	public void draw(int canvasRight, int canvasBottom, int offsetMoveX, int boundsRight, int boundsBottom) {
		// Applies any pending jump or cycle rollover, with its onNewCycle call, before the
		// per-layer calcAlpha calls; the result itself is not needed.
		getCycleTimeProgress();
		
		//standard water setup
		int oldStartDrawIndex = mStartDrawIndex;
        for (StandardDrawObject water : mLayersList) {
        	water.setAlpha(mAlpha * 
        					calcAlpha(mLayersList.indexOf(water)));
        }
        //extra calculate for random position on end
        if (mStartDrawIndex != oldStartDrawIndex) {
        	if (Math.random() < 0.5) {
				// Inserting after the start index and then removing at it puts the reserve into
				// that slot and makes the displaced layer the new reserve.
				mLayersList.add(mStartDrawIndex + 1, mExtraLayer);
				mExtraLayer = mLayersList.remove(mStartDrawIndex);
        	}
        	setXY(mLayersList.get((mStartDrawIndex < mLayersList.size() ? mStartDrawIndex : mLayersList.size() - 1)));
        }
        
        //draw all templates
        for (int i = mStartDrawIndex; i < mLayersList.size() + mStartDrawIndex; i++) {
        	mLayersList.get(i % mLayersList.size()).draw(canvasRight, canvasBottom, offsetMoveX, boundsRight, boundsBottom);
        }
        
        //fix position for aspects
        mActX  = boundsRight * mGfxPosRelX - offsetMoveX;
        mActY = boundsBottom * mGfxPosRelY;
       
        //create actual values for other aspects, based on the first template
        float newHeight = boundsBottom * mGfxSizeRelY;
     
        // Example: boundsBottom 800 and mGfxSizeRelY 0.25 give newHeight 200; a first layer 150
        // wide and 100 high gives scale 2, so 300 by 200.
        float heightScale = newHeight / mLayersList.get(0).getDirectDrawHeight();
        
        mActWidth = mLayersList.get(0).getDirectDrawWidth() * heightScale;
        mActHeight = mLayersList.get(0).getDirectDrawHeight() * heightScale;
	}
 
	private void setXY(StandardDrawObject standardDrawObject) {
		float relShiftX = 0;
    	float relShiftY = 0;
    	// Math.random() modulo the offset stays below both the offset and 1, e.g. 0.73 % 0.05 =
    	// 0.03; the shift is subtracted, so x and y only decrease.
    	if (mMovementOffsetRel > 0) {
    		relShiftX = 1 * ((float)Math.random() % mMovementOffsetRel);
    	}
    	if (mMovementOffsetRel > 0) {
    		relShiftY = 1 * ((float)Math.random() % mMovementOffsetRel);
    	}
    	standardDrawObject.setXYRelative(mGfxPosRelX - relShiftX, mGfxPosRelY - relShiftY, mGfxRelZ, mGfxSizeRelY);
	}

	@Override
	public void setAddColor(int argb) {
        for (StandardDrawObject water : mLayersList) {
        	water.setAddColor(argb);
        }
        mExtraLayer.setAddColor(argb);
	}

	@Override
	public void setBasicAddColor(int argb) {
        for (StandardDrawObject water : mLayersList) {
        	water.setBasicAddColor(argb);
        }
        mExtraLayer.setBasicAddColor(argb);
	}

	@Override
	public int getPreferredBlendFuncion() {
		return Texture.BLEND_SRC_ALPHA; 
	}

	@Override
	public void setVisible(boolean visible) {
        for (StandardDrawObject water : mLayersList) {
        	water.setVisible(visible);
        }
        mExtraLayer.setVisible(visible); 
		super.setVisible(visible);
	}

	@Override
	public void setAlpha(float alpha) {
		mAlpha = alpha;
	}
	
	public void setCycleLengthMillis(int cycleLength) {
		mOneCycleTime = cycleLength;
	}
}
