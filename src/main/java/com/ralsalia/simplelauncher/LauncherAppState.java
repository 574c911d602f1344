/*
 * Builds the process-wide device profile, icon factory and model in that order, since the icon
 * factory needs the profile and the model needs the icon factory. Each call to init replaces the
 * earlier instance.
 */
package com.ralsalia.simplelauncher;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.ralsalia.simplelauncher.easymode.PalletIconFactory;
import com.ralsalia.simplelauncher.model.LauncherModel;

/**
 * The process-wide launcher state: device profile, icon cache and model. Null before init.
 */
public class LauncherAppState {
    public static final int MODE_EASY = 1;

    private static LauncherAppState instance;

    private final DeviceProfile deviceProfile;
    private final PalletIconFactory iconCache;
    private final LauncherModel model;

    private LauncherAppState(Context context) {
        deviceProfile = new DeviceProfile(context);
        iconCache = new PalletIconFactory(context, deviceProfile);
        model = new LauncherModel(context, iconCache);
    }

    public static synchronized void init(Context context) {
        // The application context is used, so the state does not keep the caller's context.
        instance = new LauncherAppState(context.getApplicationContext());
    }

    public static LauncherAppState getInstance() {
        return instance;
    }

    public static Looper getLooper() {
        return Looper.getMainLooper();
    }

    /**
     * The Activity argument is not read, and the result is always MODE_EASY.
     */
    public static int getLauncherMode(Activity launcher) {
        return MODE_EASY;
    }

    public static DeviceProfile getDeviceProfile() {
        // Throws NullPointerException if init has not run.
        return instance.deviceProfile;
    }

    public DeviceProfile getIconProfile() {
        return deviceProfile;
    }

    public IconCache getIconCache(int mode) {
        // The mode is not read, and the same PalletIconFactory is returned for every mode.
        return iconCache;
    }

    public LauncherModel getModel() {
        return model;
    }
}
