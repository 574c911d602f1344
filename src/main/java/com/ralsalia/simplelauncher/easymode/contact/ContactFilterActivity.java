/*
 * Screen with two check boxes that control whether non-SIM contacts and SIM contacts are
 * displayed, reading and writing both choices through AppPreferences. onCreate picks a theme,
 * styles the status and navigation bars for light or dark mode, then lets initViews bind the
 * widgets. Each toggle is saved as soon as it changes, and the back button leaves through
 * onBackPressed.
 */
package com.ralsalia.simplelauncher.easymode.contact;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.permissions.AppPreferences;
import com.ralsalia.simplelauncher.permissions.DarkModeUtils;
import com.ralsalia.simplelauncher.permissions.SystemUtils;

public class ContactFilterActivity extends Activity implements View.OnClickListener{
    private TextView titleView;
    private ImageButton backButton;

    private Resources resources;
    private CheckBox nonSimCheckBox;
    private CheckBox simCheckBox;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up; the brand
        // check chooses between two theme resources.
        setTheme(SystemUtils.isTclBrand() ? R.style.AnimationTheme : R.style.AlcatelAnimationTheme);
        Log.d("ContactFilterActivity", "onCreate: ");
        // Must come before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_contact_filter);

        resources = getResources();

        // The existing UI visibility flags are read and OR'd, so the light-bar bits are added
        // without clearing the others. In dark mode the flags are written back unchanged and the
        // bars use the dark colours.
        int  flags = getWindow().getDecorView().getSystemUiVisibility();
        if(!DarkModeUtils.isDarkMode(this)){
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white_status_bar_color));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.white_navigation_bar_color));
        }else {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black_status_bar_color));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black_navigation_bar_color));
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);

        // The bar colours set above take effect only when translucent status is cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        initViews();
    }

    private void initViews() {
        titleView = findViewById(R.id.tvTitleView);
        backButton = findViewById(R.id.ivBackView);

        nonSimCheckBox = findViewById(R.id.non_sim_checkbox);
        simCheckBox = findViewById(R.id.sim_checkbox);
        // The initial states are set before the listeners are attached, so loading the saved
        // values does not write them back to preferences.
        nonSimCheckBox.setChecked(AppPreferences.isNonSimContactDisplay(this));
        simCheckBox.setChecked(AppPreferences.isSimContactDisplay(this));

        nonSimCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change is saved at once; there is no save or cancel step.
                AppPreferences.setNonSimContactDisplay(ContactFilterActivity.this, isChecked);
            }
        });
        simCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setSimContactDisplay(ContactFilterActivity.this, isChecked);
            }
        });

        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back view is registered with this listener; any other id is ignored.
        switch (v.getId()) {
            case R.id.ivBackView:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            getWindow().closeAllPanels();
        } catch (Exception e) {
            Log.w("ContactFilterActivity", "fail to close all panels");
        }
    }
}
