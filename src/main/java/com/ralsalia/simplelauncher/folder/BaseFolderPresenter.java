package com.ralsalia.simplelauncher.folder;

import android.content.Context;

import com.ralsalia.simplelauncher.data.FolderInfo;
import com.ralsalia.simplelauncher.launcher.LauncherPresenter;
import com.ralsalia.simplelauncher.model.LauncherModel;

/**
 * Presenter base of a folder: knows the folder it shows and the launcher presenter.
 */
public abstract class BaseFolderPresenter implements FolderContract.FolderPresenter {
    protected final Context context;
    protected final LauncherModel model;
    protected final LauncherPresenter launcher;
    /** Set by the folder view when it binds a folder. */
    protected FolderInfo folderInfo;

    public BaseFolderPresenter(FolderContract.FolderView view, LauncherModel model, LauncherPresenter launcher, Context context) {
        this.context = context;
        this.model = model;
        this.launcher = launcher;
        view.setPresenter(this);
    }
}
