/*
 * Holds a lazily created shared instance and a static showGuidePage flag that refresh recomputes
 * and logs.
 */
package com.ralsalia.simplelauncher.custom;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.ralsalia.simplelauncher.R;

public class GuidePageConfig {

    private Context context;
    private Resources resources;
    private static GuidePageConfig instance;
    /**
     * This field is static, so every instance and caller sees the same value; it stays true until
     * refresh sets it.
     */
    public static boolean showGuidePage = true;

    public GuidePageConfig(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    /**
     * Not synchronized; the first caller's context is kept and later contexts are ignored.
     */
    public static GuidePageConfig getInstance(Context context) {
        if (instance == null) {
            instance = new GuidePageConfig(context);
        }
        return instance;
    }

    public void refresh() {
        // Always true in this build, so the guide page is always shown.
        if ("googleplay".equals("googleplay")) {
            showGuidePage = true;
        } else {
            showGuidePage = resources.getBoolean(R.bool.def_simpleLauncher_show_guide_page);
        }
        Log.d("CustomUtil", "def_simpleLauncher_show_guide_page: " + showGuidePage);
    }
}
