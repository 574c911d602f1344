/*
 * Robolectric tests of the easy-mode home screen's weather widget, the weather settings screen and
 * the search box. Before each test, cached preferences and presenter flags are reset. A temp copy
 * of a JSON fixture is given to WeatherStandInServer, and the address from start(0) becomes the
 * API base URL. A GPS provider is marked present and enabled. Tests open the home activity through
 * openHome, which keeps the controller in home so tearDown can end it. locate feeds a GPS fix and
 * polls until the temperature text changes, and the tap test rewrites the temp file so a later
 * fetch gets different data.
 */
package com.ralsalia.simplelauncher.easymode.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.easymode.EasyModeActivity;
import com.ralsalia.simplelauncher.easymode.controlcenter.WeatherSettingsActivity;
import com.ralsalia.simplelauncher.easymode.weather.controller.WeatherPresenterImpl;
import com.ralsalia.simplelauncher.easymode.weather.util.WeatherUtil;
import com.ralsalia.simplelauncher.permissions.AppPreferences;
import com.ralsalia.simplelauncher.stubs.WeatherStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * Granted as one set by the tests that need a weather fetch; besides the two location
     * permissions it holds phone-state and storage permissions.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private Application app;
    private File data;
    private WeatherStandInServer server;
    /**
     * Null until openHome runs; JUnit makes a new instance per test, so tearDown only ends an
     * activity the current test built.
     */
    private ActivityController<EasyModeActivity> home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These are static, so they outlive a test in the same JVM; clearing them stops cached
        // preferences or an earlier test's fetched or updating flags from carrying over.
        AppPreferences.prefs = null;
        WeatherPresenterImpl.weatherFetched = false;
        WeatherPresenterImpl.isUpdatingWeather = false;
        // The fixture is copied to a temp file so a test can rewrite it without touching the
        // stored fixture; the source path is relative to the directory the tests run in.
        data = File.createTempFile("weather", ".json");
        Files.copy(new File("stubs/com/ralsalia/simplelauncher/stubs/weather-data.json").toPath(),
                data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = new WeatherStandInServer(data);
        // Whatever address start(0) returns is set as the ApiClient base URL, so weather requests
        // in this test reach this server and its copy of the data.
        ApiClient.setBaseUrl(server.start(0));
        // GPS is declared present and its provider enabled, so the location path can run; the
        // status test turns location off later through its own setting.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        if (home != null) {
            // The settings test has already paused and stopped home and later restarts it, so this
            // pause, stop and destroy still find it running.
            home.pause().stop().destroy();
        }
        // Both are rebuilt by the next setUp, so each test gets its own server and file.
        server.stop();
        data.delete();
    }

    private Activity openHome() {
        // setup() drives the activity through create, start and resume; idling the main looper
        // afterwards runs anything posted during those steps before the test reads views.
        home = Robolectric.buildActivity(EasyModeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return home.get();
    }

    /** The device reports a GPS fix; waits until the widget's temperature changes. */
    private void locate(Activity activity, String shownBefore, double lat, double lon) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Both the wall-clock time and the elapsed-realtime time are set to now, so the simulated
        // fix carries current timestamps.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        TextView temperature = activity.findViewById(R.id.widget_temperature);
        // Polls at most 200 times at 25 ms each, about five seconds in all, idling the main looper
        // each round so results posted back reach the view; on timeout it returns quietly and
        // leaves the assertions to fail.
        for (int i = 0; i < 200 && shownBefore.equals(temperature.getText().toString()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The cast means id must name a TextView or one of its subclasses.
     */
    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsWeatherOfNearestCity() throws Exception {
        shadowOf(app).grantPermissions(LOCATION_PERMISSIONS);
        Activity activity = openHome();
        // The temperature starts empty, so locate waits for any value to appear; the expected
        // texts come from the fixture's data for this coordinate.
        locate(activity, "", 51.3, 0.2);

        assertEquals("London", text(activity, R.id.widget_city));
        assertEquals("10", text(activity, R.id.widget_temperature));
        assertEquals("°C", text(activity, R.id.widget_unit));
        assertEquals("Light rain", text(activity, R.id.widget_weather_text));
        assertEquals(R.drawable.weather_rain,
                shadowOf(((ImageView) activity.findViewById(R.id.widget_icon)).getDrawable()).getCreatedFromResId());
        // After a successful fetch the status line is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.widget_status).getVisibility());
    }

    @Test
    public void missingPermissionLocationOffAndNoNetworkShowTheirStatusAndAction() {
        // No permissions are granted here, so the first status shown is the no-permission one.
        Activity activity = openHome();
        TextView status = activity.findViewById(R.id.widget_status);
        assertEquals(app.getString(R.string.weather_status_no_permission), status.getText().toString());
        // Tapping the status starts the system permission request, seen as an activity started for
        // a result with request code 1.
        status.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        assertEquals(1, request.requestCode);
        // Refused: the tip's Yes opens the app's details screen.
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] denied = new int[names.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The result reuses the requested names and marks each of them denied, so the grant
        // results line up one for one.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, request.intent.getAction());
        // The details screen is aimed at this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), request.intent.getDataString());

        // Each step clears the earlier condition before adding a new one, so only the new
        // condition can explain the status: here permissions are granted but location is off.
        shadowOf(app).grantPermissions(LOCATION_PERMISSIONS);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(false);
        // Tapping the temperature layout runs the check again, which must now report location off.
        activity.findViewById(R.id.layout_temperature).performClick();
        assertEquals(app.getString(R.string.weather_status_location_off), status.getText().toString());
        status.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(lm).setLocationEnabled(true);
        // Location is back on, but a null active network makes the device look offline, so the
        // third status is no network and its tap opens the general settings screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.layout_temperature).performClick();
        assertEquals(app.getString(R.string.weather_status_no_network), status.getText().toString());
        status.performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void tapOnTemperatureFetchesAgainAndClockTicks() throws Exception {
        shadowOf(app).grantPermissions(LOCATION_PERMISSIONS);
        Activity activity = openHome();
        // The fixture value 21.4 shows here as 21.
        locate(activity, "", 48.85, 2.35);
        assertEquals("21", text(activity, R.id.widget_temperature));

        String json = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        // The replacement is textual and swaps every 21.4 in the file, so the next fetch gets 25.2
        // instead.
        Files.write(data.toPath(), json.replace("21.4", "25.2").getBytes(StandardCharsets.UTF_8));
        activity.findViewById(R.id.layout_temperature).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the text to move off 21; 25.2 then shows as 25, consistent with rounding to
        // the nearest whole degree as 21.4 did.
        locate(activity, "21", 48.85, 2.35);
        assertEquals("25", text(activity, R.id.widget_temperature));

        // The clock follows the time text within a second, here when it turns to the 24-hour form.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        // A full second of virtual time lets the clock tick once and pick up the 12-hour setting,
        // under which widget_union is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.widget_union).getVisibility());
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The time text is the part of getDateTimeText before the first slash.
        assertEquals(WeatherUtil.getDateTimeText(app).split("/")[0], text(activity, R.id.widget_time));
        assertEquals(View.GONE, activity.findViewById(R.id.widget_union).getVisibility());

        // A second start without a stop between still leaves one clock, which the stop ends.
        Fragment weather = activity.getFragmentManager().findFragmentById(R.id.weather_qsb_fragment);
        // onStart is called directly on a fragment that is already started, then onStop is called
        // once.
        weather.onStart();
        weather.onStop();
        // After switching back to 12-hour and idling two seconds, widget_union stays gone, which
        // shows that no clock is left ticking after the single stop.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, activity.findViewById(R.id.widget_union).getVisibility());
    }

    @Test
    public void weatherSettingsSetUnitAndDisplayThatHomeWidgetFollows() throws Exception {
        shadowOf(app).grantPermissions(LOCATION_PERMISSIONS);
        Activity activity = openHome();
        locate(activity, "", 48.85, 2.35);
        // Home is stopped while the settings activity runs in front, but its views stay available
        // for the visibility checks.
        home.pause().stop();

        ActivityController<WeatherSettingsActivity> settings =
                Robolectric.buildActivity(WeatherSettingsActivity.class).setup();
        // Choosing Fahrenheit stores unit 2.
        settings.get().findViewById(R.id.unit_f).performClick();
        assertEquals(2, AppPreferences.getWeatherUnit(app));
        // fl_time stores display 2; once the main looper runs, the still-living home activity
        // hides its weather layout.
        settings.get().findViewById(R.id.fl_time).performClick();
        assertEquals(2, AppPreferences.getWeatherDisplay(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_weather).getVisibility());
        // rb_weather stores display 3, which hides the time layout and shows the weather layout
        // again.
        settings.get().findViewById(R.id.rb_weather).performClick();
        assertEquals(3, AppPreferences.getWeatherDisplay(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_time).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_weather).getVisibility());
        settings.pause().stop().destroy();

        // Home is restarted and a second of virtual time passes before the fix, so the widget
        // picks up the new settings before locate waits for the text to leave 21.
        home.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        locate(activity, "21", 48.85, 2.35);
        // 21.4 °C is 70.52 °F, which rounds to the 71 shown here.
        assertEquals("71", text(activity, R.id.widget_temperature));
        assertEquals("°F", text(activity, R.id.widget_unit));
    }

    @Test
    public void searchBoxOpensSearchPageWithTheQuery() throws Exception {
        // Only READ_PHONE_STATE is granted; location is not needed for the search box.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity activity = openHome();
        EditText box = activity.findViewById(R.id.widget_search);
        box.setText("rain & wind");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Uri page = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("www.google.com", page.getHost());
        assertEquals("rain & wind", page.getQueryParameter("q"));

        // A phone with a global search provider opens it with the query.
        Class<?> service = Class.forName("android.app.ISearchManager");
        // SearchManager's mService field is replaced by a proxy that answers every ISearchManager
        // call with the same component, so the app finds a global search activity.
        ReflectionHelpers.setField(app.getSystemService(Context.SEARCH_SERVICE), "mService",
                Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                        (proxy, method, args) -> new ComponentName("com.android.quicksearchbox", "SearchActivity")));
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // That activity receives the query as the SearchManager.QUERY extra.
        assertEquals("rain & wind", shadowOf(app).getNextStartedActivity().getStringExtra(SearchManager.QUERY));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        page = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("www.baidu.com", page.getHost());
        assertEquals("rain & wind", page.getQueryParameter("wd"));
    }
}
