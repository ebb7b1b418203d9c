/*
 * Tracks how far the sun has gone down as a value from 0 (day) to 1 (night) and turns it into a
 * shade colour for the scene. setSunParams picks a mode: a fixed value, an endless sunset and
 * sunrise loop, or sunrise and sunset at set times of day. In the time-of-day mode,
 * setRunFixedSunriseSunset works out the current state from the clock and schedules the next
 * events. Each event runs setRunFixedSunriseSunset again, so the schedule renews itself. Either a
 * Handler callback or an AlarmManager broadcast fires each event. All motion state is guarded by
 * mSunFractionSentinel, and getActSunColor reads it once per call.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;

import java.util.Calendar;

import javax.microedition.khronos.opengles.GL10;

/**
 * Class for calculating and holding the sun up down fraction on a normalised
 * scale 0 .. 1.
 */
public class SunUpDown2 extends ShadeChangeObject {
    public final static int SUNSET_TIMESET = 0;
    public final static int SUNSET_CONTINUOUS = 1;
    public final static int SUNSET_ALWAYS_SUN = 2;
    public final static int SUNSET_ALWAYS_NIGHT = 3;
    public final static int SUNSET_ALWAYS_RED = 4;
    public final static int SUNSET_ALWAYS_BLUE = 5;
    public final static int SUNSET_ALWAYS_ORANGE = 6;

    /**
     * Action of the broadcast that the sunrise alarm sends and that doSunriseAlarm is registered
     * for.
     */
    static final String SUNUP_ACTION = "de.norlerix.livewallpaper.springflowers.SUNUP_ACTION";

    private final static int SUN_MOTION_NONE = 0;
    private final static int SUN_MOTION_SUNSET = 1;
    private final static int SUN_MOTION_SUNRISE = 2;

    // protected by mSunFractionSentinel:
    private int mSunActionType;
    /**
     * Length in ms of one sunrise or sunset motion; it also scales the colour intervals in
     * getActSunColor.
     */
    private int mSunLengthMillis;
    /**
     * True when the sun is down and the next event is the sunrise AlarmManager alarm rather than a
     * Handler callback; cleared by removeAlarms.
     */
    public boolean mAlarmClockNext = false;
    private float mSunFractionDown;
    private final Object mSunFractionSentinel = new Object();
    /**
     * Sunrise and sunset as milliseconds since midnight, as read by getCalendarWithSetTime; -1
     * until setSunParams sets them.
     */
    private int mSunriseTime = -1;
    private int mSunsetTime = -1;
    /**
     * Wall-clock start of the current motion; calcSunFractionDown measures progress from here.
     */
    private long mSunriseSunsetStartedMillis = -1;
    private int mSunActualMovement = SUN_MOTION_NONE;
    /**
     * Set when the sunrise alarm broadcast is received; static, so it is shared by every instance.
     */
    protected static boolean mAlarmRunning = false;

    // color shade intervals, summing up to mTimeIntervalsSum:
    private final int mTimeIntervals[] =
            {
                    10000,
                    2500,
                    5000,
                    12500,
                    7500,
                    15000,
                    10000
            };

    /**
     * Sum of mTimeIntervals; getActSunColor divides by it to map each interval onto the 0..1
     * fraction scale.
     */
    private final int mTimeIntervalsSum = 62500;

    /**
     * Alpha for each colour stop, one more entry than there are intervals, because interval i
     * blends stop i into stop i+1.
     */
    private final int mAlphas[] = { 255, 255, 255, 255, 255, 255, 255, 255 };

    private final Context mContext;
    private final BroadcastReceiver doSunriseAlarm;
    private final Runnable mDoSunriseSunset;
    private PendingIntent mPendingIntent = null;

    private boolean mSunAlarmClock = true;

    private final Handler mHandler;
    private final AlarmManager mAlarmManager;
    private boolean mReceiverRegistered = false;

