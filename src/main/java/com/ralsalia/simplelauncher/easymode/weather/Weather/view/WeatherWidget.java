/*
 * Owns the views of the weather_widget layout and fills them from outside calls: updateTime takes
 * a preformatted date-time string, updateWeather a WeatherInfo plus the unit setting, and
 * updateStatus a status code that picks both the status message and what a tap on it does through
 * WidgetActions. applyDisplay reads the display setting to show or hide the time and weather
 * blocks, and runs once at construction. The host adds getView to its layout and attaches its own
 * click, focus and editor listeners.
 */
package com.ralsalia.simplelauncher.easymode.weather.Weather.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.easymode.weather.data.weather.WeatherInfo;
import com.ralsalia.simplelauncher.permissions.AppPreferences;

import java.util.Locale;

/**
 * The home page's weather and search views: clock and date, city, temperature, condition, a
 * status line whose tap runs the fix for the status, and the search box.
 */
public class WeatherWidget {

    /**
     * Implemented by the fragment hosting the widget.
     */
    public interface WidgetActions {
        void setUpdating(boolean value);

        /**
         * Called by a tap on the status line while the status is 4.
         */
        void retryLocation();

        /**
         * Called by a tap on the status line while the status is 3.
         */
        void openLocationSettings();

        /**
         * Called by a tap on the status line while the status is 2.
         */
        void openSettings();
    }

    public boolean forceUpdate;

    private final WidgetActions actions;
    private final View view;
    private final View timeLayout;
    private final View weatherLayout;
    private final View temperatureLayout;
    private final TextView timeText;
    private final TextView unionText;
    private final TextView dateText;
    private final TextView cityText;
    private final ImageView iconView;
    private final TextView temperatureText;
    private final TextView unitText;
    private final TextView weatherText;
    private final TextView statusText;
    private final EditText searchText;
    /**
     * The last code given to updateStatus; -1 until then, which matches no action in the tap
     * handler.
     */
    private int status = -1;

    public WeatherWidget(Activity activity, WidgetActions actions) {
        this.actions = actions;
        // Inflated without a parent, so the root's layout attributes wait until the host adds the
        // view to its container.
        view = LayoutInflater.from(activity).inflate(R.layout.weather_widget, null);
        timeLayout = view.findViewById(R.id.layout_time);
        weatherLayout = view.findViewById(R.id.layout_weather);
        temperatureLayout = view.findViewById(R.id.layout_temperature);
        timeText = view.findViewById(R.id.widget_time);
        unionText = view.findViewById(R.id.widget_union);
        dateText = view.findViewById(R.id.widget_date);
        cityText = view.findViewById(R.id.widget_city);
        iconView = view.findViewById(R.id.widget_icon);
        temperatureText = view.findViewById(R.id.widget_temperature);
        unitText = view.findViewById(R.id.widget_unit);
        weatherText = view.findViewById(R.id.widget_weather_text);
        statusText = view.findViewById(R.id.widget_status);
        searchText = view.findViewById(R.id.widget_search);
        // The handler reads status at tap time, so it follows the most recent updateStatus call;
        // codes other than 2, 3 and 4 do nothing.
        statusText.setOnClickListener(v -> {
            if (status == 4) {
                this.actions.retryLocation();
            } else if (status == 3) {
                this.actions.openLocationSettings();
            } else if (status == 2) {
                this.actions.openSettings();
            }
        });
        // Applies the stored display mode once at creation; a later change of the setting needs
        // another call.
        applyDisplay(activity);
    }

    public View getView() {
        return view;
    }

    public String getSearchText() {
        return searchText.getText().toString();
    }

    public void setClickListener(View.OnClickListener listener) {
        // Only the temperature block is clickable through this listener.
        temperatureLayout.setOnClickListener(listener);
    }

    public void setFocusListener(View.OnFocusChangeListener listener) {
        searchText.setOnFocusChangeListener(listener);
    }

