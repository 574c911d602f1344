/*
 * Drives the easy-mode home screen: it answers view events, turns picker results into workspace or
 * folder shortcuts, and keeps contact shortcuts and the SOS call bar up to date. Item state, the
 * lock and the edit, dialog and SOS flags are static, so every presenter instance works on the
 * same data; bindSharedState hands these collections to the base class. Added items follow one
 * path: a picker result goes to a handleAdd*Result method, which builds a 1x1 ShortcutInfo, places
 * it in the cell of the placeholder item or in its folder, binds it while mode 3 is active, and
 * logs stats. SOS changes are posted to the main handler, and while loading is true they are
 * queued until onLoadFinished runs them.
 */
package com.ralsalia.simplelauncher.easymode;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.MutableInt;
import android.util.Pair;
import android.widget.Toast;

import com.ralsalia.simplelauncher.LauncherUtilities;
import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.compat.UserProfile;
import com.ralsalia.simplelauncher.custom.CustomViewInfo;
import com.ralsalia.simplelauncher.data.AddItemInfo;
import com.ralsalia.simplelauncher.data.FolderInfo;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.easymode.contact.ContactItem;
import com.ralsalia.simplelauncher.easymode.model.IndexedItem;
import com.ralsalia.simplelauncher.easymode.sos.SosPreferenceStore;
import com.ralsalia.simplelauncher.easymode.workspace.EasyModeWorkPresenter;
import com.ralsalia.simplelauncher.launcher.LauncherPresenter;
import com.ralsalia.simplelauncher.model.LauncherModel;
import com.ralsalia.simplelauncher.permissions.ContactLoader;
import com.ralsalia.simplelauncher.permissions.DeviceUtils;
import com.ralsalia.simplelauncher.permissions.IterableLongSparseArray;
import com.ralsalia.simplelauncher.permissions.PermissionHelper;
import com.ralsalia.simplelauncher.permissions.StatsLogger;
import com.ralsalia.simplelauncher.shortcuts.ShortcutKey;
import com.ralsalia.simplelauncher.shortcuts.ShortcutRegistry;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mode numbers used below: 1 is the edit mode shown through showEditMode/hideEditMode, 2 is the
 * pending-edit flag set by setPendingEdit, and 3 gates binding of newly added shortcuts.
 */
public class EasyModePresenter extends LauncherPresenter implements EasyModeContract.Presenter {

    private static final String TAG = "EasyModePresenter";
    private static final String EVENT_ADD_APP_SCREEN1 = "sl_add_app_screen1";

    /**
     * These flags are static, so the getters and setters below share them across every
     * EasyModePresenter instance instead of keeping them per object.
     */
    private static boolean sEditing = false;
    private static boolean sDialogShowing = false;
    private static boolean sSosShown = false;

    /**
     * This lock and the item collections are static and are assigned to the base class in
     * bindSharedState, so all instances read and change the same items.
     */
    private static final Object sLock = new Object();
    private static final IterableLongSparseArray<ItemInfo> sItems = new IterableLongSparseArray<>();
    private static final ArrayList<ItemInfo> sItemList = new ArrayList<>();
    private static final ArrayList<Long> sItemIds = new ArrayList<>();
    private static final IterableLongSparseArray<FolderInfo> sFolders =
            new IterableLongSparseArray<>();
    private static final ArrayList<CustomViewInfo> sCustomViews = new ArrayList<>();
    /**
     * Keyed by CustomViewInfo.layout, so it holds at most one entry per layout name;
     * bindCustomView adds and removes entries and dismissSosDialogs reads them.
     */
    private static final Map<String, CustomViewInfo> sCustomViewMap = new HashMap<>();
    /**
     * Per-key counts for registered shortcuts. deleteItem decrements them for type 6 and releases the
     * key from ShortcutRegistry.
     */
    public final Map<ShortcutKey, MutableInt> shortcutCounts = new HashMap<>();

