/*
 * Root view of the launcher that receives system window insets and splits them between its
 * children and the margins of its first child. Each fitSystemWindows call first stores a changed
 * bottom inset. It then decides whether side insets are handled here. If so, children get only the
 * top and bottom insets, the first child gets left and right as margins, and dispatchDraw paints
 * those strips black. When side handling turns off, margins set earlier are reset to zero.
 * Launcher.applyInsets receives the raw insets whenever they differ from the stored ones.
 */
package com.ralsalia.simplelauncher.launcher.view;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewDebug;

import com.ralsalia.simplelauncher.LauncherUtilities;
import com.ralsalia.simplelauncher.easymode.addapp.NavigationBarChangedEvent;
import com.ralsalia.simplelauncher.launcher.Launcher;
import com.ralsalia.simplelauncher.permissions.AppPreferences;

import org.greenrobot.eventbus.EventBus;

/**
 * A root view group that consumes insets and dispatches them to its children.
 */
public class LauncherRootView extends InsetsFrameLayout {

    /**
     * Black fill paint used for the side strips drawn in dispatchDraw.
     */
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Records that side margins were put on contentView, so they are cleared just once after side
     * handling turns off.
     */
    private boolean insetsApplied;
    @ViewDebug.ExportedProperty(category = "launcher")
    private boolean sideInsetsEnabled;
    @ViewDebug.ExportedProperty(category = "launcher")
    private int rightInset;
    @ViewDebug.ExportedProperty(category = "launcher")
    private int leftInset;

    /**
     * The first child found at inflate time; stays null when the layout has no children, which
     * skips all margin handling.
     */
    private View contentView;
    public LauncherRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onFinishInflate() {
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
        super.onFinishInflate();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected boolean fitSystemWindows(Rect insets) {
        // A changed bottom inset is stored, and a NavigationBarChangedEvent is posted on
        // EventBus.getDefault(). An unchanged value skips both.
        if (insets.bottom != AppPreferences.getNavigationBarBottomSize(getContext())){
            AppPreferences.setNavigationBarBottomSize(getContext(), insets.bottom);
            EventBus.getDefault().post(new NavigationBarChangedEvent());
        }
        // Compared before setInsets below replaces the stored insets.
        boolean insetsChanged = !this.insets.equals(insets);
        // Side insets are handled here when either side is nonzero and either
        // LauncherUtilities.isApi23 is false or the device reports low RAM; short-circuiting means
        // the ActivityManager lookup runs only when isApi23 is true.
        if ((insets.right > 0 || insets.left > 0) && (!LauncherUtilities.isApi23 ||
                getContext().getSystemService(ActivityManager.class).isLowRamDevice())) {
            sideInsetsEnabled = true;
        } else {
            sideInsetsEnabled = false;
        }
        rightInset = insets.right;
        leftInset = insets.left;

        Rect consumedInsets = insets;
        if (sideInsetsEnabled) {
            // Pass on only top and bottom insets.
            consumedInsets = new Rect(0, insets.top, 0, insets.bottom);
        }
        setInsets(consumedInsets);
        if (contentView != null && sideInsetsEnabled) {
            MarginLayoutParams layoutParams = (MarginLayoutParams) contentView.getLayoutParams();
            // Example: insets (96, 24, 0, 48) with side handling on give children (0, 24, 0, 48),
            // and contentView gets leftMargin 96 and rightMargin 0; setLayoutParams runs only when
            // a margin actually changes.
            if (layoutParams.leftMargin != insets.left || layoutParams.rightMargin != insets.right) {
                layoutParams.leftMargin = insets.left;
                layoutParams.rightMargin = insets.right;
                contentView.setLayoutParams(layoutParams);
            }
            insetsApplied = true;
        } else if (contentView != null && insetsApplied) {
            // Remove previously applied insets
            insetsApplied = false;
            MarginLayoutParams layoutParams = (MarginLayoutParams) contentView.getLayoutParams();
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            contentView.setLayoutParams(layoutParams);
        }
        if (insetsChanged) {
            Launcher.fromContext(getContext()).applyInsets(insets);
        }
        // Returning true tells the framework that the insets are consumed here.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas c) {
        // Children draw first, so the strips below are painted over them.
        super.dispatchDraw(c);
        if (sideInsetsEnabled) {
            if (rightInset > 0) {
                int width = getWidth();
                // The right strip spans from width minus rightInset to width over the full height;
                // with rightInset 48 on a 1080-wide view, that is x 1032 to 1080.
                c.drawRect(width - rightInset, 0, width, getHeight(), backgroundPaint);
            }
            if (leftInset > 0) {
                c.drawRect(0, 0, leftInset, getHeight(), backgroundPaint);
            }
        }
    }

}
