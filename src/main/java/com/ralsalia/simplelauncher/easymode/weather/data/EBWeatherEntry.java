package com.ralsalia.simplelauncher.easymode.weather.data;

import com.ralsalia.simplelauncher.easymode.weather.data.weather.WeatherInfo;

/**
 * EventBus event carrying freshly fetched weather to the widget.
 */
public class EBWeatherEntry {
    public WeatherInfo weatherInfo;

    public EBWeatherEntry(WeatherInfo weatherInfo) {
        this.weatherInfo = weatherInfo;
    }
}
