/*
 * Runs EntranceActivity under Robolectric and checks where it sends the user. With all five
 * permissions already granted, creating the activity finishes it and starts WelcomeActivity on
 * first launch, or EasyModeActivity once the first_launch preference is false. With contacts
 * reading withheld, the activity requests only that permission under request code 3. A denial then
 * shows a dialog with the permission tip, and its positive button opens this app's system settings
 * page.
 */
package com.ralsalia.simplelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.ralsalia.simplelauncher.easymode.EasyModeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EntranceActivityTest {

    /**
     * Granting all of these is the permissions-held case in the first two tests.
     */
    private static final String[] PHONE_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS};

    /**
     * The activity is expected to decide and finish during create, so the next started intent
     * records its choice.
     */
    private Intent startEntrance() {
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void permissionsHeldOnFirstLaunchOpensWelcome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_PERMISSIONS);
        assertEquals(WelcomeActivity.class.getName(), startEntrance().getComponent().getClassName());
    }

    @Test
    public void firstLaunchDoneOpensEasyMode() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_PERMISSIONS);
        // commit writes synchronously, so the value is in place before the activity is created.
        LauncherUtilities.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("first_launch", false).commit();
        assertEquals(EasyModeActivity.class.getName(), startEntrance().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionShowsTipWhoseYesOpensAppSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_CONTACTS);
        // setup takes the activity through create, start, postCreate, resume and visible, rather
        // than create alone.
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        // Joining the array checks that only the one missing permission is requested.
        assertEquals(Manifest.permission.READ_CONTACTS, String.join(",", request.requestedPermissions));

        // Simulates the user denying the request by feeding the result straight back to the
        // activity.
        activity.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.permission_tip),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent's data is a package URI naming this app.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
