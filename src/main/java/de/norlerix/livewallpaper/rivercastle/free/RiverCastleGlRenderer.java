/*
 * Builds and drives the animated scene of a live wallpaper on top of DroidTecGlRenderer.
 * initTextures loads every bitmap, then buildDisplayObjectList creates the drawable objects
 * (overlay, sky mood layers, water, flags, fog, swaying conifers, window light, rain) and appends
 * them under mDrawLock to the shared display list. Later preference and touch calls only change
 * the visibility, tint or alpha of those objects, so they depend on the list having been built,
 * and several of them check for null first. Time of day reaches the scene through mSunUpDown's
 * sundown fraction, which sets the sky and window-light alphas on every draw. A day mood change
 * sets mReloadRenderer so that the new choice is loaded.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class RiverCastleGlRenderer extends DroidTecGlRenderer {

    private Texture mSign1Texture;
    private Texture mPathTexture;
    private Texture mConeFrontTexture;
    private Texture mConeBackTexture;
    private Texture mConeFatTexture;
    private Texture mConeHighTexture;
    private Texture mFernTexture;
    private Texture mWaterReflectionsTexture;
    private Texture mPetal1;
    private Texture mPetal2;
    private Texture mPetal3;
    private Texture mPetal4;
    private Texture mRainTexture13 ;
    private Texture mRainTexture6 ;
    private Texture mRainTexture4 ;
    private Texture mRainTexture8 ;
    private Texture mRainTexture12 ;

    private Texture mMoon;
    private Texture mNightLight;

    private Texture mDayMoodBackTexture;

    private StandardDrawObject mDayMoodFront;
    private StandardDrawObject mDayMoodBack;

    private Texture mSkyDayPatch;
    private Texture mSkyFrontMoodTexture;
    private Texture mSkyFrontMoodDarkTexture;
    private Texture mRainbowTexture;
    private Texture mFlag1;
    private Texture mFlag2;
    private Texture mFlag3;
    private Texture mFlag4;
    private Texture mUsaFlag1;
    private Texture mUsaFlag2;
    private Texture mUsaFlag3;
    private Texture mUsaFlag4;
    private Texture mEuFlag1;
    private Texture mEuFlag2;
    private Texture mEuFlag3;
    private Texture mEuFlag4;
    private Texture mGreyFlag1;
    private Texture mGreyFlag2;
    private Texture mGreyFlag3;
    private Texture mGreyFlag4;
    private Texture mKoreaFlag1;
    private Texture mKoreaFlag2;
    private Texture mKoreaFlag3;
    private Texture mKoreaFlag4;
    private Texture mJapanFlag1;
    private Texture mJapanFlag2;
    private Texture mJapanFlag3;
    private Texture mJapanFlag4;
    private Texture mPoleTexture;
    private Texture mBirchTreeTexture ;
    private Texture mFog1;
    private Texture mFog2;
    private Texture mFog3;
    private Texture mFog4;
    private Texture mCLight1;
    private Texture mCLight2;
    private Texture mCLight3;
    private Texture mCLight4;
    private Texture mWater1;
    private Texture mWater2;
    private Texture mWater3;
    private Texture mWater4;

    /**
     * Leaves created by addRemoveFlowersFall; the same instances are kept here so they can be
     * removed from the display list by identity when falling leaves are rebuilt or switched off.
     */
    protected final ArrayList<IFlowerDrawable> mFallFlowers = new ArrayList<IFlowerDrawable>();
    private StandardDrawObject mAntigreen;
    private StandardDrawObject mSign1 = null;
    private StandardDrawObject mPath = null;
    private final StandardDrawObject mCliffNsl = null;
    private StandardDrawObject mFern = null; // fern on left bottom
    private SwayObject mBirch = null;
    private SwayObject mConeFront1 = null;
    private SwayObject mConeFront2 = null;
    private SwayObject mConeFat = null;
    private SwayObject mConeHigh = null;
    private SwayObject mConeRight = null;
    private SwayObject mConeFatBack = null;
    private LayersAnimateObject mWater = null;
    private StandardDrawObject mWaterReflections;
    private LayersAnimateObject mRuFlag = null;
    private LayersAnimateObject mUsaFlag = null;
    private LayersAnimateObject mEuFlag = null;
    private LayersAnimateObject mGreyFlag = null;
    private LayersAnimateObject mKoreaFlag = null;
    private LayersAnimateObject mJapanFlag = null;
    private StandardDrawObject mPole = null;
    private LayersAnimateObject mFog;
    private LayersAnimateObject mWindowLight;

    /**
     * Rain layers built in initRain, held separately so enableRain can flip their visibility
     * without searching the display list.
     */
    private ArrayList<FallObject> mRainObjects = null;
    /**
     * When mCastleLightFixed is true, the touch-set mCastleLightOn overrides the time-based window
     * light alpha. mCastleLightAutoValue holds the last settled on/off state produced by the
     * sundown fraction, so a touch that matches it can drop the override.
     */
    private boolean mCastleLightFixed = false;
    private boolean mCastleLightOn = false;
    private boolean mCastleLightAutoValue = false;
    /**
     * Day mood selector; loadDayMoodBackTexture and addDayMood store any value other than 5 back
     * as 1.
     */
    private int mActDaymoodType = 1;
    /**
     * Read by setWaterReflectionAlpha to dim the reflections while rain is on.
     */
    private boolean mIsRaining = false;

    public RiverCastleGlRenderer(Context context, Handler redrawHandler, AlarmManager appAlarmManager) {
        super(context, redrawHandler, appAlarmManager);
    }

    // initialization of all textures
    @Override
    protected void initTextures(GL10 gl) {
        // buildDisplayObjectList passes these fields to the object constructors, so each texture
        // it uses must be loaded here first.
        mPetal1 = initTexture(gl, R.drawable.leaf1_vertical);
        mPetal2 = initTexture(gl, R.drawable.leaf_ahorn);
        mPetal3 = initTexture(gl, R.drawable.leaf_birke1);
        mPetal4 = initTexture(gl, R.drawable.leaf_birke2);
        mMoon = initTexture(gl, R.drawable.nightsky_back);
        mNightLight = initTexture(gl, R.drawable.night_top_layer, true);

        mWater1 = initTexture(gl, R.drawable.water1);
        mWater2 = initTexture(gl, R.drawable.water2);
        mWater3 = initTexture(gl, R.drawable.water3);
        mWater4 = initTexture(gl, R.drawable.water4);

        // Picks the sky background for the current mActDaymoodType; addDayMood later builds
        // mDayMoodBack from this texture.
        loadDayMoodBackTexture(gl);
        mWaterReflectionsTexture = initTexture(gl, R.drawable.wasser_background);
        mSkyDayPatch = initTexture(gl, R.drawable.skypatch);
        mSkyDayPatch.blendFunc = GL10.GL_ONE;
        mSkyFrontMoodTexture = initTexture(gl, R.drawable.himmel_front_stimmung);
        mSkyFrontMoodDarkTexture = initTexture(gl, R.drawable.licht2_effects_only_128);
        mRainbowTexture = initTexture(gl, R.drawable.rainbow_transparent_total_128);
        mFlag1 = initTexture(gl, R.drawable.ru_flag1);
        mFlag2 = initTexture(gl, R.drawable.ru_flag2);
        mFlag3 = initTexture(gl, R.drawable.ru_flag3);
        mFlag4 = initTexture(gl, R.drawable.ru_flag4);
        mFog1 = initTexture(gl, R.drawable.nebel_1, true);
        mFog2 = initTexture(gl, R.drawable.nebel_2, true);
        mFog3 = initTexture(gl, R.drawable.nebel_3, true);
        mFog4 = initTexture(gl, R.drawable.nebel_4, true);
        mCLight1 = initTexture(gl, R.drawable.clight1);
        mCLight2 = initTexture(gl, R.drawable.clight2);
        mCLight3 = initTexture(gl, R.drawable.clight3);
        mCLight4 = initTexture(gl, R.drawable.clight4);
        mUsaFlag1 = initTexture(gl, R.drawable.usa_flag1);
        mUsaFlag2 = initTexture(gl, R.drawable.usa_flag2);
        mUsaFlag3 = initTexture(gl, R.drawable.usa_flag3);
        mUsaFlag4 = initTexture(gl, R.drawable.usa_flag4);
        mEuFlag1 = initTexture(gl, R.drawable.eu_flag1);
        mEuFlag2 = initTexture(gl, R.drawable.eu_flag2);
        mEuFlag3 = initTexture(gl, R.drawable.eu_flag3);
        mEuFlag4 = initTexture(gl, R.drawable.eu_flag4);
        mGreyFlag1 = initTexture(gl, R.drawable.grey_flag1);
        mGreyFlag2 = initTexture(gl, R.drawable.grey_flag2);
        mGreyFlag3 = initTexture(gl, R.drawable.grey_flag3);
        mGreyFlag4 = initTexture(gl, R.drawable.grey_flag4);
        mKoreaFlag1 = initTexture(gl, R.drawable.korea_flagg1);
        mKoreaFlag2 = initTexture(gl, R.drawable.korea_flagg2);
        mKoreaFlag3 = initTexture(gl, R.drawable.korea_flagg3);
        mKoreaFlag4 = initTexture(gl, R.drawable.korea_flagg4);
        mJapanFlag1 = initTexture(gl, R.drawable.japan_flagg1);
        mJapanFlag2 = initTexture(gl, R.drawable.japan_flagg2);
        mJapanFlag3 = initTexture(gl, R.drawable.japan_flagg3);
        mJapanFlag4 = initTexture(gl, R.drawable.japan_flagg4);
        mPoleTexture = initTexture(gl, R.drawable.flag_pole);
        mBirchTreeTexture = initTexture(gl, R.drawable.birch);
        mBirchTreeTexture.blendFunc = GL10.GL_ONE;
        mSign1Texture = initTexture(gl, R.drawable.sign);
        mSign1Texture.blendFunc = GL10.GL_ONE;
        mPathTexture = initTexture(gl, R.drawable.path);
        mPathTexture.blendFunc = GL10.GL_ONE;
        mConeBackTexture = initTexture(gl, R.drawable.cone_bg);
        mConeBackTexture.blendFunc = GL10.GL_ONE;
        mConeFrontTexture = initTexture(gl, R.drawable.cone_front);
        mConeFrontTexture.blendFunc = GL10.GL_ONE;
        mConeFatTexture = initTexture(gl, R.drawable.cone_fat);
        mConeFatTexture.blendFunc = GL10.GL_ONE;
        mConeHighTexture = initTexture(gl, R.drawable.cone_high);
        mConeHighTexture.blendFunc = GL10.GL_ONE;
        mFernTexture = initTexture(gl, R.drawable.fern);
        mFernTexture.blendFunc = GL10.GL_ONE;
        mRainTexture4 = initTexture(gl, R.drawable.regen_a1);
        mRainTexture4.blendFunc = GL10.GL_ONE;
        mRainTexture6 = initTexture(gl, R.drawable.regen_a2);
        mRainTexture6.blendFunc = GL10.GL_ONE;
        mRainTexture8 = initTexture(gl, R.drawable.regen_a3);
        mRainTexture8.blendFunc = GL10.GL_ONE;
        mRainTexture12 = initTexture(gl, R.drawable.regen_a4);
        mRainTexture12.blendFunc = GL10.GL_ONE;
        mRainTexture13 = initTexture(gl, R.drawable.regen_a5);
        mRainTexture13.blendFunc = GL10.GL_ONE;

        // Inherited field that backs the mAntigreen overlay built first in buildDisplayObjectList.
        mBlank1 = initTexture(gl, R.drawable.smallwhiteempty);
    }

    @Override
    protected void buildDisplayObjectList(ArrayList<IFlowerDrawable> mSwayObjects) {

        // All objects are created and appended while holding mDrawLock, so other code that locks
        // it never sees a half-built list. The order of adding is the initial list order until
        // sortZ runs at the end.
        synchronized (mDrawLock) {
            // light blue overlay
            mAntigreen = new StandardDrawObject(mGL, mBlank1, 0, 0, -1000f, 2 * 1) {
                // A no-op override, so add-colour changes applied to display objects leave this
                // overlay's tint unchanged; its colour is set only through setBasicAddColor below.
                @Override
                public void setAddColor(int addColor) {
                    // Not allowed for this element
                }
            };
            mAntigreen.setBasicAddColor(0x7700ff);
            // A low alpha of 0.075 keeps the tint faint over the scene.
            mAntigreen.setAlpha(0.075f);
            mSwayObjects.add(mAntigreen);

            // addDayMood adds the sky patch and the mood layers right after the overlay and before
            // the water and scenery.
            addDayMood(mSwayObjects);

            // The water cycles through four frames. Its cycle length is overwritten by
            // setWaterReflectionAlpha as soon as the reflections exist.
            mWater = new LayersAnimateObject(mGL, 1557, mWater1, mWater2, mWater3, mWater4, 0.27f,
                    0.6f, 1.0f, 0.73f, 0.007f, -1.0f);
            mSwayObjects.add(mWater);

            mWaterReflections = new StandardDrawObject(mGL, mWaterReflectionsTexture, 0.125f, 0.5f, 0.99f, 0.5f);
            mSwayObjects.add(mWaterReflections);

            // Called only after both mWaterReflections and mWater exist, because the method does
            // nothing while mWaterReflections is null and only then adjusts mWater's cycle length.
            setWaterReflectionAlpha();

            // All six flags and the pole share this shift so they stay aligned. Each flag has
            // identical placement, and setFlag shows at most one of them at a time.
            float flagShiftX = -0.025f;
            mRuFlag = new LayersAnimateObject(mGL, 2000, mFlag1, mFlag2, mFlag3, mFlag4,
                    0.465f + flagShiftX, 0.365f, 0.8f, 0.13f, 0f, 4f / 2);
            mSwayObjects.add(mRuFlag);

            mUsaFlag = new LayersAnimateObject(mGL, 2000, mUsaFlag1, mUsaFlag2, mUsaFlag3, mUsaFlag4,
                    0.465f + flagShiftX, 0.365f, 0.8f, 0.13f, 0f, 4f / 2);
            mSwayObjects.add(mUsaFlag);

            mEuFlag = new LayersAnimateObject(mGL, 2000, mEuFlag1, mEuFlag2, mEuFlag3, mEuFlag4,
                    0.465f + flagShiftX, 0.365f, 0.8f, 0.13f, 0f, 4f / 2);
            mSwayObjects.add(mEuFlag);

            mGreyFlag = new LayersAnimateObject(mGL, 2000, mGreyFlag1, mGreyFlag2, mGreyFlag3, mGreyFlag4,
                    0.465f + flagShiftX, 0.365f, 0.8f, 0.13f, 0f, 4f / 2);
            mSwayObjects.add(mGreyFlag);

            mKoreaFlag = new LayersAnimateObject(mGL, 2000, mKoreaFlag1, mKoreaFlag2, mKoreaFlag3, mKoreaFlag4,
                    0.465f + flagShiftX, 0.365f, 0.8f, 0.13f, 0f, 4f / 2);
            mSwayObjects.add(mKoreaFlag);

            mJapanFlag = new LayersAnimateObject(mGL, 2000, mJapanFlag1, mJapanFlag2, mJapanFlag3, mJapanFlag4,
                    0.465f + flagShiftX, 0.365f, 0.8f, 0.13f, 0f, 4f / 2);
            mSwayObjects.add(mJapanFlag);

            mPole = new StandardDrawObject(mGL, mPoleTexture, 0.46025f + flagShiftX, 0.361f, 0.8f, 0.29f);
            mSwayObjects.add(mPole);

            // Fog cycles its four layers over 60000 ms; the empty anonymous subclass adds no
            // behaviour.
            mFog = new LayersAnimateObject(mGL, 60000, mFog1, mFog2, mFog3, mFog4, 0.000f, 0.000f, 0.5f,
            1.0f, 0f, 1.0f) {
            };
            mSwayObjects.add(mFog);

            // The birch and cones use different cycle lengths (11640, 8640 ms and others) so they
            // do not sway in step. Perspective scaling is turned off for each of them.
            mBirch = new SwayObject(mGL, 11640, mBirchTreeTexture, 0.5f, 0.904f, 0.866f, -1.5f, 3f);
            mSwayObjects.add(mBirch);
            mBirch.setDoPerspectiveScale(false);

            mConeFat = new SwayObject(mGL, 11640, mConeFatTexture, 0.5f, 0.689f, 1.030f, -1.5f, 3f);
            mConeFat.setDoPerspectiveScale(false);
            // The setZ values (-0.1 here, 0.2 for the next three, 0.1 for the fern) are read when
            // sortZ reorders the list at the end, so changing them changes draw order.
            mConeFat.setZ(-0.1f);
            mSwayObjects.add(mConeFat);

            mConeHigh = new SwayObject(mGL, 11640, mConeHighTexture, 0.5f, 0.868f, 0.910f, -1.5f, 3f);
            mConeHigh.setDoPerspectiveScale(false);
            mConeHigh.setZ(0.2f);
            mSwayObjects.add(mConeHigh);

            mConeRight = new SwayObject(mGL, 8640, mConeBackTexture, 0.25f, 0.970f, 0.850f, -1.8f, 3f);
            mConeRight.setDoPerspectiveScale(false);
            mConeRight.setZ(0.2f);
            mSwayObjects.add(mConeRight);

            mConeFatBack = new SwayObject(mGL, 8640, mConeFatTexture, 0.21f, 0.811f, .730f, -1.5f, 3f);
            mConeFatBack.setDoPerspectiveScale(false);
            mConeFatBack.setZ(0.2f);
            mSwayObjects.add(mConeFatBack);
            mSign1 = new StandardDrawObject(mGL, mSign1Texture, 0.239f, 0.6f, 0.45f, 0.5f);
            mSwayObjects.add(mSign1);
            mPath = new StandardDrawObject(mGL, mPathTexture, 0.05f, 0.646f, 0.9f, 0.35f);
            mSwayObjects.add(mPath);
            // Rear cones multiply their first size argument by coneSizeFactor; for example,
            // coneRear0 gets 0.7 × 0.265 = 0.1855.
            float coneSizeFactor = 0.7f;
            SwayObject coneRear0 = new SwayObject(mGL, 9000, mConeBackTexture,
                    coneSizeFactor * 0.265f, 0.023f, .67f, -2f, 3f);
            coneRear0.setDoPerspectiveScale(false);
            mSwayObjects.add(coneRear0);
            mConeFront1 = new SwayObject(mGL, 11950, mConeFrontTexture, 1f, 0.125f, .9f, -1.5f,
                    3.14f);
            mConeFront1.setDoPerspectiveScale(false);
            mSwayObjects.add(mConeFront1);
            mConeFront2 = new SwayObject(mGL, 12900, mConeFrontTexture, .86f, 0.107f, .86f,
                    -3.7f, 2.6f);
            mConeFront2.setDoPerspectiveScale(false);
            mConeFront2.setBasicAddColor(0xeeddaa);
            mSwayObjects.add(mConeFront2);
            mFern = new StandardDrawObject(mGL, mFernTexture, 0.041f, 0.820f, .1f, 0.125f);
            mFern.setZ(0.1f);
            mSwayObjects.add(mFern);

            SwayObject coneRear2 = new SwayObject(mGL, 8500, mConeBackTexture,
                    coneSizeFactor * 0.2033f, 0.216f, .612f, -1.3f, 2.8f);
            coneRear2.setDoPerspectiveScale(false);
            mSwayObjects.add(coneRear2);
            SwayObject coneRear3 = new SwayObject(mGL, 8000, mConeBackTexture,
                    coneSizeFactor * 0.139f, 0.242f, .628f, -1.3f, 2.7f);
            coneRear3.setDoPerspectiveScale(false);
            coneRear3.setBasicAddColor(0xbbbbbb);
            mSwayObjects.add(coneRear3);
            SwayObject coneRear4 = new SwayObject(mGL, 7700, mConeBackTexture,
                    coneSizeFactor * 0.143f, 0.255f, .606f, -1.6f, 2.9f);
            coneRear4.setDoPerspectiveScale(false);
            mSwayObjects.add(coneRear4);
            SwayObject coneRear5 = new SwayObject(mGL, 6900, mConeBackTexture,
                    coneSizeFactor * 0.157f, 0.290f, .630f, 0.0f, 3.1f);
            coneRear5.setDoPerspectiveScale(false);
            coneRear5.setBasicAddColor(0xffcccccc);
            mSwayObjects.add(coneRear5);
            SwayObject coneRear6 = new SwayObject(mGL, 8000, mConeBackTexture,
                    coneSizeFactor * 0.135f, 0.311f, .650f, -1.0f, 3.6f);
            coneRear6.setDoPerspectiveScale(false);
            mSwayObjects.add(coneRear6);
            SwayObject coneRear7 = new SwayObject(mGL, 9600, mConeBackTexture,
                    coneSizeFactor * 0.250f, 0.370f, .633f, -1.3f, 2.8f);
            coneRear7.setDoPerspectiveScale(false);
            mSwayObjects.add(coneRear7);
            SwayObject coneRear8 = new SwayObject(mGL, 9800, mConeBackTexture,
                    coneSizeFactor * .141f, 0.412f, .58f, -1.3f, 5f);
            coneRear8.setDoPerspectiveScale(false);
            mSwayObjects.add(coneRear8);
            SwayObject coneRear10 = new SwayObject(mGL, 10000, mConeBackTexture,
                    coneSizeFactor * .140f, 0.428f, .555f, -1.3f, 3.8f);
            coneRear10.setDoPerspectiveScale(false);
            coneRear10.setBasicAddColor(0xbbbbbb);
            mSwayObjects.add(coneRear10);

            // Window light with four frames cycled every 2500 ms. draw is overridden so the alpha
            // is chosen from the time of day or the user's touch override before the normal layer
            // drawing runs.
            mWindowLight = new LayersAnimateObject(mGL, 2500, mCLight1, mCLight2, mCLight3,
                    mCLight4, 0.21875f, 0.250f, .7f, 0.5f, 0f, 2f) {

                @Override
                public void draw(int canvasRight, int canvasBottom, int offsetMoveX, int boundsRight, int boundsBottom) {
                    float alpha =  calcLightAlpha();
                    boolean newLightValue = alpha >= 0.5f;
                    // The automatic state switches only once alpha has settled at exactly 0 or 1,
                    // so crossing 0.5 mid-ramp does not end a touch override; when it does switch,
                    // the override is dropped. For example, the user turns the light on by day
                    // (auto false, fixed true); when the sundown fraction reaches 0.62, alpha
                    // becomes 1 and newLightValue true differs from auto, so on becomes true,
                    // fixed is cleared and auto becomes true.
                    if ((newLightValue != mCastleLightAutoValue) && ((alpha == 0) || (alpha == 1))) {
                        // change of light toggling via solar transitions
                        mCastleLightOn = newLightValue;
                        mCastleLightFixed = false;
                        mCastleLightAutoValue = newLightValue;
                    }

                    if (!mCastleLightFixed) {
                        setAlpha(alpha); // controls light transition depending on time
                        super.draw(canvasRight, canvasBottom, offsetMoveX, boundsRight, boundsBottom);
                    } else {
                        // fixed value via users toggling
                        setAlpha(!mCastleLightOn ? 0 : 1);
                        super.draw(canvasRight, canvasBottom, offsetMoveX, boundsRight, boundsBottom);
                    }
                }

                // A linear ramp over sundown fractions 0.6 to 0.62: at or below 0.6 the result is
                // 0, at or above 0.62 it is 1, and 0.61 gives (0.61 − 0.6) / 0.02 = 0.5.
                public float calcLightAlpha() {
                    double sdFactor = mSunUpDown.getActSundownFraction();
                    float alpha;
                    if (sdFactor <= 0.6) {
                        alpha = 0f;
                    } else if (sdFactor >= 0.62) {
                        alpha = 1f;
                    } else {
                        sdFactor = (sdFactor - 0.6) / 0.02;
                        alpha = (float) sdFactor;
                    }
                    return alpha;
                }

                @Override
                public void setAddColor(int addColor) {
                    // Not allowed for this element
                }
            };
            mSwayObjects.add(mWindowLight);

            // Rain layers are appended after the scenery. sortZ then reorders the whole list once,
            // and the pending sort request is cleared because the sort has just been done.
            initRain(mSwayObjects);

            sortZ();
            mSortZRequest = false;
        } // end syncronized
    }

    @Override
    protected void setWaterReflectionAlpha() {
      synchronized (mDrawLock){
        if ((mWaterReflections != null) && (mWaterMove >= 0)) {
            // The alpha falls linearly with the inherited mWaterMove as 1 − (mWaterMove − 1) / 8,
            // so 1 gives 1.0, 5 gives 0.5 and 9 gives 0; a negative mWaterMove skips the update.
            // Rain scales the result by 0.73.
            float mwNorm = 1 - (float) (mWaterMove - 1) / 8;
            if (mIsRaining) {
                mwNorm *= 0.73f;
            }
            mWaterReflections.setAlpha(mwNorm);
            if (mWater != null) {
                // The same value sets the water cycle as 1150 + 500 × alpha ms: 1.0 gives 1650 ms,
                // 0.5 gives 1400 ms, and raining at mWaterMove 1 gives 0.73, which yields 1515 ms.
                mWater.setCycleLengthMillis((int) (1150 + 500 * mwNorm));
            }
        }
      }
    }

    protected void initRain(ArrayList<IFlowerDrawable> mSwayObjects) {

        // Five rain layers, each with its own texture, a cycle length from 3000 to 10000 ms and a
        // last argument from 0.155 down to 0.12. createRainLayer appends to mRainObjects, and all
        // of them are then added to the display list.
        mRainObjects = new ArrayList<FallObject>(4);
        StaticUtil.createRainLayer(mGL, mRainObjects, mRainTexture4, 3000, 0.155f);
        StaticUtil.createRainLayer(mGL, mRainObjects, mRainTexture8, 4400, 0.15f);
        StaticUtil.createRainLayer(mGL, mRainObjects, mRainTexture6, 6000, 0.145f);
        StaticUtil.createRainLayer(mGL, mRainObjects, mRainTexture12, 9000, 0.14f);
        StaticUtil.createRainLayer(mGL, mRainObjects, mRainTexture13, 10000, 0.12f);
        mSwayObjects.addAll(mRainObjects);
    }

    private void enableRain(boolean enable) {
        // Null until initRain has run, in which case only mIsRaining changes through the caller.
        if (mRainObjects != null) {
            for (FallObject rainFall : mRainObjects) {
                rainFall.setVisible(enable);
            }
        }
    }

    @Override
    protected void textIsDisplayed(boolean textIsDisplayed) {
        // Null until the display list is built, so the call is ignored before then.
        if (mSign1 != null) {
            mSign1.setVisible(textIsDisplayed);
        }
    }

    @Override
    protected void addRemoveFlowersFall(ArrayList<IFlowerDrawable> mSwayObjects) {
        // Old leaves are removed from the display list under the lock by object identity, and then
        // mFallFlowers is emptied. Because of this, switching leaves off leaves none behind, and
        // switching them on again never duplicates them.
        synchronized (mDrawLock) {
            for (int j = 0; j < mFallFlowers.size(); j++) {
                IFlowerDrawable fallObj = mFallFlowers.get(j);
                mSwayObjects.remove(fallObj);
            }
        }
        mFallFlowers.clear();
        if (mFlowersFall) {
            // create falling leaves and add them to the display object list
            for (int i = 0; i < 6; i++) {
                mFallFlowers.add(new FallObject(mGL, 25814, mPetal1, 0.0186f, -0.8f + 0.1f * i, -0.15f,
                        false, 25f, -1.3f));
                mFallFlowers.add(new FallObject(mGL, 25814, mPetal2, 0.0750f, -0.6f + 0.1f * i, -0.15f,
                        false, 25f, -1.8f));
                mFallFlowers.add(new FallObject(mGL, 15000, mPetal3, 0.0500f, -0.4f + 0.1f * i, -0.15f,
                        false, 25f, -0.75f));
                mFallFlowers.add(new FallObject(mGL, 15000, mPetal4, 0.0200f, -0.2f + 0.1f * i, -0.15f,
                        false, 50f, 0f));
            }
            synchronized (mDrawLock) {
                mSwayObjects.addAll(mFallFlowers);
            }
            // sortZ is not called here, so the list is only marked for re-sorting after the new
            // leaves are added.
            mSortZRequest = true;
        }
    }

    @Override
    protected void showFlower(ArrayList<IFlowerDrawable> mSwayObjects, float touchX, float touchY) {
        Texture newTexture;
        float size;
        int animSpeed;
        // One random draw picks the leaf type: below 0.35 gives mPetal1 (35 %), below 0.6 gives
        // mPetal2 (25 %), below 0.7 gives mPetal3 (10 %), and anything else gives mPetal4 (30 %).
        // Each type has its own size and cycle length.
        double rand = Math.random();
        if (rand < 0.35) {
            newTexture = mPetal1;
            size = 0.0200f;
            animSpeed = 25814;
        } else if (rand < 0.6) {
            newTexture = mPetal2;
            size = 0.0760f;
            animSpeed = 25814;
        } else if (rand < 0.7) {
            newTexture = mPetal3;
            size = 0.0550f;
            animSpeed = 17000;
        } else {
            newTexture = mPetal4;
            size = 0.0210f;
            animSpeed = 17000;
        }
        synchronized (mDrawLock) {
            // Inserted at the front of the list under the lock, with a re-sort requested so that
            // the sort order places the new leaf.
            mSwayObjects.add(0, new FallObject(mGL, animSpeed, newTexture, size, -0.8f, touchX, touchY, false, 27.5f));
            mSortZRequest = true;
        }
    }

    public void showFlower1(boolean hide) {
    }

    public void showFlower2(boolean hide) {
    }

    @Override
    public void setFlag(boolean enabled, int flagType, int flagColor) {
        // Does nothing when not running, so a setting made then has no effect until the method is
        // called again. Every flag is hidden first so that at most one shows.
        if (isRunning()) {
            mEuFlag.setVisible(false);
            mRuFlag.setVisible(false);
            mUsaFlag.setVisible(false);
            mGreyFlag.setVisible(false);
            mKoreaFlag.setVisible(false);
            mJapanFlag.setVisible(false);
            if (enabled) {
                mPole.setVisible(true);
                // Only type 0 is tinted with flagColor; an unknown type leaves the pole visible
                // with no flag.
                switch (flagType) {
                    case 0:
                        mGreyFlag.setBasicAddColor(flagColor);
                        mGreyFlag.setVisible(true);
                        break;
                    case 1:
                        mRuFlag.setVisible(true);
                        break;
                    case 2:
                        mUsaFlag.setVisible(true);
                        break;
                    case 3:
                        mEuFlag.setVisible(true);
                        break;
                    case 4:
                        mKoreaFlag.setVisible(true);
                        break;
                    case 5:
                        mJapanFlag.setVisible(true);
                        break;
                    default:
                        break;
                }
            } else {
                mPole.setVisible(false);
            }
        }
    }

    @Override
    public void setPrefsToggleEvent(int toggleEventNum, boolean value) {
        // Toggle numbers not listed here (4, 5, 7 and above 14) fall to default and change
        // nothing.
        switch (toggleEventNum) {
            case 0: // rain
                // mIsRaining is set before setWaterReflectionAlpha because that method reads it to
                // dim the reflections by 0.73.
                enableRain(value);
                mIsRaining = value;
                setWaterReflectionAlpha();
                break;
            case 1: // other conifers
                // The two front conifers and the fern are switched together.
                if ((mConeFront1 != null) && (mConeFront2 != null)) {
                    mConeFront1.setVisible(value);
                    mConeFront2.setVisible(value);
                    mFern.setVisible(value);
                }
                break;
            case 2: // path
                if (mPath != null) {
                    mPath.setVisible(value);
                }
                break;
            case 3: // cliff
                if (mCliffNsl != null) {
                    mCliffNsl.setVisible(value);
                }
                break;
            case 6: // birch
                if (mBirch != null) {
                    mBirch.setVisible(value);
                }
                break;
            case 8: // fog
                if (mFog != null) {
                    mFog.setVisible(value);
                }
                break;
            case 9: // fat cone
                if (mConeFat != null) {
                    mConeFat.setVisible(value);
                }
                break;
            case 10: // high cone
                if (mConeHigh != null) {
                    mConeHigh.setVisible(value);
                }
                break;
            case 11: // right cone
                if (mConeRight != null) {
                    mConeRight.setVisible(value);
                }
                break;
            case 12: // rear cone
                if (mConeFatBack != null) {
                    mConeFatBack.setVisible(value);
                }
                break;
            case 13: // blue overlay
                if (mAntigreen != null) {
                    mAntigreen.setVisible(value);
                }
                break;
            case 14: // text
                // The sign and both inherited user text objects switch together, and only when all
                // three exist.
                if ((mSign1 != null) && (mUserText1 != null) && (mUserText2 != null)) {
                    mSign1.setVisible(value);
                    mUserText1.setVisible(value);
                    mUserText2.setVisible(value);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTouchDown(float x, float y) {
        // The base touch handling runs first, then the castle light check.
        super.onTouchDown(x, y);
        // process castle light toggling (fixed state can be reverted to auto value via sun up/down animation)
        if (mWindowLight.isHit(x, y, 0.9f, 0.6f)) {
            mCastleLightOn = !mCastleLightOn;
            if (mCastleLightOn == mCastleLightAutoValue) {
                mCastleLightFixed = false;
            } else {
                mCastleLightFixed = true;
            }
        }
    }

    public void setDaymoodType(int daymoodType) {
        // Only a real change sets mReloadRenderer, so passing the current value again leaves the
        // flag alone.
        if (mActDaymoodType != daymoodType) {
            mActDaymoodType = daymoodType;
            mReloadRenderer = true;
        }
    }

    private void loadDayMoodBackTexture(GL10 gl) {
        // Any type other than 5 is stored back as 1, so only the two background textures below can
        // be chosen.
        if (mActDaymoodType != 5) {
            mActDaymoodType = 1; // default
        }
        switch (mActDaymoodType) {
            case 1:
                mDayMoodBackTexture = initTexture(gl, R.drawable.sky_blue1);
                break;
            case 5:
                mDayMoodBackTexture = initTexture(gl, R.drawable.licht2_back_excl_effects);
                break;
            default:
                break;
        }
    }

    private void addDayMood(ArrayList<IFlowerDrawable> mSwayObjects) {
        Texture front = null;
        if (mActDaymoodType != 5) {
            mActDaymoodType = 1; // default
        }
        // The second add colour of mSunUpDown is reset on each build before the switch may change
        // it.
        mSunUpDown.setAddColor2(0xffffffff);
        switch (mActDaymoodType) {
            case 3:
                front = mSkyFrontMoodTexture;
                break;
            case 5:
                front = mSkyFrontMoodDarkTexture;
                break;
            case 7:
                mSunUpDown.setAddColor2(0xffaaaa);
                break;
            default:
                break;
        }
        // clearer blue patch in center
        StandardDrawObject skypatch = new StandardDrawObject(mGL, mSkyDayPatch, 0.5f, 0.408f, .989f, 0.15f);
        mSwayObjects.add(skypatch);
        // Front layer, drawn before blue background layer for cross-fading of moods
        if (front != null) {
            // The front layer's alpha is 1 at a sundown fraction of 0.1 or less and 0 at 0.85 or
            // more. Between these it follows (512^t − 1) / 511, where t falls linearly from 1 to
            // 0, so the fade drops fast at first: a fraction of 0.475 gives t = 0.5 and alpha ≈
            // (22.63 − 1) / 511 ≈ 0.042. Both ends meet the clamps, since t = 1 gives 1 and t = 0
            // gives 0.
            mDayMoodFront = new StandardDrawObject(mGL, front, 0.0f, 0.0f, -3.0f, 1f) {
                @Override
                public float onGetAlpha() {
                    double sdFactor = mSunUpDown.getActSundownFraction();
                    float alpha;
                    if (sdFactor <= 0.1) {
                        alpha = 1f;
                    } else if (sdFactor >= 0.85) {
                        alpha = 0f;
                    } else {
                        // map to a range from 1 to 0 for the sundown fraction
                        sdFactor = 1.0 - ((sdFactor - 0.1) / 0.75);
                        // map to a nonlinear curve from 0 to 1
                        sdFactor = (Math.pow(512.0, sdFactor) - 1.0) / 511.0;
                        alpha = (float) sdFactor;
                    }
                    return alpha;
                }
            };
            mSwayObjects.add(mDayMoodFront);
        } else {
            // Cleared when no front texture is chosen, so an object from an earlier build is not
            // kept.
            mDayMoodFront = null;
        }
        // background layer for day sky
        mDayMoodBack = new StandardDrawObject(mGL, mDayMoodBackTexture, 0.0f, 0.0f, 0.99f, 0.5f) {
            @Override
            public float onGetAlpha() {
                double sdFactor = mSunUpDown.getActSundownFraction();
                float alpha;
                if (sdFactor <= 0.1) {
                    alpha = 1f;
                } else if (sdFactor >= 0.85) {
                    alpha = 0f;
                } else {
                    // map to a range from 1 to 0 for the sundown fraction
                    sdFactor = 1.0 - ((sdFactor - 0.1) / 0.75);
                    // map to a nonlinear curve from 0 to 1
                    sdFactor = (Math.pow(512.0, sdFactor) - 1.0) / 511.0;
                    alpha = (float) sdFactor;
                }
                return alpha;
            }
        };
        mSwayObjects.add(mDayMoodBack);
    }

}
