/*
 * Defines both halves of the weather screen's presenter/view pair. The Presenter, started through
 * Startable, is driven by the view's lifecycle and user actions. The WeatherView gets its
 * presenter through attach and reports its search text, paused state and whether weather can be
 * fetched.
 */
package com.ralsalia.simplelauncher.easymode.weather.Weather;

import android.content.ComponentName;

import com.ralsalia.simplelauncher.easymode.weather.Attachable;
import com.ralsalia.simplelauncher.easymode.weather.Startable;

public interface WeatherContract {

    interface Presenter extends Startable {

        void initialize();

        void stop();

        void release();

        void cancel();

        void refresh();

        void setUpdating(Boolean value);

        boolean needsUpdate();

        boolean shouldAutoUpdate();

        void search(ComponentName componentName);

        boolean startGlobalSearch(ComponentName componentName, boolean ok);
    }

    interface WeatherView extends Attachable<Presenter> {

        String getSearchText();

        boolean isPaused();

        boolean checkConditions();
    }
}
