/*
 * Chooses one strategy object per process that sends the user to a system screen where the default
 * home app can be picked. getInstance maps the manufacturer key from Manufacturer to
 * DefaultLauncherCompat or one of its subclasses and keeps it in a static field. Each base-class
 * helper fires one intent and reports whether startActivity ran without throwing.
 * openDefaultLauncherSettings chains these helpers as fallbacks, and the subclasses reorder or
 * replace the steps.
 */
package com.ralsalia.simplelauncher.easymode.compat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

// Picks a per-manufacturer way of letting the user choose the default home app.
public class DefaultLauncherCompatFactory {

    /**
     * Built on the first getInstance call and returned unchanged on every later call, so the
     * manufacturer is matched only once.
     */
    private static DefaultLauncherCompat instance;


    public static DefaultLauncherCompat getInstance() {

        if (instance == null) {

            // Keys come from Manufacturer, and "smartisan" and "motorola" have no case here, so
            // they reach default: a device reporting "Motorola" gets the plain
            // DefaultLauncherCompat. The "lge", "oneplus" and "oppo" keys also get the base class
            // and differ only in what is logged.
            switch (Manufacturer.getManufacturer()) {

                case "huawei":
                    LauncherLog.log("DefaultLauncherCompatFactory", "HUAWEI");
                    instance = new HuaweiDefaultLauncherCompat();
                    break;
                case "xiaomi":
                    LauncherLog.log("DefaultLauncherCompatFactory", "XIAOMI");
                    instance = new XiaomiDefaultLauncherCompat();
                    break;
                case "lge":
                    instance = new DefaultLauncherCompat();
                    break;
                case "oneplus":
                    instance = new DefaultLauncherCompat();
                    break;
                case "samsung":
                    LauncherLog.log("DefaultLauncherCompatFactory", "SAMSUNG");
                    instance = new SamsungDefaultLauncherCompat();
                    break;
                case "tcl":
                    LauncherLog.log("DefaultLauncherCompatFactory", "ACME");
                    instance = new OwnBrandDefaultLauncherCompat();
                    break;
                case "meizu":
                    LauncherLog.log("DefaultLauncherCompatFactory", "MEIZU");
                    instance = new MeizuDefaultLauncherCompat();
                    break;
                case "oppo":
                    LauncherLog.log("DefaultLauncherCompatFactory", "OPPO");
                    instance = new DefaultLauncherCompat();
                    break;
                case "vivo":
                    LauncherLog.log("DefaultLauncherCompatFactory", "VIVO");
                    instance = new VivoDefaultLauncherCompat();
                    break;
                case "other":
                default:
                    instance = new DefaultLauncherCompat();
                    break;
            }
        }

        return instance;
    }


    /**
     * Generic strategy and base class for the manufacturer subclasses. A helper returns true only
     * when startActivity did not throw, which means the screen was launched, not that the user
     * changed the default.
     */
    public static class DefaultLauncherCompat {
        /**
         * Tries the default-apps settings page, then the system chooser for HOME intents, then the
         * general application settings list. Each later step runs only if the earlier one returned
         * false, and the last result is discarded.
         */
        public void openDefaultLauncherSettings(Activity activity) {
            boolean result = gotoDefaultAppSettings(activity);
            if (!result) {
                result = showSelectedHomeDialog(activity.getApplicationContext());
                if (!result) gotoAppSettingInterface(activity.getApplicationContext());
            }

        }

        public boolean gotoDefaultAppSettings(Activity activity) {
            // ACTION_MANAGE_DEFAULT_APPS_SETTINGS exists from API 24, so older devices get false
            // at once and move on to the next step.
            if (SdkLevel.atLeastApi24) {
                if (debug) LauncherLog.log("DefaultLauncherCompatFactory", "gotoDefaultAppInterface()");
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                    // The activity is started from the application context, which Android allows
                    // only with FLAG_ACTIVITY_NEW_TASK; the other helpers pair the two in the same
                    // way.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.getApplicationContext().startActivity(intent);
                } catch (Exception unused) {
                    return false;
                }
                return true;
            }
            return false;
        }

        public boolean gotoAppSettingInterface(Context context) {
            if (debug) LauncherLog.log("DefaultLauncherCompatFactory", "gotoAppSettingInterface()");
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception unused) {
                return false;
            }
            return true;
        }

        public boolean showSelectedHomeDialog(Context context) {
            if (debug) LauncherLog.log("DefaultLauncherCompatFactory", "showSelectedHomeDialog()");
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // Pins the intent to the framework resolver activity, so a chooser listing the
                // home apps appears instead of the current home app being launched.
                intent.setComponent(new ComponentName("android", "com.android.internal.app.ResolverActivity"));
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception unused) {
                return false;
            }

            return true;
        }

        public boolean  gotoLauncherDetailInterface(Context context) {
            if (debug) LauncherLog.log("DefaultLauncherCompatFactory", "LauncherDetailInterface()");
            try {
                // For a package name p the URI is "package:p", which the details screen uses to
                // pick the app to show.
                Uri packageURI = Uri.parse("package:" + context.getPackageName());
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageURI);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception unused) {
                return false;
            }
            return true;
        }

        /**
         * Static and false unless set elsewhere, so the per-step logging in this class and its
         * subclasses is off by default; a single assignment switches it for every strategy.
         */
        public static boolean debug;
    }
}
