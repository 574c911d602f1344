/*
 * Tests the app picker, the all-apps grid and the remove list against three packages installed in
 * setUp, one of them flagged as a system app. The lists fill from background threads, so waitFor
 * alternates idling the main looper with real sleeps until a condition holds. names reads the
 * labels an adapter currently holds. The tests cover search and picking, back handling, placing a
 * picked app into an empty home cell and its database row, the grid's search, empty state, launch
 * and pull-down close, and the remove list's uninstall intent and package-removed broadcasts.
 */
package com.ralsalia.simplelauncher.easymode.addapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.data.AddItemInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.easymode.EasyModeActivity;
import com.ralsalia.simplelauncher.easymode.removeapp.RemoveAppActivity;
import com.ralsalia.simplelauncher.easymode.workspace.EasyModeWorkspace;
import com.ralsalia.simplelauncher.launcher.LauncherPresenter;
import com.ralsalia.simplelauncher.model.LauncherContracts;
import com.ralsalia.simplelauncher.view.ShortcutAndWidgetContainer;
import com.ralsalia.simplelauncher.data.AppItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Issue 5: picking, listing and removing apps through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class AppListsTest {
    /**
     * Used for provider queries and for sending package broadcasts.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        install("com.example.notes", "Notes", 0);
        // Clock carries FLAG_SYSTEM, which the remove-list test relies on to see it left out.
        install("com.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM);
        install("com.example.radio", "Radio", 0);
    }

    /** Installs a package with one launcher activity, <pkg>.Main. */
    static void install(String pkg, String label, int flags) {
        // Registers the package, an activity with a fixed label that the lists show as its name,
        // and a main/launcher filter so launcher queries resolve it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = info.applicationInfo;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
    }

    /** Runs the main thread until the load and filter threads have delivered. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 10 ms real sleep each, about five seconds; the sleep gives the
        // load and filter threads, which run outside Robolectric's loopers, time to post their
        // results.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Casts every adapter item to AppItem, so it serves both the picker's ListView and the grid.
     */
    static List<String> names(AdapterView<?> list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((AppItem) list.getAdapter().getItem(i)).getItemName());
        }
        return names;
    }

    @Test
    public void pickerListsLauncherAppsSearchesAndReturnsThePickedApp() throws Exception {
        AddAppActivity activity = Robolectric.buildActivity(AddAppActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvFavouritelistview);
        // The expected order follows the labels, not the install order (Notes, Clock, Radio).
        waitFor(() -> names(list).equals(Arrays.asList("Clock", "Notes", "Radio")));

        // Tapping the search icon enables the search box.
        activity.findViewById(R.id.ivSearchView).performClick();
        EditText search = activity.findViewById(R.id.etSearchbox);
        assertTrue(search.isEnabled());
        // "OT" matches only Notes, which contains "ot", so the filter ignores case; Clock and
        // Radio do not contain it.
        search.setText("OT");
        waitFor(() -> names(list).equals(Arrays.asList("Notes")));

        // getView builds the row with its click listener, and clicking it picks that app.
        list.getAdapter().getView(0, null, list).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        Intent launch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), launch.getComponent());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("Notes", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        // The picker finishes as soon as it has set its result.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesSearchFirstThenCancelsThePicker() throws Exception {
        AddAppActivity activity = Robolectric.buildActivity(AddAppActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvFavouritelistview);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // Tapping the title opens search; the first back leaves search and shows the title bar
        // again, and the second cancels the picker.
        activity.findViewById(R.id.tvTitleView).performClick();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.layoutTitleBar).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void pickedAppLandsInTheEmptyCellAndTheDatabase() throws Exception {
        EasyModeActivity home = startHome();
        EasyModeWorkspace workspace = home.findViewById(R.id.workspace);
        ShortcutAndWidgetContainer cells = workspace.getPageAt(1).getShortcutsAndWidgets();
        // A long click enters edit mode, which adds add icons tagged with AddItemInfo, and the
        // first one found is used.
        cells.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        View addIcon = null;
        for (int i = 0; i < cells.getChildCount() && addIcon == null; i++) {
            if (cells.getChildAt(i).getTag() instanceof AddItemInfo) addIcon = cells.getChildAt(i);
        }
        // The tag carries the target screen and cell checked against the database later.
        AddItemInfo cell = (AddItemInfo) addIcon.getTag();
        addIcon.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_app).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName(home, AddAppActivity.class), pick.getComponent());

        // The picker is built with the exact intent the home screen started.
        AddAppActivity picker = Robolectric.buildActivity(AddAppActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.lvFavouritelistview);
        waitFor(() -> names(list).contains("Radio"));
        list.getAdapter().getView(names(list).indexOf("Radio"), null, list).performClick();
        // The picker's result code and intent are handed to the home activity as the answer to its
        // request.
        shadowOf(home).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The worker looper is idled inside the condition because the tile is added from there.
        waitFor(() -> {
            shadowOf(LauncherAppState.getInstance().getModel().getWorkerLooper()).idle();
            return tileAt(cells, cell.cellX, cell.cellY) != null;
        });
        ShortcutInfo tile = tileAt(cells, cell.cellX, cell.cellY);
        assertEquals("Radio", tile.title.toString());
        ComponentName radio = new ComponentName("com.example.radio", "com.example.radio.Main");
        assertEquals(radio, tile.getIntent().getComponent());
        try (Cursor c = app.getContentResolver().query(LauncherContracts.LauncherSettings.CONTENT_URI,
                new String[]{LauncherContracts.Favorites.INTENT, LauncherContracts.Favorites.SCREEN,
                        LauncherContracts.Favorites.CELLX, LauncherContracts.Favorites.CELLY}, null, null, null)) {
            boolean found = false;
            while (c.moveToNext()) {
                // The stored intent string holds the short component form of the radio activity;
                // matching on it picks out the picked app's row.
                if (c.getString(0) != null && c.getString(0).contains("com.example.radio/.Main")) {
                    assertEquals(cell.screenId, c.getLong(1));
                    assertEquals(cell.cellX, c.getInt(2));
                    assertEquals(cell.cellY, c.getInt(3));
                    found = true;
                }
            }
            assertTrue(found);
        }
        home.onBackPressed(); // leaves edit mode, which the presenter keeps in a static
    }

    /**
     * Starts the home screen and waits until its workspace is ready, idling the worker looper in
     * each round, then runs the main looper once more.
     */
    private static EasyModeActivity startHome() throws InterruptedException {
        EasyModeActivity home = Robolectric.buildActivity(EasyModeActivity.class).setup().get();
        LauncherPresenter presenter = (LauncherPresenter) home.getPresenter();
        waitFor(() -> {
            shadowOf(LauncherAppState.getInstance().getModel().getWorkerLooper()).idle();
            return presenter.isWorkspaceReady();
        });
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void moreAppsTileOpensTheGridWhichSearchesShowsNoAppsWithoutAMatchLaunchesAndClosesOnPullDown() throws Exception {
        EasyModeActivity home = startHome();
        EasyModeWorkspace workspace = home.findViewById(R.id.workspace);
        ShortcutAndWidgetContainer cells = workspace.getPageAt(1).getShortcutsAndWidgets();
        // Clicks every home-page tile whose action is MORE_APP.
        for (int i = 0; i < cells.getChildCount(); i++) {
            Object tag = cells.getChildAt(i).getTag();
            if (tag instanceof ShortcutInfo && "com.ralsalia.simplelauncher.MORE_APP".equals(
                    ((ShortcutInfo) tag).getIntent().getAction())) {
                cells.getChildAt(i).performClick();
            }
        }
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(new ComponentName(home, AllAppActivity.class), open.getComponent());

        AllAppActivity all = Robolectric.buildActivity(AllAppActivity.class, open).setup().get();
        assertFalse(all.isFinishing());
        // While the grid is shown, the home activity hides its launcher view.
        assertEquals(View.GONE, home.getLauncherView().getVisibility());
        MoreAppGridView grid = all.findViewById(R.id.gvAppList);
        waitFor(() -> names(grid).containsAll(Arrays.asList("Clock", "Notes", "Radio")));
        assertTrue(all.findViewById(R.id.etSearchbox).isEnabled());
        View noApps = all.findViewById(R.id.tv_empty);
        ((EditText) all.findViewById(R.id.etSearchbox)).setText("zzz");
        waitFor(() -> noApps.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, grid.getVisibility());
        ((EditText) all.findViewById(R.id.etSearchbox)).setText("rad");
        waitFor(() -> names(grid).equals(Arrays.asList("Radio")));
        assertEquals(View.GONE, noApps.getVisibility());
        assertEquals(View.VISIBLE, grid.getVisibility());
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals(new ComponentName("com.example.radio", "com.example.radio.Main"),
                shadowOf(all).getNextStartedActivity().getComponent());

        // Drags down in 10 steps of 6% of the screen height, 60% in total; for a height of 800 the
        // moves reach 58, 106 and so on up to 490.
        View frame = all.findViewById(R.id.add_app_move_layout);
        int height = all.getResources().getDisplayMetrics().heightPixels;
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int i = 1; i <= 10; i++) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 50, 10 + height * 0.06f * i, 0));
        }
        // Moving alone does not close the grid; only lifting the finger after the pull does, once
        // one second of animation has run.
        assertFalse(all.isFinishing());
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 50, 10 + height * 0.6f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(all.isFinishing());
    }

    @Test
    public void removeListShowsUserAppsUninstallsAndDropsRemovedRows() throws Exception {
        // A package uninstalled while the list loads is left out.
        ResolveInfo gone = new ResolveInfo();
        gone.activityInfo = new ActivityInfo();
        gone.activityInfo.packageName = "com.example.gone";
        gone.activityInfo.name = "com.example.gone.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), gone);
        RemoveAppActivity activity = Robolectric.buildActivity(RemoveAppActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvFavouritelistview);
        // Clock is missing because it is a system app, and the unresolvable package is missing
        // too.
        waitFor(() -> names(list).equals(Arrays.asList("Notes", "Radio")));

        // The delete icon on the first row, Notes, starts an uninstall intent for its package URI.
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_delIcon).performClick();
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:com.example.notes"), delete.getData());

        // A removal marked as replacing keeps Radio in the list, while the plain removal of Notes
        // drops it.
        Intent update = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.radio"));
        update.putExtra(Intent.EXTRA_REPLACING, true);
        app.sendBroadcast(update);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Radio"), names(list));
    }

    /**
     * Returns the first shortcut tag at the given column and row, or null while that cell holds no
     * shortcut.
     */
    private static ShortcutInfo tileAt(ShortcutAndWidgetContainer cells, int x, int y) {
        for (int i = 0; i < cells.getChildCount(); i++) {
            Object tag = cells.getChildAt(i).getTag();
            if (tag instanceof ShortcutInfo && ((ShortcutInfo) tag).cellX == x && ((ShortcutInfo) tag).cellY == y) {
                return (ShortcutInfo) tag;
            }
        }
        return null;
    }
}
