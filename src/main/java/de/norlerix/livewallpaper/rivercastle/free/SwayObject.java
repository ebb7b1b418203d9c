/*
 * Draws one textured graphic that swings back and forth around a root point, and each swing is one
 * timing cycle of MovingObject. onNewCycle gives each cycle a slightly random length, shortened by
 * a stronger sway. draw converts the root's relative position to pixels and scales the graphic by
 * how low the root sits. It turns the cycle progress into an angle, with easing near the turning
 * points, and draws the rotated texture shifted by the scroll offset. getTopMiddle reuses the
 * angle and scale stored by the last draw. Sway strength is a static factor shared by all
 * instances times a per-instance factor.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.graphics.Color;

import javax.microedition.khronos.opengles.GL10;

/**
 * The sway object which manages position and drawing of the sway object.
 */
public class SwayObject extends MovingObject {

    /**
     * Shared by all instances; multiplied with mSwayFactor in onNewCycle and draw.
     */
    private static float sSwayFactor = 1;

    private float mSwayFactor = 1;

    private boolean mWhiteToRed = false;

    private float mRotateYDeepRel = 1;

    protected float mGfxRootPosRelX, mGfxRootPosRelY;

    private final float mGfxMaxRelY;

    protected float mLeftDegree, mAddDegree;

    private boolean mDoPerspectiveScale = true;

    /**
     * Angle and scale from the last draw; the negative scale marks "not drawn yet" for
     * getTopMiddle.
     */
    private float mActDegrees = -1000;

    private float mActScale = -1;

    /**
     * Base cycle length in ms; onNewCycle derives each real cycle length from it.
     */
    private double mOneCycleTimeMaster = 0;

    /**
     * Create a sway object.
     * @param swayTime The time the main part of the sway object moves in ms.
     */
    public SwayObject(GL10 gl, int swayTime, Texture texture, float gfxMaxRelY,
            float gfxRootPosRelX, float gfxRootPosRelY, float leftDegree, float rightDegree) {
        super(gl, texture, swayTime);
        mOneCycleTimeMaster = swayTime;
        mGfxMaxRelY = gfxMaxRelY;
        mGfxRootPosRelX = gfxRootPosRelX;
        mGfxRootPosRelY = gfxRootPosRelY;
        mLeftDegree = leftDegree;
        mAddDegree = rightDegree;
    }

    public SwayObject(GL10 gl, int swayTime, Texture texture, float gfxMaxRelY,
            float gfxRootPosRelX, float gfxRootPosRelY, float leftDegree, float rightDegree,
            boolean whiteToRed) {
        this(gl, swayTime, texture, gfxMaxRelY, gfxRootPosRelX, gfxRootPosRelY, leftDegree, rightDegree);
        mWhiteToRed = whiteToRed;
    }

    public SwayObject(GL10 gl, int swayTime, Texture texture, float gfxMaxRelY,
            float gfxRootPosRelX, float gfxRootPosRelY, float leftDegree, float rightDegree,
            boolean whiteToRed, float rotateXDeepRel) {
        this(gl, swayTime, texture, gfxMaxRelY, gfxRootPosRelX, gfxRootPosRelY, leftDegree, rightDegree, whiteToRed);
        mRotateYDeepRel = rotateXDeepRel;
    }

    public SwayObject(GL10 gl, int swayTime, Texture texture, float gfxMaxRelY,
            float gfxRootPosRelX, float gfxRootPosRelY, float leftDegree, float rightDegree,
            boolean whiteToRed, float rotateXDeepRel, boolean doScale) {
        this(gl, swayTime, texture, gfxMaxRelY, gfxRootPosRelX, gfxRootPosRelY, leftDegree, rightDegree, whiteToRed,
                        rotateXDeepRel);
        mDoPerspectiveScale = doScale;
    }

    /**
     * Example: a sway factor product of 2 multiplies the cycle by 0.5^(10/24), about 0.75, so the
     * swing runs faster.
     */
    @Override
    protected boolean onNewCycle(boolean firstCycle) {
        // random value between 0.8 and 1.2:
        mOneCycleTime = (int) (mOneCycleTimeMaster * (1 + Math.random() * 0.4f - 0.2f));
        // shorter cycle for a larger sway factor:
        mOneCycleTime = (int) (mOneCycleTime * Math.pow(1f / (sSwayFactor * mSwayFactor), 10.0 / 24.0));
        return super.onNewCycle(firstCycle);
    }

