/*
 * Pairs a folder view, which only receives its presenter, with a presenter told when its folder
 * opens, closes, or gains or loses a shortcut.
 */
package com.ralsalia.simplelauncher.folder;

import com.ralsalia.simplelauncher.PresenterView;
import com.ralsalia.simplelauncher.data.ShortcutInfo;

/**
 * View and presenter contract of an open folder.
 */
public class FolderContract {
    public interface FolderView extends PresenterView<FolderPresenter> {
    }

    public interface FolderPresenter {
        void onFolderOpened();

        void onFolderClosed();

        void onItemAdded(ShortcutInfo info);

        void onItemRemoved(ShortcutInfo info);
    }
}
