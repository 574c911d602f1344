package com.ralsalia.simplelauncher.easymode.addapp;

import android.content.Context;

import com.ralsalia.simplelauncher.data.AppItem;
import com.ralsalia.simplelauncher.easymode.removeapp.RemoveAppPresenterImpl;

import java.util.Iterator;
import java.util.List;

/**
 * Supplies the launcher activities, sorted by label, to the app picker.
 */
public class AddAppPresenter implements AddAppContract.AddAppPresenter {
    private final Context context;

    public AddAppPresenter(Context context, AddAppContract.AddAppView view) {
        this.context = context;
        view.setPresenter(this);
    }

    /**
     * hidden leaves this launcher's own entry out of the list.
     */
    @Override
    public List<AppItem> loadAppItems(boolean hidden) {
        List<AppItem> apps = RemoveAppPresenterImpl.getAppList(context, false);
        if (hidden) {
            for (Iterator<AppItem> it = apps.iterator(); it.hasNext(); ) {
                if (it.next().getItemIntentComponent().getPackageName().equals(context.getPackageName())) {
                    it.remove();
                }
            }
        }
        return apps;
    }
}
