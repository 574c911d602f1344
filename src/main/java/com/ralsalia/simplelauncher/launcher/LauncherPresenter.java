/*
 * Keeps the launcher's items in memory, indexed several ways under one lock, and drives their life
 * cycle between the model and the workspace view. onLayoutReady clears the collections and starts
 * the model loader, which calls back bindScreens, bindItemsLoaded and finishLoading; finishLoading
 * then sets mode 3, which marks the workspace ready. Adds and removals are written to the model
 * and mirrored in the collections. Package events are mapped to shortcuts by the package of their
 * target component, which then get new icons or are removed. Modes are bits of one int, except
 * mode 1, which lives in the editing flag.
 */
package com.ralsalia.simplelauncher.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.util.Pair;

import com.ralsalia.simplelauncher.IconCache;
import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.LauncherUtilities;
import com.ralsalia.simplelauncher.compat.UserProfile;
import com.ralsalia.simplelauncher.compat.UserCache;
import com.ralsalia.simplelauncher.custom.CustomViewInfo;
import com.ralsalia.simplelauncher.data.FolderInfo;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.easymode.PalletIconFactory;
import com.ralsalia.simplelauncher.managedprofile.ManagedProfileHeuristic;
import com.ralsalia.simplelauncher.model.LauncherModel;
import com.ralsalia.simplelauncher.permissions.IterableLongSparseArray;
import com.ralsalia.simplelauncher.permissions.IntentSlot;
import com.ralsalia.simplelauncher.workspace.WorkspacePresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Launcher presenter: keeps the loaded items, writes every change through the model and tells the
 * workspace view what to show. Modes: 1 edit mode, 2 pending edit (started from a folder),
 * 3 workspace bound.
 */
public abstract class LauncherPresenter implements LauncherHost.LauncherCallbacks, LauncherModel.Callbacks {

    /**
     * Preference key under which addCustomView keeps the id of the "sos_call_bar" custom view.
     */
    private static final String SOS_ID_PREF = "com.ralsalia.simplelauncher.sos.id";

    /**
     * Monitor held while the collections below are cleared, filled, emptied of an item or scanned
     * for packages.
     */
    protected Object lock = new Object();
    /**
     * Item by id; putting an item whose id is already present replaces the earlier one.
     */
    protected IterableLongSparseArray<ItemInfo> items = new IterableLongSparseArray<>();
    /**
     * Items in order of first addition, each at most once by equals; itemIds keeps their ids in
     * the same order.
     */
    protected ArrayList<ItemInfo> itemList = new ArrayList<>();
    protected ArrayList<Long> itemIds = new ArrayList<>();
    /**
     * The FolderInfo entries of items, by id; removeFromCollections looks up a shortcut's folder
     * here.
     */
    protected IterableLongSparseArray<FolderInfo> folders = new IterableLongSparseArray<>();
    protected ArrayList<CustomViewInfo> customViews = new ArrayList<>();

    protected Context context;
    protected IconCache iconCache;
    /**
     * Redraws one shortcut on the main thread when sent a message with what 1 and the ShortcutInfo
     * as obj; other messages are ignored.
     */
    protected Handler handler;
    protected Handler mainHandler;
    /**
     * True from onLayoutReady until finishLoading; volatile so isLoading and isTransitioning see
     * the latest value from any thread.
     */
    protected volatile boolean loading;
    /**
     * Must be set from outside before the loader binds, since bindScreens, onLoadFinished and
     * addShortcuts call it without a null check.
     */
    public WorkspacePresenter workspacePresenter;
    protected UserCache profileHelper;
    protected final LauncherModel model;

    private final LauncherHost.WorkspaceCallbacks view;
    private boolean editing;
    private boolean dialogShowing;
    private boolean sosShown;
    /**
     * One bit per mode number, mode n at 1 << n; for example mode 3 is the bit value 8. Mode 1
     * never uses its bit.
     */
    private int modes;
    private boolean resumed;

