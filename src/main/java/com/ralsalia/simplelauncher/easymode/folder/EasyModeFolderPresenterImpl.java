/*
 * Keeps the easy-mode folder's edit state and decides when the folder view shows its edit button.
 * The edit button toggles between NORMAL and PENDING; that toggle also flags the launcher
 * presenter and swaps the icon. startEditing and stopEditing switch between NORMAL and EDITING
 * without doing either. Folder open and close, and item add and remove events, recompute the
 * button's visibility and leave PENDING when the folder closes or empties.
 */
package com.ralsalia.simplelauncher.easymode.folder;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralsalia.simplelauncher.data.AddItemInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.easymode.EasyModePresenter;
import com.ralsalia.simplelauncher.folder.BaseFolderPresenter;
import com.ralsalia.simplelauncher.launcher.LauncherPresenter;
import com.ralsalia.simplelauncher.model.LauncherModel;
import com.ralsalia.simplelauncher.permissions.AppPreferences;

public class EasyModeFolderPresenterImpl extends BaseFolderPresenter implements EasyModeFolderContract.EasyModeFolderPresenter {
    // modes
    private static final int NORMAL = 0;
    private static final int EDITING = 1;
    private static final int PENDING = 2;

    private EasyModeFolderContract.EasyModeFolderView view;
    /**
     * Starts as NORMAL. EDITING and PENDING can only be entered from NORMAL, so neither directly
     * follows the other.
     */
    private int mode;

    public EasyModeFolderPresenterImpl(@NonNull EasyModeFolderContract.EasyModeFolderView view,
                                       LauncherModel model, LauncherPresenter launcher, Context context) {
        super(view, model, launcher, context);
        this.mode = NORMAL;
        this.view = view;
    }

    @Override
    public void addAddIcon() {
        AddItemInfo info = new AddItemInfo(context, 1);
        // Puts the add tile into this folder by the folder's id.
        info.container = folderInfo.id;
        view.addItem(info);
    }

    @Override
    public void onEditClick() {
        // Clicks while EDITING are ignored.
        if (mode == NORMAL) {
            enterEditMode();
        } else if (mode == PENDING) {
            exitEditMode();
        }
    }

    @Override
    public void startEditing() {
        if (mode == NORMAL) {
            notifyEditStarted();
            mode = EDITING;
        }
    }

    @Override
    public void stopEditing() {
        if (mode == EDITING) {
            notifyEditStopped();
            mode = NORMAL;
        }
    }

    @Override
    public void onFolderOpened() {
        // For example, a folder with 3 items, lock-edit off and mode NORMAL shows the button; with
        // lock-edit on, the button stays hidden.
        boolean shouldShowEdit = mode != EDITING
                && folderInfo.getItemCount() > 0
                && !AppPreferences.isLockEditEnable(context);
        view.setEditButtonVisibility(shouldShowEdit);
    }

    @Override
    public void onFolderClosed() {
        boolean shouldHideEdit = mode != EDITING
                && folderInfo.getItemCount() > 0;
        // Closing an empty folder changes nothing here; the empty case is handled in onItemRemoved
        // when the count reaches 0.
        if(shouldHideEdit) {
            view.setEditButtonVisibility(false);
            if (mode == PENDING) {
                exitEditMode();
            }
        }
    }

    @Override
    public void onItemAdded(final ShortcutInfo info) {
        if (mode == EDITING) {
            return;
        }

        if (folderInfo.getItemCount() <= 0) {
            return;
        }

        if(!AppPreferences.isLockEditEnable(context)) {
            view.setEditButtonVisibility(true);
        }
    }

    @Override
    public void onItemRemoved(final ShortcutInfo info) {
        if (mode == EDITING) {
            return;
        }
        // Removing the last item hides the button and, if the mode is PENDING, returns it to
        // NORMAL.
        if (folderInfo.getItemCount() == 0) {
            view.setEditButtonVisibility(false);
            if (mode == PENDING) {
                exitEditMode();
            }
        }
    }

    private void enterEditMode() {
        // PENDING also flags the launcher presenter when there is one, and updateEditIcon(true)
        // switches the button to its save icon.
        mode = PENDING;
        if (launcher != null) {
            ((EasyModePresenter) launcher).setPendingEdit(true);
        }
        view.updateEditIcon(true);
        notifyEditStarted();
    }

    private void exitEditMode() {
        mode = NORMAL;
        if (launcher != null) {
            ((EasyModePresenter) launcher).setPendingEdit(false);
        }
        view.updateEditIcon(false);
        notifyEditStopped();
    }

    private void notifyEditStarted() {
        view.enterEditMode();
    }

    private void notifyEditStopped() {
        view.exitEditMode();
    }
}
