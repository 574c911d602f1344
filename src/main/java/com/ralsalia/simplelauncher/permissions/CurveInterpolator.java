/*
 * Maps animation progress through the curve 1 - base^-x + offset·x, scaled so that progress 0
 * gives 0 and progress 1 gives exactly 1.
 */
package com.ralsalia.simplelauncher.permissions;

import android.animation.TimeInterpolator;

public class CurveInterpolator implements TimeInterpolator {
    final float normalization;
    int base;
    int offset;

    static float curve(float input, int base, int offset) {
        return (float) -Math.pow(base, -input) + 1f + offset * input;
    }

    public CurveInterpolator(int base, int offset) {
        this.base = base;
        this.offset = offset;
        // Dividing by curve(1) makes the output end at 1. For example, base 2 and offset 0 give
        // curve(1) = 0.5, so normalization is 2 and input 0.5 maps to about 0.586.
        normalization = 1f / curve(1f, this.base, this.offset);
    }

    @Override
    public float getInterpolation(float input) {
        if (Float.compare(input, 1.0f) == 0) {
            return 1.0f;
        }
        float total = curve(input, base, offset);
        return normalization * total;
    }
}
