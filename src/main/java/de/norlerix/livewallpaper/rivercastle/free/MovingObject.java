package de.norlerix.livewallpaper.rivercastle.free;

import android.os.SystemClock;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base for time-driven objects: tracks where within a repeating cycle of mOneCycleTime ms the
 * object is.
 */
public abstract class MovingObject extends StandardDrawObject {
	
	/**
	 * -1 means the cycle has not started; the next progress call starts it.
	 */
	protected long mStartCycleTime = -1;
	protected float mGfxRelZ = 100.0f;
	private boolean mSkipOnNewCycle = false;
	protected int mOneCycleTime; 
	protected float mCycleTimeJumpFraction = 0;
	private final Object mCycleTimeLock = new Object();
	
	public MovingObject(int cycleTimeLength) {
		mOneCycleTime = cycleTimeLength;
	}
	
	public MovingObject(GL10 gl, Texture texture, int cycleTimeLength) {
		super(gl, texture); 
		mOneCycleTime = cycleTimeLength;
	}
	
	@Override
	public void setZ(float z) {
		mGfxRelZ = z;
	}
	
	@Override
	public float getZ() {
		return mGfxRelZ;
	}
	
	/**
	 * Applies a pending cycle time jump (in fractions of one cycle) once.
	 * 
	 * @return returns progress in actual Cycle, < 0 if onNewCycle stopped the cycle
	 */
	protected float getCycleTimeProgress() {
		synchronized (mCycleTimeLock) {
			// A pending jump is consumed exactly once, whatever path follows.
			long jumpMillis = (long)(mOneCycleTime * mCycleTimeJumpFraction);
			mCycleTimeJumpFraction = 0;
			boolean returnValue = true;
			
			//first Time called
			if (mStartCycleTime < 0) {
				// On the first call the jump is folded into the start time, so it is zeroed to
				// avoid applying it twice.
				mStartCycleTime = SystemClock.elapsedRealtime() - jumpMillis;
				jumpMillis = 0;
				
				//onNewCycle
				if (!mSkipOnNewCycle) {
					returnValue = onNewCycle(true);
				} else {
					mSkipOnNewCycle = false;
				}
			}
			
			// A jump into a running cycle moves its start time, so it lasts beyond this call.
			mStartCycleTime -= jumpMillis;
			
			//one Cycle progress => returns value 0 ... 1 concatenated with +1
			float cycleTimeProgress = (float)(SystemClock.elapsedRealtime() - mStartCycleTime) / mOneCycleTime;
			
			// Example: cycle 1000 ms and 2500 ms elapsed gives progress 2.5; start moves ahead
			// 2000 ms and progress becomes 0.5.
			if (cycleTimeProgress > 1) {
				
				//reset start time by next Cycle(s)
				int cycles = (int)cycleTimeProgress;
				mStartCycleTime += (long)(mOneCycleTime * cycles);
				cycleTimeProgress -= cycles;
				
				//onNewCycle
				returnValue = onNewCycle(false);
			}
			if (!returnValue) {
				return -1.0f;
			}
			return cycleTimeProgress;
		}
	}
	
	protected void resetCycle(boolean callEventsOnNewCycle) {
		mStartCycleTime = -1;
		mCycleTimeJumpFraction = 0;
		if (!callEventsOnNewCycle) {
			// The flag is consumed by the next first-call, which then skips onNewCycle once.
			mSkipOnNewCycle = true;
		}
	}
	
	/**
	 * Subclasses return false to stop the cycle, which makes getCycleTimeProgress return -1.
	 */
	protected boolean onNewCycle(boolean isFirst) {
		return true;
	}
	
	protected boolean waitForOffset(int offset) {
		synchronized (mCycleTimeLock) {
			// True only while the cycle has started and fewer than offset ms have passed since its
			// start.
			return (mStartCycleTime >= 0) && 
					(offset > 0 && SystemClock.elapsedRealtime() < offset + mStartCycleTime);
		}
	}
	
	/**
	 * Sets a time jump in fractions of one cycle, applied on the next call of getCycleTimeProgress.
	 * 
	 * @param actCycleFraction
	 * @param resetObject  restarts the cycle
	 */
	public void setActCycleFraction(float actCycleFraction, boolean resetObject) {
		synchronized (mCycleTimeLock) {
			if (resetObject) {
				mStartCycleTime = -1;
			}
			mCycleTimeJumpFraction = actCycleFraction;
		}
	}
	
	protected void setOneCycleTime(int oneCycleTime) {
		mOneCycleTime = oneCycleTime;
	}
	
	protected int getOneCycleTime() {
		return mOneCycleTime;
	}

}
