/*
 * Draws an icon over a square plate bitmap and returns the new square bitmap. The plate is chosen
 * by testing the icon's four corner pixels. It is then stretched to fill the result, and the icon
 * is drawn inside it, inset on every side.
 */
package com.ralsalia.simplelauncher.permissions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Places an icon on a pallet (the plate behind it). Icons that already fill their square
 * (opaque corners) go on the alternate pallet.
 */
public class PalletCompositor {
    public Bitmap composite(Bitmap src, Bitmap pallet, Bitmap alternatePallet, int badgeOffset,
                            int badgeSize) {
        // The result's side is the source's longer side, so a non-square source is stretched to a
        // square when drawn.
        int size = Math.max(src.getWidth(), src.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Bitmap plate = hasOpaqueCorners(src) ? alternatePallet : pallet;
        canvas.drawBitmap(plate, null, new Rect(0, 0, size, size), paint);
        // For example, badgeOffset 10, badgeSize 24 and size 96 give min(5, 24) = 5 pixels. The
        // size / 4 cap keeps at least half the side for the icon.
        int inset = Math.min(Math.min(badgeOffset, badgeSize) / 2, size / 4);
        canvas.drawBitmap(src, null, new Rect(inset, inset, size - inset, size - inset), paint);
        canvas.setBitmap(null);
        return result;
    }

    /**
     * Only the four exact corner pixels are checked, and all of them must be fully opaque.
     */
    private static boolean hasOpaqueCorners(Bitmap src) {
        int right = src.getWidth() - 1;
        int bottom = src.getHeight() - 1;
        return Color.alpha(src.getPixel(0, 0)) == 255 && Color.alpha(src.getPixel(right, 0)) == 255
                && Color.alpha(src.getPixel(0, bottom)) == 255
                && Color.alpha(src.getPixel(right, bottom)) == 255;
    }
}
