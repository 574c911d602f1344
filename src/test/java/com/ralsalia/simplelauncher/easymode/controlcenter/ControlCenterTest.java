/*
 * Robolectric tests for the control center list and the easy-mode home screen that opens it, run
 * against a simulated package manager, audio service and dialogs. setUp clears static holders so
 * no value cached by an earlier test carries into the next one. Helpers turn the list into rows by
 * walking each adapter card's children, find a row by its title text, and tap rows or dialog
 * buttons. After each tap they drain the main looper, so dialogs and activity starts exist before
 * a test asserts on them. startLauncher drives the model's worker looper and the main clock in
 * turns until the home workspace reports ready, and the launcher tests depend on it.
 */
package com.ralsalia.simplelauncher.easymode.controlcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.data.FolderInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.easymode.EasyModeActivity;
import com.ralsalia.simplelauncher.easymode.compat.DefaultLauncherCompatFactory;
import com.ralsalia.simplelauncher.easymode.compat.Manufacturer;
import com.ralsalia.simplelauncher.easymode.removeapp.RemoveAppActivity;
import com.ralsalia.simplelauncher.launcher.LauncherPresenter;
import com.ralsalia.simplelauncher.easymode.sos.SosSettingsActivity;
import com.ralsalia.simplelauncher.permissions.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ControlCenterTest {
    /**
     * A home activity from another package that installStockLauncher registers to give the device
     * a second home, while EASY is this app's easy-mode home, used to make this launcher the
     * preferred one.
     */
    private static final ComponentName STOCK = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
    private static final ComponentName EASY = new ComponentName("com.ralsalia.simplelauncher", EasyModeActivity.class.getName());

    private Application app;
    /**
     * The shadow lets tests register activities and their intent filters without real packages
     * being installed.
     */
    private ShadowPackageManager pm;

    /**
     * Nulls the cached preferences and two static singletons so that each test starts with them
     * cleared, including any manufacturer picked up under an earlier ShadowBuild setting.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pm = shadowOf(app.getPackageManager());
        AppPreferences.prefs = null;
        resetStatic(Manufacturer.class, "manufacturer");
        resetStatic(DefaultLauncherCompatFactory.class, "instance");
    }

    /**
     * getDeclaredField finds the field whatever its access modifier, setAccessible lets the write
     * go through, and the null receiver works because the field is static; a renamed field throws
     * NoSuchFieldException and fails setUp.
     */
    private static void resetStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * MAIN plus HOME plus DEFAULT is the filter a home screen activity declares; a new instance is
     * built on each call because addIntentFilterForActivity and addPreferredActivity each take
     * their own.
     */
    private static IntentFilter homeFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Registers STOCK as a home candidate; with preferred true it also becomes the default home,
     * which is the state in which the set-default row is expected to appear.
     */
    private void installStockLauncher(boolean preferred) throws Exception {
        pm.addActivityIfNotPresent(STOCK);
        pm.addIntentFilterForActivity(STOCK, homeFilter());
        if (preferred) {
            app.getPackageManager().addPreferredActivity(homeFilter(), 0, null, STOCK);
        }
    }

    private static ControlCenterActivity openControlCenter() {
        // setup() runs the activity through create, start, resume and visible, so the list is
        // built when this returns.
        return Robolectric.buildActivity(ControlCenterActivity.class).setup().get();
    }

    /** Every row view of the control center, card by card. */
    private static List<View> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.lv_control);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ViewGroup card = (ViewGroup) adapter.getView(i, null, list);
            // Rows are the children of each card, added in order, so a card holding three rows
            // adds three entries.
            for (int j = 0; j < card.getChildCount(); j++) {
                rows.add(card.getChildAt(j));
            }
        }
        return rows;
    }

    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity)) {
            // Fails with a NullPointerException or ClassCastException if a row has no tv_title
            // TextView.
            titles.add(((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    private static View row(Activity activity, int titleRes) {
        for (View row : rows(activity)) {
            // Compares against the resolved string, not the resource id, because rows only carry
            // their text.
            if (activity.getString(titleRes).equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) {
                return row;
            }
        }
        // Throwing AssertionError makes a missing row fail the test and name the title it looked
        // for.
        throw new AssertionError("no row " + activity.getString(titleRes));
    }

    private static void tap(Activity activity, int titleRes) {
        row(activity, titleRes).performClick();
        // Idling lets work the click handler posted, such as showing a dialog or starting an
        // activity, run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        // Acts on the most recently created AlertDialog, even one already dismissed; it fails with
        // a NullPointerException if no dialog has been created.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog showingDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Returns null both when no dialog was ever created and when the latest one is no longer
        // showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static EasyModeActivity startLauncher() {
        EasyModeActivity launcher = Robolectric.buildActivity(EasyModeActivity.class).setup().get();
        LauncherPresenter presenter = (LauncherPresenter) launcher.getPresenter();
        // Up to 200 rounds of 20 ms each, so at most 4 s of simulated main-looper time; the assert
        // below fails the test if the workspace is still not ready.
        for (int i = 0; i < 200 && !presenter.isWorkspaceReady(); i++) {
            shadowOf(LauncherAppState.getInstance().getModel().getWorkerLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(presenter.isWorkspaceReady());
        return launcher;
    }

    private static View findTile(View v, Object tag) {
        // Matches by identity, not equals, so only the view bound to this exact item object is
        // found; the search is depth first and returns the first hit.
        if (v.getTag() == tag) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findTile(((ViewGroup) v).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findTile(View v, String action) {
        if (v.getTag() instanceof ShortcutInfo) {
            Intent intent = ((ShortcutInfo) v.getTag()).getIntent();
            // action must be non-null, since equals is called on it; views whose tag is not a
            // ShortcutInfo are skipped but still searched below.
            if (intent != null && action.equals(intent.getAction())) {
                return v;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findTile(((ViewGroup) v).getChildAt(i), action);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void opensFromHomeTileAndOffersDefaultLauncherOnlyWhileAnotherHomeIsDefault() throws Exception {
        // Dots are switched off so the notification-access dialog is not shown on resume, as it is
        // in notificationDotsRowAsksForAccessAndCancelTurnsItOff.
        AppPreferences.setNotificationDotsEnable(app, false);
        EasyModeActivity launcher = startLauncher();
        findTile(launcher.getWindow().getDecorView(), "com.ralsalia.simplelauncher.CONTROL_CENTER").performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ControlCenterActivity.class.getName(), opened.getComponent().getClassName());

        // The screen is built from the exact intent the home tile fired; with no other home
        // installed, nine rows appear and none offers to set the default launcher.
        List<String> titles = titles(Robolectric.buildActivity(ControlCenterActivity.class, opened).setup().get());
        assertFalse(titles.contains(app.getString(R.string.set_default_launcher)));
        assertEquals(9, titles.size());
        assertTrue(titles.contains(app.getString(R.string.notification_dots)));

        installStockLauncher(true);
        ActivityController<ControlCenterActivity> controller = Robolectric.buildActivity(ControlCenterActivity.class).setup();
        ControlCenterActivity activity = controller.get();
        // Once STOCK is the preferred home, the set-default row is listed first.
        assertEquals(app.getString(R.string.set_default_launcher), titles(activity).get(0));
        tap(activity, R.string.set_default_launcher);
        press(AlertDialog.BUTTON_POSITIVE);
        // Read from the application's record of started activities, not the activity's.
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Back from settings with this launcher chosen as home: the row is gone.
        app.getPackageManager().clearPackagePreferredActivities(STOCK.getPackageName());
        app.getPackageManager().addPreferredActivity(homeFilter(), 0, null, EASY);
        // The row list is expected to be recomputed on resume, so the pause and resume pick up the
        // new preferred home.
        controller.pause().resume();
        assertFalse(titles(activity).contains(app.getString(R.string.set_default_launcher)));
    }

    @Test
    public void setDefaultOnXiaomiOpensHomeSettings() throws Exception {
        // The Manufacturer cache cleared in setUp lets this value take effect.
        ShadowBuild.setManufacturer("Xiaomi");
        AppPreferences.setNotificationDotsEnable(app, false);
        installStockLauncher(true);
        ControlCenterActivity activity = openControlCenter();
        tap(activity, R.string.set_default_launcher);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.HOME_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void rowsOpenTheirScreens() {
        AppPreferences.setNotificationDotsEnable(app, false);
        ControlCenterActivity activity = openControlCenter();
        // Parallel arrays: tapping titles[i] must start screens[i].
        int[] titles = {R.string.sos_settings_title, R.string.remove_app_title, R.string.weather_settings, R.string.safety_lock};
        Class<?>[] screens = {SosSettingsActivity.class, RemoveAppActivity.class, WeatherSettingsActivity.class, SafetyLockActivity.class};
        for (int i = 0; i < titles.length; i++) {
            tap(activity, titles[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void rateShareAndFeedbackUseTheAddressesFromResources() {
        AppPreferences.setNotificationDotsEnable(app, false);
        ControlCenterActivity activity = openControlCenter();
        // Both rating and sharing are expected to use this one store address.
        String store = app.getString(R.string.rate_me_address);

        tap(activity, R.string.rate_us);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(store, rate.getDataString());

        tap(activity, R.string.share_with_friends);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(store, send.getStringExtra(Intent.EXTRA_TEXT));

        tap(activity, R.string.feed_back);
        // Feedback also goes through a chooser, so the mail intent is unwrapped the same way.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.feedback_mail_address), mail.getDataString());
    }

    @Test
    public void exitWithoutStockLauncherClearsDefaultAndOpensChooser() throws Exception {
        AppPreferences.setNotificationDotsEnable(app, false);
        // This launcher is the only preferred home and no other home is installed.
        app.getPackageManager().addPreferredActivity(homeFilter(), 0, null, EASY);
        ControlCenterActivity activity = openControlCenter();
        tap(activity, R.string.exit_launcher);
        press(AlertDialog.BUTTON_POSITIVE);
        List<ComponentName> preferred = new ArrayList<>();
        // A null package name asks for preferred activities of all packages, so an empty list
        // means the home preference was cleared.
        app.getPackageManager().getPreferredActivities(new ArrayList<>(), preferred, null);
        assertTrue(preferred.isEmpty());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("com.android.internal.app.ResolverActivity", chooser.getComponent().getClassName());
    }

    @Test
    public void exitToStockLauncherGoesHomeAndFinishesTheLauncher() throws Exception {
        AppPreferences.setNotificationDotsEnable(app, false);
        // STOCK is installed but not preferred, so there is a second home to leave for.
        installStockLauncher(false);
        EasyModeActivity launcher = startLauncher();
        ControlCenterActivity activity = openControlCenter();
        tap(activity, R.string.exit_launcher);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // No component is set, so the platform picks the home to start; the home activity started
        // before is expected to finish.
        assertNull(home.getComponent());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void notificationDotsRowAsksForAccessAndCancelTurnsItOff() {
        // Dots are not disabled here, so they start on and the access dialog is expected as soon
        // as the screen resumes.
        ControlCenterActivity activity = openControlCenter();
        // Dots default to on: without access the dialog is shown on resume.
        assertTrue(showingDialog() != null);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(AppPreferences.isNotificationDotsEnable(app));
        Switch dots = row(activity, R.string.notification_dots).findViewById(R.id.btn_switch);
        assertFalse(dots.isChecked());

        // Tapping the row turns dots back on and asks again; the positive button opens the
        // notification-listener settings.
        tap(activity, R.string.notification_dots);
        assertTrue(AppPreferences.isNotificationDotsEnable(app));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void notificationDotsScreenAsksForAccessOnlyWithoutIt() {
        NotificationDotsActivity activity = Robolectric.buildActivity(NotificationDotsActivity.class).setup().get();
        Switch dots = activity.findViewById(R.id.notification_dots_switch);
        // As on the list row, the access dialog shows on setup, and cancelling it both unchecks
        // the switch and stores dots as off.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dots.isChecked());
        assertFalse(AppPreferences.isNotificationDotsEnable(app));

        dots.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppPreferences.isNotificationDotsEnable(app));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // Grants notification access by listing this app's listener component, in flattened form,
        // in the secure setting.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, "com.ralsalia.simplelauncher.easymode.unread.NotificationListener").flattenToString());
        // The dialog kept here is the last one created before access was granted; switching dots
        // off and on again must leave them on and leave that dialog not showing.
        AlertDialog asked = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dots.performClick();
        dots.performClick();
        assertTrue(AppPreferences.isNotificationDotsEnable(app));
        assertFalse(asked.isShowing());
    }

    private static View openFolderEditButton(EasyModeActivity launcher, FolderInfo folder) {
        // The idle lets the folder open before its edit button is looked up.
        findTile(launcher.getWindow().getDecorView(), folder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return launcher.getOpenFolder().findViewById(R.id.edit_btn);
    }

    @Test
    public void lockEditHidesTheFolderEditButtonAndKeepsLongPressOutOfEditMode() {
        EasyModeActivity launcher = startLauncher();
        LauncherPresenter presenter = (LauncherPresenter) launcher.getPresenter();
        // The folder goes on the workspace, then a shortcut is stored with the folder's id as its
        // container; contents is filled by hand and bindItem draws the folder tile.
        FolderInfo folder = new FolderInfo();
        presenter.addItemToWorkspace(folder, -100L, 1L, 1, 1);
        ShortcutInfo inside = new ShortcutInfo();
        inside.intent = new Intent(Intent.ACTION_MAIN).setComponent(STOCK);
        presenter.addItemToWorkspace(inside, folder.id, -1L, 0, 0);
        folder.contents.add(inside);
        launcher.bindItem(folder, false);
        assertEquals(View.VISIBLE, openFolderEditButton(launcher, folder).getVisibility());
        // Closed so that the next openFolderEditButton call opens it afresh after the lock
        // changes.
        launcher.closeFolder(false);

        SafetyLockActivity activity = Robolectric.buildActivity(SafetyLockActivity.class).setup().get();
        ((Switch) activity.findViewById(R.id.lock_edit_switch)).performClick();
        assertTrue(AppPreferences.isLockEditEnable(app));
        assertEquals(View.GONE, openFolderEditButton(launcher, folder).getVisibility());
        launcher.closeFolder(false);
        // A long press on the exit tile must leave isModeActive(1) false while lock-edit is on.
        findTile(launcher.getWindow().getDecorView(), "com.ralsalia.simplelauncher.EXIT").performLongClick();
        assertFalse(presenter.isModeActive(1));
    }

    @Test
    public void lockVolumeSetsBackTheRingAndNotificationVolumesWhenTheSystemReportsAChange() {
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Ring 5 and notification 3 are the levels in place when the lock is turned on; they are
        // later moved to 1 and 6, and the assertions expect 5 and 3 back.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        startLauncher();
        SafetyLockActivity activity = Robolectric.buildActivity(SafetyLockActivity.class).setup().get();
        ((Switch) activity.findViewById(R.id.lock_volume_switch)).performClick();
        assertTrue(AppPreferences.isLockVolumeEnable(app));

        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 6, 0);
        // The test sends the volume-change broadcast itself, and the idle lets the receiver run
        // and restore both streams.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }
}
