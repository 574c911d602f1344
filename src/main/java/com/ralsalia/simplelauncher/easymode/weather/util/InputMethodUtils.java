/*
 * Hides the on-screen keyboard from the window a given view belongs to, and does nothing when the
 * system returns no input method manager.
 */
package com.ralsalia.simplelauncher.easymode.weather.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethodUtils {

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
