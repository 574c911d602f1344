package com.ralsalia.simplelauncher.easymode.weather.data;

/**
 * EventBus event carrying the widget status: -1 all OK, 2 no network, 3 location off, 4 no
 * permission.
 */
public class EBWeatherStatusEntry {
    public int status;

    public EBWeatherStatusEntry(int status) {
        this.status = status;
    }
}
