package com.ralsalia.simplelauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsalia.simplelauncher.easymode.weather.ApiClient;
import com.ralsalia.simplelauncher.launcher.Launcher;
import com.ralsalia.simplelauncher.stubs.ContactsStubProvider;
import com.ralsalia.simplelauncher.stubs.WeatherStandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command: Robolectric as the phone. It starts the manifest's MAIN/LAUNCHER activity
 * with the launcher intent, through the real Application; answers each permission request as a
 * person pressing Allow would; follows every activity the app starts (and hands each result back
 * to its caller); and for each screen writes a PNG under screens.dir and prints its visible texts.
 *
 * The phone around the app: a few installed launcher apps, the contacts provider (stand-in, with
 * the contacts of -Dcontacts="NAME:NUMBER;NUMBER,NAME:NUMBER"), a GPS fix at -Dlocation=LAT,LON,
 * the weather service (stand-in on loopback, shipped data file), its own home app and its contact picker.
 * It runs the services the app starts; its SMS subscription prints each text and reports it sent;
 * its geocoder gives the fix's coordinates as the address line; a call the app places goes off hook.
 *
 * Extra steps, by name, run in order on the screen on top (each followed by a new shot):
 *   back                 presses the back key
 *   ID                   presses the view whose resource id is ID (e.g. next, skip)
 *   'TEXT'               presses the view showing TEXT (whole text, else a part of it, else an
 *                        image described as TEXT); a text box is touched, and takes the focus
 *   type:'TEXT'          types TEXT in place of the text of the text box that has the focus
 *   outside              touches the screen above the open folder
 *   volume:STREAM=N      sets a stream's volume (ring, notification, ...) as the volume keys do,
 *                        then prints the ring and notification volumes
 *   long:'TEXT', long:ID long-presses it
 *   swipe-left/right     swipes a finger across the screen to the left/right
 *   pick:'NAME'          picks NAME in the phone's contact picker the app opened
 *   wait:N               lets N seconds pass, printing the screen's texts at each second
 *   hangup               ends the call (the phone goes idle)
 *
 * Run: mvn -q test-compile exec:exec [-Dsteps="skip swipe-right"] (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {StartHost.PhoneSms.class, StartHost.PhoneGeocoder.class})
public class StartHost {

    /** The phone's SMS: prints each text and reports it sent. */
    @Implements(SmsManager.class)
    public static class PhoneSms extends ShadowSmsManager {
        @Override
        @Implementation
        protected void sendTextMessage(String to, String from, String text, PendingIntent sent, PendingIntent delivered) {
            super.sendTextMessage(to, from, text, sent, delivered);
            System.out.println("== SMS to " + to + ": " + text);
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    sent.send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** The phone's geocoder: the address line of a position is its coordinates. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, latitude + ", " + longitude);
            return Collections.singletonList(address);
        }
    }

    /** One activity on the back stack. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        IntentForResult start;
        boolean resumed;
        boolean stopped;
    }

    private final File screens = new File(System.getProperty("screens.dir", "target/screens"));
    private final ArrayDeque<Screen> stack = new ArrayDeque<>();
    private int shot;
    private int changes;
    private int shotAt = -1;
    private Activity shotOf;
    private IntentForResult picker;
    private Location fix;
    private Activity last;
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    public static void main(String[] args) {
        StringBuilder steps = new StringBuilder();
        for (String arg : args) {
            steps.append(arg).append(' ');
        }
        System.setProperty("start.steps", steps.toString().trim());
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(StartHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        screens.mkdirs();
        for (File old : screens.listFiles((dir, name) -> name.endsWith(".png"))) {
            old.delete();
        }
        Application app = RuntimeEnvironment.getApplication();
        WeatherStandInServer weather = phone(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(new IntentForResult(launch, -1));
        settle();
        Matcher steps = Pattern.compile("(\\w+:)?'[^']*'|[^\\s,']+")
                .matcher(System.getProperty("start.steps", ""));
        while (steps.find() && !stack.isEmpty()) {
            System.out.println("== step " + steps.group());
            step(stack.peek().controller.get(), steps.group());
            changes++;
            settle();
        }
        weather.stop();
    }

    /** What the phone has that the app uses: apps, contacts, GPS, the weather service. */
    private WeatherStandInServer phone(Application app) throws Exception {
        String[] apps = {"Phone", "Messages", "Camera", "Clock", "Notes", "Radio", "Photos", "Recipes"};
        for (int i = 0; i < apps.length; i++) {
            install(app, "org.example." + apps[i].toLowerCase(), apps[i], i < 4 ? ApplicationInfo.FLAG_SYSTEM : 0,
                    Intent.CATEGORY_LAUNCHER);
        }
        // The phone's own home screen, its default home until the person picks another.
        ComponentName home = install(app, "org.example.home", "Home", ApplicationInfo.FLAG_SYSTEM,
                Intent.CATEGORY_HOME);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        app.getPackageManager().addPreferredActivity(homeFilter, IntentFilter.MATCH_CATEGORY_EMPTY, null, home);
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        for (String contact : prop("contacts",
                "Anna Berg:555 0101,Bert Olsen:555 0202;555 0203,Carla Diaz:555 0303").split(",")) {
            String[] c = contact.split(":", 2);
            ContactsStubProvider.addContact(app.getContentResolver(), c[0].trim(), "com.google",
                    c.length > 1 ? c[1].trim().split("\\s*;\\s*") : new String[0]);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String[] position = prop("location", "48.86,2.35").split(",");
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(position[0]));
        fix.setLongitude(Double.parseDouble(position[1]));
        fix.setAccuracy(10);
        // An SMS subscription: the default SmsManager asks a system service for it otherwise.
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        WeatherStandInServer weather = new WeatherStandInServer(
                new File("stubs/com/ralsalia/simplelauncher/stubs/weather-data.json"));
        ApiClient.setBaseUrl(weather.start(0));
        return weather;
    }

