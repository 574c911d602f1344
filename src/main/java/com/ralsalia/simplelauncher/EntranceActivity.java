/*
 * Gates entry to the launcher on phone permissions. When they are held, it forwards to the welcome
 * guide or to EasyModeActivity and finishes itself; when they are missing, it requests them.
 * onCreate, onResume and the result for request code 3 each repeat the same check-and-forward
 * step, so whichever of them first sees the permissions granted does the forwarding. The
 * permissionRequested flag is shared by onCreate, onNewIntent and the permission result, so a
 * second request is not issued while one is still pending. A refusal leads to a dialog that either
 * closes the activity or opens the app's page in system settings.
 */
package com.ralsalia.simplelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ralsalia.simplelauncher.easymode.EasyModeActivity;
import com.ralsalia.simplelauncher.permissions.LaunchNavigator;
import com.ralsalia.simplelauncher.permissions.PermissionHelper;

public class EntranceActivity extends Activity {

    private static final String TAG = "EntranceActivity";
    /**
     * Built lazily on the first refusal and reused after that; it is dismissed on new intents and
     * in onDestroy so it is not left showing over a finishing activity.
     */
    private AlertDialog permissionDialog;
    /**
     * True while a request issued from here awaits its result; cleared when the code 3 result
     * arrives and read in onNewIntent to avoid asking twice.
     */
    private boolean permissionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: " + this);
        if (!PermissionHelper.hasPhonePermissions(this)) {// check phone permissions
            Log.d(TAG, "onCreate: no permission");
            permissionRequested = true;
            PermissionHelper.requestPhonePermissions(this);
        } else {
            Log.d(TAG, "onCreate: granted permission");
            // A false result from launchWelcomeIfFirst leads to easy mode being opened instead;
            // either way this activity finishes so it is not left in the back stack.
            if (!LaunchNavigator.launchWelcomeIfFirst(this, false)) {
                LaunchNavigator.launchEasyMode(this, EasyModeActivity.class);
            }
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on every resume, which covers the user coming back from the settings page
        // opened by the dialog with the permissions now granted.
        if (PermissionHelper.hasPhonePermissions(this)) {
            Log.d(TAG, "onResume: granted permission");
            if (!LaunchNavigator.launchWelcomeIfFirst(this, false)) {
                LaunchNavigator.launchEasyMode(this, EasyModeActivity.class);
            }
            finish();
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: requestCode:" + requestCode);
        // Only request code 3 is acted on; any other code reaches default and is ignored.
        switch (requestCode) {
            case 3:
                permissionRequested = false;
                // The permission state is read again through PermissionHelper rather than taken
                // from grantResults.
                if (!PermissionHelper.hasPhonePermissions(this)) {
                    Log.d(TAG, "onRequestPermissionsResult: no permission");
                    showPermissionDialog();
                } else {
                    Log.d(TAG, "onRequestPermissionsResult: granted permission");
                    if (!LaunchNavigator.launchWelcomeIfFirst(this, false)) {
                        LaunchNavigator.launchEasyMode(this, EasyModeActivity.class);
                    }
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void showPermissionDialog() {
        final String packageName = getPackageName();
        // The dialog is created once; later calls only show it again when it is hidden.
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permission_tip_title);
            builder.setNegativeButton(R.string.copy_no,
                    (dialog, which) -> finish());
            builder.setPositiveButton(R.string.copy_yes,
                    (dialog, which) -> {
                        // The package: URI points ACTION_APPLICATION_DETAILS_SETTINGS at this
                        // app's own details page, where the user can grant the permissions by
                        // hand.
                        Uri packageURI = Uri.parse("package:" + packageName);
                        Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                        startActivityForResult(intent, 15728640);
                    });
            builder.setMessage(R.string.permission_tip);
            builder.setCancelable(true);
            permissionDialog = builder.create();
        }
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        dismissPermissionDialog();
        // A new intent dismisses any refusal dialog and asks again, unless a request is already
        // pending.
        if (!PermissionHelper.hasPhonePermissions(this) && !permissionRequested) {
            Log.d(TAG, "onNewIntent: no permission");
            permissionRequested = true;
            PermissionHelper.requestPhonePermissions(this);
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: " + this);
        dismissPermissionDialog();
    }
}
