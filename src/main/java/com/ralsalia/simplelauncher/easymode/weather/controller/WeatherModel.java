package com.ralsalia.simplelauncher.easymode.weather.controller;

/**
 * The weather model as the UI presenter sees it: the controller contract plus stopping the
 * updates; its callback is the controller's view.
 */
public interface WeatherModel extends WeatherPresenter {

    void stopUpdate();

    interface Callback extends WeatherPresenter.WeatherView {
    }
}
