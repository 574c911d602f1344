/*
 * Helpers for contact lookup keys, the system screen showing this app's details, and a test on the
 * SIM's subscriber ID. All methods are static and keep no state.
 */
package com.ralsalia.simplelauncher.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceUtils
{

    public static String extractLookupKey(String urlString)
    {
        String lookupKey = null;
        if (!TextUtils.isEmpty(urlString))
        {
            // lets make sure its a Look up Uri
            int index = urlString.indexOf("#");
            if (index != -1 && index != 0)
            {
                String lookupUri = urlString.substring(0, index);
                String lookupUriPrefix = "content://com.android.contacts/contacts/lookup/";
                lookupKey = lookupUri.substring(lookupUri.indexOf(lookupUriPrefix) + lookupUriPrefix.length(), lookupUri.length());

                //handle case where we have a lookup id - contactid combo,
                // we only need the look up key in that case
                index = lookupKey.indexOf("-");
                if (index != -1)
                    lookupKey = lookupKey.substring(0, index);
            }
        }
        return lookupKey;
    }


    /**
     * Keeps the text before the first '-', so "abc-12" becomes "abc"; input without a dash is
     * returned unchanged, and null or empty input yields null.
     */
    public static String stripDashSuffix(String lookupKey)
    {
        if (!TextUtils.isEmpty(lookupKey))
        {
            int index = lookupKey.indexOf("-");
            if (index != -1)
                lookupKey = lookupKey.substring(0, index);
        } else
            lookupKey = null;
        return lookupKey;
    }

    // Gives us the intent to launch the settings and details screen for the
    // application
    public static Intent createAppDetailsIntent(Context context)
    {
        final Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The two branches cover every SDK level, because FROYO is the level just below
        // GINGERBREAD: newer systems get the settings action with a package URI, and older ones
        // get the InstalledAppDetails activity named by class, with the package passed as an
        // extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
        {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
        return intent;
    }

    public static boolean isChinaMobileSim(Context context)
    {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        String subscriberId = null;
        // The subscriber ID is read only when the telephony service exists and READ_PHONE_STATE is
        // not denied; otherwise it stays null and the method returns false.
        if (telephonyManager != null
                && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_DENIED)
        {
            subscriberId = telephonyManager.getSubscriberId();
        }
        // True only for a non-null subscriber ID beginning with "460".
        return subscriberId != null && subscriberId.startsWith("460");
    }
}
