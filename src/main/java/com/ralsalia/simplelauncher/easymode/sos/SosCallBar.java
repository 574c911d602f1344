/*
 * Shows an SOS button bar. On a tap it reminds the user to add SOS contacts, opens the SOS
 * settings, or starts SosCallActivity once airplane mode is off and the SIM is ready. The
 * presenter, created in the constructor with this bar as its view, reports whether contacts exist
 * and whether the reminder has been turned off. Each dialog is kept in a field so a new one
 * replaces the old one, and both are dismissed when the bar leaves the window or a lifecycle event
 * with index 1 arrives on the EventBus.
 */
package com.ralsalia.simplelauncher.easymode.sos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.easymode.model.IndexedItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SosCallBar extends LinearLayout implements SosContract.SosView {
    private Dialog reminderDialog;
    private Dialog alertDialog;
    private Context context;
    private SosContract.SosDataSource presenter;
    public SosCallBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SosCallBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Both shorter constructors end here. The click handler uses the presenter field, which only
     * setPresenter assigns.
     */
    public SosCallBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        new SosPresenter(this.context, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The button exists only after inflation finishes, so the listener is bound here and not
        // in the constructor.
        bindSosButton();
    }

    private void bindSosButton() {
        ImageButton sosButton = (ImageButton) this.findViewById(R.id.sos_btn);
        // With the reminder turned off and no contacts, the first check fails and the second sends
        // the user straight to settings. With contacts, both checks fail and the call path runs.
        sosButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // No contacts and reminder not disabled: show the reminder
                if (!presenter.isNoMore() && !presenter.hasContacts()) {
                    showReminderDialog();
                    return;
                }

                // No contacts: go straight to the SOS settings
                if (!presenter.hasContacts()) {
                    openSosSettings();
                    return;
                }

                // Dial out with contacts
                startSosCallOrWarn();
            }
        });
    }

    private void showReminderDialog() {
        // An earlier reminder is dismissed first, so repeated taps do not stack reminder dialogs.
        dismissReminderDialog();
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View dialogView = LayoutInflater.from(context).inflate(R.layout.common_popup_remind_t1, null);
        CheckBox box = (CheckBox) dialogView.findViewById(R.id.common_popup_no_more);
        dialog.setView(dialogView);
        // The checkbox stores its choice in the presenter as soon as it changes, whether the user
        // then confirms or cancels.
        box.setOnCheckedChangeListener((buttonView, isChecked) -> presenter.setNoMore(isChecked));
        box.setClickable(true);
        dialog.setTitle(R.string.sos_reminder_title);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setMessage(context.getString(R.string.sos_reminder_content));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                context.getString(R.string.button_go), (dialogInterface, which) -> {
                    openSosSettings();
                    // The buttons dismiss through the field, which holds this same dialog once it
                    // is shown.
                    reminderDialog.dismiss();
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.button_cancel), (dialogInterface, which) -> reminderDialog.dismiss());
        reminderDialog = dialog;
        reminderDialog.show();
    }

    public void dismissReminderDialog() {
        if (reminderDialog != null) {
            reminderDialog.dismiss();
        }
    }

    private void openSosSettings() {
        Intent start = new Intent(context, SosSettingsActivity.class);
        context.startActivity(start);
    }

    private void startSosCallOrWarn() {
        // Airplane mode is checked before the SIM, so when both are off only the airplane warning
        // appears.
        if (isAirplaneModeOn()) {
            // The old alert is closed before a new one is stored in the same field, so only the
            // newest can still be dismissed later.
            dismissAlertDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton(R.string.button_ok
                    , (dialog, which) -> alertDialog.dismiss());
            builder.setMessage(R.string.sos_call_is_airplane_mode);
            builder.setCancelable(true);
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        } else if (isSimReady()) {
            Intent start = new Intent(context, SosCallActivity.class);
            context.startActivity(start);
        } else {
            dismissAlertDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton(R.string.button_ok
                    , (dialog, which) -> alertDialog.dismiss());
            builder.setMessage(R.string.sos_call_sim_not_ready);
            builder.setCancelable(true);
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
    }

    private void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    private boolean isSimReady() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tm.getSimState();
        return simState == TelephonyManager.SIM_STATE_READY;
    }

    private boolean isAirplaneModeOn() {
        // The setting is 1 when airplane mode is on. A missing value defaults to 0 and counts as
        // off.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    @Override
    public void setPresenter(SosContract.SosDataSource presenter) {
        this.presenter = presenter;
    }

    public SosContract.SosDataSource getPresenter() {
        return this.presenter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach pairs with unregistering on detach, so events arrive only while
        // the bar is in a window.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
        // Dismiss any open dialog.
        dismissReminderDialog();
        dismissAlertDialog();
    }

    /**
     * EventBus delivers the event on the main thread, where the dialogs can be dismissed. Events
     * with any index other than 1 do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLifecycleEvent(IndexedItem event) {
        // Dismiss any open dialog on lifecycle event 1.
        if (1 == event.getIndex()) {
            dismissReminderDialog();
            dismissAlertDialog();
        }
    }
}
