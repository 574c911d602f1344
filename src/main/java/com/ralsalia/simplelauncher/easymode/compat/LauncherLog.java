package com.ralsalia.simplelauncher.easymode.compat;

import android.util.Log;

public class LauncherLog {
    private static boolean enabled = true ;
    private static String tag =  "AcmeHome";

    // The tag is trimmed or padded to a fixed width of 20 characters.
    public static void log(String callerTag,String msg){
        if(enabled) {
            StringBuilder paddedTag = new StringBuilder();
            if(callerTag.length() >= "                    ".length() ){
                String trimmedTag = callerTag.substring(0,"                    ".length());
                paddedTag.append(trimmedTag);
            }else{
                paddedTag.append(callerTag);
                paddedTag.append("                    ".substring(0, "                    ".length() - callerTag.length()));
            }
            // Every line goes out under the single fixed tag, so the padded callerTag keeps message
            // columns aligned.
            Log.d(tag, paddedTag.toString() + ":" + msg);
        }
    }
}
