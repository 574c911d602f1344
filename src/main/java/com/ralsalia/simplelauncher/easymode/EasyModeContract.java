package com.ralsalia.simplelauncher.easymode;

import android.content.ComponentName;
import android.content.Intent;

import com.ralsalia.simplelauncher.data.AddItemInfo;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.easymode.contact.ContactItem;
import com.ralsalia.simplelauncher.launcher.LauncherHost;

/**
 * Pairs the easy-mode presenter with its view. The presenter changes the screen only through View
 * calls.
 */
public class EasyModeContract {
    public interface Presenter extends LauncherHost.LauncherCallbacks {
        void toggleEditMode();

        /**
         * In EasyModePresenter, addTarget 1 picks a contact for the item and 2 picks an app for it.
         * Any other value does nothing.
         */
        void addItemByType(int addTarget, ItemInfo item, boolean shouldUpdateTarget);

        void addItemFromWorkspace(AddItemInfo item);

        void deleteItem(ItemInfo item);

        void handleAddContactResult(ItemInfo item, Intent data);

        void onSosTrigger(boolean isOpen);

        boolean hasComponent(ComponentName app);

        void onBackPressed();

        void handleAddAppResult(ItemInfo item, Intent data);

        boolean isEditMode();

        void handleShortcutResult(ItemInfo item, Intent data);
    }


    /**
     * The workspace callbacks are inherited, so a View also serves as the workspace view.
     */
    public interface View extends LauncherHost.WorkspaceCallbacks {

        void removeItem(ItemInfo item);

        void bindItem(ItemInfo data, boolean shouldUnbind);

        void bindShortcut(ShortcutInfo shortcut);

        void bindContact(ContactItem item);

        void showToast(String numberStr);

        void pickContact(ItemInfo target);

        void pickApp(ItemInfo target);

        void removeItemFromScreen(ItemInfo item);

        void showEditMode();

        void hideEditMode();

        boolean shouldExitEditMode();

        void closeOpenViews();

        void refreshCell(ItemInfo info, boolean added);

        void removeItemView(ItemInfo info);

    }
}
