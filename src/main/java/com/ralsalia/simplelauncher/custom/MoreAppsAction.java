/*
 * On click, logs the "sl_to_more" stats event, stores the launcher on the application instance,
 * and starts AllAppActivity with the launcher's activity launch options.
 */
package com.ralsalia.simplelauncher.custom;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralsalia.simplelauncher.SimpleLauncherApplication;
import com.ralsalia.simplelauncher.easymode.addapp.AllAppActivity;
import com.ralsalia.simplelauncher.launcher.Launcher;
import com.ralsalia.simplelauncher.permissions.StatsLogger;

/**
 * Action "com.ralsalia.simplelauncher.MORE_APP": opens the list of all apps.
 */
public class MoreAppsAction implements ActionRegistry.ClickAction {

    @Override
    public void onClick(View v, Launcher context) {
        StatsLogger.logEvent("sl_to_more");
        Intent intent = new Intent(context, AllAppActivity.class);
        Bundle opts = context.getActivityLaunchOptions();
        // The launcher is stored before startActivity, so it is already set on the application
        // instance when the activity is launched.
        SimpleLauncherApplication.getInstance().setLauncher(context);
        context.startActivity(intent, opts);
    }

    @Override
    public String getActionName() {
        return "com.ralsalia.simplelauncher.MORE_APP";
    }
}