    public SunUpDown2(GL10 gl, Texture texture, Handler handler, AlarmManager alarmManager, final Context context,
            final boolean doDrawShade) {

        super(gl, texture, doDrawShade);

        // Fired by the sunrise alarm: it shows TransparentLightAlarmActivity as a new task, then
        // rebuilds the state and schedule for the next day.
        doSunriseAlarm = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                mAlarmRunning = true;
                    Intent alarmAlert = new Intent(mContext, TransparentLightAlarmActivity.class);
                        alarmAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        mContext.startActivity(alarmAlert);

                    synchronized (mSunFractionSentinel) {
                        setRunFixedSunriseSunset(mSunriseTime, mSunsetTime);
                    }
            }
        };
        // Posted to mHandler for sunset, and for sunrise when alarm-clock mode is off; it
        // recomputes the state and reschedules.
        mDoSunriseSunset = new Runnable() {
            @Override
            public void run() {
                synchronized (mSunFractionSentinel) {
                    setRunFixedSunriseSunset(mSunriseTime, mSunsetTime);
                }
            }
        };
        mHandler = handler;
        mAlarmManager = alarmManager;
        mContext = context;
    }

    /**
     * Stores the parameters and applies the mode. Continuous mode starts a sunset from full day
     * and drops any schedule. Time-of-day mode schedules events. The fixed modes set a constant
     * fraction and drop any schedule. An unknown mode only stores the values.
     */
    public void setSunParams(int mode, int lengthMillis, int sunriseTime, int sunsetTime, boolean sunAlarmClock) {
        synchronized (mSunFractionSentinel) {
            mSunActionType = mode;
            mSunLengthMillis = lengthMillis;
            mSunriseTime = sunriseTime;
            mSunsetTime = sunsetTime;
            mSunAlarmClock = sunAlarmClock;
            if (mode == SUNSET_CONTINUOUS) {
                startSunriseSunset(lengthMillis, true, true);
                removeAlarms();
            }
            else if (mode == SUNSET_TIMESET) {
                setRunFixedSunriseSunset(sunriseTime, sunsetTime);
            }
            else if (mode == SUNSET_ALWAYS_SUN) {
                setFixedSunFractionDown(0);
                removeAlarms();
            }
            else if (mode == SUNSET_ALWAYS_NIGHT) {
                setFixedSunFractionDown(1);
                removeAlarms();
            }
            else if (mode == SUNSET_ALWAYS_RED) {
                setFixedSunFractionDown(StaticSpecials.SUN_RED_FRACTION);
                removeAlarms();
            }
            else if (mode == SUNSET_ALWAYS_BLUE) {
                setFixedSunFractionDown(StaticSpecials.SUN_BLUE_FRACTION);
                removeAlarms();
            }
            else if (mode == SUNSET_ALWAYS_ORANGE) {
                setFixedSunFractionDown(0.23f);
                removeAlarms();
            }
        }
    }

    /**
     * Returns true when the sun is up. removeAlarms runs first so that callbacks, alarms and the
     * receiver are never doubled when this reschedules itself.
     */
    private boolean setRunFixedSunriseSunset(int sunriseTime, int sunsetTime) {

        synchronized (mSunFractionSentinel) {

            removeAlarms();
            mSunActionType = SUNSET_TIMESET;

            long nowTime = System.currentTimeMillis();

            int millisTillSunrise = calcMillisTill(sunriseTime, nowTime);
            int millisTillSunset = calcMillisTill(sunsetTime, nowTime);

            // a sunrise or sunset that started less than mSunLengthMillis ago is still in motion
            boolean isSunShining = !(millisTillSunrise < millisTillSunset);
            // Counting from now minus the motion length finds whether the last transit began
            // within that window. Example: length 60000 and sunrise 20000 ms ago gives 40000. That
            // lies in (0, 60000], so the start time is now - 20000 and the sunrise is still
            // running.
            int millisTillTransitSunGoTime = calcMillisTill(isSunShining ? sunriseTime : sunsetTime, nowTime
                                - mSunLengthMillis);
            if (millisTillTransitSunGoTime > 0 && millisTillTransitSunGoTime <= mSunLengthMillis) {
                mSunActualMovement = isSunShining ? SUN_MOTION_SUNRISE : SUN_MOTION_SUNSET;
                mSunriseSunsetStartedMillis = nowTime - (mSunLengthMillis - millisTillTransitSunGoTime);
                calcSunFractionDown();
            }
            else {
                // Outside a motion the value is fixed: 0 by day, 1 by night.
                setFixedSunFractionDown(isSunShining);
            }

            mAlarmClockNext = false;

            // In alarm-clock mode, sunrise is a wakeup alarm that can fire while the device
            // sleeps; otherwise sunrise is a plain Handler callback.
            if (mSunAlarmClock) {
                IntentFilter intentFilter = new IntentFilter(SUNUP_ACTION);
                mContext.registerReceiver(doSunriseAlarm, intentFilter);
                mReceiverRegistered = true;
                Intent intent = new Intent(SUNUP_ACTION);
                mPendingIntent = PendingIntent.getBroadcast(mContext, 234324243, intent, 0);
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, nowTime + millisTillSunrise, mPendingIntent);
                if (!isSunShining) {
                    mAlarmClockNext = true;
                }
            }
            else {
                mHandler.postDelayed(mDoSunriseSunset, millisTillSunrise);
            }

            // Sunset is always a Handler callback, whatever the alarm-clock setting.
            mHandler.postDelayed(mDoSunriseSunset, millisTillSunset);

            return isSunShining;
        }
    }

    public static Calendar getCalendarWithSetTime(int eventTime) {
        Calendar alarmCal = Calendar.getInstance();
        return getCalendarWithSetTime(alarmCal, eventTime);
    }

    /**
     * Splits a time of day in ms into hours, minutes, seconds and ms on the given calendar.
     * Example: 25261500 gives 7 h, 61500 ms left, then 1 min, 1 s and 500 ms.
     */
    public static Calendar getCalendarWithSetTime(Calendar alarmCal, int eventTime) {
        int hours = eventTime / 3600000;
        int mins = (eventTime - hours * 1000 * 60 * 60) / 60000;
        int secs = (eventTime - hours * 1000 * 60 * 60 - mins * 60 * 1000) / 1000;
        int millis = eventTime - hours * 1000 * 60 * 60 - mins * 60 * 1000 - secs * 1000;
        alarmCal.set(Calendar.HOUR_OF_DAY, hours);
        alarmCal.set(Calendar.MINUTE, mins);
        alarmCal.set(Calendar.SECOND, secs);
        alarmCal.set(Calendar.MILLISECOND, millis);
        return alarmCal;
    }

    public static int calcMillisTill(int eventTime) {
        return calcMillisTill(eventTime, System.currentTimeMillis());
    }

    /**
     * Sets today's date to the event time and moves forward one day at a time until it is not in
     * the past. Example: event 07:00 at now 08:00 gives 23 hours, that is 82800000 ms. An event at
     * exactly now gives 0.
     */
    public static int calcMillisTill(int eventTime, long nowMillis) {
        Calendar alarmCal = getCalendarWithSetTime(eventTime);
        while (true) {
            int millisTillEvent = (int) (alarmCal.getTimeInMillis() - nowMillis);
            if (millisTillEvent >= 0) {
                return millisTillEvent;
            }
            else {
                alarmCal.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
    }

    /**
     * Recomputes state and schedule from the current clock, but only in time-of-day mode.
     */
    public void updateSun() {
        if (mSunActionType == SUNSET_TIMESET) {
            setRunFixedSunriseSunset(mSunriseTime, mSunsetTime);
        }
    }

    public void release() {
        removeAlarms();
    }

    /**
     * Cancels every scheduled event and unregisters the receiver if it is registered, so the
     * receiver is never unregistered twice.
     */
    private void removeAlarms() {
        mHandler.removeCallbacks(mDoSunriseSunset);
        if (mPendingIntent != null) {
            mAlarmManager.cancel(mPendingIntent);
        }
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(doSunriseAlarm);
            mReceiverRegistered = false;
        }
        
        
        mAlarmClockNext = false;
    }

    /**
     * Removes only the Handler callbacks; a scheduled alarm and the receiver stay.
     */
    public void removeNonAlarmUpdateSun() {
        // only the handler callbacks; a scheduled alarm stays
        mHandler.removeCallbacks(mDoSunriseSunset);
    }

    /**
     * Draws nothing; the colour is read through getActSunColor.
     */
    @Override
    public void draw(int w, int h, int move, int totalWidt, int totalHeight) {

    }

    /**
     * Freezes the fraction at its current computed value and ends the motion.
     */
    public void stopSunriseSunset() {
        synchronized (mSunFractionSentinel) {
            mSunFractionDown = calcSunFractionDown();
            mSunActualMovement = SUN_MOTION_NONE;
        }
    }

    public void setFixedSunFractionDown(boolean isSunShining) {
        setFixedSunFractionDown(isSunShining ? 0 : 1);
    }

    public void setFixedSunFractionDown(float sunFractionDown) {
        synchronized (mSunFractionSentinel) {
            mSunActualMovement = SUN_MOTION_NONE;
            mSunFractionDown = sunFractionDown;
        }
    }

    /**
     * Calculate the sun fraction.
     * @return A normalized value between 0 and 1. If this value goes up the
     *         sun goes down and reverse.
     */
    private float calcSunFractionDown() {
        // With no motion in progress, this returns the stored value unchanged.
        synchronized (mSunFractionSentinel) {
            if (mSunActualMovement != SUN_MOTION_NONE) {
                boolean stopSunMotion = false;
                long actTimeMillis = System.currentTimeMillis();
                // Share of the motion time used so far. Example: length 10000, started 2500 ms
                // ago, gives 0.25.
                float fractionDonePart = (actTimeMillis - mSunriseSunsetStartedMillis) / ((float) mSunLengthMillis);
                // Past the end, continuous mode restarts the timer and reverses direction. Any
                // other mode holds at the end and then stops the motion.
                if (fractionDonePart > 1) {
                    if (mSunActionType == SUNSET_CONTINUOUS) {
                        mSunriseSunsetStartedMillis = actTimeMillis;
                        mSunActualMovement = (mSunActualMovement == SUN_MOTION_SUNRISE) ? SUN_MOTION_SUNSET
                                : SUN_MOTION_SUNRISE;
                        fractionDonePart = 0;
                    }
                    else {
                        fractionDonePart = 1;
                        stopSunMotion = true;
                    }
                }
                // A sunrise runs the value downward. In the example above a sunrise gives 0.75 and
                // a sunset gives 0.25.
                fractionDonePart = (mSunActualMovement == SUN_MOTION_SUNSET) ? fractionDonePart : 1 - fractionDonePart;
                mSunFractionDown = fractionDonePart;
                if (stopSunMotion) {
                    mSunActualMovement = SUN_MOTION_NONE;
                }
            }
            return mSunFractionDown;
        }
    }

    public void startSunriseSunset(int lengthMillis, boolean isSunset, boolean continuousAnimation) {
        startSunriseSunset(lengthMillis, isSunset, isSunset ? 0 : 1, continuousAnimation);
    }

    /**
     * Sets up the motion. The start fraction is stored, but the next calcSunFractionDown
     * overwrites it from the elapsed time.
     */
    public void startSunriseSunset(int lengthMillis, boolean isSunset, int startSunFractionDown,
            boolean continuousAnimation) {
        mSunriseSunsetStartedMillis = System.currentTimeMillis();
        mSunLengthMillis = lengthMillis;
        mSunActualMovement = isSunset ? SUN_MOTION_SUNSET : SUN_MOTION_SUNRISE;
        mSunFractionDown = startSunFractionDown;
        if (continuousAnimation) {
            mSunActionType = SUNSET_CONTINUOUS;
        }
        else {
            mSunActionType = SUNSET_TIMESET;
        }
    }

    private int mAddColor2 = Color.WHITE;

    public int getActSunColor() {
        synchronized (mSunFractionSentinel) {
            float fraction = calcSunFractionDown();

            // Scale from interval units to real ms; it cancels out in the shade fraction below.
            float sunLengthFraction = mSunLengthMillis / ((float) mTimeIntervalsSum);
            int actTimeSum = 0;
            int oldSum = 0;
            int actTimeInterval = mTimeIntervals.length - 1;
            // Finds the first interval whose cumulative end reaches the fraction. Example:
            // fraction 0.3 passes 0.16, 0.2 and 0.28 and stops at interval 3, which ends at 0.48;
            // oldSum is then 17500.
            for (int i = 0; i < mTimeIntervals.length; i++) {
                oldSum = actTimeSum;
                actTimeSum += mTimeIntervals[i];
                if (actTimeSum / ((float) mTimeIntervalsSum) >= fraction) {
                    actTimeInterval = i;
                    break;
                }
            }
            float length = mTimeIntervals[actTimeInterval] * sunLengthFraction;

            int colorStart = StaticSpecials.mSunColors[actTimeInterval];
            int colorEnd = StaticSpecials.mSunColors[actTimeInterval + 1];

            // determine which fraction of the actual shade slope is the actual
            float actShadeTimeDoneFraction = ((mSunLengthMillis * fraction - oldSum * sunLengthFraction) / length);

            int alphaStart = mAlphas[actTimeInterval];
            int alphaEnd = mAlphas[actTimeInterval + 1];

            // Blends colour stops i and i+1, then mixes in both add colours.
            int color = getShadeChangeColor(actShadeTimeDoneFraction, colorStart, colorEnd, alphaStart, alphaEnd);
            color = StaticUtil.getBlendColor(color, mAddColor);
            color = StaticUtil.getBlendColor(color, mAddColor2);
            return color;
        }
    }

    /**
     * Returns the last stored value without recomputing the motion.
     */
    public float getActSundownFraction() {
        return mSunFractionDown;
    }

    @Override
    public void setAddColor(int addColor) {
        mAddColor = addColor;
    }

    public void setAddColor2(int addColor2) {
        this.mAddColor2 = addColor2;
    }
}
