/*
 * Detects shakes from the accelerometer and calls the overridable onShake hook. Each reading's
 * vector length is compared with the previous one and the change is added to a decaying sum;
 * onShake runs for every reading where that sum is above the threshold. Registration happens in
 * the constructor and onResume, and onStop unregisters.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeListener {

	
	private SensorManager mSensorManager;
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity

	protected static final float ACCEL_THRESHOLD = 3.8f;
	
	private float mAccelThreshold = ACCEL_THRESHOLD;
	
	
	public ShakeListener(SensorManager sensorManager) {
		mSensorManager =sensorManager;
		mSensorManager.registerListener(mSensorListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		mAccel = 0.00f;
		// Starting from gravity makes the first reading of a device at rest give a change near
		// zero.
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;
	}

	public void onResume() {
		mSensorManager.registerListener(mSensorListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}


	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor registers it.
	 */
	private final SensorEventListener mSensorListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent se) {
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
			float delta = mAccelCurrent - mAccelLast;
			// The old sum keeps 90%: a jump from 9.8 to 14 adds 4.2 and fires at the default 3.8
			// threshold; with no further change the next reading leaves 3.78 and stops firing.
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter
			if (mAccel > mAccelThreshold) {
				onShake();
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public void onShake() {
	}

	public void onStop() {
		mSensorManager.unregisterListener(mSensorListener);
	}

	public void setThreshold(float accelThreshold) {
		mAccelThreshold = accelThreshold;
	}


}
