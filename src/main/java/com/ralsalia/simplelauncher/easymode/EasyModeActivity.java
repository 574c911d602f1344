/*
 * Easy-mode home screen that serves as the view of EasyModePresenter and as the workspace
 * callbacks. Lifecycle, back and configuration events go to the presenter, and the presenter and
 * model call back in to bind, remove and refresh item views on the workspace's cell layouts.
 * Adding an item runs through pickContact or pickApp, which store the target in addTarget;
 * onActivityResult then hands the picked result and that target to the presenter. The target
 * survives recreation in the saved state, and a result that arrives before the presenter can take
 * it waits in pendingResult until flushPendingChanges.
 */
package com.ralsalia.simplelauncher.easymode;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralsalia.simplelauncher.IconCache;
import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.LauncherUtilities;
import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.compat.UserProfile;
import com.ralsalia.simplelauncher.custom.ActionRegistry;
import com.ralsalia.simplelauncher.custom.CustomViewContainer;
import com.ralsalia.simplelauncher.custom.CustomViewInfo;
import com.ralsalia.simplelauncher.data.AddItemInfo;
import com.ralsalia.simplelauncher.data.FolderInfo;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.dragndrop.DragLayer;
import com.ralsalia.simplelauncher.easymode.addapp.AddAppActivity;
import com.ralsalia.simplelauncher.easymode.contact.ContactItem;
import com.ralsalia.simplelauncher.easymode.contact.ContactListActivity;
import com.ralsalia.simplelauncher.easymode.folder.EasyModeFolder;
import com.ralsalia.simplelauncher.easymode.workspace.EasyModeWorkPresenter;
import com.ralsalia.simplelauncher.easymode.workspace.EasyModeWorkspace;
import com.ralsalia.simplelauncher.folder.Folder;
import com.ralsalia.simplelauncher.launcher.Launcher;
import com.ralsalia.simplelauncher.launcher.LauncherHost;
import com.ralsalia.simplelauncher.launcher.view.AddItemDialog;
import com.ralsalia.simplelauncher.launcher.view.InsetsFrameLayout;
import com.ralsalia.simplelauncher.launcher.view.LauncherRootView;
import com.ralsalia.simplelauncher.model.LauncherModel;
import com.ralsalia.simplelauncher.permissions.AppPreferences;
import com.ralsalia.simplelauncher.permissions.DeferredTaskRunner;
import com.ralsalia.simplelauncher.permissions.PermissionHelper;
import com.ralsalia.simplelauncher.permissions.TaskHandler;
import com.ralsalia.simplelauncher.view.AddIcon;
import com.ralsalia.simplelauncher.view.CellLayout;
import com.ralsalia.simplelauncher.view.ItemIconView;
import com.ralsalia.simplelauncher.view.ShortcutAndWidgetContainer;
import com.ralsalia.simplelauncher.workspace.WorkspacePresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The easy-mode home screen. Its presenter is made before the layout, whose workspace reads it
 * while inflating.
 */
public class EasyModeActivity extends Launcher implements EasyModeContract.View, View.OnLongClickListener {

    /**
     * The two request codes tell onActivityResult which picker answered.
     */
    private static final int REQUEST_PICK_CONTACT = 10;
    private static final int REQUEST_PICK_APP = 11;
    /**
     * Key of the nested bundle holding addTarget's flag and placement.
     */
    private static final String STATE_ADD_TARGET = "add_target";
    /** The system's broadcast when a stream's volume changes. */
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    private EasyModePresenter presenter;
    private LauncherModel model;
    private IconCache iconCache;
    private LauncherRootView rootView;
    private DragLayer dragLayer;
    private EasyModeWorkspace workspace;
    private ActionRegistry actionRegistry;
    /**
     * The folder view currently added to the drag layer, or null; at most one is open at a time.
     */
    private EasyModeFolder openFolder;
    /**
     * Created on the first click of a free-cell placeholder and reused for later ones.
     */
    private AddItemDialog addItemDialog;
    /** The cell (or folder) a picker was started for; kept across the pick. */
    private ItemInfo addTarget;
    /**
     * Passed to startActivitySafely for launches and calls as the view they start from.
     */
    private View lastClickedView;
    /** A picker's result that came before the workspace was bound. */
    private Runnable pendingResult;
    /**
     * The last insets from applyInsets, added to the folder's top and bottom margins.
     */
    private final Rect insets = new Rect();
    /**
     * One map shared by every CustomViewContainer this activity binds.
     */
    private final SparseArray<CustomViewContainer> containersByLayoutId = new SparseArray<>();

