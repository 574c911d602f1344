/*
 * Settings screen with one switch that turns notification dots on or off and keeps the stored
 * preference, the switch and notification-listener access in step. Turning the switch on saves the
 * preference at once and, if the listener lacks access, shows a NotificationAccessDialog. The same
 * check runs in onResume, so coming back with dots enabled but access still missing prompts again.
 * The dialog reports back through onUnreadStatusChanged, which reloads the switch from the stored
 * preference.
 */
package com.ralsalia.simplelauncher.easymode.controlcenter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.easymode.unread.NotificationAccessDialog;
import com.ralsalia.simplelauncher.easymode.unread.NotificationListener;
import com.ralsalia.simplelauncher.permissions.AppPreferences;
import com.ralsalia.simplelauncher.permissions.DarkModeUtils;
import com.ralsalia.simplelauncher.permissions.SystemUtils;

public class NotificationDotsActivity extends Activity
    implements View.OnClickListener, NotificationAccessDialog.UnreadListener
{
    private ImageButton backButton;
    private Switch dotsSwitch;
    /**
     * Created once in onCreate and reused for every prompt, with this activity registered as its
     * callback.
     */
    private NotificationAccessDialog accessDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(SystemUtils.isTclBrand() ? R.style.AnimationTheme : R.style.AlcatelAnimationTheme);

        int flag = getWindow().getDecorView().getSystemUiVisibility();
        if (!DarkModeUtils.isDarkMode(this)) {
            flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flag |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white_status_bar_color));

            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.white_navigation_bar_color));
        } else {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black_status_bar_color));

            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black_navigation_bar_color));
        }

        getWindow().getDecorView().setSystemUiVisibility(flag);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setContentView(R.layout.activity_notification_dots);
        backButton = (ImageButton) findViewById(R.id.ivBackView);
        backButton.setOnClickListener(this);

        accessDialog = new NotificationAccessDialog(this);
        accessDialog.setCallback(this);

        dotsSwitch = (Switch) findViewById(R.id.notification_dots_switch);
        // Attached before the switch gets its state, so whenever setChecked in onResume actually
        // changes the state, this listener runs too.
        dotsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is saved before the access check, so dots stay enabled in storage
                // while access is still missing; onResume relies on that to ask again.
                AppPreferences.setNotificationDotsEnable(NotificationDotsActivity.this, isChecked);
                if (!NotificationListener.isNotificationAccessEnabled() && isChecked) {
                    accessDialog.showAccessDialog();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("NotificationDots", "onResume: ");

        if (!NotificationListener.isNotificationAccessEnabled() && AppPreferences.isNotificationDotsEnable(this)) {
            accessDialog.showAccessDialog();
        }
        // The switch mirrors storage on every resume, picking up changes made while the screen was
        // hidden.
        dotsSwitch.setChecked(AppPreferences.isNotificationDotsEnable(this));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBackView:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // accessDialog is null only if onCreate failed before creating it.
        if (accessDialog != null) {
            accessDialog.dismiss();
        }
    }

    @Override
    public void onUnreadStatusChanged() {
        // Re-reads the preference instead of trusting the switch, so the switch shows the stored
        // value after the dialog reports a change.
        dotsSwitch.setChecked(AppPreferences.isNotificationDotsEnable(this));
    }
}
