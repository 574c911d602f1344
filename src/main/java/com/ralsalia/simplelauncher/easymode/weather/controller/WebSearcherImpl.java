/*
 * Runs a search for a query. Unless the isChinaMobileSim check is true, it first tries the system
 * global search activity and falls back to a web search URL. When that check is true it goes
 * straight to a different web search URL. URLs are opened in whatever app handles ACTION_VIEW, and
 * any failure is caught and printed.
 */
package com.ralsalia.simplelauncher.easymode.weather.controller;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralsalia.simplelauncher.SimpleLauncherApplication;
import com.ralsalia.simplelauncher.permissions.DeviceUtils;

public class WebSearcherImpl implements WebSearcher {

    private Context context;

    public WebSearcherImpl() {
        // Uses the application context, so search and activity launches do not tie up any
        // Activity.
        context = SimpleLauncherApplication.getInstance();
    }

    /**
     * Returns false when the isChinaMobileSim check is true or no global search activity exists.
     * Otherwise it starts a global search for the query, with the query text not preselected and
     * no extra app data, and returns true.
     */
    @Override
    public boolean startGlobalSearch(ComponentName componentName, String query) {
        if (DeviceUtils.isChinaMobileSim(context)) {
            return false;
        } else {
            SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null && searchManager.getGlobalSearchActivity() != null) {
                searchManager.startSearch(query, false, componentName, null, true);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void search(ComponentName componentName, String query) {
        try {
            Uri uri;
            Intent in = new Intent();
            if (!DeviceUtils.isChinaMobileSim(context)) {
                if (startGlobalSearch(componentName, query)) {
                    return;
                } else {
                    // Uri.encode percent-escapes the query, so "a b" is sent as "a%20b".
                    uri = Uri.parse("https://www.google.com/search?q=" + Uri.encode(query));
                }
            } else {
                uri = Uri.parse("http://www.baidu.com/s?wd=" + Uri.encode(query));
            }
            in.setAction(Intent.ACTION_VIEW);
            // NEW_TASK is required because startActivity is called on an application context
            // rather than an Activity.
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.setData(uri);
            context.startActivity(in);
        } catch (Exception e) {
            // A failure to launch, such as no app handling the URL, is only printed and nothing is
            // reported to the caller.
            e.printStackTrace();
        }
    }
}
