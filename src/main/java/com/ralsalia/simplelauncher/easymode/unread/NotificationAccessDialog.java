/*
 * Shows one reusable AlertDialog asking for notification access. showAccessDialog builds it on
 * first use and shows it unless it is already up. The positive button opens the listener settings
 * screen, while the negative button and the back key share the cancel listener, which clears the
 * dots preference and notifies the optional UnreadListener. dismiss closes the dialog if it is
 * showing.
 */
package com.ralsalia.simplelauncher.easymode.unread;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.permissions.AppPreferences;

/**
 * Asks for notification access, which notification dots need. OK opens the notification-listener
 * settings; cancel turns the dots off and tells the listener so its switch follows the preference.
 */
public class NotificationAccessDialog {

    public interface UnreadListener {
        void onUnreadStatusChanged();
    }

    private final Context context;
    private UnreadListener callback;
    private AlertDialog dialog;

    public NotificationAccessDialog(Context context) {
        this.context = context;
    }

    public void setCallback(UnreadListener callback) {
        this.callback = callback;
    }

    public void showAccessDialog() {
        // Built once; later calls reuse the same dialog and listeners.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.notification_dots)
                    .setMessage(R.string.notification_access_content)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            context.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // cancel rather than dismiss so the cancel listener runs, the same
                            // path as the back key.
                            d.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            AppPreferences.setNotificationDotsEnable(context, false);
                            // The listener is optional; the preference changes even without one.
                            if (callback != null) {
                                callback.onUnreadStatusChanged();
                            }
                        }
                    })
                    .create();
        }
        // Guards against showing the same dialog twice when the prompt is requested again.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
