/*
 * Static helpers the weather widget calls with a context: yes-or-no checks of screen, network and
 * location state, each treating a missing system service as off, plus the service language code
 * and the date/time text.
 */
package com.ralsalia.simplelauncher.easymode.weather.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device state checks and text helpers for the weather widget.
 */
public class WeatherUtil {

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is true while the screen is on and ready for input.
        return pm != null && pm.isInteractive();
    }

    /**
     * Language code for the weather service from the default locale, e.g. "en-us".
     */
    public static String getLanguage(Context context) {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // The country is appended only when the locale has one, so a bare "de" locale stays "de"
        // while "en_US" gives "en-us".
        if (!locale.getCountry().isEmpty()) {
            language += "-" + locale.getCountry();
        }
        // Lowercasing with the root locale keeps the code independent of the device language's own
        // case rules.
        return language.toLowerCase(Locale.ROOT);
    }

    /**
     * Current time as "time[,am/pm]/weekday/month/day", e.g. "10:30,PM/Mon/Jan/5", or
     * "22:30/Mon/Jan/5" with the 24-hour clock.
     */
    public static String getDateTimeText(Context context) {
        // The user's 24-hour setting picks the pattern; the "a" field adds the locale's am/pm
        // marker after a comma.
        String pattern = DateFormat.is24HourFormat(context) ? "H:mm/EEE/MMM/d" : "h:mm,a/EEE/MMM/d";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as disconnected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isLocationEnabled(Context context) {
        // From Android P the location manager answers directly; older versions read the secure
        // location mode setting, where a missing value counts as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm != null && lm.isLocationEnabled();
        }
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }
}
