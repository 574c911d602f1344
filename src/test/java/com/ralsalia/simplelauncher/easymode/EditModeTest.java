/*
 * Tests home-screen edit mode end to end on EasyModeActivity, using the real presenter, model and
 * content provider. Loads and database writes finish only when the model's worker looper and the
 * main looper are stepped by hand, which idle does. start builds the activity, and waitForLoad
 * polls until the presenter reports the workspace ready. views, cell and column read the on-screen
 * cells and the provider rows that the tests compare. Each test resets LauncherAppState and
 * AppPreferences.prefs before it runs, and teardown destroys whichever controller is current.
 */
package com.ralsalia.simplelauncher.easymode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.custom.CustomViewContainer;
import com.ralsalia.simplelauncher.data.FolderInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.easymode.addapp.AddAppActivity;
import com.ralsalia.simplelauncher.easymode.contact.ContactListActivity;
import com.ralsalia.simplelauncher.easymode.workspace.EasyModeWorkspace;
import com.ralsalia.simplelauncher.launcher.LauncherPresenter;
import com.ralsalia.simplelauncher.model.LauncherContracts;
import com.ralsalia.simplelauncher.permissions.AppPreferences;
import com.ralsalia.simplelauncher.view.AddIcon;
import com.ralsalia.simplelauncher.view.CellLayout;
import com.ralsalia.simplelauncher.view.ItemIconView;
import com.ralsalia.simplelauncher.view.ShortcutAndWidgetContainer;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Issue 4: editing the home screen through the real activity, model and database. */
@RunWith(RobolectricTestRunner.class)
public class EditModeTest {

    /**
     * Kept as a field so teardown can reach it; the add-dialog test replaces it with the recreated
     * activity's controller, so teardown destroys the live instance.
     */
    private ActivityController<EasyModeActivity> controller;

    /**
     * Robolectric gives each test a new application, so the app-state singleton is initialised
     * with it again and the static preferences field is cleared.
     */
    @Before
    public void freshProcessState() {
        LauncherAppState.init(RuntimeEnvironment.getApplication());
        AppPreferences.prefs = null;
    }

    @After
    public void leave() {
        // Edit mode is a static flag of the presenter; pausing leaves it as on a device.
        controller.pause().stop().destroy();
    }

    /**
     * setup() creates, starts, resumes and shows the activity, but the workspace loads
     * asynchronously, hence the wait before returning it.
     */
    private EasyModeActivity start() {
        controller = Robolectric.buildActivity(EasyModeActivity.class).setup();
        waitForLoad();
        return controller.get();
    }

    /**
     * Makes at most 200 rounds, each advancing the main clock 500 ms, and fails with "workspace
     * loaded" if the presenter is still not ready.
     */
    private void waitForLoad() {
        LauncherPresenter presenter = (LauncherPresenter) controller.get().getPresenter();
        for (int i = 0; i < 200 && !presenter.isWorkspaceReady(); i++) {
            idle();
        }
        assertTrue("workspace loaded", presenter.isWorkspaceReady());
    }

    private static void idle() {
        // The worker looper runs first so that results it posts to the main thread are already
        // queued when the main looper then runs, with time advanced for delayed posts.
        shadowOf(LauncherAppState.getInstance().getModel().getWorkerLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
    }

    private static EasyModeWorkspace workspace(Activity activity) {
        return activity.findViewById(R.id.workspace);
    }

    /**
     * Returns the children of one page's shortcut container that match the given class, in child
     * order, so get(0) is the first view of that type on the page.
     */
    private static ArrayList<View> views(Activity activity, int page, Class<?> type) {
        ShortcutAndWidgetContainer c = workspace(activity).getPageAt(page).getShortcutsAndWidgets();
        ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < c.getChildCount(); i++) {
            if (type.isInstance(c.getChildAt(i))) views.add(c.getChildAt(i));
        }
        return views;
    }

