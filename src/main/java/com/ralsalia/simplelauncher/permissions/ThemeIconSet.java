/*
 * Bundles icon-theme assets at one square pixel size. It draws the background and foreground
 * drawables into size×size bitmaps, keeps a folder drawable, and parses the pallet and shape
 * outlines from SVG-style path strings. Width, height, diameter and size all report the same
 * value. release frees the bitmaps and drops the references.
 */
package com.ralsalia.simplelauncher.permissions;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.PathParser;
import android.text.TextUtils;

public class ThemeIconSet {
    private Bitmap backgroundBitmap;
    private Bitmap foregroundBitmap;
    private Path shapePath;
    private Drawable folderDrawable;
    private int size = 0;
    private Path palletPath;
    /**
     * Stays at -1 until setIndex is called.
     */
    int index = -1;

    public int getWidth() {
        return size;
    }

    public Bitmap getForegroundBitmap() {
        return foregroundBitmap;
    }

    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }

    public int getHeight() {
        return size;
    }

    public int getDiameter() {
        return size;
    }

    public int getSize() {
        return size;
    }

    public int getBadgeCount() {
        return 0;
    }

    public int getPaddingTop() {
        return 0;
    }

    public ThemeIconSet(int size, Drawable backgroundDrawable, Drawable foregroundDrawable, Drawable folderDrawable,
                        String palletStr, String shapeStr) {
        this.size = size;
        // A null drawable leaves its bitmap null, so callers must check each bitmap getter before
        // drawing.
        if (backgroundDrawable != null) {
            this.backgroundBitmap = BitmapUtils.createIconBitmap(backgroundDrawable, size, size);
        }
        if (foregroundDrawable != null) {
            this.foregroundBitmap = BitmapUtils.createIconBitmap(foregroundDrawable, size, size);
        }
        this.folderDrawable = folderDrawable;
        // A null or empty string leaves its path null. A malformed string throws from PathParser,
        // which is logged here and leaves that path and any later one unset.
        try {
            if (!TextUtils.isEmpty(palletStr)) {
                this.palletPath = PathParser.createPathFromPathData(palletStr);
            }
            if (!TextUtils.isEmpty(shapeStr)) {
                this.shapePath = PathParser.createPathFromPathData(shapeStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bitmaps are recycled and the bitmap getters then return null. Call this only once every
     * user of this set is done drawing with it.
     */
    public void release() {
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        if (foregroundBitmap != null) {
            foregroundBitmap.recycle();
        }
        foregroundBitmap = null;
        if (palletPath != null) {
            palletPath.reset();
        }
        if (folderDrawable != null) {
            folderDrawable = null;
        }
        palletPath = null;
    }


    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
