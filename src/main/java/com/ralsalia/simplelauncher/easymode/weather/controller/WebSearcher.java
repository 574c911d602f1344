/*
 * Contract for running a text query through the system global search, or falling back to a browser
 * search.
 */
package com.ralsalia.simplelauncher.easymode.weather.controller;

import android.content.ComponentName;

public interface WebSearcher {

    public boolean startGlobalSearch(ComponentName componentName, String query);

    public void search(ComponentName componentName, String query);
}