    /**
     * Reads a single long column; the where and order strings go to the resolver unchanged, with
     * no selection arguments, and the cursor closes when the loop ends.
     */
    private static ArrayList<Long> column(Uri uri, String column, String where, String order) {
        ArrayList<Long> values = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                uri, new String[]{column}, where, null, order)) {
            while (c.moveToNext()) values.add(c.getLong(0));
        }
        return values;
    }

    /**
     * Returns screen ids sorted by screenRank, so one list shows both how many screens exist and
     * their order.
     */
    private static ArrayList<Long> screenOrder() {
        return column(LauncherContracts.WorkspaceScreens.CONTENT_URI, "_id", null, "screenRank");
    }

    /**
     * Builds an unplaced app shortcut whose launcher intent targets pkg/pkg.Main and whose title
     * is the package name itself.
     */
    private static ShortcutInfo tile(String pkg, int itemType) {
        ShortcutInfo info = new ShortcutInfo();
        info.itemType = itemType;
        info.title = pkg;
        info.intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(pkg, pkg + ".Main"));
        return info;
    }

    /**
     * Finds the view whose cell layout params sit at the given column and row, or returns null
     * when nothing occupies that cell.
     */
    private static View cell(Activity activity, int page, int x, int y) {
        for (View v : views(activity, page, View.class)) {
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) v.getLayoutParams();
            if (lp.cellX == x && lp.cellY == y) return v;
        }
        return null;
    }

    /** Fills the rest of the home page (3x4, the default layout holds 4 tiles). */
    private static void fillHomePage(EasyModeActivity activity) {
        // Index i maps to column i % 3 and row i / 3, so i = 4 gives (1,1) and i = 11 gives (2,3),
        // filling every cell after the first four.
        for (int i = 4; i < 12; i++) {
            ShortcutInfo info = tile("com.example.app" + i, 0);
            ((LauncherPresenter) activity.getPresenter()).addItemToWorkspace(info, -100L, 1L, i % 3, i / 3);
            // addItemToWorkspace records the tile in the model and database, and bindItem puts its
            // view on the page at once without a reload.
            activity.bindItem(info, false);
        }
        // Runs the queued database writes before the test continues.
        idle();
    }

    @Test
    public void editModeFillsFreeCellsAddsAPageWhenFullAndCleansUpOnLeaving() {
        EasyModeActivity activity = start();
        LauncherPresenter presenter = (LauncherPresenter) activity.getPresenter();
        fillHomePage(activity);

        // A long click on the first home-page icon enters edit mode.
        views(activity, 1, ItemIconView.class).get(0).performLongClick();
        assertTrue(((EasyModeContract.Presenter) presenter).isEditMode());
        // Because the home page is full, edit mode appends a third, empty page.
        assertEquals(3, workspace(activity).getPageCount());
        assertEquals(8, views(activity, 0, AddIcon.class).size()); // the folder, and the SOS bar in row 3
        // The full home page gets no add icons, while the new page gets one in each of its 12
        // cells.
        assertEquals(0, views(activity, 1, AddIcon.class).size());
        assertEquals(12, views(activity, 2, AddIcon.class).size());
        // The SOS bar can't be removed: no delete badge is added to it.
        CustomViewContainer sos = (CustomViewContainer) views(activity, 0, CustomViewContainer.class).get(0);
        // The SOS container's only child is its own content, which is how the missing delete badge
        // shows.
        assertEquals(1, sos.getChildCount());
        // The new page's screen row is written on the worker thread, so idling comes before the
        // screens are counted.
        idle();
        assertEquals(3, screenOrder().size());

        // Back leaves edit mode: add icons go, the empty third page is dropped and its screen row
        // is deleted.
        activity.onBackPressed();
        idle();
        assertFalse(((EasyModeContract.Presenter) presenter).isEditMode());
        assertEquals(2, workspace(activity).getPageCount());
        assertEquals(0, views(activity, 0, AddIcon.class).size() + views(activity, 1, AddIcon.class).size());
        // Only screens 0 and 1 remain, in rank order.
        assertEquals(Arrays.asList(0L, 1L), screenOrder());

        // Leaving the screen (onPause) leaves edit mode the same way.
        views(activity, 1, ItemIconView.class).get(0).performLongClick();
        assertEquals(3, workspace(activity).getPageCount());
        // A pause followed by resume is enough to end edit mode, without back.
        controller.pause().resume();
        idle();
        assertFalse(((EasyModeContract.Presenter) presenter).isEditMode());
        assertEquals(2, workspace(activity).getPageCount());
        assertEquals(0, views(activity, 0, AddIcon.class).size() + views(activity, 1, AddIcon.class).size());
        assertEquals(Arrays.asList(0L, 1L), screenOrder());
    }

    @Test
    public void addDialogStartsEachPickerAndAPickedAppFillsTheCell() {
        // Registers the notes activity with a main/launcher filter so the package manager knows
        // the component the picked-app result points to.
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(notes, filter);
        EasyModeActivity activity = start();
        fillHomePage(activity);
        ((EasyModeContract.Presenter) activity.getPresenter()).toggleEditMode();

        // A cell of the page edit mode added.
        cell(activity, 2, 1, 0).performClick();
        // The click on an empty cell shows a dialog that offers the contact and app pickers.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.add_contact).performClick();
        // Choosing a contact starts ContactListActivity for a result.
        Intent contactPick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName(activity, ContactListActivity.class), contactPick.getComponent());
        // A cancelled contact pick leaves the cell as an add icon.
        shadowOf(activity).receiveResult(contactPick, Activity.RESULT_CANCELED, null);
        assertTrue(cell(activity, 2, 1, 0) instanceof AddIcon);

        cell(activity, 2, 1, 0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_app).performClick();
        // The request code is kept because the result is later delivered to a new activity
        // instance through callOnActivityResult, which needs it.
        ShadowActivity.IntentForResult appPick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(new ComponentName(activity, AddAppActivity.class), appPick.intent.getComponent());
        // The picker covers the home screen (pause: edit mode ends, the empty page goes), which is
        // then recreated from its saved state (process killed); the result comes before its
        // workspace is loaded again.
        Bundle saved = new Bundle();
        // Pausing ends edit mode and removes the empty page; the saved bundle is what the new
        // instance is created from.
        controller.pause().saveInstanceState(saved).stop().destroy();
        // The new instance is only created and started, not resumed, so the result below arrives
        // before its workspace has loaded.
        controller = Robolectric.buildActivity(EasyModeActivity.class).create(saved).start();
        activity = controller.get();
        // As AddAppListAdapter returns a picked app.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(notes)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .putExtra("profile", 0L);
        // The extras match what the picker returns: the launch intent, a name and an 8x8 bitmap
        // icon.
        shadowOf(activity).callOnActivityResult(appPick.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Notes")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // Finishing the lifecycle lets the workspace load, after which the pending add is applied.
        controller.postCreate(saved).resume().visible();
        waitForLoad();
        idle();

        // The app still lands at column 1, row 0 of the third page, the cell that was clicked
        // before the recreation.
        View placed = cell(activity, 2, 1, 0);
        assertTrue(placed instanceof ItemIconView);
        assertEquals(notes, ((ShortcutInfo) placed.getTag()).getTargetComponent());
        // The third screen exists again because it now holds the placed app.
        assertEquals(3, screenOrder().size());
        // Exactly one provider row places an app (itemType 0) at that screen and cell.
        assertEquals(1, column(LauncherContracts.LauncherSettings.CONTENT_URI, "_id", "screen = "
                + screenOrder().get(2) + " AND cellX = 1 AND cellY = 0 AND itemType = 0", null).size());
    }

    @Test
    public void aTileDeletedInEditModeStaysGoneAfterARestart() {
        EasyModeActivity activity = start();
        ((EasyModeContract.Presenter) activity.getPresenter()).toggleEditMode();
        // The default tile at column 0, row 1 of the home page is the one deleted.
        View exit = cell(activity, 1, 0, 1);
        long id = ((ShortcutInfo) exit.getTag()).id;
        // Child 1 of the tile view is its delete badge, which edit mode shows.
        View badge = ((ViewGroup) exit).getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        badge.performClick();
        // Deleting turns the cell back into an add icon while edit mode lasts.
        assertTrue(cell(activity, 1, 0, 1) instanceof AddIcon);
        idle();
        // After idling, the tile's row is gone from the provider.
        assertEquals(0, column(LauncherContracts.LauncherSettings.CONTENT_URI, "_id", "_id = " + id, null).size());

        // Destroying and starting again rebuilds the home page from the database alone.
        controller.pause().stop().destroy();
        activity = start();
        // Outside edit mode an empty cell has no view at all, so null here means the tile did not
        // come back.
        assertNull(cell(activity, 1, 0, 1));
        // Three of the four default tiles remain.
        assertEquals(3, views(activity, 1, ItemIconView.class).size());
    }

    @Test
    public void theDefaultFolderTakesContactsThroughItsPlusAndItsBadgesRemoveThem() {
        EasyModeActivity activity = start();
        EasyModePresenter presenter = (EasyModePresenter) activity.getPresenter();
        // The cell at column 0, row 0 of page 0 holds the default folder, and a click opens it.
        cell(activity, 0, 0, 0).performClick();
        FolderInfo folder = activity.getOpenFolder().getInfo();
        assertEquals("Family", folder.title);
        ShortcutAndWidgetContainer items = ((CellLayout) activity.getOpenFolder()
                .findViewById(R.id.folder_content)).getShortcutsAndWidgets();
        for (String name : new String[]{"Anna", "Bert"}) {
            // The last child is always the trailing "+", since each picked contact is inserted
            // before it.
            items.getChildAt(items.getChildCount() - 1).performClick();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(new ComponentName(activity, ContactListActivity.class), pick.getComponent());
            // As ContactListAdapter.createShortcutIntent builds the picked contact.
            Intent call = new Intent(Intent.ACTION_VIEW,
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, name + "-key"));
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent()
                    .putExtra(Intent.EXTRA_SHORTCUT_INTENT, call)
                    .putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
                    .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        }
        idle();
        // Two contacts plus the "+".
        assertEquals(3, items.getChildCount());
        // Both contacts are stored inside the folder's container with itemType 5.
        assertEquals(2, column(LauncherContracts.LauncherSettings.CONTENT_URI, "_id",
                "container = " + folder.id + " AND itemType = 5", null).size());

        // Workspace edit mode: Anna's badge.
        presenter.toggleEditMode();
        ((ViewGroup) items.getChildAt(0)).getChildAt(1).performClick();
        // Workspace edit mode is turned off again before the folder's own edit is tried.
        presenter.toggleEditMode();
        // The folder's own edit: Bert's badge, the last item, which also ends that edit.
        ImageView edit = activity.getOpenFolder().findViewById(R.id.edit_btn);
        // The folder's edit button switches its icon to the save drawable when its edit starts.
        edit.performClick();
        assertEquals(R.drawable.ic_save_black, shadowOf(edit.getDrawable()).getCreatedFromResId());
        // With Anna removed, Bert is now the first child.
        assertEquals("Bert", ((ShortcutInfo) items.getChildAt(0).getTag()).title);
        ((ViewGroup) items.getChildAt(0)).getChildAt(1).performClick();
        idle();
        // Only the "+" remains, and the folder's container has no rows left in the provider.
        assertEquals(1, items.getChildCount());
        assertEquals(0, column(LauncherContracts.LauncherSettings.CONTENT_URI, "_id",
                "container = " + folder.id, null).size());
        // Removing the last item has ended the folder edit, and the edit button is hidden.
        assertFalse(presenter.isModeActive(2));
        assertEquals(View.GONE, edit.getVisibility());
        // Back closes the open folder.
        activity.onBackPressed();
        assertNull(activity.getOpenFolder());
    }
}
