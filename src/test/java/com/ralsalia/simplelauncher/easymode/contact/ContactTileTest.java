/*
 * Drives the easy-mode home activity end to end under Robolectric to check contact tiles. Each
 * test seeds contacts through ContactsStubProvider and, where needed, writes tile rows straight
 * into the launcher's favorites table, then starts the home screen and waits for the workspace to
 * load. One test walks the add flow from a long press through the add dialog and the contact
 * picker, then feeds the picker's result back to the home activity; the others tap tiles that
 * already exist. Assertions check both the ShortcutInfo tag on screen and the stored row, so a
 * change that updates only the view or only the database fails. startHome stores the controller
 * that leave() tears down, so every test starts the home screen.
 */
package com.ralsalia.simplelauncher.easymode.contact;

import static com.ralsalia.simplelauncher.easymode.contact.ContactsTest.addContact;
import static com.ralsalia.simplelauncher.easymode.contact.ContactsTest.assertNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.data.AddItemInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.easymode.EasyModeActivity;
import com.ralsalia.simplelauncher.easymode.workspace.EasyModeWorkspace;
import com.ralsalia.simplelauncher.launcher.LauncherPresenter;
import com.ralsalia.simplelauncher.model.LauncherContracts;
import com.ralsalia.simplelauncher.model.LauncherContracts.Favorites;
import com.ralsalia.simplelauncher.permissions.AppPreferences;
import com.ralsalia.simplelauncher.stubs.ContactsStubProvider;
import com.ralsalia.simplelauncher.view.ShortcutAndWidgetContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Contact tiles on the home screen, through the real launcher, its database and the contacts stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactTileTest {
    private Application app;
    /**
     * Set by startHome and used by leave() to pause, stop and destroy the activity after each
     * test.
     */
    private ActivityController<EasyModeActivity> controller;

    @After
    public void leave() {
        // Edit mode is a static flag of the presenter; pausing leaves it, as on a device.
        controller.pause().stop().destroy();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared so the preferences cache is rebuilt against this test's application instead of
        // keeping one from an earlier test.
        AppPreferences.prefs = null;
        // Must run before the activity starts, since startHome and idle reach the model's worker
        // looper through this singleton.
        LauncherAppState.init(app);
        // Registers ContactsStubProvider under the contacts authority, so contact queries from the
        // app and from addContact both go to it.
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Drains the model's worker looper before the main looper, so results the worker posts to the
     * main thread are handled in the same round; the short sleep lets other background threads
     * post before the next round.
     */
    private static void idle() throws InterruptedException {
        shadowOf(LauncherAppState.getInstance().getModel().getWorkerLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private EasyModeActivity startHome() throws InterruptedException {
        controller = Robolectric.buildActivity(EasyModeActivity.class).setup();
        EasyModeActivity home = controller.get();
        LauncherPresenter presenter = (LauncherPresenter) home.getPresenter();
        // Polls for up to 300 rounds, at least 3 seconds counting only the 10 ms sleeps; the
        // assert below turns a timeout into a clear failure instead of a later null view.
        for (int i = 0; i < 300 && !presenter.isWorkspaceReady(); i++) {
            idle();
        }
        assertTrue(presenter.isWorkspaceReady());
        return home;
    }

    private static ShortcutAndWidgetContainer cells(EasyModeActivity home) {
        // The tests read page 1 of the workspace, which matches the screen = 1 rows they insert
        // and query.
        return ((EasyModeWorkspace) home.findViewById(R.id.workspace)).getPageAt(1).getShortcutsAndWidgets();
    }

    /**
     * Returns the child whose ShortcutInfo tag sits at the given cell, skipping other tags such as
     * AddItemInfo; null when nothing is there, which the add test uses as its wait condition.
     */
    private static View viewAt(ShortcutAndWidgetContainer cells, int x, int y) {
        for (int i = 0; i < cells.getChildCount(); i++) {
            Object tag = cells.getChildAt(i).getTag();
            if (tag instanceof ShortcutInfo && ((ShortcutInfo) tag).cellX == x && ((ShortcutInfo) tag).cellY == y) {
                return cells.getChildAt(i);
            }
        }
        return null;
    }

    private static Uri lookupUri(String key) {
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
    }

    /** title, intent and icon of the contact tile row at the cell of screen 1. */
    private Object[] tileRow(int x, int y) {
        // The selection matches only item type 5 on screen 1 at this cell, and the result is
        // title, serialised intent and icon blob in that order; a failed moveToFirst means no such
        // row was stored.
        try (Cursor c = app.getContentResolver().query(LauncherContracts.LauncherSettings.CONTENT_URI,
                new String[]{Favorites.TITLE, Favorites.INTENT, Favorites.ICON},
                "itemType = 5 AND screen = 1 AND cellX = ? AND cellY = ?",
                new String[]{String.valueOf(x), String.valueOf(y)}, null)) {
            assertTrue(c.moveToFirst());
            return new Object[]{c.getString(0), c.getString(1), c.getBlob(2)};
        }
    }

    /**
     * Writes a one-by-one tile with the item type and screen that tileRow reads; the intent is
     * serialised with toUri(0), which the assertions undo with Intent.parseUri(..., 0).
     */
    private void insertTile(String title, String lookupKey, int x, int y) {
        ContentValues v = new ContentValues();
        v.put(Favorites.ITEM_TYPE, 5);
        v.put(Favorites.CONTAINER, -100);
        v.put(Favorites.SCREEN, 1);
        v.put(Favorites.CELLX, x);
        v.put(Favorites.CELLY, y);
        v.put(Favorites.SPANX, 1);
        v.put(Favorites.SPANY, 1);
        v.put(Favorites.TITLE, title);
        v.put(Favorites.INTENT, new Intent(Intent.ACTION_VIEW, lookupUri(lookupKey))
                .putExtra("android.provider.extra.MODE", 4).toUri(0));
        app.getContentResolver().insert(LauncherContracts.LauncherSettings.CONTENT_URI, v);
    }

    @Test
    public void contactPickedFromTheAddDialogLandsInTheEmptyCellAsAContactTile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        String anna = addContact(app.getContentResolver(), "Anna Berg", "com.google", "555 0101");
        EasyModeActivity home = startHome();
        ShortcutAndWidgetContainer cells = cells(home);
        // A long press on the first child starts edit mode, which is what makes an AddItemInfo
        // cell appear among the children.
        cells.getChildAt(0).performLongClick();
        idle();
        View addIcon = null;
        for (int i = 0; i < cells.getChildCount() && addIcon == null; i++) {
            if (cells.getChildAt(i).getTag() instanceof AddItemInfo) addIcon = cells.getChildAt(i);
        }
        // The empty cell's coordinates are kept so the new tile can be found at the same place
        // afterwards.
        AddItemInfo cell = (AddItemInfo) addIcon.getTag();
        addIcon.performClick();
        // Choosing "add contact" starts the picker for a result; its intent is captured so a real
        // ContactListActivity can be built from it.
        ShadowDialog.getLatestDialog().findViewById(R.id.add_contact).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;

        ContactListActivity picker = Robolectric.buildActivity(ContactListActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.lvFavouritelistview);
        assertNames(list, "Anna Berg");
        list.getAdapter().getView(0, null, list).findViewById(R.id.favourite_item).performClick();
        // Hands the picker's result code and intent to the home activity as if the picker had
        // returned; this is what places the tile.
        shadowOf(home).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Waits up to 300 idle rounds for a tile to appear at the saved cell.
        for (int i = 0; i < 300 && viewAt(cells, cell.cellX, cell.cellY) == null; i++) {
            idle();
        }

        ShortcutInfo tile = (ShortcutInfo) viewAt(cells, cell.cellX, cell.cellY).getTag();
        assertEquals(5, tile.itemType);
        assertEquals("Anna Berg", tile.title.toString());
        assertEquals(lookupUri(anna), tile.getIntent().getData());
        Object[] row = tileRow(cell.cellX, cell.cellY);
        assertEquals("Anna Berg", row[0]);
        assertEquals(lookupUri(anna), Intent.parseUri((String) row[1], 0).getData());
        assertNotNull(row[2]);
    }

    @Test
    public void tappingAContactTileRefreshesItFromTheContactAndOffersItsNumbers() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        String anna = addContact(app.getContentResolver(), "Anna Berg", "com.google", "555 0101", "555 0202");
        // Keeps only the part of the lookup key before the first '-', so the tile starts with a
        // shortened key; after the tap the row is expected to hold the full key.
        String cutKey = anna.substring(0, anna.indexOf('-'));
        insertTile("Old name", cutKey, 2, 2);
        // A tile whose key matches no contact; tapping it must open no dialog and leave the row as
        // it was.
        insertTile("Gone", "0r99-77", 1, 2);
        EasyModeActivity home = startHome();

        viewAt(cells(home), 2, 2).performClick();
        idle();
        AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
        // Both numbers given to addContact are listed, in the order they were given.
        assertEquals(2, numbers.getListView().getAdapter().getCount());
        assertEquals("555 0202", numbers.getListView().getAdapter().getItem(1).toString());
        ShortcutInfo tile = (ShortcutInfo) viewAt(cells(home), 2, 2).getTag();
        assertEquals("Anna Berg", tile.title.toString());
        Object[] row = tileRow(2, 2);
        assertEquals("Anna Berg", row[0]);
        assertEquals(lookupUri(anna), Intent.parseUri((String) row[1], 0).getData());
        assertNotNull(row[2]);

        viewAt(cells(home), 1, 2).performClick();
        idle();
        // assertSame against the earlier dialog shows that no new dialog was opened for the
        // unmatched tile.
        assertSame(numbers, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Gone", ((ShortcutInfo) viewAt(cells(home), 1, 2).getTag()).title.toString());
        row = tileRow(1, 2);
        assertEquals("Gone", row[0]);
        assertEquals(lookupUri("0r99-77"), Intent.parseUri((String) row[1], 0).getData());
    }

    @Test
    public void withoutContactsPermissionATileTapOnlyToasts() throws Exception {
        // No permission is granted in this test, so the tap is expected to stop at the toast.
        insertTile("Anna", "0r1-5", 2, 2);
        EasyModeActivity home = startHome();
        viewAt(cells(home), 2, 2).performClick();
        idle();
        assertEquals(app.getString(R.string.no_contact_permission), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The stored title is unchanged, so no refresh from the contact ran.
        assertEquals("Anna", tileRow(2, 2)[0]);
    }
}
