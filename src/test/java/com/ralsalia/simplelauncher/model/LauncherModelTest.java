/*
 * Robolectric tests of LauncherModel's load and save cycle through LauncherProvider. load starts
 * the loader with a Loaded callbacks object and runs the model's worker looper and then the main
 * looper so the bind callbacks fire. It then stops the loader and returns the bound screen ids and
 * items. Tests check that the default layout appears on the first load and is read back after a
 * re-init. They also check that added, updated and deleted items round-trip, including a folder's
 * child. Fresh screen ids and a saved screen order are checked last.
 */
package com.ralsalia.simplelauncher.model;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;



import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.compat.UserProfile;
import com.ralsalia.simplelauncher.config.ProviderConfig;
import com.ralsalia.simplelauncher.custom.CustomViewInfo;
import com.ralsalia.simplelauncher.data.FolderInfo;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherModelTest {

    @Before
    public void freshProcessState() {
        // Re-initialising before each test gives a fresh model over the shared static
        // LauncherAppState.
        LauncherAppState.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void defaultLayoutIsInsertedOnceAndReadBackAfterARestart() {
        // The first load on an empty database inserts the default layout, which uses screens 0 and
        // 1.
        Loaded first = load(LauncherAppState.getInstance().getModel());
        assertEquals(Arrays.asList(0L, 1L), first.screens);
        HashSet<String> actions = new HashSet<>();
        for (ItemInfo item : first.items) {
            // Every default item is in container -100: the folder is on screen 0 with type 2, and
            // each other item is on screen 1 with type 1 and has an icon.
            assertEquals(-100L, item.container);
            if (item instanceof FolderInfo) {
                // The contact group on the contacts page.
                assertEquals(2, item.itemType);
                assertEquals(0L, item.screenId);
                assertEquals("Family", item.title.toString());
                continue;
            }
            assertEquals(1, item.itemType);
            assertEquals(1L, item.screenId);
            assertNotNull(((ShortcutInfo) item).getIcon(null));
            actions.add(item.getIntent().getAction());
        }
        assertEquals(new HashSet<>(Arrays.asList("com.ralsalia.simplelauncher.MORE_APP",
                "com.ralsalia.simplelauncher.CONTROL_CENTER", "com.ralsalia.simplelauncher.SOS_SETTING",
                "com.ralsalia.simplelauncher.EXIT")), actions);
        // The four shortcut actions plus the folder make five items.
        assertEquals(5, first.items.size());

        Application app = RuntimeEnvironment.getApplication();
        // Setting up the provider again and re-initialising builds a new provider and model, so
        // the second load must read back what the first one saved.
        Robolectric.setupContentProvider(LauncherProvider.class, ProviderConfig.AUTHORITY);
        LauncherAppState.init(app);
        Loaded second = load(LauncherAppState.getInstance().getModel());
        assertEquals(first.screens, second.screens);
        assertEquals(ids(first.items), ids(second.items));
        // Five rows in the provider show that the default layout was not inserted a second time.
        try (Cursor c = app.getContentResolver().query(LauncherContracts.LauncherSettings.CONTENT_URI,
                new String[]{"intent"}, null, null, null)) {
            assertEquals(5, c.getCount());
        }
    }

    @Test
    public void itemsRoundTripAndFolderDeletionTakesItsChildren() {
        LauncherModel model = LauncherAppState.getInstance().getModel();
        // An 8×8 solid red bitmap; pixel (4,4) is checked after loading to show the icon survived
        // storage.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ShortcutInfo contact = new ShortcutInfo();
        // Type 5 with a contact lookup URI, placed on screen 0 at cell (1,2) with spanX 1.
        contact.itemType = 5;
        contact.intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://com.android.contacts/contacts/lookup/abc"));
        contact.title = "Anna";
        contact.setIcon(photo);
        place(contact, 0, 1, 2, 1);
        model.addItem(contact);

        FolderInfo folder = new FolderInfo();
        folder.title = "Family";
        // The child is never passed to model.addItem, only added through folder.add(app, false),
        // yet the load finds it inside the folder with the folder's id as its container.
        place(folder, 0, 0, 0, 1);
        model.addItem(folder);
        ShortcutInfo app = new ShortcutInfo();
        app.itemType = 0;
        app.intent = new Intent(Intent.ACTION_MAIN).setComponent(
                new ComponentName("com.example.app", "com.example.app.Main"));
        app.title = "App";
        folder.add(app, false);

        CustomViewInfo bar = new CustomViewInfo();
        bar.layout = "sos_call_bar";
        // The bar is stored by layout name at (0,3) with spanX 3; after loading it is resolved to
        // R.layout.sos_call_bar.
        place(bar, 0, 0, 3, 3);
        model.addItem(bar);

        Loaded loaded = load(model);
        // Nine items: the five default ones plus the contact, the folder, its child and the bar.
        assertEquals(9, loaded.items.size());
        ShortcutInfo contactRow = (ShortcutInfo) find(loaded, contact.id);
        assertEquals(5, contactRow.itemType);
        assertEquals("Anna", contactRow.title.toString());
        assertEquals(contact.intent.toUri(0), contactRow.intent.toUri(0));
        assertEquals(1, contactRow.cellX);
        assertEquals(2, contactRow.cellY);
        assertEquals(Color.RED, contactRow.getIcon(null).getPixel(4, 4));
        // The contact is loaded for the current user.
        assertEquals(UserProfile.myUser(), contactRow.user);
        FolderInfo folderRow = (FolderInfo) find(loaded, folder.id);
        assertEquals("Family", folderRow.title.toString());
        assertEquals(1, folderRow.getItemCount());
        assertEquals(folder.id, folderRow.contents.get(0).container);
        assertEquals(app.intent.getComponent(), folderRow.contents.get(0).getTargetComponent());
        CustomViewInfo barRow = (CustomViewInfo) find(loaded, bar.id);
        assertEquals(R.layout.sos_call_bar, barRow.layoutId);
        assertEquals(3, barRow.spanX);

        // Moves the contact to cellX 2 and deletes the folder; the next load shows the child went
        // with it, 9 - 2 = 7 items.
        contact.cellX = 2;
        model.updateItem(contact);
        model.deleteItem(folder);
        Loaded afterChanges = load(model);
        assertEquals(2, ((ShortcutInfo) find(afterChanges, contact.id)).cellX);
        assertNull(find(afterChanges, folder.id));
        assertNull(find(afterChanges, app.id));
        assertEquals(7, afterChanges.items.size());
    }

    @Test
    public void newScreensGetFreshIdsAndKeepTheirSavedOrder() {
        LauncherModel model = LauncherAppState.getInstance().getModel();
        long a = model.newScreenId();
        long b = model.newScreenId();
        // No load runs first, yet the first two fresh ids are 2 and 3, right after the default
        // screens 0 and 1.
        assertEquals(2L, a);
        assertEquals(3L, b);
        // Saving 0, 1, b, a puts 3 before 2, and the load returns that saved order rather than the
        // ids sorted.
        model.saveScreenOrder(new ArrayList<>(Arrays.asList(0L, 1L, b, a)));
        assertEquals(Arrays.asList(0L, 1L, b, a), load(model).screens);
    }

    /**
     * Puts the item in container -100 on the given screen, cell and width; spanY is left as it
     * was.
     */
    private static void place(ItemInfo item, long screen, int x, int y, int spanX) {
        item.container = -100;
        item.screenId = screen;
        item.cellX = x;
        item.cellY = y;
        item.spanX = spanX;
    }

    private static ItemInfo find(Loaded loaded, long id) {
        for (ItemInfo item : loaded.items) {
            if (item.id == id) return item;
        }
        return null;
    }

    /**
     * Ids are compared as sets, so the order in which items load does not matter.
     */
    private static HashSet<Long> ids(ArrayList<ItemInfo> items) {
        HashSet<Long> ids = new HashSet<>();
        for (ItemInfo item : items) ids.add(item.id);
        return ids;
    }

    private static Loaded load(LauncherModel model) {
        Loaded loaded = new Loaded();
        // Worker first and then main, so the loader's work finishes before its bind callbacks run;
        // stopLoader then detaches these callbacks.
        model.startLoader(loaded);
        shadowOf(model.getWorkerLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        model.stopLoader(loaded);
        return loaded;
    }

    /**
     * Keeps only the lists from the screen and item binds; the other callbacks do nothing, and
     * screens or items stay null if their bind never comes.
     */
    private static class Loaded implements LauncherModel.Callbacks {
        ArrayList<Long> screens;
        ArrayList<ItemInfo> items;

        @Override public void bindScreens(ArrayList<Long> orderedScreenIds) { screens = orderedScreenIds; }
        @Override public void bindItemsLoaded(ArrayList<ItemInfo> loaded) { items = loaded; }
        @Override public void finishLoading(boolean isEmpty) { }
        @Override public void bindAppsByPackages(String[] packages, UserProfile user) { }
        @Override public void unbindPackages(String[] packages, UserProfile user) { }
        @Override public void updateAppForPackage(String packageName, UserProfile user) { }
    }
}
