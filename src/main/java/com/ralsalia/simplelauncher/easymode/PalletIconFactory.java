/*
 * Loads a pallet bitmap and composites every app icon onto it through PalletCompositor, with a
 * badge offset set from the device icon size and a badge size set from the pallet width.
 * processIcon uses the pallet when the brand check is false and otherwise uses the plain IconCache
 * result, while applyPallet always composites. drawContactBadge adds a full-size contact overlay
 * on top of the composited icon; EasyModePresenter calls it through its iconCache cast.
 */
package com.ralsalia.simplelauncher.easymode;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ralsalia.simplelauncher.DeviceProfile;
import com.ralsalia.simplelauncher.IconCache;
import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.permissions.PalletCompositor;
import com.ralsalia.simplelauncher.permissions.SystemUtils;

public class PalletIconFactory extends IconCache {

    private int badgeOffset;
    private static int badgeSize = -1;
    private Bitmap palletBitmap;
    private PalletCompositor compositor = new PalletCompositor();
    private Bitmap alternatePalletBitmap;

    public PalletIconFactory(Context context, DeviceProfile profile) {
        super(context, profile);
        // The offset is 32% of the device icon size; for example, an iconSize of 100 gives 32.
        badgeOffset = (int) (0.32f * profile.iconSize);

        Resources res = context.getResources();
        // The drawable is loaded for the cache's density; if it is not a BitmapDrawable, the
        // resource is decoded at the default density instead.
        Drawable d = res.getDrawableForDensity(SystemUtils.isTclBrand() ?
                R.drawable.pallet_tcl1 : R.drawable.app_pallet, density, null);
        if (d instanceof BitmapDrawable) {
            palletBitmap = ((BitmapDrawable) d).getBitmap();
        } else palletBitmap = BitmapFactory.decodeResource(context.getResources(),
                SystemUtils.isTclBrand() ? R.drawable.pallet_tcl1 : R.drawable.app_pallet);

        // The badge is 30% of the pallet width, e.g. 60 for a 200-pixel pallet; the field is
        // static, so the last instance constructed sets it for all instances.
        badgeSize = (int) (0.3f * palletBitmap.getWidth());
        res = context.getResources();
        d = res.getDrawableForDensity(SystemUtils.isTclBrand() ?
                R.drawable.pallet_tcl1 : R.drawable.app_pallet, density, null);
        if (d instanceof BitmapDrawable) {
            alternatePalletBitmap = ((BitmapDrawable) d).getBitmap();
        } else
            alternatePalletBitmap =
                    BitmapFactory.decodeResource(context.getResources(), SystemUtils.isTclBrand() ?
                            R.drawable.pallet_tcl1 : R.drawable.app_pallet);


    }

    @Override
    protected Bitmap processIcon(Bitmap bitmap, ComponentName name) {
        // A null icon returns null before any branch, so neither the compositor nor the base class
        // sees it.
        if (bitmap == null) return null;
        if (!SystemUtils.isTclBrand()) {
            return compositor.composite(bitmap, palletBitmap, alternatePalletBitmap,
                    badgeOffset, badgeSize);
        } else {
            return super.processIcon(bitmap, name);
        }
    }

    /**
     * The same compositing as processIcon, but with no null check and no brand check.
     */
    public Bitmap applyPallet(Bitmap source) {
        return compositor.composite(source,palletBitmap,alternatePalletBitmap,
                badgeOffset,badgeSize);
    }

    /**
     * The overlay is scaled to the composited icon's width and height and drawn over the whole
     * bitmap. The Canvas needs contactIcon to be mutable, and setBitmap(null) detaches it before
     * the icon is returned.
     */
    public Bitmap drawContactBadge(Bitmap sourceIcon) {
        Bitmap contactIcon = compositor.composite(sourceIcon, this.palletBitmap,
                this.alternatePalletBitmap, badgeOffset, badgeSize);
        int iconWidth = contactIcon.getWidth();
        int iconHeight = contactIcon.getHeight();
        Bitmap contactBadge = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.contact_icon_pallet);
        contactBadge = Bitmap.createScaledBitmap(contactBadge, iconWidth, iconHeight, true);
        Canvas canvas = new Canvas(contactIcon);
        Rect src = new Rect(0, 0, iconWidth, iconHeight);
        Rect dst = new Rect(0, 0, iconWidth, iconHeight);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        canvas.drawBitmap(contactBadge, src, dst, paint);
        canvas.setBitmap(null);
        return contactIcon;
    }

}
