/*
 * Draws one textured sprite each frame through OpenGL, moving it along one of three paths. The
 * paths are a wrapping drift that never fades, a zigzag fall or a swinging, rotated fall. Each
 * draw gets the progress through the current cycle from MovingObject and turns it into a position,
 * size and alpha. It stores these in the mLast fields and passes them to the texture's draw. Once
 * progress passes 0.9, the zigzag and swinging paths stop updating the mLast position and only
 * fade out where the sprite stopped. onNewCycle resets per-cycle state, and for randomizing
 * objects it picks a new start X, phase, start delay and tint.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.graphics.Color;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class FallObject extends MovingObject  {

	/**
	 * Default alpha, and the peak of the fade in drawSnowFall: at progress 0.95 the alpha is 240 -
	 * 240 * 0.05 / 0.1 = 120.
	 */
	private static final int MAX_ALPHA = 240;

	/**
	 * A positive value makes the draw methods wait this long before the cycle counts; the wait is
	 * then added to mStartCycleTime and the field goes back to -1.
	 */
	private int mCycleStartOffset = 0;
	/**
	 * When true, onNewCycle re-rolls start X, phase, start delay and tint on every cycle.
	 */
	private boolean mRndParams = false;
	private final Random rnd = new Random();
	/**
	 * Phase added to progress and wrapped with % 1, so objects sharing a cycle time move out of
	 * step.
	 */
	private float mFractionOffset = 0;
	/**
	 * mLastX/mLastY, size and alpha keep the last computed frame; during the fade only the alpha
	 * changes, so the sprite fades where it stopped.
	 */
	private float mLastX = -1;
	private float mLastY = -1;
	private float mLastTextureWidth = 1;
	private float mLastTextureHeight = 1;
	private int mLastAlpha = MAX_ALPHA;
	/**
	 * Extra tint mixed with mAddColor by StaticUtil.getBlendColor in the rotated and zigzag falls
	 * only; drawSnowFall uses mAddColor alone.
	 */
	private int mAddExtraColor = 0;
	private boolean mFirstCycleCompleted = false;
	private float mGfxStartPosRelY = 0.0f;
	private float mXPlus = 0.0f;
	private boolean mXDirectionRight = false;
	/**
	 * Horizontal swing width as a fraction of the vertical drop of one move.
	 */
	private float mXMoveFractOfYMove = 0.7f;
	/**
	 * A negative value selects drawDirectFall; otherwise it is the swing amplitude in degrees for
	 * drawRotateFall.
	 */
	private float mRotateDegrees = -1f;
	private float mLastDegrees = -1f;
	private boolean mColorGradient = true;
	private int mAlpha = MAX_ALPHA;
	private float mRotateDegreesDeep = StaticSpecials.FALL_OBJECT_STD_CIRCLE_ROOT;
	/**
	 * Selects drawSnowFall ahead of both other paths.
	 */
	private boolean mContinuousX = false;
	private boolean mNoFade = false;
	private FallObject mPeer = null;
	private final boolean mWaitingForPeer;
	/**
	 * When false, onCycleComplete flags the object for removal and returns false.
	 */
	private boolean mInfiniteCycle;	
	private final float mGfxMaxSizeRelY;
	private float mGfxStartPosRelX;

	/**
	 * Randomizing constructor: the start X stays -1 until onNewCycle rolls a value, because
	 * mRndParams is true.
	 */
	public FallObject(GL10 gl, int cycleTime, Texture textureSquare,
			float gfxMaxSizeRelY, float gfxRelZ) {
		super(gl, textureSquare, cycleTime);
		mWaitingForPeer = false;
		mInfiniteCycle = true;		
		mGfxMaxSizeRelY = gfxMaxSizeRelY;
		mGfxStartPosRelX = -1;	
		mGfxRelZ = gfxRelZ;
		mCycleStartOffset = -1;
		mRndParams = true;
	}	

	@Override
	public void draw(int canvasWidth, int canvasHeight, int offsetMove, int totalWidth,
			int totalHeight) {
		// Nothing is drawn without a GL handle and a texture, or while the object is hidden.
		if (mGl != null && mTextureSquare != null && mIsVisible) {
			if (mContinuousX) {
				drawSnowFall(canvasWidth, canvasHeight, offsetMove, totalWidth);
			}
			else if (mRotateDegrees < 0) {
				drawDirectFall(canvasWidth, totalHeight, offsetMove, totalWidth);
			}
			else {
				drawRotateFall(canvasWidth, totalHeight, offsetMove, totalWidth);
			}
		}
	}
		
	/**
	 * Drift setup with fixed parameters: it repeats, never fades and skips the 0.9 rescale in
	 * drawSnowFall.
	 */
	public FallObject(GL10 gl, int cycleTime, Texture textureSquare,
			float gfxMaxSizeRelY, float gfxStartPosRelX, float gfxStartPosRelY, float gfxRelZ, float xMoveFractionOfYMove, float fractionOffset) {
		super(gl, textureSquare, cycleTime);
		mWaitingForPeer = false;
		mInfiniteCycle = true;		
		mGfxRelZ = gfxRelZ;
		mCycleStartOffset = 0;
		mFractionOffset = fractionOffset;
		mGfxStartPosRelY = gfxStartPosRelY;
		mXMoveFractOfYMove = xMoveFractionOfYMove;
		mGfxMaxSizeRelY = gfxMaxSizeRelY;
		mGfxStartPosRelX = gfxStartPosRelX;
		mCycleStartOffset = -1;
		mRndParams = false;
		mContinuousX = true;
		mNoFade = true;
	}
	
	/**
	 * Fixed-position zigzag fall with a given alpha; mRotateDegrees stays -1, so draw picks
	 * drawDirectFall.
	 */
	public FallObject(GL10 gl, int cycleTime, Texture textureSquare,
			float gfxMaxSizeRelY, float gfxStartPosRelX, float gfxStartPosRelY, float gfxRelZ, float xMoveFractionOfYMove, int timeOffset, float cycleOffset, int alpha) {
		super(gl, textureSquare, cycleTime);
		mWaitingForPeer = false;
		mInfiniteCycle = true;		
		mCycleStartOffset = timeOffset;
		mFractionOffset = cycleOffset;
		mXMoveFractOfYMove = xMoveFractionOfYMove;
		mGfxMaxSizeRelY = gfxMaxSizeRelY;
		mGfxStartPosRelX = gfxStartPosRelX;		
		mGfxStartPosRelY = gfxStartPosRelY;
		mGfxRelZ = gfxRelZ;
		mCycleStartOffset = -1;
		mAlpha = alpha;
		mLastAlpha = alpha;
		mRndParams = false;
	}

	public FallObject(GL10 gl, int cycleTime, Texture textureSquare,
			float gfxMaxSizeRelY, float gfxStartPosRelX, float gfxStartPosRelY, float gfxRelZ, float xMoveFractionOfYMove, int timeOffset, float cycleOffset) {
		this(gl, cycleTime, textureSquare, gfxMaxSizeRelY, gfxStartPosRelX, gfxStartPosRelY, gfxRelZ, xMoveFractionOfYMove, timeOffset, cycleOffset, MAX_ALPHA);		
	}

	/**
	 * Randomizing zigzag fall with a set start height, swing and alpha.
	 */
	public FallObject(GL10 gl, int cycleTime, Texture textureSquare, float gfxMaxSizeRelY, float gfxRelZ,
			float gfxStartPosRelY, float xMoveFractionOfYMove, int alpha) {
		this(gl, cycleTime, textureSquare, gfxMaxSizeRelY, gfxRelZ);
		mGfxStartPosRelY = gfxStartPosRelY;
		mXMoveFractOfYMove = xMoveFractionOfYMove;
		mAlpha = alpha;
	}
	
	public FallObject(GL10 gl, int cycleTime, Texture textureSquare, float gfxMaxSizeRelY, float gfxRelZ,
			float gfxStartPosRelY, float xMoveFractionOfYMove) {
		this(gl, cycleTime, textureSquare, gfxMaxSizeRelY, gfxRelZ);
		mGfxStartPosRelY = gfxStartPosRelY;
		mXMoveFractOfYMove = xMoveFractionOfYMove;
	}

	/**
	 * Randomizing swinging fall that uses the standard depth angle.
	 */
	public FallObject(GL10 gl, int cycleTime, Texture textureSquare,
			float gfxMaxSizeRelY, float gfxRelZ, float gfxStartPosRelY, boolean colorGradient, float rotateDegrees) {
		this(gl, cycleTime, textureSquare, gfxMaxSizeRelY, gfxRelZ, gfxStartPosRelY, colorGradient, rotateDegrees, StaticSpecials.FALL_OBJECT_STD_CIRCLE_ROOT);					
	}

	public FallObject(GL10 gl, int cycleTime, Texture textureSquare,
			float gfxMaxSizeRelY, float gfxRelZ, float gfxStartPosRelY, boolean colorGradient, float rotateDegrees, float rotateDegreesDeep) {
		this(gl, cycleTime, textureSquare, gfxMaxSizeRelY, gfxRelZ);
		mGfxStartPosRelY = gfxStartPosRelY;		
		mColorGradient = colorGradient;
		mRotateDegrees = rotateDegrees;			
		mRotateDegreesDeep = rotateDegreesDeep;		
	}

	/**
	 * Single swinging fall at a fixed X: mInfiniteCycle ends as false, so the object is removed
	 * after a completed cycle; the phase is random once.
	 */
	public FallObject(GL10 gl, int cycleTime, Texture textureSquare,
			float gfxMaxSizeRelY, float gfxRelZ, float gfxStartPosRelX, float gfxStartPosRelY, boolean colorGradient, float rotateDegrees) {
		super(gl, textureSquare, cycleTime);
		mWaitingForPeer = false;
		mInfiniteCycle = true;		
		mInfiniteCycle = false;
		mCycleStartOffset = -1;
		mFractionOffset = rnd.nextFloat();
		mAlpha = MAX_ALPHA;
		mLastAlpha = MAX_ALPHA;
		mGfxMaxSizeRelY = gfxMaxSizeRelY;
		mGfxStartPosRelX = gfxStartPosRelX;		
		mGfxStartPosRelY = gfxStartPosRelY;
		mGfxRelZ = gfxRelZ;	
		mColorGradient = colorGradient;
		mRotateDegrees = rotateDegrees;
		mRotateDegreesDeep = StaticSpecials.FALL_OBJECT_STD_CIRCLE_ROOT;
		mRndParams = false;
	}	

	private void drawRotateFall(int canvasWidth, int totalHeight, int offsetMove, int totalWidth) {
		float gfxRootPosX = mGfxStartPosRelX * totalWidth;
		float gfxRootPosY = mGfxStartPosRelY * totalHeight;
		// The drawn height comes out as (1 - z) * mGfxMaxSizeRelY * totalHeight, so deeper objects
		// are smaller: z 0.5, size 0.1 and height 1000 give 50 px.
		float gfxScale = ((1 - mGfxRelZ) * mGfxMaxSizeRelY * totalHeight / getDirectDrawHeight());
		float fractionComplete = getCycleTimeProgress();
		if (isVisible(totalWidth, offsetMove, canvasWidth,
				(int) (getDirectDrawWidth() * gfxScale), (int) gfxRootPosX)) {
			if (mCycleStartOffset > 0) {
				// waitForOffset is true while the delay lasts; after that, the delay is added to
				// the start time so progress counts from the end of the wait.
				if (waitForOffset(mCycleStartOffset)) {
					return;
				} else {
					mStartCycleTime += mCycleStartOffset;
					mCycleStartOffset = -1;
					fractionComplete = getCycleTimeProgress();
				}
			}
			if (fractionComplete > 0.9f) {
				// Linear fade over the last 10%: at 0.95 the alpha is half of mAlpha.
				mLastAlpha = (int) (mAlpha - 1 * mAlpha * (fractionComplete - 0.9) / 0.1);
			} else {
				fractionComplete = (float) (fractionComplete / 0.9);
				mLastAlpha = mAlpha;
				// The fall depth is (0.4 + 0.6 * (1 - z)) * totalHeight minus the sprite's own
				// height, so z 0 falls the full height and z 1 falls 40%.
				float actYPos = gfxRootPosY + (totalHeight * fractionComplete
						* (0.4f + (1.0f - mGfxRelZ) * 0.6f)
						- getDirectDrawHeight() * fractionComplete * gfxScale);
				float movedegrees = mRotateDegrees;
				// 1.8 swings per fall; each is a triangle wave from -deg to +deg and back: with 20
				// degrees, 0 gives -20, 0.25 gives 0, 0.5 gives 20 and 0.75 gives 0.
				float moveFractComplete = ((1.8f * fractionComplete + mFractionOffset) % 1f);
				mLastDegrees = (moveFractComplete < 0.5) ? 
						-movedegrees
						+ moveFractComplete * movedegrees * 2 * 2
						: movedegrees
								- (float) (moveFractComplete - 0.5) * movedegrees * 2 * 2;
				// Centres the sprite on the root X and shifts it by the scroll offset.
				mLastX = gfxRootPosX - 0.5f * getDirectDrawWidth() * gfxScale
						- offsetMove;
				mLastY = actYPos;
				mLastTextureWidth = getDirectDrawWidth() * gfxScale;
				mLastTextureHeight = getDirectDrawHeight() * gfxScale;
			}
			mTextureSquare.draw(mGl, mLastDegrees, mRotateDegreesDeep, mLastX, mLastY,
					mLastTextureWidth, mLastTextureHeight, mLastAlpha,
					StaticUtil.getBlendColor(mAddColor, mAddExtraColor));
		}
	}	

	private void drawDirectFall(int canvasWidth, int totalHeight, int offsetMove, int totalWidth) {
		float gfxRootPosX = mGfxStartPosRelX * totalWidth;
		float gfxRootPosY = mGfxStartPosRelY * totalHeight;
		float gfxScale = ((1 - mGfxRelZ) * mGfxMaxSizeRelY * totalHeight / getDirectDrawHeight());
		float fractionComplete = getCycleTimeProgress();
		// A negative progress draws nothing this frame.
		if (fractionComplete < 0) {
			return;
		}
		if (!isVisible(totalWidth, offsetMove, canvasWidth,
				(int) (getDirectDrawWidth() * gfxScale), (int) gfxRootPosX)) {
			return;
		}
		if (mCycleStartOffset > 0) {
			if (waitForOffset(mCycleStartOffset)) {
				return;
			} else {
				mStartCycleTime += mCycleStartOffset;
				mCycleStartOffset = -1;
				fractionComplete = getCycleTimeProgress();
			}
		}
		if (fractionComplete > 0.9f) {
			mLastAlpha = (int) (mAlpha - 1 * mAlpha * (fractionComplete - 0.9) / 0.1);					
		} else {
			// scale the first 90% of the cycle to 0..1
			fractionComplete = (float) (fractionComplete / 0.9); 
			mLastAlpha = mAlpha;
			// The fall is split into 1.8 moves; actMoveNr is the whole part and moveFractComplete
			// the part within the current move.
			float actYMovePos = fractionComplete * 1.8f;
			float moveFractComplete = actYMovePos % 1.0f;
			int actMoveNr = (int)actYMovePos;			
			float yPerMove = totalHeight * (0.4f + (1.0f - mGfxRelZ) * 0.6f) / 1.8f;
			float moveYStart = actMoveNr * yPerMove;
			float actXMiddlePos = gfxRootPosX - 0.5f * getDirectDrawWidth()
					* gfxScale - offsetMove;			
			// The X swing is phase-shifted; the first half goes 0 to 1 with pow 0.9 and the second
			// half goes 1 to 0 with pow 1/0.9, once per move.
			float offsetMoveFractComplete = ((mFractionOffset + moveFractComplete) % 1f);		    
			float halfMoveFractXWeighted;
		    if (offsetMoveFractComplete < 0.5) {
		    	float halfMoveFractionX = offsetMoveFractComplete * 2;
		    	halfMoveFractXWeighted = (float)Math.pow(halfMoveFractionX, 0.9);
		    }
		    else {
		    	float halfMoveFractionX = (1f - 2 * (offsetMoveFractComplete - 0.5f));
		    	halfMoveFractXWeighted = (float)Math.pow(halfMoveFractionX, 1.0f / 0.9f);
		    }
			float halfMoveFract = (moveFractComplete < 0.5) ? (moveFractComplete) * 2 : (moveFractComplete - 0.5f) * 2;						
			float xPerMove = yPerMove * mXMoveFractOfYMove;
			// X swings between middle - xPerMove/2 and middle + xPerMove/2.
			float actMoveX =  xPerMove * halfMoveFractXWeighted + actXMiddlePos - xPerMove / 2f;		
			float yPerHalfMove = yPerMove / 2f;
			// The two half-steps add up to yPerMove * actYMovePos, so the fall is linear: scaled
			// progress 0.75 gives 1.35 moves, which is 1.35 * yPerMove.
			if (moveFractComplete > 0.5f) {
				moveYStart += yPerHalfMove;
			}
			float actMoveY = moveYStart +  yPerHalfMove * (halfMoveFract);				
			mLastTextureWidth = getDirectDrawWidth() * gfxScale;
			mLastTextureHeight = getDirectDrawHeight() * gfxScale;			
			mLastX = actMoveX;
			mLastY = actMoveY;				
		}
		// The root Y is added here rather than stored, so mLastY is relative to it.
		mTextureSquare.draw(mGl, 0f, 0f, mLastX, mLastY + gfxRootPosY,
				mLastTextureWidth, mLastTextureHeight, mLastAlpha,
				StaticUtil.getBlendColor(mAddColor, mAddExtraColor));
	}

	@Override
	protected boolean onNewCycle(boolean isFirstCycle) {
		// The base class runs first; the first call only marks the first cycle, and each later
		// call asks onCycleComplete whether to keep going.
		boolean doContinue = super.onNewCycle(isFirstCycle);
		if (!mFirstCycleCompleted) {
			mFirstCycleCompleted = true;
		} else {
			doContinue = onCycleComplete();
		}
		mLastX = -1;
		mLastY = -1;
		// Reset to white every cycle; it is recoloured only when random parameters and the colour
		// gradient are both on.
		mAddExtraColor = Color.WHITE;
		mXPlus = 0.0f;
		if (mRndParams) {
			mGfxStartPosRelX = rnd.nextFloat();
			mFractionOffset = rnd.nextFloat();
			// Start delay somewhere within one cycle time.
			mCycleStartOffset = Math.abs(rnd.nextInt()) % mOneCycleTime;
			if (mColorGradient) {
				// Green is 215 to 255; blue is green plus 0 to 19, capped at 255: green 250 plus
				// 15 would give 265, which becomes 255.
				float greenPlus = Math.abs(rnd.nextInt()) % 41 + 215;
				float bluePlus = greenPlus + (Math.abs(rnd.nextInt()) % 20);
				if (bluePlus > 255f) {
					bluePlus = 255f;
				}
				mAddExtraColor = Color.rgb(255, (int) greenPlus, (int) bluePlus);
			}
		}
		return doContinue;
	}

	/**
	 * Returns false, and flags the object for removal, only when mInfiniteCycle is false.
	 */
	public boolean onCycleComplete() {
		boolean continueCycle = true;
		if (!mInfiniteCycle) {
			mRemoveFromDrawObjects = true;
			continueCycle = false;
		}
		return continueCycle;
	}

	public void drawSnowFall(int canvasWidth, int canvasHeight, int offsetMove, int totalWidth) {		
		float fractionComplete = getCycleTimeProgress();
		if (fractionComplete < 0) {
			return;
		}
		float gfxRootPosX = mGfxStartPosRelX * totalWidth;
		// Uses canvasHeight, not the total height, for both position and size.
		float gfxRootPosY = mGfxStartPosRelY * canvasHeight;
		// With mContinuousX set, depth does not shrink the sprite.
		float gfxScale = mContinuousX ? ((1 - 0) * mGfxMaxSizeRelY * canvasHeight / getDirectDrawHeight())
					: ((1 - mGfxRelZ) * mGfxMaxSizeRelY * canvasHeight / getDirectDrawHeight());
		if (!isVisible(totalWidth, offsetMove, canvasWidth,
				(int) (getDirectDrawWidth() * gfxScale), (int) gfxRootPosX)) {
			return;
		}
		if (mCycleStartOffset > 0) {
			if (waitForOffset(mCycleStartOffset)) {
				return;
			} else {
				mStartCycleTime += mCycleStartOffset;
				mCycleStartOffset = -1;
				fractionComplete = getCycleTimeProgress();
			}
		}
		float actMoveY;
		if (fractionComplete > 0.9f && !mNoFade) {
			mLastAlpha = (int) (MAX_ALPHA - 1 * MAX_ALPHA
					* (fractionComplete - 0.9) / 0.1);
		} else {
			if (!mNoFade) {
				fractionComplete = (float) (fractionComplete / 0.9);
			}
			mLastAlpha = MAX_ALPHA;
			float yMoveAll = canvasHeight * 2;
			// Y covers twice the canvas height per cycle and wraps with the phase.
			actMoveY = yMoveAll * ((mFractionOffset + fractionComplete) % 1f);
			float xMoveAll = yMoveAll * mXMoveFractOfYMove;			
			// A positive swing moves X from -xMoveAll up to 0; a negative one moves it from 0 down
			// to xMoveAll.
			float actMoveX = (xMoveAll > 0) ? -xMoveAll + (mFractionOffset + fractionComplete) % 1f * xMoveAll
					: (mFractionOffset + fractionComplete) % 1f * xMoveAll;
			mLastAlpha = 255;
			mLastTextureWidth = (int) (getDirectDrawWidth() * gfxScale);
			mLastTextureHeight = (int) (getDirectDrawHeight() * gfxScale);
			mLastX = actMoveX;
			mLastY = actMoveY;
		}		
		mTextureSquare.draw(mGl, 0f, 0f, mLastX, mLastY +  gfxRootPosY,
				mLastTextureWidth, mLastTextureHeight, mLastAlpha, mAddColor);
	}

	public void setPeer(FallObject peer) {
		mPeer = peer;		
	}

	public long getStart() {
		// Progress is computed and discarded before mStartCycleTime is read.
		getCycleTimeProgress();		
		return mStartCycleTime;
	}	

	/**
	 * Moves the point that progress counts from, as the draw methods do when they add a start
	 * delay.
	 */
	public void setStart(long start) {
		mStartCycleTime = start;		
	}
}
