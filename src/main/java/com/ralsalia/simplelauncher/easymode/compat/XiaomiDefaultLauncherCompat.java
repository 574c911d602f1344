/*
 * Xiaomi strategy with the same three-step fallback as the base class, except that the first step
 * opens the HOME_SETTINGS screen instead of the default-apps settings page.
 */
package com.ralsalia.simplelauncher.easymode.compat;

import android.app.Activity;
import android.content.Intent;

public class XiaomiDefaultLauncherCompat extends DefaultLauncherCompatFactory.DefaultLauncherCompat {

    @Override
    public void openDefaultLauncherSettings(Activity activity) {
        boolean result = gotoDefaultAppSettings(activity);
        if(debug)LauncherLog.log("XiaomiDefaultLauncherCompat","Xiaomi gotoDefaultAppInterface:"+result);

        if (!result) {
            result = showSelectedHomeDialog(activity);
            if(debug) LauncherLog.log("XiaomiDefaultLauncherCompat","Xiaomi showSelectedHomeDialog:"+result);
        }
        // Reached only when both the home settings screen and the chooser failed to start.
        if (!result){
            result = gotoAppSettingInterface(activity);
            if(debug)LauncherLog.log("XiaomiDefaultLauncherCompat","Xiaomi gotoAppSettingInterface:"+result);

        }
    }


    @Override
    public boolean gotoDefaultAppSettings(Activity activity) {
        if(debug)LauncherLog.log("XiaomiDefaultLauncherCompat","Xiaomi LauncherDetailInterface()");
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.HOME_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            activity.startActivity(intent);
        } catch (Exception unused) {
            return false;
        }
        return true;
    }
}