    @Override
    public void draw(int w, int h, int move, int totalWidth, int totalHeight) {

        if (mGl == null || mTextureSquare == null || !mIsVisible) {
            return;
        }

        // The root position is relative to the full scrollable area, not the visible view.
        float gfxRootPosX = mGfxRootPosRelX * totalWidth;
        float gfxRootPosY = mGfxRootPosRelY * totalHeight;

        // Scale is computed before the visibility check, so getTopMiddle works even when the
        // graphic is off screen.
        mActScale = calcScale(totalHeight, gfxRootPosY);

        float fraction = getCycleTimeProgress();

        // draw only if view is near enough:
        float drawWidth = getDirectDrawWidth() * mActScale;
        if (!isVisible(totalWidth, move, w, (int) drawWidth, (int) gfxRootPosX)) {
            return;
        }

        // Widens the swing symmetrically around its centre. Example: left -10, range 20 and factor
        // 1.5 give degPlus 10, so the range runs from -15 over 30 degrees to 15.
        float swayFactor = (sSwayFactor * mSwayFactor);
        float degPlus = mAddDegree * (swayFactor) - mAddDegree;
        float leftDegree1 = mLeftDegree - degPlus * 0.5f;
        float addDegree1 = mAddDegree + degPlus;

        // move back slower at the end:
        float sideDecide = Math.abs(fraction - 0.5f) * 2f;
        // sideDecide is near 1 at the cycle ends, at the left extreme, and near 0 at mid-cycle, at
        // the right extreme. Each end trims up to 8% of the range from that extreme, rising
        // linearly over the last 15% of the distance.
        if (sideDecide > 0.85f) {
            float fracAdd = (sideDecide - 0.85f) / 0.15f;
            leftDegree1 += 0.08f * addDegree1 * fracAdd;
        }
        else if (sideDecide < 0.15f) {
            // move out slower at the beginning:
            float fracAdd = 1 - (sideDecide / 0.15f);
            addDegree1 -= 0.08f * addDegree1 * fracAdd;
        }

        // The angle rises from leftDegree1 to leftDegree1 + addDegree1 in the first half of the
        // cycle and falls back in the second.
        mActDegrees = (fraction < 0.5) ? leftDegree1 + fraction * 2f * addDegree1 : leftDegree1 + addDegree1
                        - ((fraction - 0.5f) * 2f * addDegree1);

        int col = Color.WHITE;
        if (mWhiteToRed) {
            col = Color.rgb(255, 200, 212);
        }

        // The texture is anchored at the bottom middle: x is moved left by half the width and by
        // the scroll offset, and y is moved up by the full height.
        mTextureSquare.draw(mGl, mActDegrees, mRotateYDeepRel, gfxRootPosX - 0.5f
                        * getDirectDrawWidth() * mActScale - move, gfxRootPosY - mActScale * getDirectDrawHeight(), drawWidth,
                        mActScale * getDirectDrawHeight(), (int) (255.0 * (onGetAlpha())), StaticUtil.getBlendColor(
                                        mAddColor, col));
    }

    /**
     * The unscaled size makes the graphic gfxMaxRelY of the total height. Perspective then
     * multiplies by (relY - 0.4) / 0.6: a root at 1.0 keeps full size, 0.7 gives half, and 0.4
     * gives zero.
     */
    protected float calcScale(float totalHeight, float gfxRootPosY) {
        float gfxIniScale = (mGfxMaxRelY * totalHeight / getDirectDrawHeight());
        if (!mDoPerspectiveScale) { return gfxIniScale; }
        float scaleYOffsetRel = 0.4f;
        return ((gfxRootPosY / (totalHeight) - scaleYOffsetRel) * gfxIniScale / (1 - scaleYOffsetRel));
    }

    @Override
    public float getZ() {
        // A relative z of 10 or less is used as set. Above 10 the depth comes from the root
        // height: relY 1.0 gives 0 and relY 0.4 gives 1.
        if (mGfxRelZ <= 10) { return mGfxRelZ; }
        float minRelY = 0.4f;
        return ((1 - mGfxRootPosRelY) / (1 - minRelY));
    }

    public class ObjectPositions {
        float topMiddleRelX = 0, topMiddleRelY = 0;
    }

    /**
     * Get the relative position of the top middle of the swayed graphic.
     * @return The position, or null if the object was not drawn yet.
     */
    public ObjectPositions getTopMiddle(int drawWidth, int drawHeight, int move, int totalWidth) {
        if (mActScale < 0) { return null; }
        ObjectPositions position = new ObjectPositions();

        float rootPosX = mGfxRootPosRelX * totalWidth;
        // Y is measured from the bottom here, so at 0 degrees the top lies straight above the
        // root, and positive angles move it right through the sine.
        float rootPosY = (1 - mGfxRootPosRelY) * drawHeight;

        double beta = Math.toRadians(mActDegrees);
        float hypotenuse = getDirectDrawHeight() * mActScale;
        float calcY = (float) (rootPosY + hypotenuse * Math.cos(beta));
        float calcX = (float) (rootPosX + hypotenuse * Math.sin(beta));

        position.topMiddleRelX = calcX / totalWidth;
        // Y is flipped back to the same top-based relative scale as mGfxRootPosRelY.
        position.topMiddleRelY = 1f - (calcY / drawHeight);

        return position;
    }

    public float getActDegrees() {
        return mActDegrees;
    }

    public void setDoPerspectiveScale(boolean doPerspectiveScale) {
        mDoPerspectiveScale = doPerspectiveScale;
    }

    public static void setGlobalSwayFactor(float swayFactor) {
        sSwayFactor = swayFactor;
    }

    public void setSwayFactor(float swayFactor) {
        mSwayFactor = swayFactor;
    }
}
