/*
 * Strategy for the "tcl" key. It shows the framework home chooser first and falls back to the
 * default-apps settings page only when the chooser cannot be started; that page needs API 24.
 */
package com.ralsalia.simplelauncher.easymode.compat;

import android.app.Activity;

public class OwnBrandDefaultLauncherCompat extends DefaultLauncherCompatFactory.DefaultLauncherCompat {
    @Override
    public void openDefaultLauncherSettings(Activity activity) {
        boolean showDialogFlag = showSelectedHomeDialog(activity);
        if(debug) LauncherLog.log("AcmeDefaultLauncherCompat","Acme showSelectedHomeDialog:"+showDialogFlag);
        if(!showDialogFlag){
            boolean defaultLauncherFlag = gotoDefaultAppSettings(activity);
            if(debug) LauncherLog.log("AcmeDefaultLauncherCompat","Acme gotoDefaultAppInterface:"+defaultLauncherFlag);

        }
    }
}
