/*
 * Builds what a blurred icon shadow needs: an alpha-only mask of the icon, padded on every side by
 * the shadow radius, and a paint that blurs by that same radius. The radius is a fixed 3dp,
 * converted with the display density once, when the single shared instance is first created from
 * the application context.
 */
package com.ralsalia.simplelauncher.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;

/**
 * The blurred drop shadow drawn under an icon.
 */
public class IconShadowHelper {
    private static final float SHADOW_RADIUS_DP = 3f;
    private static final int SHADOW_COLOR = 0x55000000;
    private static IconShadowHelper instance;

    private final float shadowRadius;

    private IconShadowHelper(Context context) {
        // Example: at density 2 the radius is 6 pixels.
        shadowRadius = SHADOW_RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Holding the application context keeps the instance from holding an activity; the first
     * caller's density fixes the radius for all later callers.
     */
    public static synchronized IconShadowHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IconShadowHelper(context.getApplicationContext());
        }
        return instance;
    }

    public Bitmap createMask(Drawable icon, boolean antiAlias) {
        // The pad truncates the radius to whole pixels and leaves room for the blur on each side.
        // Example: a 48x48 icon at radius 6 gives a 60x60 mask.
        int pad = (int) shadowRadius;
        int width = icon.getBounds().width();
        int height = icon.getBounds().height();
        // ALPHA_8 keeps only the icon's alpha, which is all the blur needs.
        Bitmap mask = Bitmap.createBitmap(width + 2 * pad, height + 2 * pad, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);
        // Without anti-aliasing, this filter clears the anti-alias and bitmap-filter flags on
        // every paint used while the icon draws.
        canvas.setDrawFilter(antiAlias ? null : new PaintFlagsDrawFilter(
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG, 0));
        // Shifts the icon's bounds so that its top-left corner lands at (pad, pad).
        canvas.translate(pad - icon.getBounds().left, pad - icon.getBounds().top);
        icon.draw(canvas);
        // Detaches the mask from the canvas before it is returned.
        canvas.setBitmap(null);
        return mask;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public Paint getShadowPaint() {
        // A new Paint is built on each call.
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        shadowPaint.setColor(SHADOW_COLOR);
        shadowPaint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL));
        return shadowPaint;
    }
}
