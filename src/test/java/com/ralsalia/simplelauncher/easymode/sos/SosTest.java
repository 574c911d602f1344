/*
 * Robolectric tests for the SOS feature: the contact settings screen, the SOS bar on the easy-mode
 * home, the countdown call screen and the service that texts each contact their location. setUp
 * grants every permission the feature uses and resets static flags that outlive a test, and
 * tearDown destroys every home built through home(), since those homes share static item lists and
 * keep listening for the SOS switch. Contacts reach the code either through a stub contacts
 * provider or by saving them directly with SosPreferenceStore. Timing is driven by hand: the main
 * looper, the launcher model's worker looper and the service handler's looper are each idled or
 * advanced, and assertions follow.
 */
package com.ralsalia.simplelauncher.easymode.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.easymode.EasyModeActivity;
import com.ralsalia.simplelauncher.easymode.EasyModePresenter;
import com.ralsalia.simplelauncher.easymode.workspace.EasyModeWorkspace;
import com.ralsalia.simplelauncher.launcher.LauncherPresenter;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SosTest {
    private Application app;
    /**
     * Filled by home() so tearDown can destroy each home built during a test.
     */
    private final ArrayList<ActivityController<EasyModeActivity>> homes = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so no runtime permission prompt interrupts a flow; a test that needs a
        // denial revokes what it needs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // SosService keeps its "sending" flag in a static until the service is destroyed.
        ReflectionHelpers.setStaticField(SosService.class, "sSending", false);
        // Cleared together with the service flag so each test begins with both statics false.
        ReflectionHelpers.setStaticField(EasyModePresenter.class, "sSosShown", false);
        // A phone with an SMS subscription: the default SmsManager asks a system service for it otherwise.
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
    }

    @After
    public void tearDown() {
        // The home screens share static item lists and listen for the SOS switch until destroyed.
        for (ActivityController<EasyModeActivity> home : homes) {
            home.pause().stop().destroy();
        }
    }

    private void saveTwoContacts() {
        // Two contacts in slots 1 and 2, with numbers "111" and "222"; the call and SMS tests rely
        // on this order.
        ArrayList<SosContact> list = new ArrayList<>();
        list.add(new SosContact("Ann", "111", "", "0", 1, -1));
        list.add(new SosContact("Bob", "222", "", "0", 2, -1));
        new SosPreferenceStore(app).saveContacts(list);
    }

    private void setSimReady(boolean ready) {
        // The SOS bar checks the SIM before calling; ABSENT is used for the not-ready case.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(
                ready ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
    }

    private EasyModeActivity home() {
        // init runs before each build, so the model and its worker looper exist when the home's
        // presenter starts loading.
        LauncherAppState.init(app);
        homes.add(Robolectric.buildActivity(EasyModeActivity.class).setup());
        EasyModeActivity activity = homes.get(homes.size() - 1).get();
        LauncherPresenter presenter = (LauncherPresenter) activity.getPresenter();
        // At most 200 rounds of 20 ms; unlike startLauncher in the control center tests this does
        // not assert readiness, and the extra idle after the loop runs work queued once the
        // workspace became ready.
        for (int i = 0; i < 200 && !presenter.isWorkspaceReady(); i++) {
            idleHome();
        }
        idleHome();
        return activity;
    }

    private static void idleHome() {
        // The worker looper is drained first so results it posts are handled when the main clock
        // moves 20 ms.
        shadowOf(LauncherAppState.getInstance().getModel().getWorkerLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The SOS bar's button on the first home page, or null. */
    private static View sosButton(EasyModeActivity home) {
        // Only page 0 is searched, and findViewById returns null when the bar is not on it, which
        // the tests use to see it hidden.
        return ((EasyModeWorkspace) home.findViewById(R.id.workspace)).getPageAt(0).findViewById(R.id.sos_btn);
    }

    private static void click(View v) {
        v.performClick();
        // Idling lets dialogs and result handling the click posted run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsPicksUpToThreeContactsDeletesOneAndSwitchTakesBarOffHome() {
        // The stub provider serves contact queries under the real contacts authority; addContact
        // returns the new contact's id, and the second contact gets two numbers.
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        ContentResolver cr = app.getContentResolver();
        long[] ids = {ContactsStubProvider.addContact(cr, "Ann", "com.google", "111"),
                ContactsStubProvider.addContact(cr, "Bob", "com.google", "222", "333"),
                ContactsStubProvider.addContact(cr, "Cid", "com.google", "444")};
        EasyModeActivity home = home();
        assertNotNull(sosButton(home));
        SosSettingsActivity settings = Robolectric.buildActivity(SosSettingsActivity.class).setup().get();
        View add = settings.findViewById(R.id.sos_add_contact);
        // Each tap on add starts ACTION_PICK for a result, and the result hands back the contact
        // URI built from the picked id.
        for (long id : new long[]{ids[0], ids[1]}) {
            click(add);
            Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
        }
        // Bob has two numbers: the second one is chosen in the dialog.
        LinearLayout numbers = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(2, numbers.getChildCount());
        // Picking child 1 stores the second number, "333", as the asserts below confirm.
        click(numbers.getChildAt(1));
        click(add);
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ids[2])));

        // Slots are numbered 1 to 3 in the preference keys, in the order contacts were added.
        SharedPreferences prefs = app.getSharedPreferences("com.ralsalia.simplelauncher_preferences", 0);
        assertEquals("Ann", prefs.getString("contact_name_1", ""));
        assertEquals("333", prefs.getString("contact_num_2", ""));
        assertEquals("Cid", prefs.getString("contact_name_3", ""));
        ListView list = settings.findViewById(R.id.sos_contact_list);
        assertEquals(3, list.getAdapter().getCount());
        // With three contacts stored, the add button is hidden, so three is the most the screen
        // accepts.
        assertEquals(View.GONE, add.getVisibility());

        click(settings.findViewById(R.id.sos_save));
        // Deleting row 0 shifts the rest up: the contact in slot 2 moves to slot 1 and slot 3 is
        // emptied to "", while the count drops to 2 and add shows again.
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.iv_sos_contact_item_btn));
        assertEquals("Bob", prefs.getString("contact_name_1", ""));
        assertEquals("", prefs.getString("contact_name_3", ""));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, add.getVisibility());

        click(settings.findViewById(R.id.sos_set_display_ll));
        // Turning display off is confirmed in a dialog fragment tagged "sos_display"; in this flow
        // its negative button turns display off, and idleHome lets the home react and drop the
        // bar.
        AlertDialog confirm = (AlertDialog) ((DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("sos_display")).getDialog();
        click(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
        idleHome();
        assertFalse(prefs.getBoolean("sos_display", true));
        assertNull(sosButton(home));

        // Turning display back on needs no dialog; one tap puts the bar back on the home.
        click(settings.findViewById(R.id.sos_set_display_ll));
        idleHome();
        assertTrue(prefs.getBoolean("sos_display", false));
        assertNotNull(sosButton(home));
    }

    @Test
    public void settingsBuildsListWhenContactsAccessIsGrantedInAppSettings() {
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        long ann = ContactsStubProvider.addContact(app.getContentResolver(), "Ann", "com.google", "111");
        String[] contactsAccess = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        shadowOf(app).denyPermissions(contactsAccess);
        ActivityController<SosSettingsActivity> controller = Robolectric.buildActivity(SosSettingsActivity.class).setup();
        SosSettingsActivity settings = controller.get();
        // Both results are -1, the platform's denied value, so the screen shows a dialog whose
        // positive button is expected to lead to the app's settings.
        settings.onRequestPermissionsResult(5, contactsAccess, new int[]{-1, -1});
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        shadowOf(app).grantPermissions(contactsAccess);
        // Access is granted while the app is away, and the resume is expected to build the list so
        // a pick can be added.
        controller.pause().resume();

        click(settings.findViewById(R.id.sos_add_contact));
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ann)));
        assertEquals(1, ((ListView) settings.findViewById(R.id.sos_contact_list)).getAdapter().getCount());
    }

    @Test
    public void homeBarLeadsToReminderSettingsAlertOrCallScreen() {
        EasyModeActivity home = home();
        View button = sosButton(home);

        // With no contacts saved, the bar first shows a reminder whose positive button opens the
        // SOS settings.
        click(button);
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sos_reminder_title), shadowOf(reminder).getTitle().toString());
        click(reminder.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(SosSettingsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // "No more" skips the reminder: the button goes straight to the settings.
        click(button);
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.common_popup_no_more)).setChecked(true);
        // With "no more" checked on the reminder shown by the previous click, this click opens the
        // settings directly.
        click(button);
        assertEquals(SosSettingsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        saveTwoContacts();
        // Once contacts exist, airplane mode and a missing SIM each stop the bar with a message
        // dialog and start no activity.
        ShadowSettings.setAirplaneMode(true);
        click(button);
        assertEquals(app.getString(R.string.sos_call_is_airplane_mode),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowSettings.setAirplaneMode(false);
        setSimReady(false);
        click(button);
        assertEquals(app.getString(R.string.sos_call_sim_not_ready),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(home).getNextStartedActivity());

        setSimReady(true);
        // With the SIM ready and airplane mode off, the bar opens the call screen.
        click(button);
        assertEquals(SosCallActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchingBarOnMovesRowThreeTilesAwayAndTheyStillLaunch() {
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        // Registers a launchable activity so the app tile placed below resolves to a real
        // component.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        SharedPreferences prefs = app.getSharedPreferences("com.ralsalia.simplelauncher_preferences", 0);
        // Committed before home() so the home starts without the bar and the row it would take is
        // free for tiles.
        prefs.edit().putBoolean("sos_display", false).commit();
        EasyModeActivity home = home();
        assertNull(sosButton(home));
        LauncherPresenter presenter = (LauncherPresenter) home.getPresenter();
        // An app tile and a contact tile on the row the bar takes.
        for (int x = 0; x < 2; x++) {
            ShortcutInfo tile = new ShortcutInfo();
            tile.itemType = x == 0 ? 0 : 5;
            tile.title = x == 0 ? "Notes" : "Ann";
            tile.intent = x == 0
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(notes)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/contacts/lookup/0r1-A"));
            // Each tile gets an icon bitmap for binding.
            tile.setIcon(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
            presenter.addItemToWorkspace(tile, -100L, 0L, x, 3);
            home.bindItem(tile, false);
        }

        prefs.edit().putBoolean("sos_display", true).commit();
        // The home listens for this local broadcast; two idle rounds let it move tiles and add the
        // bar.
        LocalBroadcastManager.getInstance(home).sendBroadcast(
                new Intent("android.short.SOS_SWITCH_CHANGE").putExtra("isOpen", true));
        idleHome();
        idleHome();
        assertNotNull(sosButton(home));
        ArrayList<View> moved = new ArrayList<>();
        ShortcutAndWidgetContainer page0 =
                ((EasyModeWorkspace) home.findViewById(R.id.workspace)).getPageAt(0).getShortcutsAndWidgets();
        for (int i = 0; i < page0.getChildCount(); i++) {
            if (page0.getChildAt(i).getTag() instanceof ShortcutInfo) {
                // Every shortcut on page 0 must now sit above row 3, and both tiles must still be
                // there, so they were moved rather than dropped.
                assertTrue(((ShortcutInfo) page0.getChildAt(i).getTag()).cellY < 3);
                moved.add(page0.getChildAt(i));
            }
        }
        assertEquals(2, moved.size());
        for (View tile : moved) {
            ShortcutInfo info = (ShortcutInfo) tile.getTag();
            if (info.itemType == 0) {
                tile.performClick();
                assertEquals(notes, shadowOf(home).getNextStartedActivity().getComponent());
            } else {
                // Launching hands the intent on in a parcel.
                Parcel parcel = Parcel.obtain();
                // Writing the moved contact tile's intent to a parcel must not throw.
                info.getIntent().writeToParcel(parcel, 0);
                parcel.recycle();
            }
        }
    }

    @Test
    public void callScreenCountsDownThenCallsContactsInTurn() {
        saveTwoContacts();
        setSimReady(true);
        SosCallActivity activity = Robolectric.buildActivity(SosCallActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.sos_call_status);
        // The countdown starts at "4" and a location request is started straight away, so a fix
        // can be ready by the time the texts go out.
        assertEquals("4", status.getText().toString());
        assertEquals("ACTION_REQUEST_LOCATION", shadowOf(app).getNextStartedService().getAction());

        // After 4 simulated seconds the countdown reaches "0", the SMS service is started and the
        // first saved number, "111", is called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("0", status.getText().toString());
        assertEquals("ACTION_SEND_SMS", shadowOf(app).getNextStartedService().getAction());
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:111", call.getDataString());

        // The first call went unanswered: off hook as it is dialed, then idle.
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(app.getString(R.string.sos_call_dialing), status.getText().toString());
        // Going idle after off-hook counts as unanswered, so the next number, "222", is dialed and
        // the status shows the idle text.
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("tel:222", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(app.getString(R.string.sos_call_idle), status.getText().toString());
    }

    private void callState(int state) {
        // The shadow state is set before the broadcast so the receiver reads the new call state.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancelOnCallScreenStopsCountdownBeforeAnyCall() {
        saveTwoContacts();
        setSimReady(true);
        SosCallActivity activity = Robolectric.buildActivity(SosCallActivity.class).setup().get();
        // Discards the location request started on setup, so the null check below sees only later
        // starts.
        shadowOf(app).getNextStartedService();

        activity.findViewById(R.id.sos_btn).performClick();
        assertTrue(activity.isFinishing());
        // Ten seconds is well past the 4 s countdown, so no call or SMS start can merely be
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceTextsEachContactPrefixAndAddressAndToastsSentResult() throws Exception {
        saveTwoContacts();
        setSimReady(true);
        // requestLocation queues a start intent, which is replayed here into a real service
        // instance as start id 1.
        SosService.requestLocation(app);
        ServiceController<SosService> controller =
                Robolectric.buildService(SosService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        SosService service = controller.get();
        // The service does its work on its handler's looper, which is idled separately from the
        // main looper.
        Looper looper = ((Handler) ReflectionHelpers.getField(service, "handler")).getLooper();
        shadowOf(looper).idle();

        // The geocoder is made to return one address; the fix's accuracy of 12.7 is expected as 12
        // in the text, so it is cut down, not rounded to 13.
        Geocoder geocoder = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "locationHelper"), "geocoder");
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main Street");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1);
        fix.setLongitude(2);
        fix.setAccuracy(12.7f);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(looper).idle();

        // startSendMessage returns true and queues a second start, delivered as start id 2.
        assertTrue(SosService.startSendMessage(app));
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(looper).idle();

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The last text goes to "222", so the contacts are texted in saved order and the second
        // one comes last.
        assertEquals("222", sms.getDestinationAddress());
        assertEquals(app.getString(R.string.sos_message_prefix)
                + String.format(app.getString(R.string.sos_message_location_address), "1 Main Street", 12), sms.getText());
        // FLAG_NO_CREATE returns only a PendingIntent the service already made with request code
        // 0, here the one carrying the first contact's name.
        PendingIntent toAnn = PendingIntent.getBroadcast(app, 0, new Intent(SosService.ACTION_SENT_SMS),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);
        assertEquals("Ann", shadowOf(toAnn).getSavedIntent().getStringExtra("SENT_SMS_KEY_CONTACT_NAME"));

        // A RESULT_OK report names the second contact in the success toast, and a generic failure
        // for the first contact names it in the failure toast.
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(app.getString(R.string.sos_message_sent_success), "Bob"), ShadowToast.getTextOfLatestToast());
        toAnn.send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(app.getString(R.string.sos_message_sent_fail), "Ann"), ShadowToast.getTextOfLatestToast());
        // Destroying the service also ends its sending state, which setUp resets as well.
        controller.destroy();
    }
}