    /**
     * Registered twice: with LocalBroadcastManager for the finish and SOS actions, and with the
     * system for volume changes. onDestroy unregisters both.
     */
    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_finish_app".equals(intent.getAction())) {
                finish();
            } else if ("android.short.SOS_SWITCH_CHANGE".equals(intent.getAction())) {
                // A missing "isOpen" extra counts as false.
                presenter.onSosTrigger(intent.getBooleanExtra("isOpen", false));
            } else if (VOLUME_CHANGED_ACTION.equals(intent.getAction()) && AppPreferences.isLockVolumeEnable(context)) {
                // The volume lock holds the ring and notification volumes at their stored levels.
                holdVolume(AudioManager.STREAM_RING, AppPreferences.getLockedRingVolume(context));
                holdVolume(AudioManager.STREAM_NOTIFICATION, AppPreferences.getLockedNotificationVolume(context));
            }
        }
    };

    /**
     * Writes only when the stream differs from the stored level, and passes no flags, so no volume
     * UI is requested.
     */
    private void holdVolume(int stream, int level) {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio.getStreamVolume(stream) != level) {
            audio.setStreamVolume(stream, level, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model and icon cache are fetched before the presenter, which is given the model.
        model = LauncherAppState.getInstance().getModel();
        iconCache = LauncherAppState.getInstance().getIconCache(LauncherAppState.MODE_EASY);
        presenter = new EasyModePresenter(this, model);
        setContentView(R.layout.launcher);
        rootView = (LauncherRootView) findViewById(R.id.launcher_root);
        dragLayer = (DragLayer) findViewById(R.id.drag_layer);
        workspace = (EasyModeWorkspace) findViewById(R.id.workspace);
        // The drag layer is set up only after setContentView has inflated it.
        dragLayer.setup(this);
        addTaskRunner(new DeferredTaskRunner(new TaskHandler(getMainLooper())));
        actionRegistry = new ActionRegistry(this);
        // On recreation, the presenter's state and a pending add target are restored before the
        // presenter learns the layout is ready.
        if (savedInstanceState != null) {
            presenter.restoreState(savedInstanceState);
            addTarget = restoreAddTarget(savedInstanceState.getBundle(STATE_ADD_TARGET));
        }

        IntentFilter filter = new IntentFilter("action_finish_app");
        filter.addAction("android.short.SOS_SWITCH_CHANGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, filter);
        registerReceiver(localReceiver, new IntentFilter(VOLUME_CHANGED_ACTION));

        // Called last, after the receivers are registered.
        presenter.onLayoutReady();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        presenter.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both registrations made in onCreate are undone here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        unregisterReceiver(localReceiver);
        // The task runner may be null if none was ever attached.
        if (taskRunner != null) {
            taskRunner.finish();
        }
        presenter.onDestroy();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        presenter.onConfigurationChanged();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity here; the presenter decides
        // what back does.
        presenter.onBackPressed();
    }

    /**
     * Only the target's add flag and placement are saved, not the item itself.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveState(outState);
        if (addTarget != null) {
            Bundle target = new Bundle();
            // A target that is not a placeholder, such as a folder, is saved with flag 0.
            target.putInt("flag", addTarget instanceof AddItemInfo ? ((AddItemInfo) addTarget).addFlag : 0);
            target.putLong("container", addTarget.container);
            target.putLong("screen", addTarget.screenId);
            target.putInt("cellX", addTarget.cellX);
            target.putInt("cellY", addTarget.cellY);
            outState.putBundle(STATE_ADD_TARGET, target);
        }
    }

    /**
     * Rebuilds the target as a placeholder from the saved flag and placement. Every other field
     * keeps its default, so the id is -1 and the span is 1x1.
     */
    private ItemInfo restoreAddTarget(Bundle target) {
        if (target == null) return null;
        AddItemInfo info = new AddItemInfo(this, target.getInt("flag"));
        info.container = target.getLong("container");
        info.screenId = target.getLong("screen");
        info.cellX = target.getInt("cellX");
        info.cellY = target.getInt("cellY");
        return info;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Replaying re-enters this method, including the super call. addTarget is left in place
        // until then.
        if (!presenter.canHandleRequest(requestCode)) {
            // Restored while the picker was open: handled once the workspace is bound.
            pendingResult = () -> onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The target is cleared before any check, so a cancelled or empty pick leaves no stale
        // target behind.
        ItemInfo target = addTarget;
        addTarget = null;
        if (resultCode != RESULT_OK || data == null || target == null) {
            return;
        }
        // Container -100 marks workspace items, as bindItem and getCellLayoutForScreen also treat
        // it.
        if (target.container == -100L && workspacePresenter().getCellLayout(target.screenId) == null) {
            // The cell was on an empty page, removed when edit mode ended with the pause.
            target.screenId = ((EasyModeWorkPresenter) workspacePresenter()).addScreen();
        }
        // Any other request code is ignored, though the target is already cleared.
        if (requestCode == REQUEST_PICK_CONTACT) {
            presenter.handleAddContactResult(target, data);
        } else if (requestCode == REQUEST_PICK_APP) {
            Intent shortcutIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            // A picked app comes as its launcher intent; anything else is a shortcut with its own icon.
            if (shortcutIntent != null && LauncherUtilities.isLauncherMainIntent(shortcutIntent)) {
                presenter.handleAddAppResult(target, data);
            } else {
                presenter.handleShortcutResult(target, data);
            }
        }
    }

    // ---- Launcher

    @Override
    public EasyModeContract.Presenter getPresenter() {
        return presenter;
    }

    @Override
    public LauncherModel getModel() {
        return model;
    }

    @Override
    public Folder getOpenFolder() {
        return openFolder;
    }

    @Override
    public void closeFolder(boolean animate) {
        // The field is cleared before the folder closes, so openFolder is already null while it
        // closes and is removed.
        if (openFolder == null) return;
        EasyModeFolder folder = openFolder;
        openFolder = null;
        folder.close();
        dragLayer.removeView(folder);
    }

    @Override
    public void applyInsets(Rect insets) {
        this.insets.set(insets);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public View getLauncherView() {
        return dragLayer;
    }

    /**
     * Reads the presenter's field directly; findViewForItem allows for it being null.
     */
    private WorkspacePresenter workspacePresenter() {
        return presenter.workspacePresenter;
    }

    // ---- item views

    public View createAddIcon(AddItemInfo info) {
        // A click reaches onClick, which branches on the placeholder's add flag.
        AddIcon icon = new AddIcon(this, info);
        icon.setOnClickListener(this);
        return icon;
    }

    /**
     * Custom views get a container bound with the shared layout map. Every other item becomes an
     * ItemIconView, showing a shortcut's bitmap from the icon cache or the folder tile for
     * anything else.
     */
    @Override
    public View createItemView(final ItemInfo item) {
        if (item instanceof CustomViewInfo) {
            CustomViewContainer container = new CustomViewContainer(this);
            container.bindView(this, (CustomViewInfo) item, containersByLayoutId);
            return container;
        }
        ItemIconView view = new ItemIconView(this);
        Drawable icon = item instanceof ShortcutInfo
                ? new BitmapDrawable(getResources(), ((ShortcutInfo) item).getIcon(iconCache))
                : getDrawable(R.drawable.ic_folder_tile);
        view.applyFromItem(item, icon);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        view.setOnDeleteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.deleteItem(item);
                // Outside edit mode (a folder's own edit) the presenter leaves the view alone.
                if (!presenter.isEditMode() && item.container >= 0) {
                    removeItem(item);
                }
            }
        });
        // A folder's own edit (mode 2) keeps the badges of its tiles when they are built again.
        setIconEditState(view, presenter.isEditMode() || (item.container >= 0 && presenter.isModeActive(2)));
        return view;
    }

    /** Shows or hides the edit state (delete badge) of an item view. */
    public void setIconEditState(View view, boolean editing) {
        // Custom containers intercept touches and carry a delete icon only while editing.
        if (view instanceof ItemIconView) {
            // Folders have no delete path, so they never show the badge.
            ((ItemIconView) view).setEditMode(editing && view.getTag() instanceof ShortcutInfo);
        } else if (view instanceof CustomViewContainer) {
            CustomViewContainer container = (CustomViewContainer) view;
            container.setInterceptTouch(editing);
            if (editing) {
                container.attachDeleteIcon();
            } else {
                container.detachDeleteIcon();
            }
        }
    }

    /**
     * Finds only workspace items (container -100). The first pass matches a view's tag by
     * identity, or by id when the id is set. The second pass matches placeholders by cell, because
     * a restored placeholder has id -1. Example: a target restored at cell (2,1) finds the AddIcon
     * placed at (2,1).
     */
    private View findViewForItem(ItemInfo info) {
        CellLayout layout = info.container == -100L && workspacePresenter() != null
                ? workspacePresenter().getCellLayout(info.screenId) : null;
        if (layout == null) return null;
        ShortcutAndWidgetContainer container = layout.getShortcutsAndWidgets();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            Object tag = child.getTag();
            if (tag == info) return child;
            if (tag instanceof ItemInfo && info.id >= 0 && ((ItemInfo) tag).id == info.id) return child;
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
            if (info instanceof AddItemInfo && child instanceof AddIcon
                    && lp.cellX == info.cellX && lp.cellY == info.cellY) {
                return child;
            }
        }
        return null;
    }

    /**
     * An item view sits in the ShortcutAndWidgetContainer, whose parent is the CellLayout that
     * removes it.
     */
    private void removeViewOf(ItemInfo info) {
        View view = findViewForItem(info);
        if (view != null) {
            ((CellLayout) view.getParent().getParent()).removeItemView(view);
        }
    }

    // ---- clicks

    @Override
    public void onClick(View v) {
        // Placeholders and folders react even in edit mode; shortcuts react only outside it. The
        // clicked view is recorded before any branch for later launches.
        lastClickedView = v;
        Object tag = v.getTag();
        if (tag instanceof AddItemInfo) {
            AddItemInfo info = (AddItemInfo) tag;
            // Flag 0, a free cell, opens the add dialog; other flags go straight to the presenter.
            if (info.addFlag == 0) {
                if (addItemDialog == null) {
                    addItemDialog = new AddItemDialog(this);
                }
                addItemDialog.setItem(info);
                addItemDialog.show();
            } else {
                presenter.addItemFromWorkspace(info);
            }
        } else if (tag instanceof FolderInfo) {
            openFolder((FolderInfo) tag);
        } else if (presenter.isEditMode()) {
            // Tiles are not opened while editing; their badges delete them.
        } else if (tag instanceof ShortcutInfo) {
            ShortcutInfo shortcut = (ShortcutInfo) tag;
            Intent intent = shortcut.getIntent();
            String action = intent == null ? null : intent.getAction();
            // Internal actions are handled by the registry with the clicked view rather than
            // launched.
            if (ActionRegistry.isInternalAction(action)) {
                actionRegistry.dispatch(action, v);
            } else {
                presenter.onShortcutClicked(shortcut);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Enters edit mode only when not already editing and the edit lock is off. Otherwise it
        // returns false, so the long click is not consumed.
        if (!presenter.isEditMode() && !AppPreferences.isLockEditEnable(this)) {
            presenter.toggleEditMode();
            return true;
        }
        return false;
    }

    private void openFolder(FolderInfo info) {
        // Closing first keeps at most one folder open.
        closeFolder(false);
        EasyModeFolder folder = (EasyModeFolder) getLayoutInflater().inflate(R.layout.easy_mode_folder, dragLayer, false);
        InsetsFrameLayout.InsetsLayoutParams lp = new InsetsFrameLayout.InsetsLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        int margin = getResources().getDimensionPixelSize(R.dimen.folder_margin);
        // Example: a 16px margin with a top inset of 24 gives a 40px top margin.
        lp.setMargins(margin, margin + insets.top, margin, margin + insets.bottom);
        dragLayer.addView(folder, lp);
        openFolder = folder;
        folder.open(info);
        // A folder opened during edit mode starts editing at once.
        if (presenter.isEditMode()) {
            folder.startEditing();
        }
    }

    // ---- WorkspaceCallbacks

    @Override
    public void setPresenter(LauncherHost.LauncherCallbacks presenter) {
        // The cast throws for any presenter that is not an EasyModePresenter.
        this.presenter = (EasyModePresenter) presenter;
    }

    @Override
    public int getCurrentScreen() {
        // Maps the visible page index to its screen id, narrowed to int.
        return (int) workspacePresenter().getScreenIdForIndex(workspace.getCurrentPage());
    }

    @Override
    public Bundle getCurrentState() {
        Bundle state = new Bundle();
        state.putInt("page", workspace.getCurrentPage());
        state.putBoolean("editing", presenter.isEditMode());
        return state;
    }

    @Override
    public Rect getWorkspacePadding() {
        return new Rect(workspace.getPaddingLeft(), workspace.getPaddingTop(),
                workspace.getPaddingRight(), workspace.getPaddingBottom());
    }

    @Override
    public CellLayout getCellLayoutForScreen(long screenType, long screenId) {
        // Only workspace screens have cell layouts here; any other screen type gives null.
        return screenType == -100L ? workspacePresenter().getCellLayout(screenId) : null;
    }

    @Override
    public void setCurrentScreen(int page) {
        workspace.setCurrentPage(page);
    }

    @Override
    public void snapToScreen(long id) {
        workspace.snapToPage(workspacePresenter().getScreenIndex(id), 300, null);
    }

    @Override
    public void startActivityForItem(Intent intent, Bundle optsBundle, ItemInfo itemInfo) {
        // Launches from the last clicked view.
        LauncherUtilities.startActivitySafely(this, lastClickedView, intent, itemInfo);
    }

    @Override
    public void setHandler(Handler handler) {
        // Workspace work runs on the main thread here; the handler is not needed.
    }

    @Override
    public void addItemsOnPendingChanges() {
        // Items are bound as they come; nothing is held back.
    }

    @Override
    public void addCustomView(CustomViewInfo customViewInfo) {
        bindItem(customViewInfo, true);
    }

    @Override
    public void scrollToHome() {
        workspace.snapToPage(workspacePresenter().getDefaultPageIndex(), 300, null);
    }

    @Override
    public void addShortcutToScreen(ShortcutInfo info, long container, long screenId, int cellX, int cellY, boolean animate) {
        bindItem(info, true);
    }

    @Override
    public void addTaskRunner(DeferredTaskRunner runner) {
        // Replaces any earlier runner and attaches the new one to this activity.
        taskRunner = runner;
        runner.attach(this);
    }

    @Override
    public void setWorkspaceInteractive(boolean interactive) {
        workspace.setEnabled(interactive);
    }

    @Override
    public void removeScreens(ArrayList<Long> removeScreenIds) {
        for (long id : removeScreenIds) {
            workspacePresenter().removeScreen(id);
        }
    }

    @Override
    public void animateItemsToPositions(ArrayList<ItemInfo> itemInfos, int keyCode, int duration, boolean reverse) {
        // No animation runs; each item is rebound in place, with its old view removed first.
        for (ItemInfo info : itemInfos) {
            bindItem(info, true);
        }
    }

    @Override
    public void bindItems(ArrayList<ItemInfo> itemInfos, ArrayList<Long> addScreens) {
        for (ItemInfo info : itemInfos) {
            // Binds without first removing an existing view, unlike the other bind paths.
            bindItem(info, false);
        }
    }

    @Override
    public void bindShortcuts(ArrayList<ShortcutInfo> shortcutInfos, ArrayList<ShortcutInfo> removedShortcuts, UserProfile user) {
        for (ShortcutInfo info : shortcutInfos) {
            bindItem(info, true);
        }
        // Removed shortcuts lose their workspace views after the new ones are bound.
        for (ShortcutInfo info : removedShortcuts) {
            removeViewOf(info);
        }
    }

    @Override
    public void removePackages(HashSet<String> uninstallPackageNames, HashSet<ComponentName> activities, UserProfile user) {
        for (ShortcutAndWidgetContainer container : workspace.getAllShortcutAndWidgetContainers()) {
            // Walks backward because removing a child shifts the indices after it.
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                View child = container.getChildAt(i);
                if (!(child.getTag() instanceof ShortcutInfo)) continue;
                ShortcutInfo info = (ShortcutInfo) child.getTag();
                ComponentName cn = info.getTargetComponent();
                // Items of type 5 are kept. A null user on either side matches any user.
                if (info.itemType != 5 && cn != null
                        && (uninstallPackageNames.contains(cn.getPackageName()) || activities.contains(cn))
                        && (user == null || info.user == null || user.equals(info.user))) {
                    ((CellLayout) container.getParent()).removeItemView(child);
                }
            }
        }
    }

    @Override
    public void deleteScreen(int screen) {
        workspacePresenter().removeScreen(workspacePresenter().getScreenIdForIndex(screen));
    }

    @Override
    public void removeItemFromScreen(ItemInfo item, boolean animate) {
        removeViewOf(item);
    }

    @Override
    public void removeShortcutFromScreen(ShortcutInfo info) {
        removeViewOf(info);
    }

    @Override
    public void removeTaskRunner(DeferredTaskRunner runner) {
        detachTaskRunner(runner);
    }

    @Override
    public void removeItemsForPackage(String packageName) {
        // A null user makes the removal cover every user.
        removePackages(new HashSet<>(Collections.singleton(packageName)), new HashSet<ComponentName>(), null);
    }

    @Override
    public void clearWorkspace() {
        for (ShortcutAndWidgetContainer container : workspace.getAllShortcutAndWidgetContainers()) {
            ((CellLayout) container.getParent()).removeAllItems();
        }
    }

    @Override
    public boolean isInEditMode() {
        return presenter.isEditMode();
    }

    @Override
    public void focusItem(ItemInfo focusItem) {
        // Snaps first, then looks for the view; only workspace items are found.
        snapToScreen(focusItem.screenId);
        View view = findViewForItem(focusItem);
        if (view != null) {
            view.requestFocus();
        }
    }

    @Override
    public void showSearchBar() {
        // The easy-mode layout has no search bar of its own.
    }

    @Override
    public void hideSearchBar() {
        // The easy-mode layout has no search bar of its own.
    }

    @Override
    public void showOverview() {
        // Overview here is edit mode.
        showEditMode();
    }

    @Override
    public void hideOverview() {
        // Leaving overview also closes one open layer, through closeOpenViews.
        hideEditMode();
        closeOpenViews();
    }

    @Override
    public boolean isWorkspaceVisible() {
        return workspace.isShown();
    }

    @Override
    public void invalidateLayout() {
        workspace.requestLayout();
    }

    @Override
    public void flushPendingChanges() {
        // The workspace is bound: what the runner holds may run after the next frame.
        if (taskRunner != null) {
            taskRunner.markReady();
        }
        if (pendingResult != null) {
            // The field is cleared before the run, so a replay that parks itself again keeps its
            // new pendingResult.
            Runnable result = pendingResult;
            pendingResult = null;
            result.run();
        }
    }

    @Override
    public boolean isAnimating() {
        // While a page scroll is running, the next page differs from the current one.
        return workspace.getNextPage() != workspace.getCurrentPage();
    }

    // ---- EasyModeContract.View

    @Override
    public void removeItem(ItemInfo item) {
        // A shortcut in the open folder is removed through the folder; anything else only through
        // its workspace view.
        if (isOpenFolder(item.container) && item instanceof ShortcutInfo) {
            openFolder.onItemRemoved((ShortcutInfo) item);
        } else {
            removeViewOf(item);
        }
    }

    private boolean isOpenFolder(long folderId) {
        return openFolder != null && openFolder.getInfo() != null && openFolder.getInfo().id == folderId;
    }

    @Override
    public void bindItem(ItemInfo data, boolean shouldUnbind) {
        // An item outside the workspace is shown only when it is a shortcut in the open folder;
        // otherwise nothing is bound.
        if (data.container != -100L) {
            // A shortcut added to the open folder is shown there.
            if (isOpenFolder(data.container) && data instanceof ShortcutInfo) {
                openFolder.onItemAdded((ShortcutInfo) data);
            }
            return;
        }
        if (shouldUnbind) {
            removeViewOf(data);
        }
        CellLayout layout = workspacePresenter().getCellLayout(data.screenId);
        // No view is made for a screen without a cell layout.
        if (layout == null) return;
        View view = createItemView(data);
        // Example: a shortcut at cell (1,2) with a 1x1 span is placed with LayoutParams(1, 2, 1,
        // 1).
        CellLayout.LayoutParams lp = new CellLayout.LayoutParams(data.cellX, data.cellY, data.spanX, data.spanY);
        layout.addViewToCellLayout(view, -1, getViewIdForItem(data), lp, true);
    }

    @Override
    public void bindShortcut(ShortcutInfo shortcut) {
        bindItem(shortcut, true);
    }

    /** A contact tile: one number is called at once, several are offered to choose from. */
    @Override
    public void bindContact(ContactItem item) {
        final List<String> numbers = item.getPhoneNumberStrings();
        // With no numbers, the dialog shows the title and an empty list.
        if (numbers.size() == 1) {
            callNumber(numbers.get(0));
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(item.getDisplayName())
                .setItems(numbers.toArray(new CharSequence[0]), (dialog, which) -> callNumber(numbers.get(which)))
                .show();
    }

    private void callNumber(String number) {
        // Calls directly when CALL_PHONE is granted; otherwise only opens the dialer with the
        // number.
        String action = PermissionHelper.hasPermission(this, Manifest.permission.CALL_PHONE)
                ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
        LauncherUtilities.startActivitySafely(this, lastClickedView,
                new Intent(action, Uri.fromParts("tel", number, null)), null);
    }

    @Override
    public void showToast(String numberStr) {
        Toast.makeText(this, numberStr, Toast.LENGTH_SHORT).show();
    }

    /** Picks a contact for the target cell or folder. */
    @Override
    public void pickContact(ItemInfo info) {
        // The target must be stored before the picker starts, since onActivityResult reads it.
        addTarget = info;
        startActivityForResult(new Intent(this, ContactListActivity.class), REQUEST_PICK_CONTACT);
    }

    /** Picks an app for the target cell. */
    @Override
    public void pickApp(ItemInfo itemInfo) {
        addTarget = itemInfo;
        startActivityForResult(new Intent(this, AddAppActivity.class), REQUEST_PICK_APP);
    }

    @Override
    public void removeItemFromScreen(ItemInfo item) {
        removeViewOf(item);
    }

    @Override
    public void showEditMode() {
        // The workspace is prepared before an open folder starts editing.
        workspace.prepareEditing();
        if (openFolder != null) {
            openFolder.startEditing();
        }
    }

    @Override
    public void hideEditMode() {
        if (openFolder != null) {
            openFolder.stopEditing();
        }
        // Empty pages go here, which is why onActivityResult may need to add a screen back.
        workspace.removeEmptyScreens();
    }

    /** True when leaving edit mode must also close what is open over the workspace. */
    @Override
    public boolean shouldExitEditMode() {
        return presenter.isEditMode()
                && (openFolder != null || (addItemDialog != null && addItemDialog.isShowing()));
    }

    @Override
    public void closeOpenViews() {
        // Closes one layer per call: the dialog, then the folder, then edit mode. Example: a
        // dialog over a folder in edit mode takes three calls to clear.
        if (addItemDialog != null && addItemDialog.isShowing()) {
            addItemDialog.dismiss();
        } else if (openFolder != null) {
            closeFolder(true);
        } else if (presenter.isEditMode()) {
            presenter.toggleEditMode();
        }
    }

    /** After an item left (added false) or took (added true) a cell in edit mode. */
    @Override
    public void refreshCell(ItemInfo info, boolean added) {
        // Outside edit mode nothing is refreshed.
        if (!presenter.isEditMode()) return;
        if (added) {
            workspacePresenter().onScreenChanged(info, true);
        } else {
            // The workspace fills the cells the item left.
            workspace.fillItemCells(info);
        }
    }

    @Override
    public void removeItemView(ItemInfo info) {
        removeViewOf(info);
    }
}
