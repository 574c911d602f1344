/*
 * A package-private ClickAction, so only code in this package, such as ActionRegistry, can create
 * it; a click starts SosSettingsActivity with the launcher's launch options.
 */
package com.ralsalia.simplelauncher.custom;

import android.content.Intent;
import android.view.View;

import com.ralsalia.simplelauncher.easymode.sos.SosSettingsActivity;
import com.ralsalia.simplelauncher.launcher.Launcher;

/**
 * Action "com.ralsalia.simplelauncher.SOS_SETTING": opens the SOS settings.
 */
class SosSettingAction implements ActionRegistry.ClickAction {

    @Override
    public String getActionName() {
        return "com.ralsalia.simplelauncher.SOS_SETTING";
    }

    @Override
    public void onClick(View v, Launcher launcher) {
        // Unlike ControlCenterAction and MoreAppsAction, no stats event is logged before starting.
        launcher.startActivity(new Intent(launcher, SosSettingsActivity.class), launcher.getActivityLaunchOptions());
    }
}
