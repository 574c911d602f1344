/*
 * Pairs the easy-mode folder view and presenter, adding add-tile and edit-mode calls to the base
 * folder contract.
 */
package com.ralsalia.simplelauncher.easymode.folder;

import com.ralsalia.simplelauncher.data.AddItemInfo;
import com.ralsalia.simplelauncher.folder.FolderContract;

public class EasyModeFolderContract {
    public interface EasyModeFolderView extends FolderContract.FolderView {
        void addItem(AddItemInfo info);
        void enterEditMode();
        void exitEditMode();
        void updateEditIcon(boolean isEditing);
        void setEditButtonVisibility(boolean isVisible);
    }

    /**
     * Implemented by EasyModeFolderPresenterImpl, which drives the view's edit calls.
     */
    public interface EasyModeFolderPresenter extends FolderContract.FolderPresenter {
        void addAddIcon();
        void onEditClick();
        void startEditing();
        void stopEditing();
    }
}
