/*
 * Composes themed icons on square bitmaps, with one shared instance per pixel size cached in a
 * static map. applyIconSet draws the theme background, then the app icon scaled about the centre
 * and shifted by the theme's top padding, then the theme foreground. createIconBitmap renders any
 * Drawable into a bitmap of a given size.
 */
package com.ralsalia.simplelauncher.permissions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

/**
 * Draws icons on the bitmaps of a theme's icon set, one instance per icon size.
 */
public class BitmapUtils {
    /**
     * Keyed by icon size in pixels; entries are never removed.
     */
    private static final SparseArray<BitmapUtils> instances = new SparseArray<>();

    private final int size;

    private BitmapUtils(int size) {
        this.size = size;
    }

    /**
     * Synchronized, so two threads asking for the same size get the same instance.
     */
    public static synchronized BitmapUtils getInstance(Context context, int size) {
        BitmapUtils utils = instances.get(size);
        if (utils == null) {
            utils = new BitmapUtils(size);
            instances.put(size, utils);
        }
        return utils;
    }

    public synchronized Bitmap applyIconSet(ThemeIconSet iconSet, Paint iconPaint, Bitmap icon,
                                            float scale) {
        if (iconSet == null) {
            // With no icon set, the input bitmap itself is returned, not a copy.
            return icon;
        }
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (iconSet.getBackgroundBitmap() != null) {
            canvas.drawBitmap(iconSet.getBackgroundBitmap(), null,
                    new Rect(0, 0, size, size), paint);
        }
        canvas.save();
        canvas.scale(scale, scale, size / 2f, size / 2f);
        // For size 100, scale 0.8 and padding 10, the rect 0,10–100,110 lands at x 10–90 and y
        // 18–98. The caller's paint is used when one is given.
        canvas.drawBitmap(icon, null, new Rect(0, iconSet.getPaddingTop(), size,
                size + iconSet.getPaddingTop()), iconPaint != null ? iconPaint : paint);
        // Restoring before the foreground means the overlay is drawn full size and unscaled.
        canvas.restore();
        if (iconSet.getForegroundBitmap() != null) {
            canvas.drawBitmap(iconSet.getForegroundBitmap(), null,
                    new Rect(0, 0, size, size), paint);
        }
        canvas.setBitmap(null);
        return result;
    }

    public static Bitmap createIconBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable's bounds are overwritten so that it fills exactly width×height.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        canvas.setBitmap(null);
        return bitmap;
    }
}
