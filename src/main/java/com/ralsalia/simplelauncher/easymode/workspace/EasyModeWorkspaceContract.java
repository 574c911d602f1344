/*
 * Defines the view and presenter interfaces for the easy-mode workspace. They add placeholder
 * handling, edit-mode entry and page compaction to the base workspace contract. EasyModeView is
 * package-private, while EasyModePresenter is public.
 */
package com.ralsalia.simplelauncher.easymode.workspace;

import com.ralsalia.simplelauncher.data.AddItemInfo;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.view.CellLayout;
import com.ralsalia.simplelauncher.workspace.WorkspaceContract;

public class EasyModeWorkspaceContract {

    interface EasyModeView extends WorkspaceContract.View {

        void enterEditMode();

        void removeAddIcons();

        void addAddIcon(AddItemInfo info, CellLayout cellLayout);

        int countAddIcons(CellLayout cellLayout);
    }

    public interface EasyModePresenter extends WorkspaceContract.Presenter {
        void prepareEditing();

        void removeEmptyScreens();

        void fillItemCells(ItemInfo itemInfo);

        void openAllApps();

        void removeEmptyScreensNow();
    }
}
