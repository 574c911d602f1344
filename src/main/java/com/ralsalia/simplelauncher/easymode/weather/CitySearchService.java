/*
 * Retrofit interface that looks up a city from geoposition query parameters and emits the result
 * as an RxJava Observable.
 */
package com.ralsalia.simplelauncher.easymode.weather;

import com.ralsalia.simplelauncher.easymode.weather.data.city.CityBean;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;
import rx.Observable;

public interface CitySearchService {

    @GET("locations/v1/cities/geoposition/search.json")
    Observable<CityBean> searchCity(@QueryMap Map<String, String> params);
}
