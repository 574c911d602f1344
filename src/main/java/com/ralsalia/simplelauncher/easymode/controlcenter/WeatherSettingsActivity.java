/*
 * Settings screen for a temperature unit and a weather display mode, with a date and time preview.
 * Unit choices store 1 for Celsius or 2 for Fahrenheit, update both preview unit labels and
 * broadcast ACTION_TEMPERATURE_UNIT_CHANGED. Display choices store 1, 2 or 3 through
 * setWeatherDisplay, which logs, updates the radios, saves and broadcasts
 * ACTION_WEATHER_DISPLAY_CHANGED. Each display option can be picked from its radio button or from
 * the layout around it, and showDateTime splits text from WeatherUtil into the preview views.
 */
package com.ralsalia.simplelauncher.easymode.controlcenter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.easymode.weather.util.WeatherUtil;
import com.ralsalia.simplelauncher.permissions.AppPreferences;
import com.ralsalia.simplelauncher.permissions.DarkModeUtils;
import com.ralsalia.simplelauncher.permissions.StatsLogger;
import com.ralsalia.simplelauncher.permissions.SystemUtils;

import java.util.Locale;

public class WeatherSettingsActivity extends Activity
        implements View.OnClickListener
{
    private static final String TAG = "WeatherSettings";

    /**
     * Holds the Celsius and Fahrenheit choices; its checked id decides the stored unit.
     */
    RadioGroup unitGroup;
    private RadioButton weatherTimeRadio;
    private RadioButton timeRadio;
    private RadioButton weatherRadio;
    private TextView timeUnitText;
    private TextView unitText;

    /**
     * Paired preview views: each weatherTime view and its time counterpart get identical text from
     * showDateTime.
     */
    private TextView weatherTimeUnion;
    private TextView timeUnion;
    private TextView weatherTimeTime;
    private TextView timeTime;
    private TextView weatherTimeDate;
    private TextView timeDate;

    /**
     * Captured in onCreate from the configuration and read by showDateTime to pick the date
     * format.
     */
    private Locale locale;

    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(SystemUtils.isTclBrand() ? R.style.AnimationTheme : R.style.AlcatelAnimationTheme);
        // Must come before setContentView; the platform rejects window features once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Resources res = getResources();

        // Light mode adds the light-bar flags to the existing bits so bar icons turn dark; dark
        // mode leaves them unchanged.
        int flag = getWindow().getDecorView().getSystemUiVisibility();
        if (!DarkModeUtils.isDarkMode(this)) {
            flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flag |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white_status_bar_color));

            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.white_navigation_bar_color));
        } else {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black_status_bar_color));

            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black_navigation_bar_color));
        }

        getWindow().getDecorView().setSystemUiVisibility(flag);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        setContentView(R.layout.activity_weather_settings);
        backButton = (ImageButton) findViewById(R.id.ivBackView);
        backButton.setOnClickListener(this);

        timeUnitText = (TextView) findViewById(R.id.weather_time_unit);
        unitText = (TextView) findViewById(R.id.weather_unit);

        unitGroup = (RadioGroup)findViewById(R.id.unit_rg);
        // Any stored value other than 1 falls through to Fahrenheit, whether it is 2 or something
        // unexpected.
        int weatherUnit = AppPreferences.getWeatherUnit(this);
        // 1 = Celsius, 2 = Fahrenheit
        if (1 == weatherUnit) {
            unitGroup.check(R.id.unit_c);
            timeUnitText.setText(R.string.unit_c);
            unitText.setText(R.string.unit_c);
        } else {
            unitGroup.check(R.id.unit_f);
            timeUnitText.setText(R.string.unit_f);
            unitText.setText(R.string.unit_f);
        }

        // Attached after the initial check, so restoring the saved unit sends no broadcast; once
        // attached, the broadcast goes out on every change, even for an id the switch does not
        // match.
        unitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId) {
                    case R.id.unit_c:
                        StatsLogger.logEvent("sl_set_weather_c_unit");
                        AppPreferences.setWeatherUnit(WeatherSettingsActivity.this, 1);
                        timeUnitText.setText(R.string.unit_c);
                        unitText.setText(R.string.unit_c);
                        break;
                    case R.id.unit_f:
                        StatsLogger.logEvent("sl_set_weather_f_unit");
                        AppPreferences.setWeatherUnit(WeatherSettingsActivity.this, 2);
                        timeUnitText.setText(R.string.unit_f);
                        unitText.setText(R.string.unit_f);
                        break;
                    default:
                        break;
                }
                // The intent carries no extras, so the new unit is available only through the
                // stored preference.
                sendBroadcast(new Intent("ACTION_TEMPERATURE_UNIT_CHANGED"));
            }
        });


        // Weather display radio buttons: 1 = weather and time, 2 = time, 3 = weather
        weatherTimeRadio = (RadioButton)findViewById(R.id.rb_weather_time);
        timeRadio = (RadioButton)findViewById(R.id.rb_time);
        weatherRadio = (RadioButton)findViewById(R.id.rb_weather);

        // Each option has two click targets, the radio and its surrounding layout, and both call
        // setWeatherDisplay with the same code.
        weatherTimeRadio.setOnClickListener(v-> {
            setWeatherDisplay(1);
        });
        timeRadio.setOnClickListener(v-> {
            setWeatherDisplay(2);
        });
        weatherRadio.setOnClickListener(v-> {
            setWeatherDisplay(3);
        });

        // A stored value outside 1 to 3 leaves all three radios as the layout inflated them.
        int weatherDisplay = AppPreferences.getWeatherDisplay(this);
        updateDisplayRadios(weatherDisplay);

        LinearLayout weatherTimeLay = (LinearLayout)findViewById(R.id.fl_weather_time);
        LinearLayout timeLay = (LinearLayout)findViewById(R.id.fl_time);
        LinearLayout weatherLay = (LinearLayout)findViewById(R.id.fl_weather);

        weatherTimeLay.setOnClickListener(v-> {
            setWeatherDisplay(1);
        });

        timeLay.setOnClickListener(v-> {
            setWeatherDisplay(2);
        });

        weatherLay.setOnClickListener(v-> {
            setWeatherDisplay(3);
        });

        // Time and date preview
        locale = res.getConfiguration().locale;
        weatherTimeUnion = (TextView) findViewById(R.id.weather_time_union);
        timeUnion = (TextView) findViewById(R.id.time_union);
        weatherTimeTime = (TextView) findViewById(R.id.weather_time_time);
        timeTime = (TextView) findViewById(R.id.time_time);
        weatherTimeDate = (TextView) findViewById(R.id.weather_time_date);
        timeDate = (TextView) findViewById(R.id.time_date);
        // The preview is filled once here and is not refreshed while the screen stays open.
        showDateTime(WeatherUtil.getDateTimeText(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBackView:
                Log.d(TAG, "onClick: ivBackView");
                onBackPressed();
                break;

            default:
                Log.d(TAG, "onClick: unknown:" + v.getId());
                break;
        }
    }

    /**
     * Logs one stats event for each known value, then updates the radios, saves the value and
     * broadcasts; a value outside 1 to 3 skips the event and the radio update but is still saved
     * and broadcast.
     */
    private void setWeatherDisplay(int weatherDisplay) {
        switch (weatherDisplay) {
            case 1:
                StatsLogger.logEvent("sl_set_weather_display_1");
                break;
            case 2:
                StatsLogger.logEvent("sl_set_weather_display_2");
                break;
            case 3:
                StatsLogger.logEvent("sl_set_weather_display_3");
                break;
            default:
                break;
        }
        updateDisplayRadios(weatherDisplay);
        AppPreferences.setWeatherDisplay(this, weatherDisplay);
        sendBroadcast(new Intent("ACTION_WEATHER_DISPLAY_CHANGED"));
    }

    /**
     * Sets all three radios explicitly so only the chosen one ends up checked, whatever state
     * earlier clicks left behind.
     */
    private void updateDisplayRadios(int weatherDisplay) {
        switch (weatherDisplay) {
            case 1:
                weatherTimeRadio.setChecked(true);
                timeRadio.setChecked(false);
                weatherRadio.setChecked(false);
                break;
            case 2:
                weatherTimeRadio.setChecked(false);
                timeRadio.setChecked(true);
                weatherRadio.setChecked(false);
                break;
            case 3:
                weatherTimeRadio.setChecked(false);
                timeRadio.setChecked(false);
                weatherRadio.setChecked(true);
                break;
            default:
                break;
        }
    }

    /**
     * Expects four '/'-separated parts, the time first and then three date pieces; null or any
     * other count leaves the preview untouched.
     */
    public void showDateTime(String dateTimeText) {
        if (dateTimeText != null) {
            String[] parts = dateTimeText.split("/");

            if (parts.length == 4) {
                // When the text has a comma, parts[0] is split at its first comma: for '10:30,PM'
                // the time views get '10:30' and the union views show 'PM'. Without a comma the
                // union views are hidden and the whole first part is the time.
                if(dateTimeText.contains(",")){
                    int position = parts[0].indexOf(",");
                    String postfix = parts[0].substring(position + 1);
                    String prefix = parts[0].substring(0, position);
                    weatherTimeUnion.setVisibility(View.VISIBLE);
                    timeUnion.setVisibility(View.VISIBLE);
                    weatherTimeUnion.setText(postfix);
                    timeUnion.setText(postfix);
                    weatherTimeTime.setText(prefix);
                    timeTime.setText(prefix);
                } else {
                    weatherTimeUnion.setVisibility(View.GONE);
                    timeUnion.setVisibility(View.GONE);
                    weatherTimeTime.setText(parts[0]);
                    timeTime.setText(parts[0]);
                }

                StringBuilder sb = new StringBuilder();

                // For Chinese the last two parts are joined without a space and '日' is appended,
                // so parts 'Mon', '1月', '5' give 'Mon, 1月5日'; otherwise 'Mon', 'Jan', '5' give
                // 'Mon, Jan 5'.
                if ("zh".equals(locale.getLanguage())) {
                    sb.append(parts[1]).append(",").append(" ").append(parts[2]).append(parts[3])
                            .append("日");
                } else {
                    sb.append(parts[1]).append(",").append(" ").append(parts[2]).append(" ")
                            .append(parts[3]);
                }
                weatherTimeDate.setText(sb.toString());
                timeDate.setText(sb.toString());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Failures are only logged, so super.onDestroy is still called.
        try {
            getWindow().closeAllPanels();
        } catch (Exception e) {
            Log.w(TAG, "fail to close all panels");
        }

        super.onDestroy();
    }
}
