/*
 * Huawei strategy. From API 28 it opens only this app's own details page. Below API 28 it tries
 * Huawei's preferred-apps screen, then the framework home chooser, then Huawei's own resolver
 * activity.
 */
package com.ralsalia.simplelauncher.easymode.compat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class HuaweiDefaultLauncherCompat extends DefaultLauncherCompatFactory.DefaultLauncherCompat {

    @Override
    public void openDefaultLauncherSettings(Activity activity) {
        // On API 28 and later only the app details page is tried; its result is logged and no
        // fallback follows.
        if (SdkLevel.atLeastApi28) {
            boolean selResult = gotoLauncherDetailInterface(activity);
            if(debug) LauncherLog.log("HuaweiDefaultLauncherCompat","huawei gotoLauncherDetailInterface:"+selResult);
        }else {
            boolean selResult = gotoDefaultAppSettings(activity);
            if(debug) LauncherLog.log("HuaweiDefaultLauncherCompat","huawei gotoDefaultAppInterface:"+selResult);
            if (!selResult) {
                // super is called explicitly so the framework resolver runs before the Huawei
                // resolver that this class overrides below.
                selResult = super.showSelectedHomeDialog(activity);
                if(debug) LauncherLog.log("HuaweiDefaultLauncherCompat","huawei super.showSelectedHomeDialog:"+selResult);
            }
            if (!selResult) {
                selResult = showSelectedHomeDialog(activity);
                if(debug)LauncherLog.log("HuaweiDefaultLauncherCompat","huawei showSelectedHomeDialog:"+selResult);
            }
        }
    }
    @Override
    public boolean showSelectedHomeDialog(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setComponent(new ComponentName("com.huawei.android.internal.app", "com.huawei.android.internal.app.HwResolverActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception unused) {
            LauncherLog.log("HuaweiDefaultLauncherCompat", "showSelectedHomeDialog() for HuaWei phone fail.");

            return false;
        }
        return true;
    }

    @Override
    public boolean gotoDefaultAppSettings(Activity activity) {
        // Unlike the base version, this has no API level check and starts the intent from the
        // activity itself.
        if(debug)LauncherLog.log("HuaweiDefaultLauncherCompat","huawei gotoDefaultAppInterface()");

        try {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.PREFERRED_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK );
            activity.startActivity(intent);
            // After a successful launch the calling activity is closed, so callers must not use it
            // afterwards; on failure it stays open.
            activity.finish();
        }catch (Exception e){
            return false;
        }
        return true;
    }
}
