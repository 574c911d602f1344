/*
 * Presenter that connects the weather fragment with a weather model and a web searcher. The
 * constructor links both directions by calling view.attach(this) and model.setView(this). Time
 * text and weather results go out as EventBus events instead of direct view calls. A refresh
 * requested while the view is paused only sets the model's paused flag, which needsUpdate reports
 * later. start runs a self-reposting one-second ticker on a main-thread Handler, stop ends it, and
 * release unlinks view and model.
 */
package com.ralsalia.simplelauncher.easymode.weather.Weather.presenter;

import android.content.ComponentName;
import android.os.Handler;
import android.util.Log;

import com.ralsalia.simplelauncher.easymode.weather.Weather.WeatherContract;
import com.ralsalia.simplelauncher.easymode.weather.controller.WeatherModel;
import com.ralsalia.simplelauncher.easymode.weather.controller.WebSearcher;
import com.ralsalia.simplelauncher.easymode.weather.controller.WebSearcherImpl;
import com.ralsalia.simplelauncher.easymode.weather.controller.WeatherPresenterImpl;
import com.ralsalia.simplelauncher.easymode.weather.data.EBTimeEntry;
import com.ralsalia.simplelauncher.easymode.weather.data.EBWeatherEntry;
import com.ralsalia.simplelauncher.easymode.weather.data.weather.WeatherInfo;

import org.greenrobot.eventbus.EventBus;

public class WeatherPresenter implements WeatherContract.Presenter, WeatherModel.Callback {
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the presenter,
     * which is where the ticker runs.
     */
    private Handler handler = new Handler();
    private Runnable timeUpdater;
    private WebSearcher webSearcher;
    private WeatherContract.WeatherView view;
    private WeatherModel model;
    /**
     * Last time text posted; a tick whose text equals it posts nothing, so a text that changes
     * once a minute yields one event in sixty ticks.
     */
    private String lastTime;

    public WeatherPresenter(WeatherContract.WeatherView view) {
        this.view =view;
        this.webSearcher = new WebSearcherImpl();
        this.model =new WeatherPresenterImpl();
        view.attach(this);
        model.setView(this);
    }

    @Override
    public boolean startGlobalSearch(ComponentName componentName, boolean ok) {
        return webSearcher.startGlobalSearch(componentName, null);
    }

    @Override
    public void search(ComponentName componentName) {
        webSearcher.search(componentName, view.getSearchText());
    }

    /**
     * Removing first keeps at most one ticker chain queued even if this runs again; start removes
     * the earlier runnable itself before replacing it. A delay of 0 posts the first tick on the
     * next loop pass.
     */
    public void scheduleTimeUpdates() {
        handler.removeCallbacks(timeUpdater);
        handler.postDelayed(timeUpdater, 0);
    }

    @Override
    public void stop() {
        handler.removeCallbacks(timeUpdater);
    }

    @Override
    public void refresh() {
        // A refresh while the view is paused is not run; the model's paused flag records it so the
        // view can run it later through needsUpdate.
        if(!view.isPaused()) {
            model.refreshWeather();
        } else {
            model.setPaused(true);
        }
    }

    @Override
    public boolean needsUpdate() {
        // True after a refresh was deferred by the paused branch of refresh, until
        // setUpdating(false) clears it.
        return model.isPaused();
    }

    @Override
    public void setUpdating(Boolean value) {
        model.setPaused(value);
    }

    @Override
    public void initialize() {
        // initialize and cancel start and stop the model's weather updates, separately from the
        // time ticker.
        model.startUpdate();
    }

    @Override
    public void cancel() {
        model.stopUpdate();
    }

    @Override
    public void start() {
        handler.removeCallbacks(timeUpdater);
        // Posts the current time once a second whenever it changes.
        timeUpdater = new Runnable() {
            @Override
            public void run() {
                // A null time text skips the post.
                String time = model.getDateTimeText();
                if (time != null && !time.equals(lastTime)) {
                    lastTime = time;
                    Log.d("WeatherPresenter", "time: " +time);
                    EventBus.getDefault().post(new EBTimeEntry(time));
                }
                // Reposting on every tick, whether or not anything was posted, keeps the chain
                // alive until stop removes the queued runnable.
                handler.postDelayed(this, 1000);
            }
        };
        scheduleTimeUpdates();
    }

    @Override
    public void onWeatherUpdated(WeatherInfo weatherInfo) {
        // Model callback; the event reaches subscribers such as the fragment, which handle it on
        // the main thread.
        EventBus.getDefault().post(new EBWeatherEntry(weatherInfo));
    }

    @Override
    public boolean isVisible() {
        // checkConditions also posts a status event as a side effect, so each query updates the
        // widget's status display.
        return view.checkConditions();
    }

    @Override
    public boolean isPaused() {
        return view.isPaused();
    }

    @Override
    public boolean shouldAutoUpdate() {
        // Delegated to the model's own rule for whether the weather is due for a refresh.
        return model.shouldRefreshWeather();
    }

    @Override
    public void release() {
        // After release both model and view are null, so the presenter must not be called again.
        if(model != null) {
            model.setView(null);
            model = null;
        }
        this.view = null;
    }
}
