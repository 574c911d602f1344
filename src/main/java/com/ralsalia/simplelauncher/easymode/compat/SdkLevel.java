/*
 * Precomputed API level checks. Each flag is true when the device's SDK_INT is at or above the
 * named version, and it is evaluated once when the class loads. For example, a device on API 27
 * sees atLeastApi24 true and atLeastApi28 false.
 */
package com.ralsalia.simplelauncher.easymode.compat;

import android.os.Build;

public class SdkLevel {
    public static final boolean atLeastApi27 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;

    public static final boolean atLeastApi26 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    public static final boolean atLeastApi25= Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    public static final boolean atLeastApi24 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    public static final boolean atLeastApi23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean atLeastApi22 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;

    public static final boolean atLeastApi28 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

}