    private EasyModeContract.View view;
    /**
     * 0 means no remembered target, 1 means contact and 2 means app; only addItemByType with
     * shouldUpdateTarget true sets it, and onResume, toggleEditMode and setPendingEdit clear it.
     */
    private int addTarget = 0;
    /**
     * Runnables from onSosTrigger that ran while loading was true; onLoadFinished runs each one
     * and then clears the list.
     */
    private List<Runnable> pendingRunnables = new ArrayList<>();

    /**
     * The view is also kept here under its contract type so that easy-mode calls such as pickApp
     * and refreshCell can be made on it.
     */
    EasyModePresenter(EasyModeContract.View view, LauncherModel model) {
        super(view, model);
        this.view = view;
    }

    /**
     * Points the base class's lock and collections at the static ones; sCustomViewMap is not
     * handed over and stays private to this class.
     */
    @Override
    protected void bindSharedState() {
        lock = sLock;
        items = sItems;
        itemList = sItemList;
        itemIds = sItemIds;
        folders = sFolders;
        customViews = sCustomViews;
    }

    @Override
    protected boolean isEditing() {
        return sEditing;
    }

    @Override
    protected void setEditing(boolean editing) {
        sEditing = editing;
    }

    @Override
    protected boolean isDialogShowing() {
        return sDialogShowing;
    }

    @Override
    protected void setDialogShowing(boolean showing) {
        sDialogShowing = showing;
    }

    @Override
    protected boolean isSosShown() {
        return sSosShown;
    }

    @Override
    protected void setSosShown(boolean shown) {
        sSosShown = shown;
    }

