/*
 * Tests the home screen of EasyModeActivity with the real app state, model and database. start
 * builds the activity and steps the model's worker looper and the main looper until the presenter
 * reports the workspace ready. Helpers list a page's views, find a home-page tile by its intent
 * action and read the row ids of the launcher settings table. The tests cover the default layout
 * and how it reloads, launching an app tile or toasting when the app is missing, the dispatch of
 * the app's own action tiles, swiping between the two pages, and opening and closing a folder.
 */
package com.ralsalia.simplelauncher.easymode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.custom.ControlCenterAction;
import com.ralsalia.simplelauncher.data.FolderInfo;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.easymode.addapp.AllAppActivity;
import com.ralsalia.simplelauncher.easymode.controlcenter.ControlCenterActivity;
import com.ralsalia.simplelauncher.easymode.folder.EasyModeFolder;
import com.ralsalia.simplelauncher.easymode.sos.SosSettingsActivity;
import com.ralsalia.simplelauncher.easymode.workspace.EasyModeWorkspace;
import com.ralsalia.simplelauncher.launcher.LauncherPresenter;
import com.ralsalia.simplelauncher.model.LauncherContracts;
import com.ralsalia.simplelauncher.view.CellLayout;
import com.ralsalia.simplelauncher.view.ShortcutAndWidgetContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Issue 3: the home screen through the real application, model and database. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Held as a field so the first test can tear down the activity and start a second one on the
     * same database.
     */
    private ActivityController<EasyModeActivity> controller;

    @Before
    public void freshProcessState() {
        // Each test gets a new application, so the app-state singleton is initialised with it
        // before any activity is built.
        LauncherAppState.init(RuntimeEnvironment.getApplication());
    }

    private EasyModeActivity start() {
        controller = Robolectric.buildActivity(EasyModeActivity.class).setup();
        EasyModeActivity activity = controller.get();
        LauncherPresenter presenter = (LauncherPresenter) activity.getPresenter();
        // Makes at most 200 rounds of 20 ms each; the worker looper runs before the main one so
        // that its posted results get delivered.
        for (int i = 0; i < 200 && !presenter.isWorkspaceReady(); i++) {
            shadowOf(LauncherAppState.getInstance().getModel().getWorkerLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        assertTrue("workspace loaded", presenter.isWorkspaceReady());
        return activity;
    }

    private static EasyModeWorkspace workspace(EasyModeActivity activity) {
        return activity.findViewById(R.id.workspace);
    }

    /**
     * Returns every child of the page, shortcuts and non-shortcut views alike, in child order.
     */
    private static ArrayList<View> itemViews(EasyModeActivity activity, int page) {
        ShortcutAndWidgetContainer container = workspace(activity).getPageAt(page).getShortcutsAndWidgets();
        ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            views.add(container.getChildAt(i));
        }
        return views;
    }

    /**
     * Searches only the home page (page 1) and returns the first shortcut whose intent action
     * matches; it throws an AssertionError naming the action so the failure is readable.
     */
    private static View tileWithAction(EasyModeActivity activity, String action) {
        for (View v : itemViews(activity, 1)) {
            if (v.getTag() instanceof ShortcutInfo
                    && action.equals(((ShortcutInfo) v.getTag()).getIntent().getAction())) {
                return v;
            }
        }
        throw new AssertionError("no tile for " + action);
    }

    /**
     * Sorted by _id, so two calls over the same rows give equal lists.
     */
    private static ArrayList<Long> rowIds() {
        ArrayList<Long> ids = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                LauncherContracts.LauncherSettings.CONTENT_URI, new String[]{"_id"}, null, null, "_id")) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }

    /**
     * Runs all work queued on both loopers without advancing the clock.
     */
    private static void idleModel() {
        shadowOf(LauncherAppState.getInstance().getModel().getWorkerLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores the cell on the info so callers can pass info.cellX and info.cellY back to
     * addItemToWorkspace.
     */
    private static ShortcutInfo appTile(String pkg, int x, int y) {
        ShortcutInfo info = new ShortcutInfo();
        info.itemType = 0;
        info.title = pkg;
        info.intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(pkg, pkg + ".Main"));
        info.cellX = x;
        info.cellY = y;
        return info;
    }

    @Test
    public void opensOnHomePageWithDefaultLayoutAndReadsItBackOnSecondStart() {
        EasyModeActivity activity = start();
        // The workspace opens on page 1, the home page, of two pages.
        assertEquals(1, workspace(activity).getCurrentPage());
        assertEquals(2, workspace(activity).getPageCount());
        assertEquals(4, itemViews(activity, 1).size());
        ArrayList<Long> firstRows = rowIds();
        assertEquals(6, firstRows.size()); // the 4 tiles, and the folder and the SOS bar on page 0

        // The second start reads the stored layout; equal row ids show that the defaults were not
        // inserted again.
        controller.pause().stop().destroy();
        EasyModeActivity second = start();
        assertEquals(firstRows, rowIds());
        assertEquals(4, itemViews(second, 1).size());
        assertEquals(1, workspace(second).getCurrentPage());
    }

    @Test
    public void appTileStartsItsLaunchIntentOrToastsWhenMissing() {
        ComponentName installed = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(installed);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(installed, filter);
        // With activity checking on, Robolectric throws ActivityNotFoundException for intents that
        // no activity resolves, so the click on the missing tile takes the not-found path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        EasyModeActivity activity = start();
        LauncherPresenter presenter = (LauncherPresenter) activity.getPresenter();

        ShortcutInfo present = appTile("com.example.notes", 1, 1);
        ShortcutInfo missing = appTile("com.example.gone", 2, 1);
        // Both tiles go onto the home page at (1,1) and (2,1), in the database and on screen.
        for (ShortcutInfo info : new ShortcutInfo[]{present, missing}) {
            presenter.addItemToWorkspace(info, -100L, 1L, info.cellX, info.cellY);
            activity.bindItem(info, false);
        }

        tileWithAction(activity, Intent.ACTION_MAIN).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(installed, started.getComponent());

        for (View v : itemViews(activity, 1)) {
            // Matches by identity on the tag, because both tiles share the main action.
            if (v.getTag() == missing) v.performClick();
        }
        // Nothing was started; the toast shows the activity_not_found string instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void internalTilesDispatchThroughActionRegistry() {
        EasyModeActivity activity = start();
        // The actions and target classes are parallel arrays: index i of one pairs with index i of
        // the other.
        String[] actions = {"com.ralsalia.simplelauncher.MORE_APP", "com.ralsalia.simplelauncher.CONTROL_CENTER",
                "com.ralsalia.simplelauncher.SOS_SETTING"};
        Class<?>[] targets = {AllAppActivity.class, ControlCenterActivity.class, SosSettingsActivity.class};
        for (int i = 0; i < actions.length; i++) {
            tileWithAction(activity, actions[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(new ComponentName(activity, targets[i]), started.getComponent());
        }
        // EXIT starts an implicit home intent, with no component, main action and home category,
        // rather than a class of this app.
        tileWithAction(activity, "com.ralsalia.simplelauncher.EXIT").performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertNull(home.getComponent());
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * Sends a down event, four evenly spaced moves and an up event within 50 ms, then idles one
     * second so the page scroll settles; for w = 1000 from 200 to 800 the moves land at 350, 500,
     * 650 and 800.
     */
    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 4; i++) {
            float x = fromX + (toX - fromX) * i / 4f;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    @Test
    public void flingMovesBetweenContactPageAndHomePage() {
        EasyModeActivity activity = start();
        EasyModeWorkspace workspace = workspace(activity);
        int w = workspace.getWidth();
        assertTrue(w > 0);
        // Moving right brings in the contact page, page 0, with no scroll offset.
        swipe(workspace, w * 0.2f, w * 0.8f);
        assertEquals(0, workspace.getCurrentPage());
        assertEquals(0, workspace.getScrollX());
        View weather = activity.findViewById(R.id.weather_qsb_container);
        assertEquals(View.GONE, weather.getVisibility()); // the widget belongs to the home page
        swipe(workspace, w * 0.8f, w * 0.2f);
        assertEquals(1, workspace.getCurrentPage());
        // Back on the home page the scroll offset equals one page width.
        assertEquals(w, workspace.getScrollX());
        assertEquals(View.VISIBLE, weather.getVisibility());
    }

    @Test
    public void folderOpensWithItsItemsAndClosesOnOutsideTouch() {
        EasyModeActivity activity = start();
        LauncherPresenter presenter = (LauncherPresenter) activity.getPresenter();
        // The folder holds its item both in the database, with folder.id as the container, and in
        // contents, which bindItem gets through the folder object.
        FolderInfo folder = new FolderInfo();
        folder.title = "Family";
        presenter.addItemToWorkspace(folder, -100L, 1L, 1, 1);
        ShortcutInfo inside = appTile("com.example.notes", 0, 0);
        presenter.addItemToWorkspace(inside, folder.id, -1L, 0, 0);
        folder.contents.add(inside);
        activity.bindItem(folder, false);
        idleModel();

        for (View v : itemViews(activity, 1)) {
            if (v.getTag() == folder) v.performClick();
        }
        // Runs the work that the click posts before the open folder is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getOpenFolder() instanceof EasyModeFolder);
        CellLayout content = activity.getOpenFolder().findViewById(R.id.folder_content);
        // The folder's item and its trailing "+".
        assertEquals(2, content.getShortcutsAndWidgets().getChildCount());
        assertEquals(inside, content.getShortcutsAndWidgets().getChildAt(0).getTag());

        View dragLayer = activity.findViewById(R.id.drag_layer);
        long t = SystemClock.uptimeMillis();
        // A touch at (2,2) on the drag layer falls outside the folder and closes it.
        dragLayer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        assertNull(activity.getOpenFolder());
    }
}
