package de.norlerix.livewallpaper.rivercastle.free;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/*
 * Touch listener that detects swipes and reports them through overridable callbacks.
 */
public class SwipeDetector implements View.OnTouchListener {

	final static String logTag = "ActivitySwipeDetector"; // For internal errors

	/**
	 * Stays -1 until the try block sets it, so the catch can tell whether the fling velocity was
	 * already read before the missing method threw.
	 */
	private float mSwipeThresholdVelocity = -1;
	private int mMinDistance; // Touch distance we require (be conservative so we don't conflict with scroll moves)
	private final int mMaxOffPath; // Maximum touch-path-offset from a straight swipe
	private final GestureDetector mGestureDetector;
	private float downX, downY, upX, upY;

	public SwipeDetector(Context context) {
		ViewConfiguration vconf = ViewConfiguration.get(context);
		
		// Initialize
		try {
			mSwipeThresholdVelocity = vconf.getScaledMinimumFlingVelocity();
			// Paging slop is already in pixels, scaled by density.
			mMinDistance = vconf.getScaledPagingTouchSlop();
		} catch (NoSuchMethodError e) {
			// Old SDK
			mMinDistance = 2 * vconf.getScaledTouchSlop();
			if (mSwipeThresholdVelocity < 0)
				mSwipeThresholdVelocity = 200;
		}
		
		// Fallback so that a zero slop, or a float-to-int cast that truncates to 0, never makes
		// every tiny move count as a swipe.
		if (mMinDistance <= 0)
			mMinDistance = 100;

		// A fling may drift vertically up to twice the horizontal minimum, e.g. 64 px when
		// mMinDistance is 32.
		mMaxOffPath = mMinDistance * 2;

		mGestureDetector = new GestureDetector(context, new FlingGestureDetector());
	}

	// Inner class to detect the fling movements
	class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			boolean ret = false;

			// Any exception from the callbacks below is swallowed, and the fling then counts as
			// not handled.
			final float x1 = e1.getX();
			final float x2 = e2.getX();
			final float y1 = e1.getY();
			final float y2 = e2.getY();

			try {
				// Do not do something when path is tilted
				if (Math.abs(y1 - y2) > mMaxOffPath)
					return false;

				// Both distance and speed must pass. A long slow drag is left for the ACTION_UP
				// check in onTouchEvent.
				if (x1 - x2 > mMinDistance
						&& Math.abs(velocityX) > mSwipeThresholdVelocity) {
					// Right to left swipe
					onRightToLeftSwipe();
					ret = true;

				} else if (x2 - x1 > mMinDistance
						&& Math.abs(velocityX) > mSwipeThresholdVelocity) {
					// Left to right swipe
					onLeftToRightSwipe();
					ret = true;
				}

			} catch (Exception e) {
				// nothing
			}
			return ret;
		}

	}

	// Notification methods; to be filled in by extending classes
	public void onRightToLeftSwipe() {}
	public void onLeftToRightSwipe() {}
	public void onTopToBottomSwipe() {}
	public void onBottomToTopSwipe() {}
	public void onCanceledHorizontalSwipe() {}
	/**
	 * Called on every move with the horizontal offset from the down point. A positive value means
	 * the finger moved left.
	 */
	public void onExpectHorizontalSwipe(int horizontalMove) {}
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the event, so the view no longer sees it once a swipe is
		// detected.
		return onTouchEvent(event);
	}

	// Call mGestureDetector first to detect quick dragging
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = false;
		
		if (event == null) return res; //Should not happen
		
		// The gesture detector must see every event, including DOWN, or onFling never fires. A
		// handled fling skips the manual tracking below.
		boolean horizontalFling = mGestureDetector.onTouchEvent(event);
		
		if (horizontalFling) return true;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = event.getX();
			downY = event.getY();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			upX = event.getX();
			// downX is only valid after an ACTION_DOWN has been seen. Without one, the offset is
			// measured from the last stored or default value.
			onExpectHorizontalSwipe((int) (downX-upX));
			
			break;
		}
		case MotionEvent.ACTION_UP: {
			upX = event.getX();
			upY = event.getY();

			float deltaX = downX - upX;
			float deltaY = downY - upY;

			// swipe horizontal?
			if (Math.abs(deltaX) > mMinDistance*5) {//Additional factor 5 for rigid movements
				if (deltaX < 0) {
					this.onLeftToRightSwipe();
					res = true;
					break;
				}
				if (deltaX > 0) {
					this.onRightToLeftSwipe();
					res = true;
					break;
				}
			} else {
				StaticUtil.Log("Swipe was only " + Math.abs(deltaX) + " long, need at least "
						+ mMinDistance);
			}
			// Reached only when no horizontal swipe fired, because every branch that fires one
			// breaks out first.
			onCanceledHorizontalSwipe();

			// swipe vertical?
			if (Math.abs(deltaY) > mMinDistance) {
				// top or down
				if (deltaY < 0) {
					this.onTopToBottomSwipe();
					res = true;
					break;
				}
				if (deltaY > 0) {
					this.onBottomToTopSwipe();
					res = true;
					break;
				}
			} else {
				// This logs deltaX, not deltaY, even though the vertical distance is the one being
				// checked.
				StaticUtil.Log("Swipe was only " + Math.abs(deltaX)
					+ " long, need at least " + mMinDistance);
			}
			break;
		}
		}
		return res;
	}
}
