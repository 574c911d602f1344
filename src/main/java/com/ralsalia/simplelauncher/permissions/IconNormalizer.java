/*
 * Measures how much of its square a drawable's visible pixels cover, and returns a scale of at
 * most 1 that shrinks large icons toward a common size. getScale draws the icon into a fresh
 * 64-pixel square bitmap, finds the bounding box of pixels with alpha above 40, and derives both
 * the optional edge insets and the scale from that box. The object holds no state, so the single
 * shared instance can serve every caller.
 */
package com.ralsalia.simplelauncher.permissions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Finds how much of its square an icon really covers, and the scale that makes all icons look
 * about the same size.
 */
public class IconNormalizer {
    private static final int SAMPLE_SIZE = 64;
    private static final float TARGET_FRACTION = 0.9f;
    private static IconNormalizer instance;


    public static synchronized IconNormalizer getInstance() {
        if (instance == null) {
            instance = new IconNormalizer();
        }
        return instance;
    }

    public float getScale(Drawable icon, RectF outBounds) {
        Bitmap bitmap = Bitmap.createBitmap(SAMPLE_SIZE, SAMPLE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The caller's bounds are saved here and put back after drawing, so sampling does not
        // change where the icon is later laid out.
        Rect oldBounds = new Rect(icon.getBounds());
        icon.setBounds(0, 0, SAMPLE_SIZE, SAMPLE_SIZE);
        icon.draw(canvas);
        icon.setBounds(oldBounds);

        // left and top start past the grid and right and bottom start at -1, so right < 0 after
        // the scan means no pixel passed the alpha test.
        int left = SAMPLE_SIZE, top = SAMPLE_SIZE, right = -1, bottom = -1;
        for (int y = 0; y < SAMPLE_SIZE; y++) {
            for (int x = 0; x < SAMPLE_SIZE; x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 40) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            if (outBounds != null) {
                outBounds.set(0, 0, 0, 0);
            }
            return 1f;
        }
        if (outBounds != null) {
            // Each inset is a fraction of the side: left and top measure from the top-left edge,
            // while right and bottom measure from the far edge, which is why they use right + 1
            // and bottom + 1.
            outBounds.set((float) left / SAMPLE_SIZE, (float) top / SAMPLE_SIZE,
                    1f - (float) (right + 1) / SAMPLE_SIZE, 1f - (float) (bottom + 1) / SAMPLE_SIZE);
        }
        // The longer side of the box sets the scale. A box over columns 0..63 gives 1.0 and a
        // scale of 0.9, while one over columns 8..55 gives 0.75, and 0.9 / 0.75 = 1.2 is capped to
        // 1, so the icon is never enlarged.
        float covered = (float) Math.max(right + 1 - left, bottom + 1 - top) / SAMPLE_SIZE;
        return Math.min(1f, TARGET_FRACTION / covered);
    }
}
