/*
 * Reduces Build.MANUFACTURER to a fixed lower-case key and caches it in a static field, so the
 * switch runs once per process. Any name that is not listed becomes "other".
 */
package com.ralsalia.simplelauncher.easymode.compat;

import android.os.Build;

import java.util.Locale;

public class Manufacturer {
    /**
     * Null means the key has not been computed yet; after the first call it is never null again.
     */
    private static String manufacturer = null;
    public static String getManufacturer(){
        if(manufacturer != null) return manufacturer;

        // Locale.ROOT keeps the lower-casing independent of the device language, so "HUAWEI"
        // always becomes "huawei". A value such as "Google" matches no case and is stored as
        // "other".
        switch(Build.MANUFACTURER.toLowerCase(Locale.ROOT)) {
            case "huawei":
                manufacturer = "huawei";
                break;
            case "vivo":
                manufacturer = "vivo";
                break;
            case "oppo":
                manufacturer = "oppo";
                break;
            case "xiaomi":
                manufacturer = "xiaomi";
                break;
            case "oneplus":
                manufacturer = "oneplus";
                break;
            case "tcl":
                manufacturer = "tcl";
                break;
            case "lge":
                manufacturer = "lge";
                break;
            case "samsung":
                manufacturer = "samsung";
                break;
            case "smartisan":
                manufacturer = "smartisan";
                break;
            case "motorola":
                manufacturer = "motorola";
                break;
            case "meizu":
                manufacturer = "meizu";
                break;
            default:
                manufacturer = "other";
                break;
        }
        return manufacturer;
    }
}
