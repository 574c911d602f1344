package com.ralsalia.simplelauncher.launcher;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.folder.Folder;
import com.ralsalia.simplelauncher.model.LauncherModel;
import com.ralsalia.simplelauncher.permissions.DeferredTaskRunner;

/**
 * Base of the launcher activities: the views reach their activity, its presenter and its model
 * through this type. Item views hand their clicks to it.
 */
public abstract class Launcher extends Activity implements View.OnClickListener {

    protected DeferredTaskRunner taskRunner;

    /** The launcher activity behind a view's context. */
    public static Launcher fromContext(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Launcher) {
                return (Launcher) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The presenter driving this launcher. */
    public abstract LauncherHost.LauncherCallbacks getPresenter();

    public abstract LauncherModel getModel();

    public abstract Folder getOpenFolder();

    public abstract void closeFolder(boolean animate);

    public abstract void applyInsets(Rect insets);

    /** The view the launcher's content hangs from. */
    public abstract View getRootView();

    /** The view other activities hide while they cover the launcher. */
    public abstract View getLauncherView();

    /** The view of an item, as the workspace and the open folder show it. */
    public abstract View createItemView(ItemInfo item);

    public int getViewIdForItem(ItemInfo info) {
        return (int) info.id;
    }

    public Bundle getActivityLaunchOptions() {
        return ActivityOptions.makeCustomAnimation(this, R.anim.activity_in, R.anim.activity_out).toBundle();
    }

    public void detachTaskRunner(DeferredTaskRunner runner) {
        if (taskRunner == runner) {
            taskRunner = null;
        }
    }
}
