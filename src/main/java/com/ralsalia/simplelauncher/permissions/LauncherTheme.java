/*
 * Holds a launcher theme's resource ids, its pallet shape string and the context used to load
 * drawables. Each drawable getter with an id set loads a fresh drawable, stores it in a field and
 * returns it. toString dumps most fields for logging.
 */
package com.ralsalia.simplelauncher.permissions;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

public class LauncherTheme {
    private int titleResId = 0;
    private int descriptionResId = 0;
    private List<Object> contentList;
    private int wallpaperSystemResId;
    private int wallpaperLockResId;
    private int iconForegroundResId = 0;
    private int iconBackgroundResId = 0;
    private int folderBackgroundResId = 0;
    private String palletShape;
    private int thumbId;
    private List<Object> appIconMapping;
    Drawable foregroundDrawable;
    Drawable backgroundDrawable;
    Drawable folderDrawable;

    private Context context;

    public String getPalletShape() {
        return palletShape;
    }

    /**
     * A positive background id is what marks a theme as having icon backgrounds. Zero, the
     * default, means it has none.
     */
    public boolean hasIconBackground() {
        return iconBackgroundResId > 0;
    }

    public Drawable getForegroundDrawable() {
        // Each call loads a new mutate()d drawable, so callers can tint it without changing other
        // users of the resource. Without an id, the field's current value is returned, which is
        // null by default.
        if (iconForegroundResId > 0) {
            foregroundDrawable = context.getDrawable(iconForegroundResId).mutate();
        }
        return foregroundDrawable;
    }

    public Drawable getBackgroundDrawable() {
        if (iconBackgroundResId > 0) {
            backgroundDrawable = context.getDrawable(iconBackgroundResId).mutate();
        }
        return backgroundDrawable;
    }

    public Drawable getFolderDrawable() {
        // This checks for any nonzero id, while the two icon getters load only positive ids.
        if (folderBackgroundResId != 0) {
            folderDrawable = context.getDrawable(folderBackgroundResId).mutate();
        }
        return folderDrawable;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LauncherTheme{");
        sb.append("\n\tthemeTitleResId=");
        sb.append(titleResId);
        sb.append("\n\tthemeDesResId=");
        sb.append(descriptionResId);
        sb.append("\n\tthemeContentList= [");
        sb.append(contentList);
        sb.append("]");
        sb.append("\n\tthemeThumbId= [");
        sb.append(thumbId);
        sb.append("]");
        sb.append("\n\t wallPaperSystemResid=");
        sb.append(wallpaperSystemResId);
        sb.append("\n\t wallpaperLockResId=");
        sb.append(wallpaperLockResId);
        sb.append("\n\ticonBackgroundResId=");
        sb.append(iconBackgroundResId);
        sb.append("\n\ticonForegroundResId=");
        sb.append(iconForegroundResId);
        sb.append("\n\ticonPalletShap='");
        sb.append(palletShape).append('\'');
        sb.append("\n\tappIconMapping=");
        sb.append(appIconMapping);
        sb.append('}');
        return sb.toString();
    }
}
