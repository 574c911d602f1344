/*
 * One set of current conditions: condition text, icon number, and a temperature value nested two
 * levels down under Temperature and then Metric.
 */
package com.ralsalia.simplelauncher.easymode.weather.data.weather;

/**
 * One entry of the current conditions answer; fields are named as the JSON keys.
 */
public class WeatherBean {
    private String WeatherText;
    private int WeatherIcon;
    /**
     * Temperature or its Metric is null when absent, so reading the value means checking both
     * links of the chain.
     */
    private TemperatureBean Temperature;

    public String getWeatherText() {
        return WeatherText;
    }

    public int getWeatherIcon() {
        return WeatherIcon;
    }

    public TemperatureBean getTemperature() {
        return Temperature;
    }

    public static class TemperatureBean {
        private MetricBean Metric;

        public MetricBean getMetric() {
            return Metric;
        }
    }

    public static class MetricBean {
        private double Value;

        public double getValue() {
            return Value;
        }
    }
}