    public void setEditorActionListener(TextView.OnEditorActionListener listener) {
        searchText.setOnEditorActionListener(listener);
    }

    /**
     * Display mode 1 shows weather and time, 2 only the time, 3 only the weather.
     */
    public void applyDisplay(Context context) {
        int display = AppPreferences.getWeatherDisplay(context);
        // Any value other than 2 or 3 shows both blocks; for example mode 2 hides the weather
        // block and keeps the time.
        timeLayout.setVisibility(display == 3 ? View.GONE : View.VISIBLE);
        weatherLayout.setVisibility(display == 2 ? View.GONE : View.VISIBLE);
    }

    /**
     * Takes the "time[,am/pm]/weekday/month/day" text of WeatherUtil.getDateTimeText.
     */
    public void updateTime(String time) {
        String[] parts = time.split("/");
        // Any other part count leaves all three text views unchanged.
        if (parts.length != 4) {
            return;
        }
        int position = parts[0].indexOf(",");
        // Example: "10:30,AM/Mon/Jan/5" splits into four parts; the comma gives "10:30" to the
        // time text and "AM" to the union text, and the date reads "Mon, Jan 5".
        if (position >= 0) {
            timeText.setText(parts[0].substring(0, position));
            unionText.setText(parts[0].substring(position + 1));
            unionText.setVisibility(View.VISIBLE);
        } else {
            timeText.setText(parts[0]);
            unionText.setVisibility(View.GONE);
        }
        // For Chinese locales the month and day are joined without a space and followed by the day
        // character.
        if ("zh".equals(Locale.getDefault().getLanguage())) {
            dateText.setText(parts[1] + ", " + parts[2] + parts[3] + "日");
        } else {
            dateText.setText(parts[1] + ", " + parts[2] + " " + parts[3]);
        }
    }

    /**
     * Shows the temperature in the unit of the weather_unit setting: 1 Celsius, else Fahrenheit.
     */
    public void updateWeather(Context context, WeatherInfo info) {
        // Any unit setting other than 1 gives Fahrenheit.
        boolean celsius = AppPreferences.getWeatherUnit(context) == 1;
        cityText.setText(info.getCityName());
        temperatureText.setText(celsius ? info.getTemperatureC() : info.getTemperatureF());
        unitText.setText(celsius ? R.string.unit_c : R.string.unit_f);
        weatherText.setText(info.getWeatherText());
        iconView.setImageResource(getIcon(info.getWeatherIcon()));
        iconView.setContentDescription(info.getWeatherText());
    }

    /**
     * -1 hides the status line; 2 no network, 3 location off and 4 no permission show their
     * message, and a tap runs the matching action.
     */
    public void updateStatus(int status) {
        // Stored before the switch so the click handler sees even the codes that hide the line.
        this.status = status;
        int message;
        switch (status) {
            case 2:
                message = R.string.weather_status_no_network;
                break;
            case 3:
                message = R.string.weather_status_location_off;
                break;
            case 4:
                message = R.string.weather_status_no_permission;
                break;
            default:
                statusText.setVisibility(View.GONE);
                return;
        }
        statusText.setText(message);
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Groups the weather service's condition numbers 1-44 into the condition icons.
     */
    private static int getIcon(int weatherIcon) {
        // Any number not listed, including those outside the range, falls back to the cloudy icon.
        switch (weatherIcon) {
            case 1: case 2: case 3: case 4: case 5: case 30:
                return R.drawable.weather_sunny;
            case 11:
                return R.drawable.weather_fog;
            case 12: case 13: case 14: case 18: case 39: case 40:
                return R.drawable.weather_rain;
            case 15: case 16: case 17: case 41: case 42:
                return R.drawable.weather_storm;
            case 19: case 20: case 21: case 22: case 23: case 24: case 25: case 26: case 29: case 31:
            case 43: case 44:
                return R.drawable.weather_snow;
            case 33: case 34: case 35: case 36: case 37:
                return R.drawable.weather_night;
            default:
                return R.drawable.weather_cloudy;
        }
    }
}
