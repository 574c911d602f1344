/*
 * Holds weather already shaped for display, filled through setters and read back through getters
 * with no conversion between them. Both temperatures are kept as text, so any rounding or unit
 * sign is whatever the caller put in.
 */
package com.ralsalia.simplelauncher.easymode.weather.data.weather;

/**
 * Weather ready for display: temperatures in both units, condition text and icon number, city.
 */
public class WeatherInfo {
    private String temperatureC;
    private String temperatureF;
    private String weatherText;
    /**
     * An int field, so an info never given an icon reads 0 rather than null.
     */
    private int weatherIcon;
    private String cityName;

    public String getTemperatureC() {
        return temperatureC;
    }

    public void setTemperatureC(String temperatureC) {
        this.temperatureC = temperatureC;
    }

    public String getTemperatureF() {
        return temperatureF;
    }

    public void setTemperatureF(String temperatureF) {
        this.temperatureF = temperatureF;
    }

    public String getWeatherText() {
        return weatherText;
    }

    public void setWeatherText(String weatherText) {
        this.weatherText = weatherText;
    }

    public int getWeatherIcon() {
        return weatherIcon;
    }

    public void setWeatherIcon(int weatherIcon) {
        this.weatherIcon = weatherIcon;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    @Override
    public String toString() {
        // Null text fields print as "null", e.g. WeatherInfo{temperatureC=null, ...} before the
        // setters have run.
        return "WeatherInfo{temperatureC=" + temperatureC + ", temperatureF=" + temperatureF
                + ", weatherText=" + weatherText + ", weatherIcon=" + weatherIcon
                + ", cityName=" + cityName + "}";
    }
}
