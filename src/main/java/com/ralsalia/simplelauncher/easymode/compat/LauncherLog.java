package com.ralsalia.simplelauncher.easymode.compat;

import android.util.Log;

public class LauncherLog {
    private static boolean enabled = true ;
    private static String tag =  "AcmeHome";

    // The tag is trimmed or padded to a fixed width of 20 characters.
    public static void log(String tag1,String msg){
        if(enabled) {
            StringBuilder s = new StringBuilder();
            if(tag1.length() >= "                    ".length() ){
                String ss = tag1.substring(0,"                    ".length());
                s.append(ss);
            }else{
                s.append(tag1);
                s.append("                    ".substring(0, "                    ".length() - tag1.length()));
            }
            // Every line goes out under the single fixed tag, so the padded tag1 keeps message
            // columns aligned.
            Log.d(tag, s.toString() + ":" + msg);
        }
    }
}