    public LauncherPresenter(LauncherHost.WorkspaceCallbacks view, LauncherModel model) {
        // Runs before view and model are set and before any subclass field initializer, so an
        // override sees only the fields declared here, already initialized.
        bindSharedState();
        this.view = view;
        this.model = model;
        // The view must also be a Context, or this cast throws ClassCastException.
        context = (Context) view;
        iconCache = LauncherAppState.getInstance().getIconCache(LauncherAppState.MODE_EASY);
        profileHelper = UserCache.getInstance(context);
        mainHandler = new Handler(Looper.getMainLooper());
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // what 1: a shortcut changed (title, icon, intent); its tile is drawn again.
                if (msg.what == 1 && msg.obj instanceof ShortcutInfo) {
                    ShortcutInfo info = (ShortcutInfo) msg.obj;
                    // The tile is taken off and added again at the shortcut's stored container,
                    // screen and cell, so its changed fields are shown.
                    LauncherPresenter.this.view.removeShortcutFromScreen(info);
                    LauncherPresenter.this.view.addShortcutToScreen(info, info.container, info.screenId,
                            info.cellX, info.cellY, false);
                }
            }
        };
        // Called last, so the view gets a presenter whose handlers, caches and model are already
        // set.
        view.setPresenter(this);
    }

    /** Hook for subclasses that share their collections between instances. */
    protected void bindSharedState() {
    }

    protected boolean isEditing() {
        return editing;
    }

    protected void setEditing(boolean editing) {
        this.editing = editing;
    }

    protected boolean isDialogShowing() {
        return dialogShowing;
    }

    protected void setDialogShowing(boolean showing) {
        dialogShowing = showing;
    }

    protected boolean isSosShown() {
        return sosShown;
    }

    protected void setSosShown(boolean shown) {
        sosShown = shown;
    }

    /** Returns true when the shortcut should be launched by its intent. */
    protected boolean handleContactShortcut(ShortcutInfo shortcut) {
        // By default every shortcut is launched by its intent.
        return true;
    }

    protected void onLoadPreferences() {
    }

    protected boolean isSosSupported() {
        return false;
    }

    // ---- modes

    public boolean isModeActive(int mode) {
        // Mode 1 is read from the editing flag; any other mode tests its bit, e.g. modes 8 gives
        // true for 3 and false for 2.
        if (mode == 1) return isEditing();
        return (modes & (1 << mode)) != 0;
    }

    public void setModeActive(int mode, boolean active) {
        if (mode == 1) {
            setEditing(active);
            return;
        }
        if (active) {
            modes |= 1 << mode;
        } else {
            modes &= ~(1 << mode);
        }
    }

    public void exitEditMode() {
        // Both edit mode and the pending edit are cleared, so an edit started from a folder ends
        // too.
        setModeActive(1, false);
        setModeActive(2, false);
        // The view leaves its edit overview and closes what is open on top of it.
        view.hideOverview();
    }

    /** True while the workspace is being loaded or animated. */
    public boolean isTransitioning() {
        return loading || view.isAnimating();
    }

    public boolean isNotTransitioning() {
        return !isTransitioning();
    }

    // ---- clicks

    /** A click on a shortcut tile: launches it unless the subclass handles it. */
    public void onShortcutClicked(ShortcutInfo shortcut) {
        // A false result means the subclass took the click and nothing is launched.
        if (handleContactShortcut(shortcut)) {
            view.startActivityForItem(shortcut.getIntent(), null, shortcut);
        }
    }

    // ---- LauncherCallbacks

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isResumed() {
        return resumed;
    }

    @Override
    public boolean isWorkspaceReady() {
        return isModeActive(3);
    }

    @Override
    public boolean isDragging() {
        return false;
    }

    @Override
    public boolean canHandleRequest(int requestCode) {
        // Requests are accepted only once a load has finished and while no new load runs.
        return isModeActive(3) && !loading;
    }

    @Override
    public void startActivitySafely(Context context, Intent intent) {
        // The context passed must be an Activity, or the cast throws.
        LauncherUtilities.startActivitySafely((Activity) context, null, intent, null);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
    }

    @Override
    public void saveState(Bundle outState) {
    }

    @Override
    public void onResume() {
        resumed = true;
    }

    @Override
    public void onPause() {
        resumed = false;
    }

    @Override
    public void onDestroy() {
        model.stopLoader(this);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onConfigurationChanged() {
    }

    /** The views exist: the items are loaded from the model and bound. */
    @Override
    public void onLayoutReady() {
        // Mode 3 and the sos flag are reset so the old bound state is not taken as current while
        // reloading.
        loading = true;
        setModeActive(3, false);
        // Shown again when the loaded bar is bound.
        setSosShown(false);
        // Emptied under the lock before the loader starts, so the items it delivers are not wiped
        // afterwards.
        synchronized (lock) {
            items.clear();
            itemList.clear();
            itemIds.clear();
            folders.clear();
            customViews.clear();
        }
        model.startLoader(this);
    }

    // ---- LauncherModel.Callbacks (main thread)

    @Override
    public void bindScreens(ArrayList<Long> orderedScreenIds) {
        workspacePresenter.bindScreenIds(orderedScreenIds);
    }

    @Override
    public void bindItemsLoaded(ArrayList<ItemInfo> loaded) {
        // Every loaded item is indexed, but only those with container -100, the value addShortcuts
        // uses for workspace cells, reach bindItems; a shortcut whose container is folder 7 is
        // indexed only.
        ArrayList<ItemInfo> toBind = new ArrayList<>();
        for (ItemInfo item : loaded) {
            addToCollections(item);
            if (item.container == -100L) {
                toBind.add(item);
            }
        }
        view.bindItems(toBind, null);
        // Custom views are handled after the view binds them, so an "sos_call_bar" among them sets
        // the sos flag.
        for (ItemInfo item : toBind) {
            if (item instanceof CustomViewInfo) {
                bindCustomView((CustomViewInfo) item, true);
            }
        }
    }

    @Override
    public void finishLoading(boolean isEmpty) {
        // loading is cleared before the preferences and onLoadFinished run; the onLoadFinished
        // here ignores both arguments it gets.
        loading = false;
        onLoadPreferences();
        onLoadFinished(isEmpty, false);
    }

    @Override
    public void onLoadFinished(boolean alreadyBound, boolean isBinding) {
        // The ready mode is set before the page is chosen, and pending view changes are flushed
        // last.
        setModeActive(3, true);
        view.setCurrentScreen(workspacePresenter.getDefaultPageIndex());
        view.flushPendingChanges();
    }

    // ---- adding

    @Override
    public void addShortcutFromIntent(Intent data, IntentSlot params, long container, long screen, int x, int y) {
        // Without EXTRA_SHORTCUT_INTENT nothing is added; a missing name extra leaves the title
        // null.
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (intent == null) return;
        ShortcutInfo info = new ShortcutInfo();
        info.title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        info = attachAppInfoWithIcon(info, intent, UserProfile.myUser(),
                data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        if (info == null) return;
        // Stored in the model and the collections before the view shows it.
        addItemToWorkspace(info, container, screen, x, y);
        view.addShortcutToScreen(info, container, screen, x, y, true);
    }

    @Override
    public void bindFolder(FolderInfo folderInfo) {
        // A folder is only indexed; the view is not touched here.
        addToCollections(folderInfo);
    }

    @Override
    public void bindCustomView(CustomViewInfo customViewInfo, boolean isNew) {
        if (customViewInfo == null) return;
        // Any other layout leaves the sos flag as it is; isNew false clears it for the sos bar.
        if ("sos_call_bar".equals(customViewInfo.layout)) {
            setSosShown(isNew);
        }
    }

    @Override
    public void addItemToWorkspace(ItemInfo item, long container, long screen, int cellX, int cellY) {
        // The position is written into the item before the model write, so the model gets the new
        // placement; the collections then key it by its id.
        item.container = container;
        item.screenId = screen;
        item.cellX = cellX;
        item.cellY = cellY;
        model.addItem(item);
        addToCollections(item);
    }

    /** Stores a new custom view and shows it. */
    public void addCustomView(CustomViewInfo info) {
        // A layoutId of 0 means not resolved yet; it is looked up from the layout name.
        if (info.layoutId == 0) {
            info.layoutId = LauncherUtilities.getLayoutId(context, info.layout);
        }
        model.addItem(info);
        addToCollections(info);
        // The id is saved only after model.addItem has run for the item.
        if ("sos_call_bar".equals(info.layout)) {
            LauncherUtilities.getPreferences(context).edit().putLong(SOS_ID_PREF, info.id).apply();
        }
        view.addCustomView(info);
        bindCustomView(info, true);
    }

    /** Writes a custom view back; one not stored yet is added. */
    public void updateCustomView(CustomViewInfo info) {
        if (info.layoutId == 0) {
            info.layoutId = LauncherUtilities.getLayoutId(context, info.layout);
        }
        ItemInfo old;
        synchronized (lock) {
            // Looked up by id under the lock; an id not held yet sends the info down the add path.
            old = items.get(info.id);
        }
        if (old == null) {
            addCustomView(info);
            return;
        }
        // The old object leaves the collections and the screen before the new one is written,
        // indexed and shown.
        removeFromCollections(old);
        view.removeItemFromScreen(old, false);
        model.updateItem(info);
        addToCollections(info);
        view.addCustomView(info);
        bindCustomView(info, true);
    }

    /**
     * Fills a shortcut from the app its intent resolves to. Null when no such app is installed.
     */
    public ShortcutInfo attachAppInfo(ShortcutInfo info, Intent intent, UserProfile user) {
        // A null intent or one that resolves to no activity returns null and leaves info
        // unchanged.
        ResolveInfo ri = intent == null ? null : context.getPackageManager().resolveActivity(intent, 0);
        if (ri == null || ri.activityInfo == null) {
            return null;
        }
        ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        // The stored intent is a fresh main/launcher intent for the resolved component, not the
        // caller's intent.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(cn).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The "profile" extra carries the user's serial number and is added only for a user other
        // than the current one.
        if (user != null && !user.equals(UserProfile.myUser())) {
            launch.putExtra("profile", profileHelper.getSerialNumberForUser(user));
        }
        info.intent = launch;
        info.itemType = 0;
        info.user = user;
        // A title already set is kept; otherwise the activity's label is used.
        if (info.title == null) {
            info.title = ri.loadLabel(context.getPackageManager());
        }
        iconCache.loadIcon(info, launch, user, false);
        return info;
    }

    /** A shortcut with its own icon; null without an intent. */
    public ShortcutInfo attachAppInfoWithIcon(ShortcutInfo info, Intent intent, UserProfile user, Bitmap icon) {
        if (intent == null) {
            return null;
        }
        // Unlike attachAppInfo, the caller's intent is stored as given and the type is 1 instead
        // of 0.
        info.intent = intent;
        info.itemType = 1;
        info.user = user;
        // A supplied bitmap wins; without one the icon cache provides the icon.
        if (icon != null) {
            info.setIcon(icon);
        } else {
            iconCache.loadIcon(info, intent, user, false);
        }
        return info;
    }

    /** New apps of another profile: each goes to the first free workspace cell. */
    public void addShortcuts(ArrayList<ShortcutInfo> shortcuts) {
        for (ShortcutInfo info : shortcuts) {
            Pair<Long, int[]> cell = workspacePresenter.findFirstEmptyCell();
            // return, not continue: once no cell is free, this and all later shortcuts are left
            // out, and the earlier ones stay placed.
            if (cell == null) return;
            iconCache.loadIcon(info, info.getIntent(), info.user, false);
            addItemToWorkspace(info, -100L, cell.first, cell.second[0], cell.second[1]);
            view.addShortcutToScreen(info, -100L, cell.first, cell.second[0], cell.second[1], true);
        }
    }

    // ---- packages

    @Override
    public void bindAppsByPackages(String[] packages, UserProfile user) {
        // Existing tiles are refreshed first; a null heuristic adds no new tiles.
        bindAppsByPackagesForced(packages, user, false);
        // New apps of another profile get tiles of their own.
        ManagedProfileHeuristic heuristic = ManagedProfileHeuristic.create(context, user, view);
        if (heuristic != null) {
            heuristic.addPackages(packages);
        }
    }

    @Override
    public void bindAppsByPackagesForced(String[] packages, UserProfile user, boolean isInstall) {
        // Each matching shortcut gets a reloaded icon and is written to the model, then all of
        // them go to the view in one call; with no match the view is not called.
        HashSet<String> pkgs = new HashSet<>(Arrays.asList(packages));
        ArrayList<ShortcutInfo> updated = new ArrayList<>();
        for (ShortcutInfo info : shortcutsOf(pkgs, user)) {
            iconCache.loadIcon(info, info.getIntent(), info.user, false);
            model.updateItem(info);
            updated.add(info);
        }
        if (!updated.isEmpty()) {
            view.bindShortcuts(updated, new ArrayList<ShortcutInfo>(), user);
        }
    }

    @Override
    public void bindAppsForPackage(String pkg, UserProfile user) {
        // Install and update take the same refresh path.
        bindAppsByPackagesForced(new String[]{pkg}, user, true);
    }

    @Override
    public void updateAppForPackage(String pkg, UserProfile user) {
        bindAppsByPackagesForced(new String[]{pkg}, user, false);
    }

    @Override
    public void bindPackageInstall(String pkg, UserHandle user, PalletIconFactory palletFactory) {
        bindAppsForPackage(pkg, UserProfile.fromUser(user));
    }

    @Override
    public void unbindPackages(String[] packages, UserProfile user) {
        unbindPackagesForced(packages, user, true);
    }

    @Override
    public void unbindPackagesForced(String[] packages, UserProfile user, boolean isUninstall) {
        HashSet<String> pkgs = new HashSet<>(Arrays.asList(packages));
        // Collected into a separate list first, so removing each shortcut does not change the list
        // being walked.
        List<ShortcutInfo> gone = shortcutsOf(pkgs, user);
        for (ShortcutInfo info : gone) {
            removeShortcut(info);
        }
        // The view is told about the packages even when no shortcut matched.
        view.removePackages(pkgs, new HashSet<ComponentName>(), user);
    }

    @Override
    public void unbindPackage(String pkg, UserProfile user) {
        unbindPackagesForced(new String[]{pkg}, user, true);
    }

    /**
     * Scans itemList under the lock for shortcuts whose target component's package is in pkgs;
     * itemType 5 and items without a target are skipped. A null user on either side matches any
     * user, so user null picks matching shortcuts of every profile.
     */
    private List<ShortcutInfo> shortcutsOf(HashSet<String> pkgs, UserProfile user) {
        ArrayList<ShortcutInfo> result = new ArrayList<>();
        synchronized (lock) {
            for (ItemInfo item : itemList) {
                if (!(item instanceof ShortcutInfo) || item.itemType == 5) continue;
                ComponentName cn = item.getTargetComponent();
                if (cn != null && pkgs.contains(cn.getPackageName())
                        && (user == null || item.user == null || user.equals(item.user))) {
                    result.add((ShortcutInfo) item);
                }
            }
        }
        return result;
    }

    // ---- writes

    @Override
    public void updateItem(ItemInfo item) {
        // Only the model is written; the collections are left as they are.
        model.updateItem(item);
    }

    @Override
    public void removeItem(ItemInfo item) {
        // The model entry goes first, then every collection entry and, for a shortcut, its folder
        // membership.
        model.deleteItem(item);
        removeFromCollections(item);
    }

    @Override
    public void updateShortcut(ShortcutInfo info) {
        model.updateItem(info);
    }

    @Override
    public void removeShortcut(ShortcutInfo item) {
        removeItem(item);
    }

    @Override
    public void setDragEnabled(boolean enabled) {
        // Nothing is dragged on this launcher's workspace.
    }

    @Override
    public boolean postOnMainThread(Runnable action) {
        // Handler.post returns false when the main looper is exiting and the action is dropped.
        return mainHandler.post(action);
    }

    @Override
    public void setEditMode(boolean isEditMode) {
        setModeActive(1, isEditMode);
    }

    @Override
    public void setWorkspaceLocked(boolean locked) {
        // Nothing is dragged on this launcher's workspace, so there is nothing to lock.
    }

    // ---- collections

    private void addToCollections(ItemInfo item) {
        synchronized (lock) {
            // put always runs, so items maps the id to the newest object; the list entries are
            // added only when itemList holds no equal item.
            items.put(item.id, item);
            if (!itemList.contains(item)) {
                itemList.add(item);
                itemIds.add(item.id);
            }
            if (item instanceof FolderInfo) {
                folders.put(item.id, (FolderInfo) item);
            } else if (item instanceof CustomViewInfo && !customViews.contains(item)) {
                customViews.add((CustomViewInfo) item);
            }
        }
    }

    private void removeFromCollections(ItemInfo item) {
        synchronized (lock) {
            items.remove(item.id);
            itemList.remove(item);
            // item.id is boxed here, so remove drops the first equal id rather than an entry at an
            // index.
            itemIds.remove(item.id);
            folders.remove(item.id);
            customViews.remove(item);
        }
        // A shortcut in a folder also leaves the folder.
        FolderInfo folder = item.container >= 0 ? folders.get(item.container) : null;
        // The lookup uses the folders map, so it finds nothing for a negative container such as
        // -100 or a folder no longer indexed; items other than shortcuts are never taken out of a
        // folder.
        if (folder != null && item instanceof ShortcutInfo) {
            folder.remove((ShortcutInfo) item);
        }
    }
}
