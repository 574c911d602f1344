/*
 * Meizu strategy that skips the default-app and chooser screens and opens only the general
 * application settings list. The result of that single step is logged and has no fallback.
 */
package com.ralsalia.simplelauncher.easymode.compat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

public class MeizuDefaultLauncherCompat extends DefaultLauncherCompatFactory.DefaultLauncherCompat {
    @Override
    public void openDefaultLauncherSettings(Activity activity) {
        boolean meizuFlag  = gotoAppSettingInterface(activity);
        if(debug) LauncherLog.log("DefaultLauncherCompatMeizu","Meizu gotoAppSettingInterface:"+meizuFlag);
    }

    @Override
    public boolean gotoAppSettingInterface(Context context) {
        if(debug) LauncherLog.log("DefaultLauncherCompatMeizu","gotoAppSettingInterface()");
        // The intent carries no component or flags and is started from the context it is given;
        // openDefaultLauncherSettings passes the activity itself, and any exception from the
        // launch returns false.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
            Bundle args = new Bundle();
            args.putString("com.android.settings.FRAGMENT_CLASS",
                    "com.android.settings.applications.ManageApplications");
            context.startActivity(intent);
        }catch (Exception e){
            return false;
        }
        return true;
    }

}
