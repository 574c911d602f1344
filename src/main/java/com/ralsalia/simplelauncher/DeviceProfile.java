/*
 * Reads the workspace column and row counts and one icon pixel size from resources, and picks a
 * density for loading icon drawables. The icon size fields all hold that same pixel value, so code
 * reading any of them gets the same number.
 */
package com.ralsalia.simplelauncher;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The workspace grid and the icon sizes of this device.
 */
public class DeviceProfile {
    private static final int[] DENSITIES = {DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM,
            DisplayMetrics.DENSITY_TV, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_XHIGH,
            DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XXXHIGH};

    public final int numColumns;
    public final int numRows;
    public final int iconSize;
    public final int iconSizePx;
    public final int iconBitmapSize;
    public final int iconDpi;

    public DeviceProfile(Context context) {
        Resources res = context.getResources();
        numColumns = res.getInteger(R.integer.workspace_columns);
        numRows = res.getInteger(R.integer.workspace_rows);
        iconSizePx = res.getDimensionPixelSize(R.dimen.workspace_icon_size);
        iconSize = iconSizePx;
        iconBitmapSize = iconSizePx;
        iconDpi = getIconDensity(res.getDisplayMetrics().densityDpi);
    }

    /**
     * Returns the first listed density strictly above the screen's, or the screen's own value when
     * none is higher. For example, 240 (DENSITY_HIGH) yields 320 (DENSITY_XHIGH), and 640 yields
     * 640.
     */
    private static int getIconDensity(int densityDpi) {
        for (int density : DENSITIES) {
            if (density > densityDpi) {
                return density;
            }
        }
        return densityDpi;
    }
}
