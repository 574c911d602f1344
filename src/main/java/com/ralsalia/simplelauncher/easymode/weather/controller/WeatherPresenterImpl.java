/*
 * Runs the weather refresh: a location cycle from LocationUpdater leads to a city lookup by
 * coordinates, then to a current-conditions request for that city's key. The result is built into
 * a WeatherInfo and handed to the view if it is present and not paused. The time of each fetch is
 * stored so shouldRefreshWeather can space refreshes two hours apart. setView must be called
 * before any refresh, because viewRef is read without a null check. Both HTTP chains run and
 * complete on RxJava io threads.
 */
package com.ralsalia.simplelauncher.easymode.weather.controller;

import rx.Subscriber;
import rx.schedulers.Schedulers;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.ralsalia.simplelauncher.SimpleLauncherApplication;
import com.ralsalia.simplelauncher.easymode.weather.ApiClient;
import com.ralsalia.simplelauncher.easymode.weather.data.city.CityBean;
import com.ralsalia.simplelauncher.easymode.weather.data.weather.WeatherBean;
import com.ralsalia.simplelauncher.easymode.weather.data.weather.WeatherInfo;
import com.ralsalia.simplelauncher.easymode.weather.util.WeatherUtil;
import com.ralsalia.simplelauncher.permissions.AppPreferences;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class WeatherPresenterImpl implements WeatherModel, Observer {

    private static final String TAG = "WeatherMode";

    /**
     * Static, so they are shared by every instance and read by LocationUpdater's listeners.
     * isUpdatingWeather stays true from the start of a cycle until the weather is delivered or
     * either request fails.
     */
    public static boolean isUpdatingWeather;
    public static boolean weatherFetched;
    /**
     * A weak reference, so the presenter does not keep the view alive. Each use re-reads get(),
     * since the view can be collected at any time.
     */
    private WeakReference<WeatherView> viewRef;
    /**
     * Written by onNext on an io thread and read in the matching onCompleted. Neither is cleared
     * between cycles.
     */
    private CityBean cityBean;
    private WeatherBean weatherBean;
    private boolean paused = false;
    private LocationUpdater locationUpdater = null;
    private Context context = SimpleLauncherApplication.getInstance();

    @Override
    public void startUpdate() {
        Log.d(TAG, "startUpdatingWeatherProcess: ");
        refreshWeather();
    }

    @Override
    public void refreshWeather() {
        // With no view nothing happens. A paused view only records paused = true and starts no
        // cycle.
        if (viewRef.get() == null) return;
        if (viewRef.get().isPaused()) {
            paused = true;
            Log.d(TAG, "updateWeatherInfo: activity is paused.");
            return;
        }

        updateWeather(true);
    }

    /**
     * With onlyWhenVisible true, the cycle starts only while the view is visible. With false, it
     * always starts.
     */
    public void updateWeather(boolean onlyWhenVisible) {
        if (viewRef.get() == null) return;
        // Cleared even when the visibility check below starts no cycle.
        weatherFetched = false;
        if (locationUpdater == null) {
            // Created on first use and reused afterwards, so its stored fixes and flags carry
            // across cycles.
            locationUpdater = new LocationUpdater(context, this);
        }
        if (onlyWhenVisible && viewRef.get().isVisible()) {
            isUpdatingWeather = true;
            locationUpdater.refreshLocation();
        } else if (!onlyWhenVisible) {
            isUpdatingWeather = true;
            locationUpdater.refreshLocation();
        }
    }

    /**
     * Looks up the city for a coordinate pair; success chains into fetchCurrentWeather with the
     * same language.
     */
    public void fetchCityByLocation(double latitude, double longitude) {
        final String language = WeatherUtil.getLanguage(context);
        Log.d(TAG, "getLanguage: " + language);
        Map<String, String> params = new HashMap<>();
        params.put("apikey", "YOUR_ACCUWEATHER_API_KEY");
        // The query is "latitude,longitude", for example 51.5 and -0.12 give "51.5,-0.12".
        params.put("q", latitude + "," + longitude);
        params.put("language", language);
        ApiClient.getInstance().getCityService().searchCity(params)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<CityBean>() {
                    @Override
                    public void onCompleted() {
                        // Continues only if some city has been stored. That may be one from an
                        // earlier call, since the field is never reset.
                        if (null != cityBean) {
                            Log.d(TAG, "updateAutoLocationCityOnly success.");
                            fetchCurrentWeather(cityBean, language);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // A failed lookup ends the cycle with weatherFetched still false, so an
                        // enabled provider can restart it.
                        isUpdatingWeather = false;
                        Log.e(TAG, "updateAutoLocationCityOnly onError: " + throwable.getLocalizedMessage());
                    }

                    @Override
                    public void onNext(CityBean cityBean) {
                        setCity(cityBean);
                    }

                    public void setCity(CityBean cityBean) {
                        WeatherPresenterImpl.this.cityBean = cityBean;
                    }
                });
    }

    public void fetchCurrentWeather(CityBean city, String localeLanguage) {
        Log.d(TAG, "requestCurrentWeather");
        Map<String, String> params = new HashMap<>();
        params.put("apikey", "YOUR_ACCUWEATHER_API_KEY");
        params.put("language", localeLanguage);
        params.put("details", "false");

        // Conditions are requested by the city key returned from the lookup.
        ApiClient.getInstance().getWeatherService().getCurrentConditions(city.getKey(), params)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<List<WeatherBean>>() {
                    @Override
                    public void onCompleted() {
                        WeatherInfo weatherInfo = new WeatherInfo();
                        String cityName;
                        // The name falls back from the city's localized name, to the first
                        // supplemental admin area's name, to the administrative area's name.
                        if (!TextUtils.isEmpty(city.getLocalizedName())) {
                            cityName = city.getLocalizedName();
                        } else if (city.getSupplementalAdminAreas() != null && city.getSupplementalAdminAreas().size() > 0 && !TextUtils.isEmpty(city.getSupplementalAdminAreas().get(0).getLocalizedName())) {
                            cityName = city.getSupplementalAdminAreas().get(0).getLocalizedName();
                        } else {
                            cityName = city.getAdministrativeArea().getLocalizedName();
                        }
                        long tempC = Math.round(weatherBean.getTemperature().getMetric().getValue());
                        // Fahrenheit is computed from the unrounded Celsius value. For example,
                        // 21.4 °C gives 21 and 21.4 × 9 / 5 + 32 = 70.52, which rounds to 71.
                        long tempF = Math.round(weatherBean.getTemperature().getMetric().getValue() * 9 / 5 + 32);
                        weatherInfo.setTemperatureC(tempC + "");
                        weatherInfo.setTemperatureF(tempF + "");
                        weatherInfo.setWeatherText(weatherBean.getWeatherText());
                        weatherInfo.setWeatherIcon(weatherBean.getWeatherIcon());
                        weatherInfo.setCityName(cityName);

                        // The result reaches only a live, unpaused view, and on an io thread. The
                        // update time is stored in both cases, so a paused view also waits two
                        // hours.
                        if (viewRef.get() == null || viewRef.get().isPaused()) {
                            setPaused(true);
                        } else {
                            setPaused(false);
                            viewRef.get().onWeatherUpdated(weatherInfo);
                        }
                        AppPreferences.setWeatherLastUpdateTime(context, System.currentTimeMillis());
                        weatherFetched = true;
                        isUpdatingWeather = false;
                        Log.d(TAG, "requestCurrentWeather success. --> " + weatherInfo.toString());
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        isUpdatingWeather = false;
                        Log.e(TAG, "updateAutoLocationCityOnly onError: " + throwable.getLocalizedMessage());
                    }

                    @Override
                    public void onNext(List<WeatherBean> weatherBeans) {
                        setWeather(weatherBeans);
                    }

                    public void setWeather(List<WeatherBean> weatherBeans) {
                        // Only the first element of the response list is used.
                        WeatherPresenterImpl.this.weatherBean = weatherBeans.get(0);
                    }
                });
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Stops the location cycle. Requests already sent still complete.
     */
    @Override
    public void stopUpdate() {
        if (locationUpdater != null) {
            locationUpdater.stopLocationUpdates();
        }
    }

    @Override
    public void release() {

    }

    @Override
    public String getDateTimeText() {
        return WeatherUtil.getDateTimeText(context);
    }

    @Override
    public void setView(WeatherView view) {
        this.viewRef = new WeakReference<>(view);
    }

    /**
     * Only success acts. The lookup runs on a new thread, so the listener that called this returns
     * at once.
     */
    @Override
    public void onLocationReady(boolean success) {
        if (success) {
            Thread thread = new Thread("WeatherMode-update") {
                @Override
                public void run() {
                    Location location = locationUpdater.getBestLocation();
                    Log.d(TAG, "isUpdateLocationSuccess location is null? " + (location == null));
                    if (location != null) {
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        fetchCityByLocation(latitude, longitude);
                    } else {
                        Log.e(TAG, "Location is null!");
                    }
                }
            };
            thread.start();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Forwards observed data, which must be a WeatherInfo, to the view when one is present.
        if (viewRef.get() != null) {
            WeatherInfo weatherInfo = (WeatherInfo) data;
            viewRef.get().onWeatherUpdated(weatherInfo);
        }
    }

    @Override
    public boolean shouldRefreshWeather() {
        // weather display mode 2 never refreshes
        if (2 == AppPreferences.getWeatherDisplay(context)) {
            return false;
        }
        long systemTime = System.currentTimeMillis();
        long weatherUpdateTime = AppPreferences.getWeatherLastUpdateTime(context);
        // refresh once two hours have passed
        if (systemTime - weatherUpdateTime >= 7200000L) {
            return true;
        } else {
            return false;
        }
    }
}
