/*
 * Settings screen with two switches: one locks editing and one locks the ring and notification
 * volumes. Each switch starts from its stored preference and writes back on every change, logging
 * a stats event only when turned on. Enabling the volume lock also records the current ring and
 * notification stream volumes as the locked levels, so the stored values match the moment the lock
 * was switched on.
 */
package com.ralsalia.simplelauncher.easymode.controlcenter;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.permissions.AppPreferences;
import com.ralsalia.simplelauncher.permissions.DarkModeUtils;
import com.ralsalia.simplelauncher.permissions.StatsLogger;
import com.ralsalia.simplelauncher.permissions.SystemUtils;

public class SafetyLockActivity extends Activity
        implements View.OnClickListener
{
    private static final String TAG = "SafetyLockActivity";

    private Switch lockEditSwitch;
    private Switch lockVolumeSwitch;
    private ImageButton backButton;

    /**
     * Fetched in onCreate and read only by the volume switch listener.
     */
    private AudioManager audioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(SystemUtils.isTclBrand() ? R.style.AnimationTheme : R.style.AlcatelAnimationTheme);
        // Requested after the theme and before setContentView, since the platform accepts window
        // features only before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Light mode adds the light-bar flags to the existing bits so bar icons turn dark on the
        // light colors; dark mode leaves the bits unchanged.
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

        setContentView(R.layout.activity_safety_lock);
        backButton = (ImageButton) findViewById(R.id.ivBackView);
        lockEditSwitch = (Switch) findViewById(R.id.lock_edit_switch);
        // Initial states are set before the listeners are attached, so loading them logs nothing
        // and rewrites no preference.
        lockEditSwitch.setChecked(AppPreferences.isLockEditEnable(this));
        lockVolumeSwitch = (Switch) findViewById(R.id.lock_volume_switch);
        lockVolumeSwitch.setChecked(AppPreferences.isLockVolumeEnable(this));

        backButton.setOnClickListener(this);

        lockEditSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    StatsLogger.logEvent("sl_enable_lock_edit_mode");
                }
                AppPreferences.setLockEditEnable(SafetyLockActivity.this, isChecked);
            }
        });

        lockVolumeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    StatsLogger.logEvent("sl_enable_lock_volume");

                    // These are raw stream index values, not percentages: a ring volume at index 5
                    // is stored as 5.
                    int ringVolume  = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    int notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

                    Log.d(TAG, "onCheckedChanged: ringVol:" + ringVolume);
                    Log.d(TAG, "onCheckedChanged: notificationVol:" + notificationVolume);

                    // Locked levels are stored before the enable flag, so once the flag reads true
                    // the levels are already saved; turning the switch off leaves the last levels
                    // in storage.
                    AppPreferences.setLockedRingVolume(SafetyLockActivity.this, ringVolume);
                    AppPreferences.setLockedNotificationVolume(SafetyLockActivity.this, notificationVolume);
                }
                AppPreferences.setLockVolumeEnable(SafetyLockActivity.this, isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBackView:
                Log.d(TAG, "onClick: ivBackView");
                onBackPressed();
                break;

            default:
                Log.d(TAG, "onClick: unknown:" + v.getId());
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Panel-closing failures are only logged, so super.onDestroy still runs.
        try {
            getWindow().closeAllPanels();
        } catch (Exception e) {
            Log.w(TAG, "fail to close all panels");
        }

        super.onDestroy();
    }
}
