/*
 * Computes scroll positions over time in two modes. startScroll (mode 0) covers a fixed dx and dy
 * in a given duration, shaped by the interpolator or the viscousFluid curve. fling (mode 1)
 * derives duration and distance from the starting speed, follows a precomputed spline table and
 * clamps to the given bounds. Callers start a motion, then call update each frame and read
 * getCurrX and getCurrY until isFinished. With flywheel on, a fling started while another is still
 * running adds the old velocity when the directions agree.
 */
package com.ralsalia.simplelauncher.easymode.widget;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.os.Build;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller  {
    /**
     * 0 means a startScroll in progress, 1 means a fling.
     */
    private int mode;

    private int startX;
    private int startY;
    private int finalX;
    private int finalY;

    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    private int currX;
    private int currY;
    private long startTime;
    private int duration;
    private float deltaX;
    private float deltaY;
    /**
     * 1 / duration, kept so mode 0 can turn elapsed milliseconds into a 0..1 ratio with a
     * multiply.
     */
    private float durationReciprocal;
    private float initialVelocity;
    private float currVelocity;
    /**
     * Signed total fling distance, used only to turn the spline slope into currVelocity.
     */
    private int splineDistance;
    private float friction = ViewConfiguration.getScrollFriction();
    private boolean finished = true;
    private TimeInterpolator interpolator;
    /**
     * 160 times the display density, which equals the screen dpi, so decelerations come out in
     * pixels.
     */
    private final float physicalCoeff;
    private float flingDeceleration;

    private static float SPLINE_STRENGTH = 8f;
    private static float SPLINE_SCALE = 1f;

    /**
     * Both logarithms are negative and 0.78 is below 0.9, so this ratio is greater than 1 and
     * DECELERATION_RATE - 1 is positive.
     */
    private static float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));
    private final static float[] SPLINE_POSITIONS;
    private final static float[] SPLINE_TIMES;
    private boolean flywheel;
    private float decelCoeff;

    static {
        // 101 samples hold the values for steps 0/100 through 100/100; index 100 is set to 1 after
        // the loop.
        SPLINE_POSITIONS = new float[101];
        SPLINE_TIMES  = new float[101];

        float step;
        float y;
        float yCoef;

        float xMin = 0.f;
        float prevYMin = 0.f;

        // For each step, a bisection finds the curve parameter whose time cubic equals the step
        // within 1e-5, and the position cubic at that parameter is stored. A second bisection does
        // the inverse to fill SPLINE_TIMES. Neither xMin nor the saved yMin is reset between
        // steps, so each search starts from the previous lower bound.
        for (int i = 0; i < 100; i++) {
            step = i / (float) 100;
            float xMax = 1.f;
            float x;
            float tx;
            float coef;
            while (true) {
                x = xMin + (xMax - xMin) / 2.0f;
                coef = 3.0f * x * (1.0f - x);
                tx = coef * ((1.0f - x) * 0.175f + x * 0.35000002f) + x * x * x;
                if (Math.abs(tx - step) < 1E-5) break;
                if (tx > step) {
                    xMax = x;
                } else {
                    xMin = x;
                }
            }
            SPLINE_POSITIONS[i] = coef * ((1.0f - x) * 0.5f + x) + x * x * x;


            float yMax = 1.0f;

            float yMin = prevYMin;
            while (true) {
                y = yMin + (yMax - yMin) / 2.0f;
                yCoef = 3.0f * y * (1.0f - y);
                float dx = yCoef * ((1.0f - y) * 0.5f + y) + y * y * y;
                if (Math.abs(dx - step) < 1E-5) break;
                if (dx > step) {
                    yMax = y;
                } else {
                    yMin = y;
                }
            }

            SPLINE_TIMES[i] = yCoef * ((1.0f - y) * 0.175f + y * 0.35000002f) + y * y * y;
            prevYMin = yMin;
        }
        SPLINE_TIMES[100] = 1.f;
        SPLINE_POSITIONS[100] = 1.f;

        // This controls the viscous fluid effect (how much of it)
        SPLINE_SCALE = 1.0f / viscousFluid(1.0f);
    }

    public FlingScroller(Context context, Interpolator interpolator, boolean flywheel) {
        this.interpolator = interpolator;
        this.physicalCoeff = 160f * context.getResources().getDisplayMetrics().density;
        this.flingDeceleration = computeDeceleration(ViewConfiguration.getScrollFriction());
        this.flywheel = flywheel;
        this.decelCoeff = computeDeceleration(0.84f);
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public FlingScroller(Context context) {
        this(context, null);
    }


    public FlingScroller(Context context, Interpolator interpolator) {
        // Flywheel is turned on when the app targets Honeycomb or later.
        this(context, interpolator, context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.HONEYCOMB);
    }

    // 386.0878 is earth's gravity in inches per second squared
    private float computeDeceleration(float friction) {
        return 386.0878f * physicalCoeff * friction;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final int getCurrX() {
        return currX;
    }

    public final int getCurrY() {
        return currY;
    }

    public float getCurrVelocity() {
        // During a fling this is the value update computed last. Otherwise it falls linearly from
        // initialVelocity with elapsed time.
        return mode == 1 ? currVelocity : initialVelocity - flingDeceleration * timePassed()
                / 2000.0f;
    }

    public final int getFinalX() {
        return finalX;
    }

    public boolean update() {
        if (finished) return false;

        int timePassed = (int)(AnimationUtils.currentAnimationTimeMillis() - startTime);

        if (timePassed < duration) {
            switch (mode) {
                case 0: {
                    // For example, duration 250 ms and 100 ms elapsed give a ratio of 0.4, which
                    // the curve turns into the fraction of dx and dy covered.
                    float timePassedRatio = timePassed * durationReciprocal;

                    float distanceRatio = interpolator == null ? viscousFluid(timePassedRatio) :
                            interpolator.getInterpolation(timePassedRatio);
                    currX = startX + Math.round(deltaX * distanceRatio);
                    currY = startY + Math.round(distanceRatio * deltaY);
                    break;
                }
                case 1: {
                    float timePassedRatio = timePassed / (float) duration;
                    // Linear lookup in the table: a ratio of 0.374 gives index 37, interpolates
                    // between SPLINE_POSITIONS[37] and [38], and velocityRatio is the slope
                    // between them.
                    int index = (int) (100 * timePassedRatio);
                    float distanceRatio = 1.0f;
                    float velocityRatio = 0.0f;
                    if (index < 100) {
                        float tInf = index / 100.0f;
                        float tSup = (index + 1) / 100.0f;
                        float dInf = SPLINE_POSITIONS[index];
                        float dSup = SPLINE_POSITIONS[index + 1];
                        velocityRatio = (dSup - dInf) / (tSup - tInf);
                        distanceRatio = dInf + (timePassedRatio - tInf) * velocityRatio;
                    }

                    // The slope times distance per duration, times 1000, gives a speed in pixels
                    // per second.
                    currVelocity = velocityRatio * splineDistance / duration * 1000.0f;
                    currX = startX + Math.round((finalX - startX) * distanceRatio);
                    currX = Math.min(currX, maxX);
                    currX = Math.max(currX, minX);
                    currY = startY + Math.round(distanceRatio * (finalY - startY));
                    currY = Math.min(currY, maxY);
                    currY = Math.max(currY, minY);
                    // A fling may end before its duration once clamping pins both coordinates at
                    // their final values.
                    if (currX == finalX && currY == finalY) {
                        finished = true;
                    }
                    break;
                }
            }
        } else {
            // Once the duration is over, the position jumps to the end; update still returns true
            // this time and false on later calls.
            currX = finalX;
            currY = finalY;
            finished = true;
        }
        return true;
    }

    /**
     * With duration 0 the first update goes straight to the final position, since elapsed time is
     * never below 0.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mode = 0;
        finished = false;
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        finalX = startX + dx;
        finalY = startY + dy;
        deltaX = dx;
        deltaY = dy;
        durationReciprocal = 1.0f / this.duration;
    }

    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {

        // The running fling's direction is taken from its start-to-final vector and scaled by its
        // current speed.
        if (flywheel && !finished) {
            float oldVel = getCurrVelocity();

            float dx = (finalX - this.startX);
            float dy = (finalY - this.startY);
            float hyp = (float)Math.hypot(dx, dy);

            float ndx = dx / hyp;
            float ndy = dy / hyp;

            float oldVelocityX = ndx * oldVel;
            float oldVelocityY = ndy * oldVel;
            // The old velocity is added only when both axis signs match, so a reversal on either
            // axis starts from the new velocity alone.
            if (Math.signum(velocityX) == Math.signum(oldVelocityX) &&
                    Math.signum(velocityY) == Math.signum(oldVelocityY)) {
                velocityX += oldVelocityX;
                velocityY += oldVelocityY;
            }
        }

        mode = 1;
        finished = false;
        float velocity = (float)Math.hypot(velocityX, velocityY);

        initialVelocity = velocity;
        // A zero speed makes the log in getSplineDeceleration negative infinity, giving duration 0
        // and distance 0, so the fling ends on the first update.
        duration = getSplineFlingDuration(velocity);
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;

        // With zero speed the coefficients are unused in effect, because totalDistance is 0.
        float coeffX = velocity == 0 ? 1.0f : velocityX / velocity;
        float coeffY = velocity == 0 ? 1.0f : velocityY / velocity;

        double totalDistance = getSplineFlingDistance(velocity);
        // The speed from hypot is never negative, so the sign factor is 0 or 1.
        splineDistance = (int)(totalDistance * Math.signum(velocity));

        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

        // The target is clamped here as well as on every update, so finalX and finalY always lie
        // within the bounds.
        finalX = startX + (int)Math.round(totalDistance * coeffX);
        // Pin to minX <= finalX <= maxX
        finalX = Math.min(finalX, this.maxX);
        finalX = Math.max(finalX, this.minX);

        finalY = startY + (int)Math.round(totalDistance * coeffY);
        // Pin to minY <= finalY <= maxY
        finalY = Math.min(finalY, this.maxY);
        finalY = Math.max(finalY, this.minY);
    }

    private double getSplineDeceleration(float velocity) {
        return Math.log(0.35f * Math.abs(velocity) / (friction * decelCoeff));
    }

    /**
     * Duration in milliseconds is 1000 * exp(l / (rate - 1)). The exponent is positive, so faster
     * flings last longer.
     */
    private int getSplineFlingDuration(float velocity) {
        final double l = getSplineDeceleration(velocity);
        final double decelMinusOne = DECELERATION_RATE - 1.0;
        return (int) (1000.0 * Math.exp(l / decelMinusOne));
    }

    private double getSplineFlingDistance(float velocity) {
        final double l = getSplineDeceleration(velocity);
        final double decelMinusOne = DECELERATION_RATE - 1.0;
        // Distance uses exponent rate / (rate - 1) times the same log, so it grows faster with
        // speed than duration does.
        return friction * decelCoeff * Math.exp(DECELERATION_RATE / decelMinusOne * l);
    }

    /**
     * The input is stretched by SPLINE_STRENGTH. Below 1 it uses x - (1 - e^-x); from 1 upward it
     * rises from 1/e toward 1. The result is then normalized by SPLINE_SCALE.
     */
    static float viscousFluid(float x)  {
        x *= SPLINE_STRENGTH;

        if (x < 1.0f) {
            x -= (1.0f - (float)Math.exp(-x));
        }
        else {
            float start = 0.36787945f;  // 1/e == exp(-1)
            x = 1.0f - (float)Math.exp(1.0f - x);
            x = start + x * (1.0f - start);
        }

        x *= SPLINE_SCALE;
        return x;
    }

    /**
     * Jumps to the target and stops; the next update returns false.
     */
    public void abortAnimation() {
        currX = finalX;
        currY = finalY;
        finished = true;
    }

    public int timePassed() {
        return (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
    }

    /**
     * deltaX is recomputed so a mode 0 scroll ends at the new target. A fling reads finalX
     * directly on each update. Clearing finished lets a completed motion run again.
     */
    public void setFinalX(int newFinalX) {
        finalX = newFinalX;
        deltaX = finalX - startX;
        finished = false;
    }
}
