/*
 * Root touch layer that, while a folder is open, consumes a down press landing outside it, first
 * to end folder-name editing and then to close the folder. It measures views in its own scaled
 * coordinates through LauncherUtilities, reusing one scratch array and one rectangle for every hit
 * test. setup must run before any touch arrives, since mLauncher is read unconditionally.
 */
package com.ralsalia.simplelauncher.dragndrop;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralsalia.simplelauncher.LauncherUtilities;
import com.ralsalia.simplelauncher.folder.Folder;
import com.ralsalia.simplelauncher.launcher.Launcher;
import com.ralsalia.simplelauncher.launcher.view.InsetsFrameLayout;

// 拖放层，在文件夹打开时处理触摸事件以关闭文件夹或结束名称编辑
public class DragLayer extends InsetsFrameLayout {
    private Launcher mLauncher;
    private final int[] mTmpXY = new int[2]; // 临时坐标
    private final Rect mHitRect = new Rect();

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Launcher launcher) {
        mLauncher = launcher;
    }

    // 获取View在此DragLayer中的矩形区域，返回缩放值
    public float getViewRect(View v, Rect r) {
        // The scratch coordinates are reset because the helper fills loc in place; the size is
        // then scaled, e.g. origin (100,200), measured 50x40 and scale 2 give (100,200,200,280).
        mTmpXY[0] = 0;
        mTmpXY[1] = 0;
        float scale = getLocationScale(v, mTmpXY);
        r.set(mTmpXY[0], mTmpXY[1], (int)(mTmpXY[0] + v.getMeasuredWidth() * scale),
            (int) (mTmpXY[1] + v.getMeasuredHeight() * scale));
        return scale;
    }

    /**
     * 计算给定的子View在此DragLayer中的xy坐标以及缩放
     */
    public float getLocationScale(View child, int[] loc) {
        return getLocationScaleWithFlag(child, loc, false);
    }

    public float getLocationScaleWithFlag(View child, int[] loc, boolean includeRootScroll) {
        return LauncherUtilities.getCoordinatesRelativeTo(child, this, loc, includeRootScroll);
    }

    // 如果有打开的文件夹，点击文件夹外部时关闭文件夹
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is considered; returning true steals the whole gesture from the
        // children.
        return ev.getAction() == MotionEvent.ACTION_DOWN && handleTouch(ev, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // handleTouch does nothing when intercept is false, so this always returns false.
        return ev.getAction() == MotionEvent.ACTION_DOWN && handleTouch(ev, false);
    }

    private boolean handleTouch(MotionEvent ev, boolean intercept) {
        Folder folder = mLauncher.getOpenFolder();
        if (folder != null && intercept) {
            // Editing is checked first: a press outside the name field ends editing and is
            // consumed, so the folder only closes on a later press outside it.
            if (folder.isEditingName() && !isTouchInFolderEditRegion(folder, ev)) {
                // 结束编辑文件夹名称
                folder.dismissEditingName();
                return true;
            }
            if (!isTouchInFolder(folder, ev)) {
                // 收起正打开的文件夹
                mLauncher.closeFolder(true);
                return true;
            }
        }
        return false;
    }

    private boolean isTouchInFolderEditRegion(Folder folder, MotionEvent ev) {
        return isTouchInView(folder.getEditTextRegion(), ev);
    }

    private boolean isTouchInFolder(Folder folder, MotionEvent ev) {
        return isTouchInView(folder, ev);
    }

    public boolean isTouchInView(View view, MotionEvent ev) {
        getViewRect(view, mHitRect);
        // Event coordinates are compared directly, so they must already be relative to this layer,
        // as they are for events this view receives.
        return mHitRect.contains((int) ev.getX(), (int) ev.getY());
    }

    /**
     * DragLayer子View的布局参数
     */
    public static class DragLayerParams extends InsetsLayoutParams {
        // 是否锁定到网格
        public boolean isLockedToGrid = false;

        public int cellX;
        public int cellY;

        public DragLayerParams(int width, int height) {
            super(width, height);
        }
    }
}
