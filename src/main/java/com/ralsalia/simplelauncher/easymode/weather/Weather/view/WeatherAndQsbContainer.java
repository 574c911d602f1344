/*
 * Hosts the launcher's weather-and-search widget: a FrameLayout that keeps its padding at zero,
 * plus a nested fragment that owns a WeatherWidget and acts as the view for a WeatherPresenter.
 * onCreate registers the fragment with EventBus, builds the widget and presenter, registers four
 * broadcast receivers and then starts the model. The static flags
 * WeatherPresenterImpl.weatherFetched and isUpdatingWeather, shared with the model, gate refreshes
 * so that connectivity, location and resume triggers don't start a refresh while weather is
 * already present or an update is in progress. Results come back as EventBus events and are passed
 * on to the widget.
 */
package com.ralsalia.simplelauncher.easymode.weather.Weather.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.easymode.weather.Weather.WeatherContract;
import com.ralsalia.simplelauncher.easymode.weather.Weather.presenter.WeatherPresenter;
import com.ralsalia.simplelauncher.easymode.weather.controller.WeatherPresenterImpl;
import com.ralsalia.simplelauncher.easymode.weather.data.EBTimeEntry;
import com.ralsalia.simplelauncher.easymode.weather.data.EBWeatherEntry;
import com.ralsalia.simplelauncher.easymode.weather.data.EBWeatherStatusEntry;
import com.ralsalia.simplelauncher.easymode.weather.data.weather.WeatherInfo;
import com.ralsalia.simplelauncher.easymode.weather.util.InputMethodUtils;
import com.ralsalia.simplelauncher.easymode.weather.util.WeatherUtil;
import com.ralsalia.simplelauncher.permissions.PermissionHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WeatherAndQsbContainer extends FrameLayout {
    public WeatherAndQsbContainer(@NonNull Context context) {
        super(context);
    }

    public WeatherAndQsbContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherAndQsbContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WeatherAndQsbContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(0, 0, 0, 0);// Always keep all padding at 0
    }

    public static class WeatherAndQsbFragment extends Fragment
            implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener,
            WeatherContract.WeatherView, WeatherWidget.WidgetActions {
        /**
         * Built in onCreate, so the receivers and onCreateView depend on onCreate having run
         * first.
         */
        WeatherWidget widget;
        /**
         * Set through attach when initWidget builds the WeatherPresenter; set to null in
         * onDestroy.
         */
        WeatherContract.Presenter presenter;
        private BroadcastReceiver networkReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("weatherFragment", "mNetWorkReceiver onReceive: "
                        + WeatherUtil.isNetworkConnected(context)+" sWeatherUpdated :"+
                        WeatherPresenterImpl.weatherFetched + " sWorking: "+WeatherPresenterImpl.isUpdatingWeather);

                // Connectivity broadcasts arrive on every change, so the refresh runs only when
                // connected, no weather has been fetched yet and no update is running.
                if (WeatherUtil.isNetworkConnected(context)
                        && !WeatherPresenterImpl.weatherFetched && !WeatherPresenterImpl.isUpdatingWeather) {
                    widget.forceUpdate = false;
                    presenter.refresh();
                }

            }
        };
        private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Log.d("weatherFragment", "mLocationReceiver onReceive: "
                        + WeatherUtil.isLocationEnabled(getActivity())+" sWeatherUpdated :"+
                        WeatherPresenterImpl.weatherFetched + " sWorking: "+WeatherPresenterImpl.isUpdatingWeather);

                // Same gate as the network receiver, triggered when the location mode changes and
                // location is now enabled.
                if (WeatherUtil.isLocationEnabled(getActivity())
                        && !WeatherPresenterImpl.weatherFetched && !WeatherPresenterImpl.isUpdatingWeather) {
                    widget.forceUpdate = false;
                    presenter.refresh();
                }
            }
        };
        private BroadcastReceiver unitChangedReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                Log.d("weatherFragment", "mUnitChangedReceiver onReceive: ");
                // A unit change refreshes unconditionally and, unlike the network and location
                // paths, sets forceUpdate to true.
                presenter.refresh();
                widget.forceUpdate = true;
            }
        };

        private BroadcastReceiver displayChangedReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                Log.d("weatherFragment", "mDisplayChanged onReceive: ");
                widget.applyDisplay(getActivity());
            }

        };

        private Dialog permissionDialog;
        /**
         * True between onPause and the next onStart or onResume; presenter.refresh reads it
         * through isPaused and defers work while it is set.
         */
        private boolean paused;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Registered before the presenter starts so that any event posted during initialize
            // reaches this fragment.
            EventBus.getDefault().register(this);
            initWidget();

            IntentFilter locationMode = new IntentFilter(
                    LocationManager.MODE_CHANGED_ACTION);

            // All four receivers are registered on the activity and must be unregistered from it
            // in onDestroy.
            getActivity().registerReceiver(locationReceiver, locationMode);

            IntentFilter networkChanged  = new  IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(networkReceiver,networkChanged);

            IntentFilter unitChanged = new  IntentFilter(
                    "ACTION_TEMPERATURE_UNIT_CHANGED");

            getActivity().registerReceiver(unitChangedReceiver,unitChanged);

            IntentFilter displayChanged = new  IntentFilter(
                    "ACTION_WEATHER_DISPLAY_CHANGED");
            getActivity().registerReceiver(displayChangedReceiver,displayChanged);

            // Runs last, because the presenter only exists once initWidget has run.
            presenter.initialize();
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Returns the view the widget built in onCreate, not a newly inflated layout.
            return widget.getView();
        }

        @Override
        public void onStart() {
            super.onStart();
            paused = false;
            presenter.start();
            // True when an earlier refresh was deferred while paused: one second later it is run
            // and the flag cleared. Trace: refresh while paused sets the model's flag, onStart
            // sees it, then the delayed refresh runs with paused false and setUpdating(false)
            // resets the flag.
            if(presenter.needsUpdate()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // onDestroy may have nulled the presenter within that second.
                        if (presenter == null) {
                            return;
                        }

                        presenter.refresh();
                        presenter.setUpdating(false);
                    }
                }, 1000);
            }

        }

        @Override
        public void onResume() {
            super.onResume();
            Log.d("weatherFragment", "onResume: ");
            paused = false;

            // With permission and no weather yet, a refresh starts and the return skips the
            // auto-update check, so two refreshes aren't started. Without permission the gated
            // refresh is skipped and only the auto-update check runs.
            if (PermissionHelper.hasLocationPermissions(getActivity())) {
                dismissPermissionDialog();

                Log.d("weatherFragment", "onResume: sWeatherUpdated:"+WeatherPresenterImpl.weatherFetched
                        +", sWorking:"+WeatherPresenterImpl.isUpdatingWeather);

                if (!WeatherPresenterImpl.weatherFetched && !WeatherPresenterImpl.isUpdatingWeather) {
                    widget.forceUpdate = false;
                    presenter.refresh();
                    return;
                }
            }

            if (presenter.shouldAutoUpdate()) {
                Log.d("weatherFragment", "onResume: do auto update");
                presenter.refresh();
            }

        }

        @Override
        public void onPause() {
            super.onPause();
            Log.d("weatherFragment", "onPause: ");
            paused = true;
        }

        @Override
        public void onStop() {
            super.onStop();
            // Stops only the time ticker; model updates keep their state until cancel in
            // onDestroy.
            presenter.stop();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // cancel must come before release, because release drops the presenter's model
            // reference.
            presenter.cancel();
            presenter.release();
            // Nulling lets the delayed runnable from onStart detect destruction.
            presenter = null;
            dismissPermissionDialog();
            EventBus.getDefault().unregister(this);

            getActivity().unregisterReceiver(networkReceiver);
            getActivity().unregisterReceiver(locationReceiver);
            getActivity().unregisterReceiver(unitChangedReceiver);
            getActivity().unregisterReceiver(displayChangedReceiver);
        }

        /**
         * Initialize widget view and event listener.
         */
        private void initWidget() {
            widget = new WeatherWidget(getActivity(), this);
            widget.setClickListener(this);
            widget.setFocusListener(this);
            widget.setEditorActionListener(this);

            // The constructor links itself back through attach, so its result doesn't need to be
            // kept here.
            new WeatherPresenter(this);
        }

        public void updateTime(String time) {
            widget.updateTime(time);
        }

        public void updateWeather(WeatherInfo info) {
            widget.updateWeather(getActivity(), info);
        }

        public void updateStatus(int status) {
            // Status -1, which checkConditions posts when every check passes, marks an update as
            // running; any other code clears the flag. For example, a missing permission posts 4,
            // which sets isUpdatingWeather to false.
            if (status == -1) {
                WeatherPresenterImpl.isUpdatingWeather = true;
            } else {
                WeatherPresenterImpl.isUpdatingWeather = false;
            }
            widget.updateStatus(status);
        }

        @Override
        public boolean isPaused() {
            return paused;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            Log.d("weatherFragment", "onRequestPermissionsResult: "+requestCode);
            // Only request code 1 is handled; other codes get just the superclass call.
            if (requestCode == 1) {
                // Cleared so that the refresh gates are not blocked by a status left over from the
                // failed attempt.
                WeatherPresenterImpl.isUpdatingWeather = false;

                if (PermissionHelper.hasLocationPermissions(getActivity()) && presenter != null) {
                    paused = false;
                    presenter.refresh();
                } else {
                    // Without permission, the dialog offers to open this app's details screen in
                    // system settings.
                    showPermissionDialog();
                }
            }
        }

        private void showPermissionDialog() {
            Context context = getActivity();
            if (context == null) {
                return;
            }
            final String packageName = context.getPackageName();
            // Built once and reused; the button lambdas read the field, which is assigned before
            // either button can be pressed.
            if(permissionDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.permission_tip_title);
                builder.setNegativeButton(R.string.copy_no, (dialog, which) ->  permissionDialog.dismiss());
                builder.setPositiveButton(R.string.copy_yes, (dialog, which) -> {
                    Uri packageURI = Uri.parse("package:" + packageName);
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                    startActivityForResult(intent, 15 << 20);
                    permissionDialog.dismiss();
                });
                builder.setMessage(R.string.permission_tip);
                builder.setCancelable(true);
                permissionDialog = builder.create();
            }

            // The isShowing check stops repeated permission failures from showing the same dialog
            // twice.
            if(!permissionDialog.isShowing()) {
                permissionDialog.show();
            }
        }

        private void dismissPermissionDialog() {
            // Does nothing if the dialog was never built.
            if(permissionDialog != null) {
                permissionDialog.dismiss();
            }
        }

        @Override
        public boolean checkConditions() {
            // Checks run in order and the first failure wins: no permission 4, location off 3, no
            // network 2, all passed -1. With permission present but location off and no network,
            // the result is 3.
            int status = -1;
            if (!PermissionHelper.hasLocationPermissions(getActivity())) {
                status = 4;
            } else if (!WeatherUtil.isLocationEnabled(getActivity())) {
                status = 3;
                Log.d("weatherFragment", "Can not use location services.");
            } else if (!WeatherUtil.isNetworkConnected(getActivity())) {
                status = 2;
                Log.d("weatherFragment", "Can not connect to network.");
            }
            // The status event comes back through onWeatherStatusChangedEvent to updateStatus, so
            // a passing check also sets isUpdatingWeather to true.
            EventBus.getDefault().post(new EBWeatherStatusEntry(status));

            Log.d("weatherFragment", "allConditionsAreOk: " + (status == -1));
            return status == -1;
        }

        @Override
        public void attach(WeatherContract.Presenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void onClick(View v) {
            // Only a tap on the temperature area triggers a manual refresh.
            if (v.getId() == R.id.layout_temperature) {
                presenter.refresh();
                widget.forceUpdate = true;
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // When the search field gains focus, the keyboard is hidden only if the presenter
                // reports that the global search started.
                if (presenter.startGlobalSearch(getActivity().getComponentName(), true)) {
                    InputMethodUtils.hideSoftInput(getActivity(), v);
                }
            } else {
                // Hide soft input when focus is lost.
                InputMethodUtils.hideSoftInput(getActivity(), v);
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_SEARCH:
                    // Start the search and hide soft input.
                    presenter.search(getActivity().getComponentName());
                    InputMethodUtils.hideSoftInput(getActivity(), v);
                    break;
                default:
                    break;
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            return false;
        }

        /**
         * MAIN thread mode delivers on the UI thread, so the widget is never touched from the
         * poster's thread.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onTimeChangedEvent(EBTimeEntry entry) {
            updateTime(entry.time);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onWeatherChangedEvent(EBWeatherEntry entry){
            updateWeather(entry.weatherInfo);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onWeatherStatusChangedEvent(EBWeatherStatusEntry entry){
            updateStatus(entry.status);
        }

        @Override
        public void setUpdating(boolean value) {
            // Widget-side request forwarded to the presenter; the primitive is boxed into the
            // presenter's Boolean parameter.
            presenter.setUpdating(value);
        }

        @Override
        public void retryLocation() {
            // Without permission a request is made, and its result arrives in
            // onRequestPermissionsResult; with permission the update flag is cleared and a refresh
            // runs at once.
            if (!PermissionHelper.hasLocationPermissions(getActivity())) {
                PermissionHelper.requestLocationPermissions(this);
            } else {
                WeatherPresenterImpl.isUpdatingWeather = false;

                if (presenter != null) {
                    paused = false;
                    presenter.refresh();
                }
            }
        }

        @Override
        public void openLocationSettings() {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // If the location settings screen can't be started, the general settings screen is
            // opened instead; that second start is not guarded.
            try {
                getActivity().startActivity(intent);
            } catch (Exception e){
                intent = new Intent(Settings.ACTION_SETTINGS);
                getActivity().startActivity(intent);
            }
        }

        @Override
        public void openSettings() {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            try {
                getActivity().startActivity(intent);
            } catch (Exception e){
                // A failure to open settings is only printed, and the user stays on the current
                // screen.
                e.printStackTrace();
            }
        }

        @Override
        public String getSearchText() {
            // Read by the presenter when an IME search action starts a web search.
            return widget.getSearchText();
        }
    }
}
