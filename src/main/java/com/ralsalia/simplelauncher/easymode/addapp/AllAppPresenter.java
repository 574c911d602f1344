package com.ralsalia.simplelauncher.easymode.addapp;

import android.content.Context;

/**
 * Supplies the launcher activities, sorted by label, to the all-apps grid.
 */
public class AllAppPresenter extends AddAppPresenter {

    public AllAppPresenter(Context context, AddAppContract.AddAppView view) {
        super(context, view);
    }
}
