/*
 * Vivo strategy that opens only the general application settings list and logs whether it started,
 * with no further fallback.
 */
package com.ralsalia.simplelauncher.easymode.compat;

import android.app.Activity;

public class VivoDefaultLauncherCompat extends DefaultLauncherCompatFactory.DefaultLauncherCompat {

    @Override
    public void openDefaultLauncherSettings(Activity activity) {
            boolean vivoAppFlag = gotoAppSettingInterface(activity);
            if(debug)LauncherLog.log("VivoDefaultLauncherCompat","vivo gotoAppSettingInterface:"+vivoAppFlag);
    }
}
