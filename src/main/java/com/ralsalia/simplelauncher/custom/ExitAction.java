/*
 * On click, clears all stored preferences of each package that holds a preferred home activity,
 * then fires a home intent from the launcher.
 */
package com.ralsalia.simplelauncher.custom;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import com.ralsalia.simplelauncher.launcher.Launcher;

import java.util.ArrayList;

/**
 * Action "com.ralsalia.simplelauncher.EXIT": clears the preferred home app and starts the home intent.
 */
public class ExitAction implements ActionRegistry.ClickAction {
    @Override
    public void onClick(View v, final Launcher launcher) {
        // Clearing comes first so that the home intent below is not resolved through the cleared
        // preferences.
        clearDefaultLauncher(launcher.getPackageManager());

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launcher.startActivity(startMain);
    }

    private void clearDefaultLauncher(PackageManager pm) {
        ArrayList<IntentFilter> intentList = new ArrayList<>();
        ArrayList<ComponentName> cnList = new ArrayList<>();
        // Fills the two lists in parallel, one filter per component, and both are read below with
        // the same index; a null package name asks for the preferences of all packages.
        pm.getPreferredActivities(intentList, cnList, null);

        for (int i = 0; i < cnList.size(); i++) {
            IntentFilter filter = intentList.get(i);
            if (filter.hasAction(Intent.ACTION_MAIN) && filter.hasCategory(Intent.CATEGORY_HOME)) {
                try {
                    // This clears all of the package's preferred activities, not only the home
                    // one; a failure is logged and the loop goes on to the next entry.
                    pm.clearPackagePreferredActivities(cnList.get(i).getPackageName());
                } catch (Exception e) {
                    Log.d("LauncherActivity", "Clear default launcher fail. e:" + e);
                }
            }
        }

    }


    @Override
    public String getActionName() {
        return "com.ralsalia.simplelauncher.EXIT";
    }
}
