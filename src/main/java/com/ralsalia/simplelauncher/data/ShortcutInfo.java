/*
 * Holds one launcher shortcut's launch intent, icon, disabled reasons and install status, and
 * turns them into a ShortcutDAO for storage. It can be built from an AppActivityInfo, an AppInfo,
 * another ShortcutInfo, or raw intent, label and icon values, and refreshed later from a
 * DeepShortcutInfo. For icon loading, the stored intent URI and the target component,
 * promisedIntent takes priority over intent when it is set. The icon is filled lazily through
 * IconCache the first time getIcon finds it missing.
 */
package com.ralsalia.simplelauncher.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ralsalia.simplelauncher.IconCache;
import com.ralsalia.simplelauncher.LauncherUtilities;
import com.ralsalia.simplelauncher.compat.AppActivityInfo;
import com.ralsalia.simplelauncher.compat.UserProfile;
import com.ralsalia.simplelauncher.compat.UserCache;
import com.ralsalia.simplelauncher.dao.ItemDAO;
import com.ralsalia.simplelauncher.dao.ShortcutDAO;
import com.ralsalia.simplelauncher.shortcuts.DeepShortcutInfo;

// 快捷方式信息，相比AppInfo，会多一个图标资源
public class ShortcutInfo extends ItemInfo {
    /**
     * Bits of status, not of flags; isPromise is true when either of these two is set.
     */
    public static final int FLAG_RESTORED_ICON = 0x00000001;
    public static final int FLAG_AUTOINSTALL_ICON = 0x00000002;

    public static final int DEFAULT = 0; // 默认状态

    // 组件是否已被禁用以及禁用原因
    public int isDisabled = 0;
    /**
     * Bits of isDisabled; several reasons can be set at once, and the item counts as disabled
     * while any bit remains.
     */
    public static final int FLAG_DISABLED_SAFEMODE = 0x00000001;
    public static final int FLAG_DISABLED_NOT_AVAILABLE = 0x00000002;
    public static final int FLAG_DISABLED_SUSPENDED = 0x00000004;
    public static final int FLAG_DISABLED_QUIET_USER = 0x00000008;
    public static final int FLAG_DISABLED_BY_PUBLISHER = 0x00000010;
    public static final int FLAG_DISABLED_LOCKED_USER = 0x00000020;

    public static final String EXTRA_SHORTCUT_ID = "shortcut_id";

    /**
     * Checked against status in hasPromiseIconUi, not against flags.
     */
    public static final int FLAG_SUPPORTS_WEB_UI = 0x00000010;
    public int flags = 0;
    private Bitmap mIcon;

    // intent所描述的组件，如Activity或Service
    public Intent intent;

    /**
     * When non-null, replaces intent for icon lookup, the stored intent URI and
     * getTargetComponent; getIntent still returns intent.
     */
    public Intent promisedIntent;

    public Intent.ShortcutIconResource iconResource; // 快捷方式可控的图标资源，见Intent.ShortcutIconResource

    // 禁用时的提示信息
    public CharSequence disabledMessage;
    private int mInstallProgress;    // 安装进度
    public int status;
    // 图标是否是回退图标或低分辨率图标
    public boolean usingFallbackIcon;
    public boolean usingLowResIcon;

    public ShortcutInfo() {
        // This constructor, and the intent/name/icon constructor that chains to it, use itemType
        // 1, a value updateIcon does not load icons for.
        itemType = 1;
    }

    // 直接从AppActivityInfo创建
    public ShortcutInfo(AppActivityInfo info, Context context) {
        user = info.getUser();

        title = LauncherUtilities.trimText(info.getLabel());

        final UserCache userCache = UserCache.getInstance(context);
        contentDescription = userCache.getUserBadgedLabel(info.getLabel(), info.getUser());
        intent = AppInfo.makeLaunchIntent(context, info, info.getUser());
        // itemType 0 is one of the two values for which updateIcon loads an icon from the cache.
        itemType = 0;
        flags = AppInfo.initFlags(info);
    }

    public ShortcutInfo(AppInfo info) {
        super(info);
        title = LauncherUtilities.trimText(info.title);
        // A fresh Intent copy keeps later edits to this shortcut from reaching the AppInfo.
        intent = new Intent(info.intent);
        flags = info.flags;
        isDisabled = info.isDisabled;
    }

