package com.ralsalia.simplelauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: Robolectric as the phone. It starts the manifest's MAIN/LAUNCHER activity
 * with the launcher intent, through the real Application; grants the permissions a screen asks
 * for, as a person pressing Allow would, and delivers the result; follows every activity the app
 * starts; and for each screen writes a PNG under screens.dir and prints the screen's visible texts.
 *
 * Extra steps, by name, run in order on the last screen reached (each followed by a new shot):
 *   back        presses the back key
 *   ID          presses the view whose resource id is ID (e.g. next, skip)
 *
 * Run: mvn -q test-compile exec:exec [-Dsteps="next next"] (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartHost {

    private final File screens = new File(System.getProperty("screens.dir", "target/screens"));
    private int shot;
    private ActivityController<? extends Activity> current;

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
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        for (String step : System.getProperty("start.steps", "").split("[\\s,]+")) {
            if (step.isEmpty() || current == null) {
                continue;
            }
            Activity activity = current.get();
            System.out.println("== step " + step);
            if (step.equals("back")) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else {
                int id = activity.getResources().getIdentifier(step, "id", activity.getPackageName());
                View view = id == 0 ? null : activity.findViewById(id);
                if (view == null) {
                    throw new IllegalArgumentException("no view '" + step + "' on " + activity);
                }
                view.performClick();
            }
            idle();
            if (!activity.isFinishing()) {
                shoot(activity);
            }
            followStarted(activity);
        }
    }

    /** Starts one activity as the system would and follows what it starts. */
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        System.out.println("== " + cls.getSimpleName() + " " + intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        Activity activity = controller.create().get();
        // The system starts and resumes an activity only if it did not finish in onCreate.
        if (!activity.isFinishing()) {
            controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
            current = controller;
        }
        idle();
        if (!activity.isFinishing()) {
            shoot(activity);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            allow(controller, request);
        }
        followStarted(activity);
    }

    /** The system permission dialog covers the activity; Allow grants all and returns. */
    private void allow(ActivityController<? extends Activity> controller,
            ShadowActivity.PermissionsRequest request) {
        Activity activity = controller.get();
        System.out.println("== permission request " + request.requestCode + ": Allow "
                + String.join(", ", request.requestedPermissions));
        controller.pause();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                results);
        if (!activity.isFinishing()) {
            controller.resume();
        }
        idle();
    }

    private void followStarted(Activity activity) throws Exception {
        // Robolectric hands the started intents back newest first; they are opened in order.
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            started.add(0, next);
        }
        for (Intent intent : started) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                continue; // the system permission dialog, answered in allow()
            }
            if (intent.getComponent() == null || !intent.getComponent().getPackageName()
                    .equals(activity.getPackageName())) {
                System.out.println("== started outside the app: " + intent);
                continue;
            }
            open(intent);
        }
    }

    private void shoot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        String name = String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName());
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(screens, name))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screen: " + new File(screens, name).getPath());
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("   texts: " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Lets the main thread run for a moment, long enough for a page scroll to settle. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }
}
