/*
 * Pairs the remove-app view, which gets its presenter through PresenterView, with a presenter that
 * supplies the app list.
 */
package com.ralsalia.simplelauncher.easymode.removeapp;

import com.ralsalia.simplelauncher.PresenterView;
import com.ralsalia.simplelauncher.data.AppItem;

import java.util.List;

public class RemoveAppContract {

    interface RemoveAppView extends PresenterView<RemoveAppPresenter> {

    }

    interface RemoveAppPresenter {

        List<AppItem> getAppList();
    }
}
