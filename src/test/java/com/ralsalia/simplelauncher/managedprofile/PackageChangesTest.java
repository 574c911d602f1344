/*
 * Robolectric tests of how the easy-mode launcher handles package changes. A removed app's tile
 * must leave both the workspace and the launcher content provider. An app added for a managed
 * profile must get exactly one shortcut bound to that profile, even when the add runs twice. Each
 * test re-inits LauncherAppState, then start builds the activity and pumps the model's worker
 * looper and the main looper until the presenter reports the workspace ready. Checks read the
 * ItemInfo tags of workspace views and count provider rows through the content resolver.
 */
package com.ralsalia.simplelauncher.managedprofile;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.UserInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.View;

import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.compat.UserProfile;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.easymode.EasyModeActivity;
import com.ralsalia.simplelauncher.easymode.workspace.EasyModeWorkspace;
import com.ralsalia.simplelauncher.launcher.LauncherPresenter;
import com.ralsalia.simplelauncher.model.LauncherContracts;
import com.ralsalia.simplelauncher.view.ShortcutAndWidgetContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3 jobs 6 and 7: apps removed from the phone and apps of a work profile. */
@RunWith(RobolectricTestRunner.class)
public class PackageChangesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcessState() {
        // LauncherAppState is reached through a static getInstance, so it is re-initialised before
        // each test to give it a fresh model.
        LauncherAppState.init(app);
    }

    @Test
    public void uninstalledPackageTilesLeaveTheScreenAndTheDatabase() {
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        // An activity with a MAIN/LAUNCHER intent filter makes the package look installed and
        // launchable when the workspace loads.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, filter);
        ShortcutInfo tile = new ShortcutInfo();
        tile.itemType = 0;
        tile.title = "Notes";
        tile.intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(notes);
        // These container and type values match the ones the work-profile test queries for in its
        // row count.
        tile.container = -100;
        tile.screenId = 1;
        tile.cellX = 1;
        tile.cellY = 1;
        // The tile is added to the model before the activity starts, so the first load includes it
        // and the tile already has an id.
        LauncherAppState.getInstance().getModel().addItem(tile);
        EasyModeActivity activity = start();
        assertNotNull(viewOf(activity, tile.id));
        // The total row count is kept so the test can check that the removal drops exactly one
        // row.
        int rowsBefore = rows(null);

        // The package is removed from the package manager and the launcher-apps removal callback
        // is fired, as the system would do.
        shadowOf(app.getPackageManager()).removePackage("com.example.notes");
        shadowOf((LauncherApps) app.getSystemService(Context.LAUNCHER_APPS_SERVICE))
                .notifyPackageRemoved("com.example.notes");
        // idle runs main, worker, then main again, so the removal handed to the worker and its
        // result on the UI both finish.
        idle();

        assertNull(viewOf(activity, tile.id));
        // LIKE with % on both sides matches any row whose intent text mentions the package.
        assertEquals(0, rows("intent LIKE ?", "%com.example.notes%"));
        assertEquals(rowsBefore - 1, rows(null));
    }

    @Test
    public void newAppOfAWorkProfileGetsOneShortcutForThatProfile() {
        // User 10 gets the managed-profile flag and serial 42; the saved row and the shortcut's
        // intent must both carry that serial.
        UserHandle work = shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE))
                .addUser(10, "work", UserInfo.FLAG_MANAGED_PROFILE);
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setSerialNumberForUser(work, 42L);
        ActivityInfo inbox = new ActivityInfo();
        inbox.packageName = "com.example.mail";
        inbox.name = "com.example.mail.Inbox";
        inbox.applicationInfo = new ApplicationInfo();
        inbox.applicationInfo.packageName = "com.example.mail";
        // The LauncherActivityInfo is built by reflection from a LauncherActivityInfoInternal for
        // the work user, then registered for that user.
        LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, app),
                ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(inbox, new IncrementalStatesInfo(false, 1f, 0), work)));
        shadowOf((LauncherApps) app.getSystemService(Context.LAUNCHER_APPS_SERVICE)).addActivity(work, info);
        EasyModeActivity activity = start();

        // The same package is added twice with idling after each add, so the single row below
        // shows the second add created no duplicate.
        ManagedProfileHeuristic.create(activity, UserProfile.fromUser(work), activity)
                .addPackages(new String[]{"com.example.mail"});
        idle();
        ManagedProfileHeuristic.create(activity, UserProfile.fromUser(work), activity)
                .addPackages(new String[]{"com.example.mail"});
        idle();

        // Exactly one row has serial 42 with this type and container.
        assertEquals(1, rows("profileId=? AND itemType=0 AND container=-100", "42"));
        ShortcutInfo shortcut = null;
        // Scans every workspace tile and keeps the last one whose target is the inbox activity.
        for (ItemInfo item : workspaceItems(activity)) {
            if (new ComponentName("com.example.mail", "com.example.mail.Inbox").equals(item.getTargetComponent())) {
                shortcut = (ShortcutInfo) item;
            }
        }
        assertNotNull(shortcut);
        assertEquals(UserProfile.fromUser(work), shortcut.user);
        // The profile serial is carried on the intent as the long extra profile; the default -1
        // would mean the extra is missing.
        assertEquals(42L, shortcut.getIntent().getLongExtra("profile", -1));
    }

    private EasyModeActivity start() {
        EasyModeActivity activity = Robolectric.buildActivity(EasyModeActivity.class).setup().get();
        LauncherPresenter presenter = (LauncherPresenter) activity.getPresenter();
        // Runs at most 200 rounds of a worker idle plus 20 ms of main-looper time, about four
        // seconds of virtual time; the assert fails the test if loading never finishes.
        for (int i = 0; i < 200 && !presenter.isWorkspaceReady(); i++) {
            shadowOf(LauncherAppState.getInstance().getModel().getWorkerLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(presenter.isWorkspaceReady());
        return activity;
    }

    private static void idle() {
        // The second main pass runs whatever the worker posted back during its idle.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(LauncherAppState.getInstance().getModel().getWorkerLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArrayList<ItemInfo> workspaceItems(EasyModeActivity activity) {
        EasyModeWorkspace workspace = activity.findViewById(R.id.workspace);
        ArrayList<ItemInfo> items = new ArrayList<>();
        // Walks the shortcut container of every page and keeps only children tagged with an
        // ItemInfo; other children are skipped.
        for (int page = 0; page < workspace.getPageCount(); page++) {
            ShortcutAndWidgetContainer container = workspace.getPageAt(page).getShortcutsAndWidgets();
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child.getTag() instanceof ItemInfo) {
                    items.add((ItemInfo) child.getTag());
                }
            }
        }
        return items;
    }

    /**
     * Returns null when no view on any page holds that id.
     */
    private static ItemInfo viewOf(EasyModeActivity activity, long id) {
        for (ItemInfo item : workspaceItems(activity)) {
            if (item.id == id) return item;
        }
        return null;
    }

    private int rows(String selection, String... args) {
        try (Cursor c = app.getContentResolver().query(LauncherContracts.LauncherSettings.CONTENT_URI,
                null, selection, selection == null ? null : args, null)) {
            return c.getCount();
        }
    }
}
