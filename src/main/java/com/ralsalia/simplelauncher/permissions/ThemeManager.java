/*
 * A single shared instance that builds and caches the ThemeIconSet used to draw themed icons.
 * getIconPallet creates the set lazily: from the current theme if one is set, otherwise from theme
 * details saved in shared preferences, and failing those from bundled resources. The set is kept
 * until setIconSize or clearPallet rebuilds it. Access to the cached set is synchronized on the
 * manager.
 */
package com.ralsalia.simplelauncher.permissions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.ralsalia.simplelauncher.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class ThemeManager {
    private Context context;
    private static ThemeManager instance;
    Map<String, List<LauncherTheme>> themeCache = new HashMap<String, List<LauncherTheme>>();

    ThemeIconSet iconPallet;
    /**
     * getIconPallet reads this to choose how to build the set. A null value sends it down the
     * saved-preferences path.
     */
    static volatile LauncherTheme currentTheme;
    int iconSize = 0;
    private boolean enabled = true;
    SharedPreferences prefs;
    Set<Object> listeners = new HashSet<Object>();
    Queue<Object> pendingQueue = new LinkedBlockingQueue<Object>();
    Set<Object> callbacks = new HashSet<Object>();

    public static synchronized ThemeManager getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context, rather than the caller's, means the shared instance
            // does not hold an activity.
            instance = new ThemeManager(context.getApplicationContext());
        }
        return instance;
    }

    private ThemeManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("launcher_theme_pref", Context.MODE_PRIVATE);
        // The default icon size from resources applies until setIconSize replaces it.
        iconSize = context.getResources().getDimensionPixelSize(R.dimen.icon_size_default);
    }

    public void setIconSize(int size) {
        iconSize = size;
        // The cached set holds bitmaps drawn at the old size, so it is rebuilt at the new one.
        clearPallet();
    }

    public void clearPallet() {
        synchronized (this) {
            // Rebuilds only when a set already exists. The old bitmaps are recycled before
            // getIconPallet makes a new set from the current theme and icon size. The locks are
            // reentrant, so the nested calls do not block.
            if (iconPallet != null) {
                synchronized (this) {
                    iconPallet.release();
                    iconPallet = null;
                    getIconPallet();
                }
            }
        }
    }

    public synchronized ThemeIconSet getIconPallet() {
        if (iconPallet == null) {
            // For a theme with an icon background, its background, foreground and folder drawables
            // are used, with its pallet shape as both the pallet and the shape outline.
            if (currentTheme != null && currentTheme.hasIconBackground()) {
                iconPallet = new ThemeIconSet(iconSize, currentTheme.getBackgroundDrawable(),
                        currentTheme.getForegroundDrawable(), currentTheme.getFolderDrawable(),
                        currentTheme.getPalletShape(), currentTheme.getPalletShape());
            } else {
                // For a theme without an icon background, only its folder drawable is used, with a
                // square outline from resources.
                if (currentTheme != null) {
                    iconPallet = new ThemeIconSet(iconSize, null, null, currentTheme.getFolderDrawable(), null,
                            context.getString(R.string.icon_pallet_square));
                } else {
                    Log.e("ThemeManager", "current theme is null");
                    String palletShapeStr;
                    int palletShapeResId;
                    int defaultFolderBgResId;
                    int palletIconResId;

                    // The brand check picks each of three bundled defaults: the pallet shape, the
                    // folder background and the pallet icon.
                    if (SystemUtils.isTclBrand()) {
                        palletShapeResId = R.string.icon_pallet_square;
                    } else {
                        palletShapeResId = R.string.alcatel_icon_pallet_shap;
                    }

                    if (SystemUtils.isTclBrand()) {
                        defaultFolderBgResId = R.drawable.default_folder_bg;
                    } else {
                        defaultFolderBgResId = R.drawable.alcatel_folder_bg;
                    }

                    if (SystemUtils.isTclBrand()) {
                        palletIconResId = R.drawable.pallet_icon_temp;
                    } else {
                        palletIconResId = R.drawable.alcatel_pallet_icon_temp;
                    }

                    // The saved details are the package supplying resources, its resource ids (0
                    // when unset) and an optional pallet path string.
                    String provider = prefs.getString("launcher_theme_provider", null);
                    int bgResId = prefs.getInt("launcher_theme_bg_resid", 0);
                    int fgResId = prefs.getInt("launcher_theme_fg_resid", 0);
                    int folderBgResId = prefs.getInt("launcher_theme_folder_bg_resid", 0);
                    String palletStr = prefs.getString("launcher_theme_pallet_path", null);
                    // With a saved pallet path, the shape outline is left null. Without one, the
                    // pallet outline is null and the shape uses the default string.
                    if (!TextUtils.isEmpty(palletStr)) {
                        palletShapeStr = null;
                    } else {
                        palletShapeStr = context.getString(palletShapeResId);
                    }
                    if (!TextUtils.isEmpty(provider)) {
                        Context targetContext = null;
                        try {
                            // Loads the provider package's resources. If that package is not
                            // installed, the exception is ignored and the bundled fallback below
                            // is used instead.
                            targetContext = context.createPackageContext(provider,
                                    Context.CONTEXT_IGNORE_SECURITY);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        if (targetContext != null) {
                            Drawable bg = bgResId > 0 ? targetContext.getDrawable(bgResId) : null;
                            Drawable fg = fgResId > 0 ? targetContext.getDrawable(fgResId) : null;
                            // A folder id of 0 falls back to the bundled default folder background
                            // chosen above.
                            Drawable folder = folderBgResId > 0 ? targetContext.getDrawable(folderBgResId)
                                    : context.getDrawable(defaultFolderBgResId);
                            iconPallet = new ThemeIconSet(iconSize, bg, fg, folder, palletStr, palletShapeStr);
                        }
                    }
                    // Reached when no provider is saved or its context could not be created. The
                    // bundled pallet icon becomes the background, and the default shape string is
                    // used for both outlines.
                    if (iconPallet == null) {
                        iconPallet = new ThemeIconSet(iconSize, context.getDrawable(palletIconResId), null, null,
                                context.getString(palletShapeResId),
                                context.getString(palletShapeResId));
                    }
                }
            }
        }
        return iconPallet;
    }

    public boolean isEnabled() {
        // Calls getIconPallet, so the first check may build and cache the set.
        return enabled && hasPallet();
    }

    public boolean hasPallet() {
        return getIconPallet() != null;
    }
}
