/*
 * Pairs the app-list view, which is handed its presenter, with a presenter that returns app items
 * for a hidden flag.
 */
package com.ralsalia.simplelauncher.easymode.addapp;

import com.ralsalia.simplelauncher.PresenterView;
import com.ralsalia.simplelauncher.data.AppItem;

import java.util.List;

public class AddAppContract {
    interface AddAppView extends PresenterView<AddAppPresenter> {
    }

    interface AddAppPresenter {
        List<AppItem> loadAppItems(boolean hidden);
    }
}
