/*
 * A ClickAction that ActionRegistry creates by reflection and keys by getActionName. A click logs
 * the "sl_click_control_center" stats event, then starts ControlCenterActivity with the launcher's
 * activity launch options.
 */
package com.ralsalia.simplelauncher.custom;

import android.content.Intent;
import android.view.View;

import com.ralsalia.simplelauncher.easymode.controlcenter.ControlCenterActivity;
import com.ralsalia.simplelauncher.launcher.Launcher;
import com.ralsalia.simplelauncher.permissions.StatsLogger;

/**
 * Action "com.ralsalia.simplelauncher.CONTROL_CENTER": opens the control center.
 */
public class ControlCenterAction implements ActionRegistry.ClickAction {

    @Override
    public void onClick(View v, Launcher launcher) {
        // The event is logged before the start, so it is recorded even if starting the activity
        // fails.
        StatsLogger.logEvent("sl_click_control_center");
        launcher.startActivity(new Intent(launcher, ControlCenterActivity.class), launcher.getActivityLaunchOptions());
    }

    @Override
    public String getActionName() {
        // Must keep the "com.ralsalia.simplelauncher." prefix, or ActionRegistry skips this action.
        return "com.ralsalia.simplelauncher.CONTROL_CENTER";
    }
}
