/*
 * Small system helpers: reading a theme colour attribute, reading a system property through
 * reflection, and a cached test of the product brand.
 */
package com.ralsalia.simplelauncher.permissions;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class SystemUtils{
    private static Boolean cachedFlag;
    private static String cachedBrandA;
    private static String cachedBrandB;
    private static Boolean cachedTclBrand;

    public static int getThemeColor(Context context, int attrId){
        // Resolves one attribute against the context's theme; 0 is returned when it does not
        // resolve, and the TypedArray must be recycled after use.
        TypedArray ta = context.obtainStyledAttributes(new int[]{attrId});
        int color = ta.getColor(0,0);
        ta.recycle();
        return color;
    }

    public static String getSystemProperty(String propName, String defaultValue){
        try {
            // SystemProperties is not public API, so its get(String) is called through reflection;
            // any failure, or an empty value, returns defaultValue.
            Class<?> systemPropertiesClz = Class.forName("android.os.SystemProperties");
            Method get = systemPropertiesClz.getDeclaredMethod("get", new Class[]{String.class});
            String value=(String)get.invoke(null, new Object[]{propName});
            if(!TextUtils.isEmpty(value)) return value;
        } catch (Exception e) {}
        return defaultValue;
    }

    public static boolean isTclBrand(){
        // Computed once and cached; a missing property falls back to "alcatel", which gives false.
        // Without synchronization, two racing threads may each compute the same result.
        if(cachedTclBrand==null){
            cachedTclBrand = "tcl".equalsIgnoreCase(getSystemProperty("ro.product.brand","alcatel"));
        }
        return cachedTclBrand;
    }
}
