/*
 * Checks the contact picker (ContactListActivity), its account filter screen, the photo-source
 * dialog and the photo loading of list rows, all under Robolectric against ContactsStubProvider.
 * addContact and assertNames are shared with ContactTileTest: the first seeds a contact and reads
 * back its lookup key, and the second pumps the main looper until the list adapter shows the
 * expected names. Picker tests read the result the activity sets before finishing, and the filter
 * test reads the flags ContactFilterActivity writes to AppPreferences before the list is resumed.
 * Background work is reached only by idling the main looper and sleeping, or by taking over the
 * AsyncTask executor.
 */
package com.ralsalia.simplelauncher.easymode.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.model.LauncherContracts;
import com.ralsalia.simplelauncher.permissions.AppPreferences;
import com.ralsalia.simplelauncher.stubs.ContactsStubProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppPreferences.prefs = null; // a static cache that would outlive the test's application
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact to the stand-in provider; gives its lookup key. */
    static String addContact(ContentResolver cr, String name, String accountType, String... numbers) {
        // The provider returns a row id, and the key is read back through the Contacts table, so
        // callers get the lookup key that the picker result and the tile intents carry in their
        // URIs.
        long id = ContactsStubProvider.addContact(cr, name, accountType, numbers);
        try (Cursor c = cr.query(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
                new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Runs the main thread until the loader and filter threads have delivered the expected rows. */
    static void assertNames(ListView list, String... expected) throws InterruptedException {
        // Up to 500 rounds of 10 ms each. The whole list is compared, so both order and count must
        // match, and the final assert reports the last list seen.
        for (int i = 0; i < 500 && !names(list).equals(Arrays.asList(expected)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(expected), names(list));
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is read as a ContactItem for its display name.
            names.add(((ContactItem) list.getAdapter().getItem(i)).getDisplayName());
        }
        return names;
    }

    @Test
    public void listsContactsNotOnHomeScreenSearchesAndReturnsThePick() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContentResolver cr = app.getContentResolver();
        String anna = addContact(cr, "Anna Berg", "com.google", "555-0101");
        addContact(cr, "Bert Olsen", "com.google", "0700 999", "(555) 0202");
        String carl = addContact(cr, "Carl", "com.google", "555 0303");
        // A contact tile for Carl is written straight into the launcher table, so the picker is
        // expected to leave Carl out of its list.
        ContentValues tile = new ContentValues();
        tile.put(LauncherContracts.Favorites.ITEM_TYPE, 5);
        tile.put(LauncherContracts.Favorites.TITLE, "Carl");
        tile.put(LauncherContracts.Favorites.INTENT, new Intent(Intent.ACTION_VIEW,
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, carl))
                .putExtra("android.provider.extra.MODE", 4).toUri(0));
        cr.insert(LauncherContracts.LauncherSettings.CONTENT_URI, tile);

        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvFavouritelistview);
        assertNames(list, "Anna Berg", "Bert Olsen");
        EditText search = activity.findViewById(R.id.etSearchbox);
        // Upper-case input still matches "Bert Olsen", so the name search ignores case.
        search.setText("OLSEN");
        assertNames(list, "Bert Olsen");
        // A digit query matches on a contact's numbers, here the second of Bert's two.
        search.setText("0202");
        assertNames(list, "Bert Olsen");
        // "0101" matches only Anna's "555-0101", so the list narrows to her.
        search.setText("0101");
        assertNames(list, "Anna Berg");

        // Clicking a row's favourite_item view picks it, and the activity replies with a
        // shortcut-style result holding a view intent, a name and an icon.
        list.getAdapter().getView(0, null, list).findViewById(R.id.favourite_item).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        Intent view = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, anna), view.getData());
        assertEquals("Anna Berg", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        // The picker finishes itself once it has set its result.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filterBoxesChooseTheAccountsTheListShowsAndSimContactsAreConfirmed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        addContact(app.getContentResolver(), "Anna", "com.google", "1");
        addContact(app.getContentResolver(), "Sim Sam", "com.android.sim", "2");
        ActivityController<ContactListActivity> controller = Robolectric.buildActivity(ContactListActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.lvFavouritelistview);
        assertNames(list, "Anna", "Sim Sam");

        // The filter button opens ContactFilterActivity; the list activity is then paused and
        // stopped, as happens when another screen covers it.
        controller.get().findViewById(R.id.contact_filter_button).performClick();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ContactFilterActivity.class.getName(), next.getComponent().getClassName());
        controller.pause().stop();
        ContactFilterActivity filter = Robolectric.buildActivity(ContactFilterActivity.class, next).setup().get();
        // Each click toggles a preference. The default passed to getBoolean is the opposite of the
        // expected value, so each assert proves the key was actually written.
        filter.findViewById(R.id.sim_checkbox).performClick();
        assertFalse(AppPreferences.getPrefs(app).getBoolean("sim_contact_display", true));
        filter.findViewById(R.id.sim_checkbox).performClick();
        assertTrue(AppPreferences.getPrefs(app).getBoolean("sim_contact_display", false));
        filter.findViewById(R.id.non_sim_checkbox).performClick();
        assertFalse(AppPreferences.getPrefs(app).getBoolean("non_sim_contact_display", true));
        filter.findViewById(R.id.ivBackView).performClick();
        assertTrue(filter.isFinishing());

        // Restarting and resuming makes the list reload under the new flags (SIM on, non-SIM off),
        // so only the SIM contact remains.
        controller.restart().resume();
        assertNames(list, "Sim Sam");

        // A SIM contact is confirmed first; ticking "no more" turns the question off.
        list.getAdapter().getView(0, null, list).findViewById(R.id.favourite_item).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // The pick is held back while the confirmation shows, so the activity must not be
        // finishing yet.
        assertFalse(controller.get().isFinishing());
        confirm.findViewById(R.id.common_popup_no_more).performClick();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled so that work posted by the positive button runs before the result and the popup
        // flag are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertFalse(AppPreferences.isSimContactPopup(app));
    }

    @Test
    public void withoutPermissionAsksWithCode5AndADenialShowsTheToast() throws Exception {
        // No permission is granted here, so the picker has to request one on start.
        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(5, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));

        // Replies with two denials (-1 is PackageManager.PERMISSION_DENIED) under the same request
        // code.
        activity.onRequestPermissionsResult(5, request.requestedPermissions, new int[]{-1, -1});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_contact_permission), ShadowToast.getTextOfLatestToast());
        // After a denial the empty-list view is visible as well as the toast.
        assertTrue(activity.findViewById(R.id.tv_empty).isShown());
    }

    /** Stands for the create-contact screen that this app does not hold. */
    public static class CreateContactHost extends Activity
            implements CreateContactContract.CreateContactView, PhotoSourceDialogFragment.PhotoSourceCallback {
        /**
         * Records each callback by name, so the test can check which option ran and in what order.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public PhotoSourceDialogFragment.PhotoSourceCallback getPhotoCallback() {
            // The dialog gets its callback through this getter; returning the host routes every
            // choice into calls.
            return this;
        }

        @Override
        public void takePhoto() {
            calls.add("takePhoto");
        }

        @Override
        public void chooseFromGallery() {
            calls.add("chooseFromGallery");
        }

        @Override
        public void removePhoto() {
            calls.add("removePhoto");
        }
    }

    /**
     * Shows the dialog and runs the fragment transaction at once so the dialog exists, then
     * returns the container whose children are the options.
     */
    private static LinearLayout showPhotoSources(CreateContactHost host, boolean includeDefault) {
        PhotoSourceDialogFragment.show(host, includeDefault);
        host.getFragmentManager().executePendingTransactions();
        return ShadowDialog.getLatestDialog().findViewById(R.id.select_photo_item);
    }

    @Test
    public void eachPhotoSourceOptionCallsItsActionAndTheDefaultOneIsOptional() {
        CreateContactHost host = Robolectric.buildActivity(CreateContactHost.class).setup().get();
        // Without the default option, only two entries are offered.
        assertEquals(2, showPhotoSources(host, false).getChildCount());
        ShadowDialog.getLatestDialog().dismiss();
        // Each round opens a fresh dialog and clicks option i. By the final assert, indices 0, 1
        // and 2 lead to takePhoto, chooseFromGallery and removePhoto, and every click closes the
        // dialog.
        for (int i = 0; i < 3; i++) {
            LinearLayout options = showPhotoSources(host, true);
            assertEquals(3, options.getChildCount());
            options.getChildAt(i).performClick();
            host.getFragmentManager().executePendingTransactions();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals(Arrays.asList("takePhoto", "chooseFromGallery", "removePhoto"), host.calls);

        // After a rotation the restored dialog sends the choice to the new screen.
        ActivityController<CreateContactHost> turned = Robolectric.buildActivity(CreateContactHost.class).setup();
        showPhotoSources(turned.get(), true);
        // recreate replaces the activity with a new instance; the fragment manager restores the
        // dialog under it, so the click must reach the new host's calls.
        turned.recreate();
        turned.get().getFragmentManager().executePendingTransactions();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.select_photo_item)).getChildAt(0).performClick();
        assertEquals(Arrays.asList("takePhoto"), turned.get().calls);
    }

    @Test
    public void aRecycledRowShowsThePhotoOfItsNewContactOnly() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        addContact(app.getContentResolver(), "Anna", "com.google", "1");
        addContact(app.getContentResolver(), "Bert", "com.google", "2");
        ListView list = Robolectric.buildActivity(ContactListActivity.class).setup().get().findViewById(R.id.lvFavouritelistview);
        assertNames(list, "Anna", "Bert");
        // AsyncTask work is captured rather than run, so the test can finish the two photo loads
        // in an order it chooses.
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        // Binding row 0 to Anna queues her photo load.
        View row = list.getAdapter().getView(0, null, list);
        Runnable annasLoad = loads.get(loads.size() - 1);
        // Rebinding the same view to Bert, as ListView recycling does, queues a second load for
        // that view.
        list.getAdapter().getView(1, row, list);
        // Bert's load runs first and sets the photo that is then remembered.
        loads.get(loads.size() - 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView photo = row.findViewById(R.id.iv_favrtIcon);
        Drawable bertsPhoto = photo.getDrawable();
        annasLoad.run(); // the earlier load ends last
        shadowOf(Looper.getMainLooper()).idle();
        // Anna's late load must not replace Bert's photo on the recycled view.
        assertSame(bertsPhoto, photo.getDrawable());
    }
}
