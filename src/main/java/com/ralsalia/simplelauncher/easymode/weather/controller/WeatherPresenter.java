/*
 * Contract between the weather view and its presenter; extending LocationCallback lets the
 * presenter receive fix notifications directly from LocationUpdater.
 */
package com.ralsalia.simplelauncher.easymode.weather.controller;

import com.ralsalia.simplelauncher.easymode.weather.data.weather.WeatherInfo;

public interface WeatherPresenter extends LocationUpdater.LocationCallback{
    void startUpdate();
    void refreshWeather();
    boolean isPaused();
    void setPaused(boolean paused);
    void release();
    String getDateTimeText();
    void setView(WeatherView view);
    boolean shouldRefreshWeather();
    /**
     * Implemented by the view; the presenter checks isPaused and isVisible before starting a cycle
     * or delivering results.
     */
    interface WeatherView{
        void onWeatherUpdated(WeatherInfo weatherInfo);
        boolean isPaused();
        boolean isVisible();
    }
}