    /** A setting of the run (-Dname=value); empty is the default. */
    private static String prop(String name, String fallback) {
        String value = System.getProperty(name, "");
        return value.isEmpty() ? fallback : value;
    }

    private static ComponentName install(Application app, String pkg, String label, int flags, String category) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName component = new ComponentName(pkg, activity.name);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    private void step(Activity activity, String step) throws Exception {
        if (step.startsWith("wait:")) {
            for (int i = Integer.parseInt(step.substring(5)); i > 0; i--) {
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("   texts: " + texts(activity.getWindow().getDecorView()));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        } else if (step.equals("hangup")) {
            System.out.println("== the call ends");
            callState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        } else if (step.equals("back")) {
            if (picker != null) {
                answerPicker(Activity.RESULT_CANCELED, null);
                return;
            }
            Dialog dialog = topDialog(activity);
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                if (dialog != null) {
                    dialog.dispatchKeyEvent(key);
                } else {
                    activity.dispatchKeyEvent(key);
                }
            }
        } else if (step.startsWith("swipe-")) {
            View root = activity.getWindow().getDecorView();
            float from = root.getWidth() * (step.endsWith("left") ? 0.8f : 0.2f);
            float to = root.getWidth() - from;
            float y = root.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
            for (int i = 1; i <= 4; i++) {
                activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                        from + (to - from) * i / 4f, y, 0));
            }
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, y, 0));
        } else if (step.startsWith("volume:")) {
            // The volume keys: the stream's volume changes and the system says so.
            String[] change = step.substring(7).split("=");
            int stream = AudioManager.class.getField("STREAM_" + change[0].toUpperCase()).getInt(null);
            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(stream, Integer.parseInt(change[1]), 0);
            activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                    .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream));
            idle();
            System.out.println("   volumes: ring " + audio.getStreamVolume(AudioManager.STREAM_RING)
                    + ", notification " + audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        } else if (step.startsWith("type:")) {
            View box = activity.getWindow().getDecorView().findFocus();
            if (!(box instanceof EditText)) {
                throw new IllegalArgumentException("no text box has the focus on " + activity);
            }
            ((EditText) box).setText(step.substring(6, step.length() - 1));
        } else if (step.equals("outside")) {
            Rect folder = new Rect();
            ((Launcher) activity).getOpenFolder().getGlobalVisibleRect(folder);
            float x = activity.getWindow().getDecorView().getWidth() / 2f;
            long t = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, folder.top / 2f, 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, folder.top / 2f, 0));
        } else if (step.startsWith("pick:")) {
            String name = step.substring(6, step.length() - 1);
            try (Cursor c = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{"_id"}, "display_name = ?", new String[]{name}, null)) {
                if (picker == null || !c.moveToFirst()) {
                    throw new IllegalArgumentException("no contact picker open or no contact '" + name + "'");
                }
                answerPicker(Activity.RESULT_OK, new Intent().setData(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0))));
            }
        } else {
            boolean longPress = step.startsWith("long:");
            String name = longPress ? step.substring(5) : step;
            View view = null;
            List<View> roots = new ArrayList<>();
            Dialog dialog = topDialog(activity);
            if (dialog != null) {
                roots.add(dialog.getWindow().getDecorView());
            }
            roots.add(activity.getWindow().getDecorView());
            for (View root : roots) {
                if (view == null && name.startsWith("'")) {
                    String text = name.substring(1, name.length() - 1);
                    List<TextView> shown = new ArrayList<>();
                    collectTexts(root, shown);
                    for (TextView v : shown) {
                        view = view == null && v.getText().toString().equals(text) ? v : view;
                    }
                    for (TextView v : shown) {
                        view = view == null && v.getText().toString().contains(text) ? v : view;
                    }
                    view = view == null ? described(root, text) : view;
                } else if (view == null) {
                    int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                    view = id == 0 ? null : root.findViewById(id);
                }
            }
            if (view == null) {
                throw new IllegalArgumentException("no view " + name + " on " + activity);
            }
            press(view, longPress);
        }
    }

    /** Presses a view as a finger would: the nearest clickable view around it, or its list row. */
    private static void press(View view, boolean longPress) {
        if (view instanceof EditText && !longPress) {
            // A finger on a text box: its touch listeners see it, and it takes the focus.
            long t = SystemClock.uptimeMillis();
            float x = view.getWidth() / 2f;
            float y = view.getHeight() / 2f;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            return;
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (longPress ? v.isLongClickable() : v.isClickable()) {
                if (longPress) {
                    v.performLongClick();
                } else {
                    v.performClick();
                }
                return;
            }
            if (v.getParent() instanceof AdapterView && !longPress) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new IllegalArgumentException("nothing to press at " + view);
    }

    /** Starts one activity as the system would, over the one on top. */
    private void open(IntentForResult start) throws Exception {
        Intent intent = start.intent;
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        System.out.println("== " + cls.getSimpleName() + " " + intent);
        Screen below = stack.peek();
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        Screen screen = new Screen();
        screen.start = start;
        screen.controller = Robolectric.buildActivity(cls, intent);
        Activity activity = screen.controller.create().get();
        stack.push(screen);
        last = activity;
        // The system starts and resumes an activity only if it did not finish in onCreate.
        if (!activity.isFinishing()) {
            screen.controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
            screen.resumed = true;
            if (below != null) {
                cover(below);
            }
        } else {
            screen.stopped = true; // never started
        }
        idle();
        if (!activity.isFinishing()) {
            shoot(activity);
        }
    }

    /** Runs until the app is quiet: started activities followed, finished ones closed. */
    private void settle() throws Exception {
        idle();
        boolean moved = true;
        while (moved && last != null) {
            moved = false;
            List<IntentForResult> started = new ArrayList<>();
            IntentForResult next;
            // Robolectric hands the started intents back newest first; they are handled in order.
            // (The list is the process's, whichever activity is asked.)
            while ((next = shadowOf(last).getNextStartedActivityForResult()) != null) {
                started.add(0, next);
                shadowOf(last).getNextStartedActivity();
            }
            for (IntentForResult start : started) {
                moved = true;
                Intent intent = start.intent;
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    allow(start);
                } else if (intent.getComponent() != null && intent.getComponent().getPackageName()
                        .equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    open(start);
                } else if (Intent.ACTION_PICK.equals(intent.getAction()) && start.requestCode >= 0
                        && ContactsContract.Contacts.CONTENT_URI.equals(intent.getData())) {
                    System.out.println("== the phone's contact picker: " + intent + " (step pick:'NAME')");
                    picker = start;
                    cover(stack.peek());
                } else if (Intent.ACTION_CALL.equals(intent.getAction())) {
                    System.out.println("== the phone calls " + intent.getData() + " (off hook; step hangup)");
                    callState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
                    idle();
                } else {
                    System.out.println("== started outside the app: " + intent);
                }
            }
            moved |= runServices();
            moved |= closeFinished();
        }
        if (!stack.isEmpty() && picker == null) {
            Activity top = stack.peek().controller.get();
            if (top != shotOf || shotAt != changes) {
                shoot(top);
            }
        }
    }

    /** Creates and starts each service the app starts; destroys those the app or they stop. */
    private boolean runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean moved = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            System.out.println("== service " + intent);
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                        .create());
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
            moved = true;
        }
        List<String> stopped = new ArrayList<>();
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopped.add(intent.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (stopped.contains(name) || shadowOf(services.get(name).get()).isStoppedBySelf()) {
                System.out.println("== service " + name + " stopped");
                services.remove(name).destroy();
                moved = true;
            }
        }
        if (moved) {
            idle();
        }
        return moved;
    }

    /** The phone's call state changes, and it tells the apps. */
    private static void callState(int state, String extra) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extra));
    }

    /** The system's permission dialog covers the activity; Allow grants all and returns. */
    private void allow(IntentForResult request) throws Exception {
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        System.out.println("== permission request " + request.requestCode + ": Allow " + String.join(", ", names));
        Screen screen = stack.peek();
        boolean wasResumed = screen.resumed;
        if (wasResumed) {
            screen.controller.pause();
            screen.resumed = false;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        shadowOf(screen.controller.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        if (wasResumed && !screen.controller.get().isFinishing()) {
            screen.controller.resume();
            screen.resumed = true;
        }
        changes++;
        idle();
    }

    private void cover(Screen screen) {
        if (screen.resumed) {
            screen.controller.pause();
            screen.resumed = false;
        }
        if (!screen.stopped) {
            screen.controller.stop();
            screen.stopped = true;
        }
    }

    /** Brings a covered activity back on top, with the result of what covered it. */
    private void uncover(Screen screen, IntentForResult start, int resultCode, Intent data) {
        if (screen.stopped) {
            screen.controller.restart();
            screen.stopped = false;
        }
        if (start.requestCode >= 0) {
            shadowOf(screen.controller.get()).receiveResult(start.intent, resultCode, data);
        }
        if (!screen.resumed && !screen.controller.get().isFinishing()) {
            screen.controller.resume().windowFocusChanged(true);
            screen.resumed = true;
        }
        changes++;
    }

    private void answerPicker(int resultCode, Intent data) throws Exception {
        IntentForResult start = picker;
        picker = null;
        uncover(stack.peek(), start, resultCode, data);
    }

    /** Closes finished activities; the one below a finished top gets its result and resumes. */
    private boolean closeFinished() throws Exception {
        boolean closed = false;
        for (Screen screen : new ArrayList<>(stack)) {
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            closed = true;
            boolean top = screen == stack.peek();
            stack.remove(screen);
            if (screen.resumed) {
                screen.controller.pause();
            }
            if (top && !stack.isEmpty()) {
                System.out.println("== back to " + stack.peek().controller.get().getClass().getSimpleName());
                uncover(stack.peek(), screen.start, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            if (!screen.stopped) {
                screen.controller.stop();
            }
            screen.controller.destroy();
            idle();
        }
        return closed;
    }

    private static Dialog topDialog(Activity activity) {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && context != activity) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == activity) {
                top = dialog;
            }
        }
        return top;
    }

    private void shoot(Activity activity) throws Exception {
        shotOf = activity;
        shotAt = changes;
        View root = activity.getWindow().getDecorView();
        String name = String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName());
        Dialog dialog = topDialog(activity);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            if (dialog != null) {
                View window = dialog.getWindow().getDecorView();
                canvas.drawColor(0x99000000);
                canvas.translate((root.getWidth() - window.getWidth()) / 2f,
                        (root.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(new File(screens, name))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screen: " + new File(screens, name).getPath());
        }
        System.out.println("   texts: " + texts(root));
        if (dialog != null) {
            System.out.println("   dialog: " + texts(dialog.getWindow().getDecorView()));
        }
    }

    private static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collectTexts(root, views);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** The first shown view whose content description is the text (an image's word). */
    private static View described(View view, String text) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        View found = text.equals(String.valueOf(view.getContentDescription())) ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = described(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** The text views a person sees. */
    private static void collectTexts(View view, List<TextView> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Lets the main thread run for a second (a page scroll settles), then waits until the app's
     * other threads are done too: the main thread idle and the process's CPU quiet for a moment
     * (at most 20 s). A GPS fix reaches the app if it listens for one.
     */
    private void idle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofSeconds(1));
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long end = System.currentTimeMillis() + 20000;
        boolean located = false;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            if (!located && !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
                located = true;
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(lm).simulateLocation(fix);
            }
            long cpu = os.getProcessCpuTime();
            Thread.sleep(100);
            boolean busy = os.getProcessCpuTime() - cpu > 20_000_000L;
            if (main.isIdle() && !busy) {
                quiet++;
            } else {
                quiet = 0;
                main.idle();
            }
        }
    }
}