    public ShortcutInfo(ShortcutInfo info) {
        super(info);
        title = info.title;
        // The intent is duplicated so the copy can be edited on its own; the icon bitmap and
        // iconResource stay shared references.
        intent = new Intent(info.intent);
        iconResource = info.iconResource;
        mIcon = info.mIcon;
        flags = info.flags;
        status = info.status;
        mInstallProgress = info.mInstallProgress;
        isDisabled = info.isDisabled;
        usingFallbackIcon = info.usingFallbackIcon;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    /** 存在promisedIntent时返回它，否则返回正常的intent */
    public Intent getPromisedIntent() {
        return promisedIntent != null ? promisedIntent : intent;
    }

    ShortcutInfo(Intent intent, CharSequence name, CharSequence contentDescription,
                 Bitmap icon, UserProfile user) {
        // Chaining to this() sets itemType to 1 before the fields below are filled.
        this();
        this.intent = intent;
        this.title = LauncherUtilities.trimText(name);
        this.contentDescription = contentDescription;
        this.mIcon = icon;
        this.user = user;
    }

    public void setIcon(Bitmap icon) {
        mIcon = icon;
    }

    public Bitmap getIcon(IconCache iconCache) {
        // A missing icon triggers a load with the default resolution choice; for itemTypes other
        // than 0 and 6 no load is attempted, so this can still return null.
        if (mIcon == null) {
            updateIcon(iconCache);
        }
        return mIcon;
    }

    // 更新图标，仅处理应用和DeepShortcut类型
    public void updateIcon(IconCache iconCache, boolean useLowResIcon) {
        // Only itemType 0 and 6 are loaded; the cache is given promisedIntent when present so a
        // pending item resolves to its promised target.
        if (itemType == 0 || itemType == 6) {
            iconCache.loadIcon(this,
                promisedIntent != null ? promisedIntent : intent, user, useLowResIcon);
        }
    }

    public void updateIcon(IconCache iconCache) {
        updateIcon(iconCache, shouldUseLowResIcon());
    }

    /**
     * Always false here, so updateIcon(IconCache) requests full-resolution icons unless a subclass
     * overrides this.
     */
    public boolean shouldUseLowResIcon() {
        return false;
    }

    @Override
    public ItemDAO createDAO(Context context) {
        ShortcutDAO itemDAO = new ShortcutDAO(this);
        onCreateDAO(itemDAO, context);
        return itemDAO;
    }

    private void onCreateDAO(ShortcutDAO itemDAO, Context context) {
        super.onCreateDAO(itemDAO, context);
        itemDAO.title = title != null ? title.toString() : null;
        // The stored URI comes from promisedIntent first, then intent, and is null when both are
        // null.
        itemDAO.intentDescription = promisedIntent != null ? promisedIntent.toUri(0) :
            (intent != null ? intent.toUri(0) : null);

        // 仅在图标不是回退图标或低分辨率图标时存储图标数据
        if (!usingFallbackIcon && !usingLowResIcon && mIcon != null) {
            // Fallback or low-resolution bitmaps are not encoded, so stored bytes only hold a full
            // icon; otherwise iconBytes is left untouched.
            itemDAO.iconBytes = LauncherUtilities.bitmapToPngBytes(mIcon);
        }

        if (iconResource != null) {
            // Both parts of the resource reference are stored only when iconResource exists.
            itemDAO.iconPackage = iconResource.packageName;
            itemDAO.iconResource = iconResource.resourceName;
        }
    }

    @Override
    public ComponentName getTargetComponent() {
        // Uses the same promisedIntent-first choice as the DAO; at least one of the two intents
        // must be non-null.
        Intent intent = this.promisedIntent != null ? this.promisedIntent : this.intent;
        return intent.getComponent();
    }

    public int getInstallProgress() {
        return mInstallProgress;
    }

    @Override
    public boolean isDisabled() {
        // True for any nonzero combination, e.g. 0x01 alone or 0x11.
        return isDisabled != 0;
    }

    // 获取DeepShortcut的id
    public String getDeepShortcutId() {
        // Only itemType 6 carries an id, read from the intent extra EXTRA_SHORTCUT_ID; other types
        // return null.
        return itemType != 6 ?
            null : getIntent().getStringExtra(EXTRA_SHORTCUT_ID);
    }

    public final boolean isPromise() {
        // With status 0x02 this is true; with status 0x10 alone it is false.
        return hasStatusFlag(FLAG_RESTORED_ICON | FLAG_AUTOINSTALL_ICON);
    }

    public boolean hasPromiseIconUi() {
        // Example: status 0x01 gives true, while 0x11 gives false because the web-UI bit
        // suppresses the promise UI.
        return (isPromise() && !hasStatusFlag(FLAG_SUPPORTS_WEB_UI));
    }

    public boolean hasStatusFlag(int flag) {
        return (status & flag) != 0;
    }

    public void updateFromDeepShortcutInfo(
        DeepShortcutInfo deepShortcutInfo, Context context) {
        intent = deepShortcutInfo.makeIntent();
        title = deepShortcutInfo.getLabel();
        CharSequence shortLabel = deepShortcutInfo.getShortLabel();
        // The title keeps the full label, but the spoken description prefers the short label and
        // falls back to the full one when the short label is null or empty.
        CharSequence newTitle = TextUtils.isEmpty(shortLabel) ? deepShortcutInfo.getLabel() : shortLabel;
        contentDescription = UserCache.getInstance(context).getUserBadgedLabel(newTitle,
            user);
        // Only the publisher bit is toggled, so other reasons survive: isDisabled 0x11 with an
        // enabled shortcut becomes 0x01 and the item stays disabled.
        if (deepShortcutInfo.isEnabled()) {
            isDisabled &= ~ShortcutInfo.FLAG_DISABLED_BY_PUBLISHER;
        } else {
            isDisabled |= ShortcutInfo.FLAG_DISABLED_BY_PUBLISHER;
        }
        disabledMessage = deepShortcutInfo.getDisabledMessage();

    }
}
