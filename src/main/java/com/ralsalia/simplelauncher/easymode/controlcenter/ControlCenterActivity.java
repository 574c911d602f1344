/*
 * Shows a full-screen list of control-center entries supplied by ControlCenterAdapter, with a back
 * button that closes the screen. onCreate colors the system bars and list dividers for light or
 * dark mode, then binds the list to the adapter. onResume and onDestroy pass through to the same
 * adapter, so it can refresh and release what it holds in step with the activity.
 */
package com.ralsalia.simplelauncher.easymode.controlcenter;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.permissions.DarkModeUtils;
import com.ralsalia.simplelauncher.permissions.SystemUtils;

public class ControlCenterActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "ControlCenterActivity";

    ImageButton backButton;
    ListView controlList;
    /**
     * Created in onCreate and kept so the lifecycle callbacks below reach the same instance; it
     * stays null until onCreate gets as far as building it.
     */
    ControlCenterAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(SystemUtils.isTclBrand() ? R.style.AnimationTheme : R.style.AlcatelAnimationTheme);

        Log.d(TAG, "onCreate: ");
        setContentView(R.layout.control_center_layout);

        // Starts from the decor view's current bits so the light-bar flags are added to what is
        // already set; in dark mode no flag is added, so the bars keep light icons on the dark
        // colors.
        int flag = getWindow().getDecorView().getSystemUiVisibility();
        if (!DarkModeUtils.isDarkMode(this)) {
            flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flag |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white_status_bar_color));

            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.white_navigation_bar_color));
        } else {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black_navigation_bar_color));

            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black_navigation_bar_color));
        }

        getWindow().getDecorView().setSystemUiVisibility(flag);

        // Clearing translucency and asking the window to draw bar backgrounds is what lets the
        // colors set above actually appear.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        backButton = (ImageButton) findViewById(R.id.ivBackView);
        controlList = (ListView) findViewById(R.id.lv_control);

        backButton.setOnClickListener(this);

        adapter = new ControlCenterAdapter(this);
        controlList.setAdapter(adapter);

        // The divider is a plain color drawable, day or night variant, and its thickness comes
        // from a dimension resource in pixels.
        int color = getResources().getColor(R.color.alcatel_divider_color);
        if (DarkModeUtils.isDarkMode(this)) {
            color = getResources().getColor(R.color.alcatel_divider_color_night);
        }
        ColorDrawable divider = new ColorDrawable(color);
        controlList.setDivider(divider);
        controlList.setDividerHeight(getResources()
                .getDimensionPixelSize(R.dimen.control_center_type_margin_bottom));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBackView:
                finish();
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Guards the case where onCreate ended before the adapter was created.
        if (adapter != null) {
            adapter.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        if (adapter != null) {
            adapter.onDestroy();
        }
        // A failure here is only logged, so super.onDestroy is still reached.
        try {
            getWindow().closeAllPanels();
        } catch (Exception e) {
            Log.w(TAG, "fail to close all panels");
        }

        super.onDestroy();
    }
}
