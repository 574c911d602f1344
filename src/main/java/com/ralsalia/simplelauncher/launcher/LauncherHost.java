/*
 * Declares the two callback contracts that connect a launcher screen with its workspace presenter.
 * LauncherCallbacks is the launcher side. It covers lifecycle forwarding, state save and restore,
 * status queries, shortcut and item placement, and package-level bind, update and unbind calls.
 * WorkspaceCallbacks extends PresenterView parameterised with LauncherCallbacks, so each workspace
 * implementation is typed against a launcher-side counterpart. It adds the operations for screens,
 * items, shortcuts, deferred task runners, edit mode, the search bar and overview. Only method
 * signatures are declared here.
 */
package com.ralsalia.simplelauncher.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;

import com.ralsalia.simplelauncher.PresenterView;
import com.ralsalia.simplelauncher.IconCache;
import com.ralsalia.simplelauncher.compat.UserProfile;
import com.ralsalia.simplelauncher.custom.CustomViewInfo;
import com.ralsalia.simplelauncher.data.FolderInfo;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.easymode.PalletIconFactory;
import com.ralsalia.simplelauncher.model.LauncherModel;
import com.ralsalia.simplelauncher.permissions.DeferredTaskRunner;
import com.ralsalia.simplelauncher.permissions.IntentSlot;
import com.ralsalia.simplelauncher.view.CellLayout;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Acts only as a namespace for the two nested interfaces and declares no members of its own.
 */
public interface LauncherHost {
    /**
     * Calls made on the launcher side. The package-level bind, update and unbind methods take the
     * user (profile) whose packages changed.
     */
    interface LauncherCallbacks {

        boolean isLoading();

        boolean isResumed();

        boolean isWorkspaceReady();

        boolean isDragging();

        boolean canHandleRequest(int requestCode);

        void startActivitySafely(Context context, Intent intent);

        void restoreState(Bundle savedInstanceState);

        void saveState(Bundle outState);

        void onResume();

        void onPause();

        void onDestroy();

        void onStop();

        void onRestart();

        void onConfigurationChanged();

        void onLayoutReady();

        void onLoadFinished(boolean alreadyBound, boolean isBinding);

        void addShortcutFromIntent(Intent data, IntentSlot params, long container, long screen, int x, int y);

        void bindFolder(final FolderInfo folderInfo);

        void bindCustomView(CustomViewInfo customViewInfo, boolean isNew);

        void addItemToWorkspace(ItemInfo item, long container, long screen, int cellX, int cellY);

        void bindAppsByPackages(final String []packages, final UserProfile user);

        /**
         * Unlike bindAppsByPackages, this variant carries an isInstall flag; both take the
         * packages as a plain array together with the UserProfile they belong to.
         */
        void bindAppsByPackagesForced(final String []packages, final UserProfile user, boolean isInstall);

        void bindAppsForPackage(final String pkg, final UserProfile user);

        void updateAppForPackage(final String pkg, final UserProfile user);

        /**
         * The only package method here that takes an android.os.UserHandle instead of a
         * UserProfile, and it also receives a PalletIconFactory alongside the package name.
         */
        void bindPackageInstall(String pkg, UserHandle user, PalletIconFactory palletFactory);

        void unbindPackages(final String []packages, final UserProfile user);

        /**
         * Mirrors bindAppsByPackagesForced on the removal side, with an isUninstall flag in place
         * of isInstall.
         */
        void unbindPackagesForced(final String[] packages, final UserProfile user, boolean isUninstall);

        void unbindPackage(final String pkg, final UserProfile user);

        void updateItem(ItemInfo item);

        void removeItem(ItemInfo item);

        void updateShortcut(ShortcutInfo info);

        void removeShortcut(ShortcutInfo item);



        void setDragEnabled(boolean enabled);

        boolean postOnMainThread(Runnable action);

        void setEditMode(boolean isEditMode);

        void setWorkspaceLocked(boolean locked);
    }

    /**
     * The generic argument ties this presenter view to a LauncherCallbacks, so the workspace and
     * launcher contracts are declared against each other within this one interface.
     */
    interface WorkspaceCallbacks extends PresenterView<LauncherCallbacks> {

        /**
         * Get launcher model
         */
        LauncherModel getModel();

        /** Returns the current workspace screen. */
        int getCurrentScreen();

        /** Returns the current location info about the workspace */
        Bundle getCurrentState();

        Rect getWorkspacePadding();

        /**
         * Get cell layout for screen with both screenType and screenId
         * @param screenType screen type
         * @param screenId   screen id
         */
        CellLayout getCellLayoutForScreen(long screenType, long screenId);

        /**
         * Set current screen
         */
        void setCurrentScreen(int page);

        /**
         * Snap to the screen by the given id.
         */
        void snapToScreen(long id);

        /**
         * Receives both an options bundle and the ItemInfo being launched, unlike
         * LauncherCallbacks.startActivitySafely, which takes only a Context and an Intent.
         */
        void startActivityForItem(final Intent intent, final Bundle optsBundle,
                                  final ItemInfo itemInfo);

        /**
         * Set a handler to run workspace(CellLayout, etc.) runnable
         */
        void setHandler(Handler handler);

        void addItemsOnPendingChanges();

        void addCustomView(CustomViewInfo customViewInfo);

        void scrollToHome();

        void addShortcutToScreen(ShortcutInfo info, long container, long screenId, int cellX, int cellY, boolean animate);

        /**
         * Forms a pair with removeTaskRunner; both take the same DeferredTaskRunner type.
         */
        void addTaskRunner(DeferredTaskRunner runner);

        void setWorkspaceInteractive(boolean interactive);

        void setTitle(CharSequence title);

        /**
         * Screens are removed here by a list of long screen ids, while deleteScreen takes a single
         * int.
         */
        void removeScreens(ArrayList<Long> removeScreenIds);

        void animateItemsToPositions(ArrayList<ItemInfo> itemInfos, int keyCode, int duration, boolean reverse);

        /**
         * Items are passed together with the long ids of screens to add, so both arrive in one
         * call.
         */
        void bindItems(ArrayList<ItemInfo> itemInfos, ArrayList<Long> addScreens);

        /**
         * Takes the shortcuts to bind and a separate list of removed shortcuts in the same call,
         * scoped to one UserProfile.
         */
        void bindShortcuts(ArrayList<ShortcutInfo> shortcutInfos, ArrayList<ShortcutInfo> removedShortcuts, UserProfile user);

        /**
         * Removal is described both by package names and by component names, each as a HashSet,
         * for a single UserProfile.
         */
        void removePackages(HashSet<String> uninstallPackageNames, HashSet<ComponentName> activities, UserProfile user);

        void deleteScreen(int screen);

        void removeItemFromScreen(final ItemInfo item, boolean animate);

        void removeShortcutFromScreen(ShortcutInfo info);

        void removeTaskRunner(DeferredTaskRunner runner);

        void removeItemsForPackage(String packageName);

        void clearWorkspace();

        boolean isInEditMode();

        void focusItem(ItemInfo focusItem);

        void showSearchBar();

        void hideSearchBar();


        /**
         * Like showSearchBar and hideSearchBar, overview comes as an explicit show/hide pair
         * rather than a single toggle.
         */
        void showOverview();

        void hideOverview();

        boolean isWorkspaceVisible();

        void invalidateLayout();

        void flushPendingChanges();

        boolean isAnimating();
    }
}
