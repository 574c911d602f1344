package com.ralsalia.simplelauncher.easymode.weather.data;

/**
 * EventBus event carrying the date/time text built by WeatherUtil.getDateTimeText.
 */
public class EBTimeEntry {
    public String time;

    public EBTimeEntry(String time) {
        this.time = time;
    }
}
