package de.norlerix.livewallpaper.rivercastle.free;

import javax.microedition.khronos.opengles.GL10;

/**
 * An animal that hops across the scene: one crossing takes cycleTime ms in a number of hops, each
 * crossing on a new random ground line between StaticSpecials.ANIMAL_MIN_Y and ANIMAL_MIN_Y +
 * ANIMAL_RANGE_Y.
 */
public class AnimalObject extends MovingObject {

	/** Hop height as a fraction of the animal's own height. */
	private static final float HOP_HEIGHT = 0.3f;

	private final int mMoves;
	private final float mSizeRelY;
	private float mGroundRelY = StaticSpecials.ANIMAL_MIN_Y;
	private float mRelX = 0f;
	private float mRelY = StaticSpecials.ANIMAL_MIN_Y;

	/**
	 * @param cycleTime ms for one crossing of the scene
	 * @param moves hops per crossing
	 * @param sizeRelY height as a fraction of the scene height
	 */
	public AnimalObject(final GL10 gl, final Texture texture, final int cycleTime, final int moves, final float sizeRelY) {
		super(gl, texture, cycleTime);
		mMoves = moves;
		mSizeRelY = sizeRelY;
	}

	@Override
	protected boolean onNewCycle(final boolean isFirst) {
		// Uniform in [ANIMAL_MIN_Y, ANIMAL_MIN_Y + ANIMAL_RANGE_Y), drawn anew for each crossing.
		mGroundRelY = StaticSpecials.ANIMAL_MIN_Y + (float) Math.random() * StaticSpecials.ANIMAL_RANGE_Y;
		// without a z of its own the depth follows the new ground line
		if (mGfxRelZ > 10) {
			onZSortingNeeded();
		}
		return super.onNewCycle(isFirst);
	}

	@Override
	public float getZ() {
		// as in SwayObject: explicit z values up to 10 are kept, else a lower ground line is nearer
		if (mGfxRelZ <= 10) {
			return mGfxRelZ;
		}
		// For example, a ground line at 0.4 gives z 1 and one at 1 gives z 0.
		return (1 - mGroundRelY) / (1 - 0.4f);
	}

	/**
	 * Called when the animal's z changed; the owner re-sorts its draw list if it wants to.
	 */
	protected void onZSortingNeeded() {
	}

	@Override
	public void draw(final int canvasWidth, final int canvasHeight, final int offsetMove, final int totalWidth, final int totalHeight) {
		if (mGl == null || mTextureSquare == null || !mIsVisible) {
			return;
		}
		final float progress = getCycleTimeProgress();
		// A negative progress means no crossing is under way, so nothing is drawn.
		if (progress < 0) {
			return;
		}
		final float hops = progress * mMoves;
		// Fraction of the current hop: progress 0.3 with 4 moves gives 1.2 hops, so 0.2 of the
		// second hop.
		final float hopFraction = hops - (int) hops;
		mRelX = progress;
		// The sine is 0 at the start and end of each hop; with sizeRelY 0.1 the peak lies 0.03
		// above the ground line.
		mRelY = mGroundRelY - (float) Math.sin(Math.PI * hopFraction) * HOP_HEIGHT * mSizeRelY;

		mActHeight = mSizeRelY * totalHeight;
		mActWidth = getDirectDrawWidth() * mActHeight / getDirectDrawHeight();
		// Centred on mRelX, and shifted by the scroll offset.
		mActX = mRelX * totalWidth - mActWidth / 2f - offsetMove;
		// The sprite ends at the foot line mRelY and reaches its own height from there.
		mActY = mRelY * totalHeight - mActHeight;
		mTextureSquare.draw(mGl, 0f, 0f, mActX, mActY, mActWidth, mActHeight, (int) (255d * onGetAlpha()), mAddColor);
	}

	/**
	 * @return the animal's horizontal centre as a fraction of the scene width
	 */
	public float getRelX() {
		return mRelX;
	}

	/**
	 * @return the animal's foot line as a fraction of the scene height
	 */
	public float getRelY() {
		return mRelY;
	}
}
