/*
 * Retrofit interface that fetches current weather conditions for a location key and emits them as
 * an RxJava Observable list.
 */
package com.ralsalia.simplelauncher.easymode.weather;

import com.ralsalia.simplelauncher.easymode.weather.data.weather.WeatherBean;

import java.util.List;
import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import rx.Observable;

public interface CurrentConditionsService {

    /**
     * The key replaces {locationKey}, so key "123" requests currentconditions/v1/123.json under
     * the base URL; each params entry becomes a query parameter.
     */
    @GET("currentconditions/v1/{locationKey}.json")
    Observable<List<WeatherBean>> getCurrentConditions(@Path("locationKey") String key, @QueryMap
            Map<String, String> params);
}
