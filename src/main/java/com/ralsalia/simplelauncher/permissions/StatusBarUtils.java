package com.ralsalia.simplelauncher.permissions;

import android.content.Context;
import android.content.res.Resources;

/**
 * Heights of the system bars, read from the framework's own dimensions; 0 when a bar has none.
 */
public class StatusBarUtils {

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int resId = resources.getIdentifier(name, "dimen", "android");
        return resId > 0 ? resources.getDimensionPixelSize(resId) : 0;
    }
}