    /**
     * For contact shortcuts (itemType 5) the contact is reloaded here and false is returned; every
     * other type returns true, leaving it to the base class.
     */
    @Override
    protected boolean handleContactShortcut(ShortcutInfo shortcut) {
        if (shortcut.itemType == 5) {
            updateContactShortcut(shortcut);
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any remembered add target, so a contact or app choice made before the pause is
        // not reused for the next placeholder.
        addTarget = 0;
    }

    @Override
    public boolean isEditMode() {
        return isModeActive(1);
    }

    /**
     * Exactly one of three things happens: a full exitEditMode if the view asks for it, otherwise
     * only mode 1 is cleared and the edit UI hidden, otherwise open views are closed.
     */
    @Override
    public void onPause() {
        if (view.shouldExitEditMode()) {
            exitEditMode();
        } else if (isModeActive(1)) {
            setModeActive(1, false);
            view.hideEditMode();
        } else {
            view.closeOpenViews();
        }
    }

    @Override
    public void toggleEditMode() {
        // Requests during a transition are dropped whole, so the remembered add target is not
        // reset either.
        if (isTransitioning()) return;

        if (!isModeActive(1)) {
            // Enter edit mode
            setModeActive(1, true);
            view.showEditMode();
            StatsLogger.logEvent("sl_click_edit_in_idle");
        } else {
            // Leave edit mode
            setModeActive(1, false);
            view.hideEditMode();
        }

        resetAddTarget();
    }

    public void setPendingEdit(boolean toEdit) {
        // While mode 1 is active the pending-edit flag and the add target stay untouched.
        if (isModeActive(1)) {
            return;
        }

        setModeActive(2, toEdit);
        resetAddTarget();
    }

    /**
     * Dispatches on itemType. Type 2 does nothing and an unknown type throws. The view changes
     * only if a removal ran while mode 1 is active.
     */
    @Override
    public void deleteItem(ItemInfo item) {
        boolean shouldDelete = false;
        switch (item.itemType) {
            case 0:
            case 1:
            case 5:
                // Types 0, 1 and 5 are removed only when the item really is a ShortcutInfo; for
                // any other class shouldDelete stays false and the view is left alone.
                if (item instanceof ShortcutInfo) {
                    ShortcutInfo shortcut = (ShortcutInfo) item;
                    removeShortcut(shortcut);
                    shouldDelete = true;
                }
                break;
            case 3:
                if (item instanceof CustomViewInfo) {
                    removeItem(item);
                    shouldDelete = true;
                }
                break;
            case 6:
                ShortcutKey key = ShortcutKey.fromShortcutInfo(item);
                MutableInt count = shortcutCounts.get(key);
                // The count is decremented before the instanceof check. For example, a count of 2
                // becomes 1 and the key is kept; a count of 1 becomes 0 and the key is released; a
                // key with no count at all is released at once.
                if (count == null || --count.value == 0) {
                    ShortcutRegistry.getInstance(context).release(key);
                }
                if (item instanceof ShortcutInfo) {
                    ShortcutInfo shortcut = (ShortcutInfo) item;
                    removeShortcut(shortcut);
                    shouldDelete = true;
                }

                break;
            case 2:
                break;

            default:
                throw new RuntimeException("Invalid Item Type");
        }
        if (shouldDelete && isModeActive(1)) {
            view.removeItem(item);
            // Container -100 is the value for which the handleAdd*Result methods call
            // addItemToWorkspace, so only those items have their grid cell redrawn.
            if (item.container == -100L) {
                view.refreshCell(item, false);
            }
        }
    }

    private boolean hasAddTarget() {
        return addTarget != 0;
    }

    /**
     * A 0 argument is ignored, so clearing the target must go through resetAddTarget.
     */
    private void setAddTarget(int target) {
        if (target != 0) {
            addTarget = target;
        }
    }

    private void resetAddTarget() {
        addTarget = 0;
    }

    private int getAddTarget() {
        return addTarget;
    }

    @Override
    public void addItemFromWorkspace(AddItemInfo toAddItem) {
        // With flag 0 a remembered target is reused without changing it (shouldUpdateTarget
        // false); with no target the placeholder is simply taken off the screen. Flags 1 and 2
        // open the contact or app picker directly, and any other flag is ignored.
        switch (toAddItem.addFlag) {
            case 0:
                if (!hasAddTarget()) {
                    view.removeItemFromScreen(toAddItem);
                } else {
                    addItemByType(getAddTarget(), toAddItem, false);
                }
                break;
            case 1:
                view.pickContact(toAddItem);
                break;
            case 2:
                view.pickApp(toAddItem);
                break;
            default:
                break;
        }
    }

    @Override
    public void addItemByType(int addTarget, ItemInfo item, boolean shouldUpdateTarget) {
        switch (addTarget) {
            case 1:
                view.pickContact(item);
                if (shouldUpdateTarget) setAddTarget(addTarget);
                break;
            case 2:
                view.pickApp(item);
                if (shouldUpdateTarget) setAddTarget(addTarget);
                break;
            default:
                break;
        }
    }

    /**
     * @param info target
     * @param data selection
     */
    @Override
    public void handleAddContactResult(ItemInfo info, Intent data) {
        // Reads the three shortcut extras from the picker result; a missing intent or icon ends
        // the method, while a null name is passed on unchanged.
        Log.v(TAG, "handleAddContactResult, info is " + info.toString());
        Intent target = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        if (target == null) {
            Log.e(TAG, "shortcutIntent is null, some error occur");
            return;
        }
        if (icon == null) {
            Log.e(TAG, "icon is null, some error occur");
            return;
        }
        // The shortcut starts with container -1 and rank 0 and only takes on the placeholder's
        // container when it is placed below.
        ShortcutInfo newShortcut = createContactShortcut(target, name, icon, -1,
                info.screenId, info.cellX, info.cellY, 0);
        // On the workspace the placeholder's view is removed before the new shortcut is added to
        // the same screen and cell. A container above -1 is looked up in folders and the shortcut
        // is added there; -101 and other negative containers place it nowhere, though it may still
        // be bound and logged.
        if (info.container == -100L) {
            newShortcut.container = -100L;
            view.removeItemView(info);
            addItemToWorkspace(newShortcut, info.container, info.screenId, info.cellX, info.cellY);
        } else if (info.container != -101L && info.container > -1L) {
            folders.get(info.container).add(newShortcut, false);
        }
        // Binding and the cell refresh happen only while mode 3 is active; otherwise the shortcut
        // is only stored.
        if (isModeActive(3)) {
            view.bindItem(newShortcut, true);
            if (info.container == -100L) {
                view.refreshCell(info, true);
            }
        }
        StatsLogger.logEvent("sl_add_contact");
        if (info.container == -100L) {
            StatsLogger.logEvent("sl_contact_screen");
            String screenLogName = StatsLogger.getScreenLogName(info.screenId);
            if (screenLogName != null)
                StatsLogger.logEvent(screenLogName);
            if (workspacePresenter != null) {
                // getScreenIndex counts from 0, so 1 is added for the logged number; index 0 is
                // logged as screen 1 and also fires the screen-1 event.
                int screenNum = workspacePresenter.getScreenIndex(info.screenId) + 1;
                Bundle bundle = new Bundle();
                bundle.putInt("screen_id", screenNum);
                StatsLogger.logEventWithParams("sl_contact_which_screen", bundle);
                if (screenNum == 1) {
                    StatsLogger.logEvent("sl_add_contact_screen1");
                }
            }
        } else if (info.container > -1L) {
            StatsLogger.logEvent("sl_add_contact_group");
        }
    }

    @Override
    public void handleAddAppResult(ItemInfo info, Intent data) {
        Log.v(TAG, "handleAddAppResult, info is " + info.toString());
        Intent target = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        ShortcutInfo newShortcut;

        UserProfile profile;
        // A "profile" extra on the target intent holds a user serial number that profileHelper
        // turns into a profile; without the extra the default profile is used.
        if (target.hasExtra("profile")) {
            long serialNo = target.getLongExtra("profile", -1);
            profile = profileHelper.getUserForSerialNumber(serialNo);
        } else {
            profile = UserProfile.getDefault();
        }

        newShortcut = createAppShortcut(target, name, icon, -1, info.screenId, info.cellX,
                info.cellY, 0, profile);
        // createAppShortcut returns null when attachAppInfo gives no result, and then nothing is
        // placed, bound or logged.
        if (newShortcut == null) {
            return;
        }

        if (info.container == -100L) {
            newShortcut.container = -100L;
            view.removeItemView(info);
            addItemToWorkspace(newShortcut, info.container, info.screenId, info.cellX, info.cellY);
        } else if (info.container != -101L && info.container > -1L) {
            folders.get(info.container).add(newShortcut, false);
        }
        if (isModeActive(3)) {
            view.bindItem(newShortcut, true);
            if (info.container == -100L) {
                view.refreshCell(info, true);
            }
        }
        // Only workspace additions are logged here, and only the screen name and screen-1 events,
        // unlike the contact path.
        if (info.container == -100L) {
            String screenLogName = StatsLogger.getScreenLogName(info.screenId);
            if (screenLogName != null)
                StatsLogger.logEvent(screenLogName);
            if (workspacePresenter != null) {
                int screenNum = workspacePresenter.getScreenIndex(info.screenId) + 1;
                if (screenNum == 1) {
                    StatsLogger.logEvent(EVENT_ADD_APP_SCREEN1);
                }
            }
        }
    }

    @Override
    public void handleShortcutResult(ItemInfo info, Intent data) {
        Log.v(TAG, "handleShortcutResult, info is " + info.toString());
        Intent target = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        ShortcutInfo newShortcut;

        UserProfile profile;
        profile = UserProfile.getDefault();
        newShortcut = createShortcutWithBitmap(target, name, icon, -1, info.screenId,
                info.cellX, info.cellY, 0, profile);
        if (newShortcut == null) {
            return;
        }

        if (info.container == -100L) {
            newShortcut.container = -100L;
            view.removeItemView(info);
            addItemToWorkspace(newShortcut, info.container, info.screenId, info.cellX, info.cellY);
        } else if (info.container != -101L && info.container > -1L) {
            folders.get(info.container).add(newShortcut, false);
        }
        if (isModeActive(3)) {
            view.bindItem(newShortcut, true);
            if (info.container == -100L) {
                view.refreshCell(info, true);
            }
        }
        if (info.container == -100L) {
            String screenLogName = StatsLogger.getScreenLogName(info.screenId);
            if (screenLogName != null)
                StatsLogger.logEvent(screenLogName);
            if (workspacePresenter != null) {
                int screenNum = workspacePresenter.getScreenIndex(info.screenId) + 1;
                if (screenNum == 1) {
                    StatsLogger.logEvent(EVENT_ADD_APP_SCREEN1);
                }
            }
        }
    }

    @Override
    protected void onLoadPreferences() {
        super.onLoadPreferences();
        SharedPreferences sp = LauncherUtilities.getPreferences(context);
        // A one-shot flag: after all contact icons are refreshed the key is removed, so the
        // refresh runs again only when the flag is set again; apply() writes in the background.
        if (sp.getBoolean("UPDATE_CONTACT_ICON", false)) {
            Log.d(TAG, "update all contact icons");
            updateAllContactIcons();
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("UPDATE_CONTACT_ICON");
            editor.apply();
        }
    }

    /**
     * itemType 5 is what handleContactShortcut, updateAllContactIcons and placeSosShortcuts test
     * for contact shortcuts. The cast requires iconCache to be a PalletIconFactory, or it throws
     * ClassCastException.
     */
    private ShortcutInfo createContactShortcut(Intent intent, String name, Bitmap bitmap,
                                               long container, long screenId, int cellX, int cellY, int rank) {
        ShortcutInfo newShortcut = createShortcut(intent, name, container, screenId, cellX, cellY, rank);
        newShortcut.itemType = 5;
        /*for contact shortcut, we have to set contact's icon to shortcut.*/
        newShortcut.setIcon(((PalletIconFactory) iconCache).drawContactBadge(bitmap));
        return newShortcut;
    }

    /**
     * The shortcut gets the supplied bitmap only when the icon found through the attached app info
     * is the cache's default icon for that user.
     */
    private ShortcutInfo createAppShortcut(Intent intent, String name, Bitmap bitmap,
                                           long container, long screenId, int cellX, int cellY, int rank,
                                           UserProfile profile) {
        ShortcutInfo newShortcut = createShortcut(intent, name, container, screenId, cellX, cellY, rank);
        newShortcut = attachAppInfo(newShortcut, intent, profile);

        if (newShortcut == null)
            return null;

        // fall back to the supplied icon when only the default one was found
        if (iconCache.isDefaultIcon(newShortcut.getIcon(iconCache), newShortcut.user)) {
            newShortcut.setIcon(bitmap);
        }
        return newShortcut;
    }

    private ShortcutInfo createShortcutWithBitmap(Intent intent, String name, Bitmap bitmap,
                                                  long container, long screenId, int cellX, int cellY, int rank,
                                                  UserProfile profile) {
        ShortcutInfo newShortcut = createShortcut(intent, name, container, screenId, cellX, cellY, rank);
        return attachAppInfoWithIcon(newShortcut, intent, profile, bitmap);
    }


    /**
     * Builds a 1x1 shortcut.
     */
    private ShortcutInfo createShortcut(Intent intent, String name,
                                        long container, long screenId,
                                        int cellX, int cellY, int rank) {
        // Every shortcut made here spans one cell; itemType is left as ShortcutInfo sets it and
        // the callers above set it afterwards.
        ShortcutInfo newShortcut = new ShortcutInfo();
        newShortcut.intent = intent;
        newShortcut.title = name;
        newShortcut.container = container;
        newShortcut.screenId = screenId;
        newShortcut.cellX = cellX;
        newShortcut.cellY = cellY;
        newShortcut.spanX = 1;
        newShortcut.spanY = 1;
        newShortcut.rank = rank;
        return newShortcut;
    }

    /**
     * Either WRITE_CONTACTS or READ_CONTACTS is enough; with neither, a toast is shown and the
     * shortcut is left unchanged and unbound.
     */
    private void updateContactShortcut(ShortcutInfo shortcut) {
        // check if we have contact permission
        if (!PermissionHelper.hasPermission(context, Manifest.permission.WRITE_CONTACTS)
                && !PermissionHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            Toast.makeText(context,
                    context.getString(R.string.no_contact_permission),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = shortcut.getIntent();
        // The lookup key comes from the shortcut intent's URI string, and the contact is loaded by
        // that key.
        String oldLookupKey = DeviceUtils.extractLookupKey(intent.toUri(0));
        ContactItem contactItem = ContactLoader.loadContact(context, oldLookupKey);
        if (contactItem == null) {
            Log.d(TAG, "Update contact return, can not read contact");
            // bind current shortcut
            view.bindShortcut(shortcut);
            // keep current contact shortcut info
            return;
        }

        List<ContactItem.PhoneNumber> numbers = contactItem.getPhoneNumbers();
        // A contact without numbers only gets a toast, yet its title, icon and lookup URI are
        // still refreshed below.
        if (numbers == null || numbers.size() == 0) {
            Toast.makeText(context, context.getString(R.string.sos_contact_no_num), Toast.LENGTH_LONG).show();
        } else if (numbers.size() == 1 && !"googleplay".equals("googleplay")) {
            String numberStr = numbers.get(0).number;
            view.showToast(numberStr);
        } else {
            view.bindContact(contactItem);
        }


        String name = contactItem.getDisplayName();
        Bitmap bitmap = ContactLoader.loadContactPhoto(context, contactItem, false);
        String lookupKey = contactItem.getLookupKey();

        Log.d(TAG, "Update contact return, name:" + contactItem.getDisplayName() + ", lookupKey:" + lookupKey);

        // Title, badge icon and intent data are rewritten from the loaded contact, so the intent
        // now carries the contact's current lookup key and later loads use it.
        shortcut.title = name;
        /*for contact shortcut, we have to draw badge and set contact's icon to shortcut.*/
        shortcut.setIcon(((PalletIconFactory) iconCache).drawContactBadge(bitmap));
        Uri newUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);

        intent.setData(newUri);

        updateItem(shortcut);

        Message message = Message.obtain(handler, 1, shortcut);
        handler.sendMessage(message);
    }


    private void updateAllContactIcons() {
        // The size is read once, before the permission check, and the loop walks items by index up
        // to that count.
        int size = items.size();
        if (!PermissionHelper.hasPermission(context, Manifest.permission.WRITE_CONTACTS)
                && !PermissionHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            Toast.makeText(context,
                    context.getString(R.string.no_contact_permission),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        for (int itemIndex = 0; itemIndex < size; itemIndex++) {
            ItemInfo item = items.valueAt(itemIndex);
            if (item instanceof ShortcutInfo) {
                ShortcutInfo shortcut = (ShortcutInfo) item;
                if (shortcut.itemType == 5) {
                    Log.d(TAG, "updateAllContactIcon: thread:" + Thread.currentThread());
                    Intent intent = shortcut.getIntent();
                    String lookupKey = DeviceUtils.extractLookupKey(intent.toUri(0));
                    ContactItem contactItem = ContactLoader.loadContact(context, lookupKey);
                    if (contactItem != null) {
                        Bitmap bitmap = ContactLoader.loadContactPhoto(context, contactItem, false);

                    /*for contact shortcut, we have to draw badge and set contact's icon to shortcut.*/
                        shortcut.setIcon(((PalletIconFactory) iconCache).drawContactBadge(bitmap));

                        updateItem(shortcut);
                    } else {
                        // A contact shortcut whose contact can no longer be loaded is removed
                        // instead of refreshed.
                        removeItem(shortcut);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back only closes open views, and only while isNotTransitioning() is true.
        if (isNotTransitioning()) {
            view.closeOpenViews();
        }
    }

    /**
     * Builds the SOS bar as an unremovable 3x1 item at column 0, row 3 of screen 0 with container
     * -100; its id is read from preferences and is -1 if none was ever stored.
     */
    public CustomViewInfo createSosInfo() {
        CustomViewInfo info = new CustomViewInfo();
        info.cellX = 0;
        info.cellY = 3;
        info.id = LauncherUtilities.getPreferences(context).getLong(
                "com.ralsalia.simplelauncher.sos.id", -1);
        info.container = -100;
        info.screenId = 0;
        info.spanX = 3;
        info.spanY = 1;
        info.itemType = 3;
        info.setUnremovable(true);
        return info;
    }

    @Override
    public void onSosTrigger(final boolean isOpen) {
        // Posting defers the check to the main handler, so the loading flag and the SOS display
        // setting are read when the runnable runs, not when the trigger arrives.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // While loading, the runnable queues itself; onLoadFinished drains the queue.
                if (loading) {
                    // The same runnable is queued, so it checks the display setting and isOpen
                    // again when onLoadFinished runs it.
                    pendingRunnables.add(this);
                } else if (!new SosPreferenceStore(context).isSosDisplay()) {
                    removeSosCallBar();
                } else if (isOpen) {
                    placeSosShortcuts();
                } else {
                    showSosCallBar();
                }
            }
        });
    }

    private void removeSosCallBar() {
        // A copy is iterated so the loop is not disturbed if removeItem or bindCustomView change
        // customViews. Each matching bar is removed from the model and the screen, and unbinding
        // drops it from sCustomViewMap.
        for (CustomViewInfo info : new ArrayList<>(customViews)) {
            if ("sos_call_bar".equals(info.layout)) {
                removeItem(info);
                view.removeItemView(info);
                bindCustomView(info, false);
            }
        }
    }

    /**
     * Unlike placeSosShortcuts, this sets only the layout name and not layoutId, and it hands the
     * info to updateCustomView through handler.
     */
    public void showSosCallBar() {
        CustomViewInfo info = createSosInfo();
        info.layout = "sos_call_bar";
        handler.post(() -> updateCustomView(info));
    }

    public void placeSosShortcuts() {
        // The column indexes filled on row 3 decide whether items must move. For example, with
        // columns [0, 2] the items at cellX 0 and 2 on screen 0, row 3 are removed, the bar is
        // added, and each removed item is placed again in an empty cell.
        ArrayList<Integer> columns = ((EasyModeWorkPresenter) workspacePresenter).getOccupiedColumnsOnRow3();
        if (columns.size() > 0) {
            ArrayList<ItemInfo> movedItems = new ArrayList<>();
            // A copy, as removeItem below takes items out of itemList.
            ArrayList<ItemInfo> allItems = new ArrayList<>(itemList);
            for (int i = 0; i < allItems.size(); i++) {
                ItemInfo item = allItems.get(i);
                // check screen and row first
                if (item.screenId == 0 && item.cellY == 3) {
                    // check item type
                    if (item instanceof CustomViewInfo
                            && ((CustomViewInfo) item).layoutId == R.layout.sos_call_bar) {
                        // we have sos_call_bar, return
                        return;
                    }
                    // check cellX
                    if (columns.contains(item.cellX)) {
                        movedItems.add(item);
                        removeItem(item);
                        view.removeItemView(item);
                    }
                }
            }
            CustomViewInfo customInfo = createSosInfo();
            customInfo.layoutId = R.layout.sos_call_bar;
            customInfo.layout = "sos_call_bar";
            addCustomView(customInfo);

            for (int i = 0; i < movedItems.size(); i++) {
                ItemInfo item = movedItems.get(i);
                // The first empty cell is looked up again for each item, because the previous
                // re-add has already filled the cell it was given; Pair.first is the screen and
                // second holds {cellX, cellY}.
                final Pair<Integer, int[]> firstEmptyCell =
                        ((EasyModeWorkPresenter) workspacePresenter).getEmptyCellsFrom(0).get(0);
                item.cellX = firstEmptyCell.second[0];
                item.cellY = firstEmptyCell.second[1];
                item.screenId = firstEmptyCell.first;
                // The result data carries the extras that handleAdd*Result reads. The moved item must
                // be a ShortcutInfo.
                Intent data = new Intent();
                data.putExtra(Intent.EXTRA_SHORTCUT_INTENT, item.getIntent());
                data.putExtra(Intent.EXTRA_SHORTCUT_NAME, item.title);
                data.putExtra(Intent.EXTRA_SHORTCUT_ICON, ((ShortcutInfo) item).getIcon(iconCache));
                // Contact shortcuts go back through the contact path, which redraws the contact
                // badge; every other moved item goes through the app path.
                if (item.itemType == 5) {
                    handleAddContactResult(item, data);
                } else {
                    handleAddAppResult(item, data);
                }
            }

            // commit() writes the tips flag synchronously, and only after items had to be moved.
            LauncherUtilities.getPreferences(context).edit().putBoolean("com.ralsalia.simplelauncher.sos.tips", true).commit();
        } else {
            // No occupied columns on row 3, so the bar is added with nothing to move.
            CustomViewInfo info = createSosInfo();
            info.layoutId = R.layout.sos_call_bar;
            info.layout = "sos_call_bar";
            addCustomView(info);
        }
    }

    @Override
    public boolean hasComponent(ComponentName app) {
        // Only itemType 6 items are checked, and they match on package name alone, so any
        // component of the same package counts.
        if (app == null) {
            return false;
        }
        for (int i = 0; i < itemList.size(); i++) {
            ItemInfo item = itemList.get(i);
            if (item.itemType == 6 && item.getIntent() != null
                    && item.getIntent().getComponent().getPackageName()
                    .equals(app.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLoadFinished(boolean isWorkspaceEmpty, boolean fromCache) {
        // Queued SOS runnables run after the base class has finished loading; the list is cleared
        // only after every one has run.
        super.onLoadFinished(isWorkspaceEmpty, fromCache);
        for (Runnable r : pendingRunnables) {
            r.run();
        }
        pendingRunnables.clear();
        // Since isSosSupported always returns true, the bar is triggered open after each load
        // until the shown flag is set.
        if (isSosSupported() && !isSosShown()) {
            onSosTrigger(true);
        }
        if (!isWorkspaceEmpty) {
            dismissSosDialogs();
        }
    }

    /**
     * Posts IndexedItem(1) on the default EventBus when the SOS bar's entry lies on the screen the
     * view currently shows; the map is keyed by layout, so at most one post is made.
     */
    private void dismissSosDialogs() {
        if (sCustomViewMap.isEmpty()) {
            return;
        }
        for (CustomViewInfo info : sCustomViewMap.values()) {
            if ("sos_call_bar".equals(info.layout)
                    && info.screenId == view.getCurrentScreen()) {
                Log.d(TAG, "try to dismiss sos dialog if exist.");
                EventBus.getDefault().post(new IndexedItem(1));
            }
        }
    }

    @Override
    public void bindCustomView(CustomViewInfo info, boolean bind) {
        // The base class is called first; a null info or layout stops only the sCustomViewMap
        // update.
        super.bindCustomView(info, bind);
        if (info == null || info.layout == null) return;
        if (bind) {
            sCustomViewMap.put(info.layout, info);
        } else {
            sCustomViewMap.remove(info.layout);
        }
    }

    @Override
    protected boolean isSosSupported() {
        return true;
    }
}
