/*
 * Builds Retrofit proxies for the current-conditions and city-search endpoints, with one OkHttp
 * client (20-second connect and read timeouts), one Gson converter and one RxJava call adapter
 * shared by both. getInstance creates the OkHttp client once. Each service getter then builds its
 * proxy on first use and caches it in a static field until setBaseUrl clears it.
 */
package com.ralsalia.simplelauncher.easymode.weather;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Its private constructor is the only place that sets the static httpClient that both service
     * builders hand to Retrofit.
     */
    private static ApiClient instance;
    private static CurrentConditionsService weatherService;
    private static CitySearchService cityService;
    private static OkHttpClient httpClient;
    private static GsonConverterFactory gsonFactory = GsonConverterFactory.create();
    private static RxJavaCallAdapterFactory rxFactory = RxJavaCallAdapterFactory.create();
    /**
     * Read only when a service is built, so a new value takes effect through the rebuild that
     * setBaseUrl forces.
     */
    private static String baseUrl = "https://api.accuweather.com/";

    /**
     * Points both services at another weather server (the base URL ends in "/"); they are built
     * again on their next use.
     */
    public static void setBaseUrl(String url) {
        baseUrl = url;
        weatherService = null;
        cityService = null;
    }

    private ApiClient() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                // The second check, inside the lock, stops two threads that both saw null from
                // each building a client.
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    public CurrentConditionsService getWeatherService() {
        // Cached until setBaseUrl clears it; the next call then builds a new proxy against the new
        // base URL.
        if (weatherService == null) {
            weatherService = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(httpClient)
                    .addConverterFactory(gsonFactory)
                    .addCallAdapterFactory(rxFactory)
                    .build()
                    .create(CurrentConditionsService.class);
        }
        return weatherService;
    }

    public CitySearchService getCityService() {
        if (cityService == null) {
            cityService = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(httpClient)
                    .addConverterFactory(gsonFactory)
                    .addCallAdapterFactory(rxFactory)
                    .build()
                    .create(CitySearchService.class);
        }
        return cityService;
    }
}
