/*
 * Samsung strategy: it opens the default-apps settings page first and then the application
 * settings list, skipping the home chooser that the base class uses.
 */
package com.ralsalia.simplelauncher.easymode.compat;

import android.app.Activity;

public class SamsungDefaultLauncherCompat extends DefaultLauncherCompatFactory.DefaultLauncherCompat {

    @Override
    public void openDefaultLauncherSettings(Activity activity) {
        boolean result = gotoDefaultAppSettings(activity);
        if (!result) gotoAppSettingInterface(activity);
    }
}
