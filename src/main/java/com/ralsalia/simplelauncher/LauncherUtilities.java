/*
 * Provides the launcher's static helpers for rendering app icons as fixed-size bitmaps, launching
 * activities with an animation and work-profile routing, reading device and package facts, and
 * switching which app handles the home screen. Icon requests from loadIconFromPackage,
 * createIconBitmap, createBadgedIconBitmap and normalizeIconSize go into createScaledIconBitmap or
 * createPlainScaledIconBitmap. Both take their size from the LauncherAppState icon profile and
 * draw on one static Canvas and Rect, holding the canvas's lock while they do; only the scaled
 * variant then applies the theme icon set and a shadow. startActivitySafely wraps
 * startActivityWithAnimation and turns failures into a toast. replaceWithStockLauncher,
 * setDefaultLauncher and the reflective helpers change or prompt for the preferred home activity,
 * and each falls back when a step is unavailable.
 */
package com.ralsalia.simplelauncher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralsalia.simplelauncher.compat.AppInfoProvider;
import com.ralsalia.simplelauncher.compat.UserCache;
import com.ralsalia.simplelauncher.compat.UserHandleCompat;
import com.ralsalia.simplelauncher.config.ProviderConfig;
import com.ralsalia.simplelauncher.drawing.IconShadowHelper;
import com.ralsalia.simplelauncher.easymode.EasyModeActivity;
import com.ralsalia.simplelauncher.graphics.ShadowGenerator;
import com.ralsalia.simplelauncher.permissions.ThemeManager;
import com.ralsalia.simplelauncher.permissions.ThemeIconSet;
import com.ralsalia.simplelauncher.permissions.BitmapUtils;
import com.ralsalia.simplelauncher.permissions.IconNormalizer;
import com.ralsalia.simplelauncher.view.FastBitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Various utilities shared amongst the Launcher's classes.
 */
public class LauncherUtilities {

    /**
     * Evaluated once at class load; true on API 26 (O) and above.
     */
    public static final boolean isApi26 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    /**
     * Indicates if current system version is greater than or equal Build.VERSION_CODES.N_MR1
     */
    public static final boolean isApi25 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;

    /**
     * Indicates if current system version is greater than or equal Build.VERSION_CODES.N
     */
    public static final boolean isApi24 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    /** Indicates if the current version is >= {@link android.os.Build.VERSION_CODES#N_MR1} */
    public static boolean isApi25OrLater() {
        // Same test as the isApi25 field, but evaluated on every call.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    /** Indicates if the current version is >= {@link android.os.Build.VERSION_CODES#N} */
    public static boolean isApi24OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    static int sCounter;

    /**
     * Returns a bitmap suitable for the all apps view.
     */
    public static Bitmap createIconBitmap(Drawable icon, Context context) {
        // Scale 1 fills the icon square; this path goes through theming and the shadow, unlike
        // createPlainIconBitmap.
        return createScaledIconBitmap(icon, context, 1.0f /* scale */);
    }

    /**
     * Returns a plain bitmap.
     */
    public static Bitmap createPlainIconBitmap(Drawable icon, Context context) {
        // Scale 1, with no theme and no shadow, so the result is exactly iconBitmapSize square.
        return createPlainScaledIconBitmap(icon, context, 1.0f /* scale */);
    }

    /**
     * Leading and trailing runs of \s or Unicode space separators are dropped, and the lazy middle
     * group keeps the rest. javaSpaceChar also matches characters such as the no-break space that
     * \s does not. The class holds a literal '|', so pipes at either end are stripped as well.
     */
    private static final Pattern TRIM_PATTERN = Pattern.compile("^[\\s|\\p{javaSpaceChar}]*(.*?)[\\s|\\p{javaSpaceChar}]*$");

    /**
     * Sizes the EXECUTOR pool. With 4 processors the core size is 5 and the maximum is 9. Because
     * the LinkedBlockingQueue is unbounded, ThreadPoolExecutor queues tasks rather than adding
     * threads beyond the core size.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

    /** Executor for background operations. */
    public static final Executor EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
            1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Loads a drawable resource of the given package and turns it into an icon bitmap.
     */
    public static Bitmap loadIconFromPackage(String pkgName,String resourceName, Context context) {
        // Returns a plain, unthemed bitmap at iconBitmapSize, drawn at the icon profile's iconDpi
        // density.
        PackageManager pm = context.getPackageManager();

        try {
            // Throws NameNotFoundException for a package that is not installed; the broad catch
            // below turns that into a null return.
            Resources resources = pm.getResourcesForApplication(pkgName);
            if(resources != null) {
                // With null type and package, getIdentifier needs a fully qualified
                // "package:type/entry" name. It yields 0 when nothing matches, and the density
                // lookup then throws, which also ends in null.
                int id = resources.getIdentifier(resourceName, null, null);
                // Both branches end in createPlainScaledIconBitmap at scale 1 with the same
                // density, so control-icon names produce the same result as other names.
                if (resourceName.contains("ic_control_icon_")) {
                    return createPlainScaledIconBitmap(resources.getDrawableForDensity(id, LauncherAppState.getInstance().getIconProfile().iconDpi), context, 1.0f /* scale */);
                }
                return createPlainIconBitmap(resources.getDrawableForDensity(id, LauncherAppState.getInstance().getIconProfile().iconDpi), context);
            }

        } catch (Exception e) {
        }
        // Reached on any failure, whether a missing package, a missing resource or a drawing
        // error.
        return null;
    }

    /** Ensures that a passed in number lies between two bounds. */
    public static int clamp(int val, int min, int max) {
        // If min exceeds max, min wins. clamp(5, 10, 3) gives min(5, 3) = 3, then max(10, 3) = 10.
        return Math.max(min, Math.min(val, max));
    }

    /** Ensures that a passed in number lies between two bounds. */
    public static float clamp(float val, float min, float max) {
        return Math.max(min, Math.min(val, max));
    }

    /** Compares two longs, returning -1, 0 or 1 if first is smaller, equal or larger than second. */
    public static int compareLongs(long first, long second) {
        // Comparing instead of subtracting keeps extreme pairs such as Long.MIN_VALUE and 1 from
        // overflowing into the wrong sign.
        return (first < second) ? -1 : (first == second) ? 0 : 1;
    }

    /**
     * Returns whether the layout direction of the given resources is right-to-left.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isRtl(Resources res) {
        // getLayoutDirection exists from API 17; this method does no version check of its own.
        return res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** Trims the string, removing all whitespace at the beginning and end of the string. */
    public static String trimText(CharSequence s) {
        // Null passes through unchanged instead of throwing.
        if (s == null) {
            return null;
        }
        // Replaces the whole match with group 1. "  Mail  " becomes "Mail", and a string made only
        // of spaces becomes "".
        return TRIM_PATTERN.matcher(s).replaceAll("$1");
    }

    /** Calculates the height of a given string at a specific text size. */
    public static int getTextHeight(float textSizePx) {
        // Only the size and the default typeface matter; no text is measured.
        Paint p = new Paint();
        p.setTextSize(textSizePx);
        Paint.FontMetrics fm = p.getFontMetrics();
        // top and bottom are the font's extreme extents, so the height covers the tallest ascent
        // and the deepest descent, rounded up to whole pixels.
        return (int) Math.ceil(fm.bottom - fm.top);
    }

    static int[] PALETTE = new int[] {
            Color.RED, Color.GREEN, Color.BLUE
    };

    private static final String TAG = "Launcher.Utilities";

    /**
     * Returns a FastBitmapDrawable with the icon, accurately sized.
     */
    public static FastBitmapDrawable createFastIcon(Bitmap bitmap, DeviceProfile profile) {
        // Bitmap filtering smooths the image when the bounds differ from the bitmap's pixel size.
        FastBitmapDrawable drawable = new FastBitmapDrawable(bitmap);
        drawable.setFilterBitmap(true);
        LauncherUtilities.setIconBounds(drawable, profile);
        return drawable;
    }

    /*
     * Set icons drawable bounds to the icon size of the given device profile.
     */
    public static Drawable setIconBounds(Drawable drawable, DeviceProfile profile) {
        // The bounds are square at the profile's iconSizePx and anchored at the origin; the same
        // drawable is returned so calls can be chained.
        drawable.setBounds(0, 0, profile.iconSizePx, profile.iconSizePx);
        return drawable;
    }

    /*
     * Query PackageManager for the activities matching the passed in ComponentName and
     * return the first one, or null if there is none.
     */
    public static ResolveInfo resolveComponent(Context context, ComponentName componentName) {
        // An explicit component matches at most that activity, so the result is it or null when it
        // is not installed or not resolvable.
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        intent.setComponent(componentName);
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            return resolveInfoList.get(0);
        }
        return null;
    }

    /**
     * Finds the preference using the provided context
     */
    public static SharedPreferences getPreferences(Context context) {
        // Every caller shares this one private preferences file, named by the constant below.
        return context.getSharedPreferences(
                localSettingsPreferenceName, Context.MODE_PRIVATE);
    }

    private static final String localSettingsPreferenceName = "com.ralsalia.simplelauncher.prefs";

    /**
     * Returns whether the device is in power save mode.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isPowerSaveMode(Context context) {
        // isApi21 short-circuits the result to false below Lollipop.
        PowerManager powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
        return isApi21 && powerManager.isPowerSaveMode();
    }


    /**
     * These static finals are assigned at class initialisation, so methods above that read them,
     * such as isPowerSaveMode, see the final values.
     */
    public static final boolean isApi23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean isApi22 = Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP_MR1;
    public static final boolean isApi21 = Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Convert dp to px.
     */
    public static int dpToPx(float dp, DisplayMetrics displayMetrics) {
        // Rounds to the nearest pixel. 8 dp at density 2.75 is 22.0 px, so it returns 22.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,displayMetrics));
    }

    /**
     * Searched in this order by replaceWithStockLauncher; the earliest name found among installed
     * home activities is the one chosen.
     */
    public static final String[] LAUNCHER_CLASS_NAMES = new String[]{
            "com.tcl.android.launcher.Launcher",
            "com.ralsalia.launcher.Launcher",
            "com.android.launcher3.Launcher"
    };

    /**
     * Check if the system has finished booting.
     */
    public static boolean isBootCompleted() {
        // The default "1" means the device is treated as booted whenever the property cannot be
        // read or is empty.
        return "1".equals(LauncherUtilities.getSystemProperty("sys.boot_completed", "1"));
    }

    /**
     * Calls the hidden SystemProperties.get(String) through reflection. An empty or null value, or
     * any reflection failure, yields defaultValue.
     */
    public static String getSystemProperty(String property, String defaultValue) {
        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getDeclaredMethod("get", new Class[] { String.class });
            String value = (String)method.invoke(null, new Object[]{property});
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        } catch (Exception e) {
            Log.d(TAG, "Unable to read system properties");
        }
        return defaultValue;
    }

    /**
     * Uses the intent's explicit package if it has one, otherwise the package of the activity it
     * resolves to. Returns false when neither is known or the package is not installed, and true
     * only when FLAG_SYSTEM is set on its ApplicationInfo.
     */
    public static boolean isSystemApp(Context context, final Intent intent) {
        final PackageManager pm = context.getPackageManager();
        String pkgName = null;

        ComponentName cn = intent.getComponent();
        if (cn == null) {
            final ResolveInfo info = pm.resolveActivity(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if ((info != null) && (info.activityInfo != null)) {
                pkgName = info.activityInfo.packageName;
            }
        } else {
            pkgName = cn.getPackageName();
        }
        if (pkgName != null) {
            try {
                PackageInfo info = pm.getPackageInfo(pkgName, 0);
                return (info != null) && (info.applicationInfo != null) &&
                        ((info.applicationInfo.flags &
                                ApplicationInfo.FLAG_SYSTEM) != 0);
            } catch (PackageManager.NameNotFoundException e) {
                    return false;
            }
        } else {
            return false;
        }
    }

    /*
    * Returns whether the application is visible for the given package name and user.
    */
    public static boolean isAppVisible(Context context, String packageName, UserHandleCompat user) {
        // A package is visible exactly when AppInfoProvider does not filter it for that user.
        return !AppInfoProvider.getInstance(context).isPackageFiltered(packageName, user);
    }

    /**
     * Null is ignored. An IOException from close is swallowed, and it is logged only in dogfood
     * builds.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                if (ProviderConfig.IS_DOGFOOD_BUILD) {
                    Log.d(TAG, "Error closing", e);
                }
            }
        }
    }

    /**
     * True only for the exact shape of an app-launch intent: ACTION_MAIN, an explicit component,
     * LAUNCHER as the sole category, no data, and either no extras or the single key "profile".
     * Adding any other extra makes it false.
     */
    public static boolean isLauncherMainIntent(Intent intent) {
        return (intent != null
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.getComponent() != null
                && intent.getCategories() != null
                && intent.getCategories().size() == 1
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && TextUtils.isEmpty(intent.getDataString())
                && (intent.getExtras() == null ||
                (intent.getExtras().keySet().size() == 1
                        && intent.getExtras().keySet().contains("profile"))));
    }

    /**
     * Converts pixel value to dp.
     */
    public static float pixelsToDp(int pixels, DisplayMetrics displayMetrics) {
        // DENSITY_DEFAULT is 160, so the divisor is the density scale. 84 px at 480 dpi gives 84 /
        // 3 = 28 dp.
        return pixels / (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Maps coords, given in child's space, into ancestor's space by walking up the parent chain.
     * coords is overwritten in place, and the product of the X scales along the way is returned.
     * ancestor should lie on child's parent chain.
     */
    public static float getCoordinatesRelativeTo(View child, View ancestor, int[] coords,
                                                 boolean includeRootScroll) {
        float[] pt = {coords[0], coords[1]};
        float scale = 1f;
        View view = child;
        while (view != ancestor && view != null) {
            View parent = (View) view.getParent();
            // The child's own scroll is skipped unless includeRootScroll is set; every view above
            // it always has its scroll subtracted.
            if (view != child || includeRootScroll) {
                pt[0] -= view.getScrollX();
                pt[1] -= view.getScrollY();
            }
            // The order is undo scroll, apply the view's transform, then add its offset in the
            // parent. This follows how the view's content is drawn inside its parent.
            view.getMatrix().mapPoints(pt);
            pt[0] += view.getLeft();
            pt[1] += view.getTop();
            // Only the horizontal scale is multiplied in.
            scale *= view.getScaleX();
            view = parent;
        }
        // The point is rounded to the nearest pixel on the way back out.
        coords[0] = Math.round(pt[0]);
        coords[1] = Math.round(pt[1]);
        return scale;
    }

    /**
     * Starts the intent of the provided activity safely, so that the ActivityNotFoundException
     * is not thrown; a toast is shown for the failed activity launch instead.
     */
    public static boolean startActivitySafely(Activity caller, View v, Intent intent, Object tag) {
        // success stays false when ActivityNotFoundException is thrown. SecurityException is
        // handled inside startActivityWithAnimation, which also returns false.
        boolean success = false;
        try {
            success = startActivityWithAnimation(caller, v, intent, tag);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(caller, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Unable to launch. tag=" + tag + " intent=" + intent, e);
        }
        return success;
    }

    public static boolean startActivityWithAnimation(Activity caller, View v, Intent intent,
                                                     Object tag) {
        // Mutates the caller's intent; the flag stays on it after this call.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Only launch using the scale-up animation if the shortcut has not opted out.
            boolean useLaunchAnimation = (v != null) && !intent.hasExtra(
                    "com.android.launcher.intent.extra.shortcut.INGORE_LAUNCH_ANIMATION");
            UserHandleCompat user = null;
            if (intent.hasExtra("profile")) {
                // getLongExtra returns -1 when the value is not a long. If no user matches the
                // serial number, user stays null and the launch goes to the current user.
                long serialNumber = intent.getLongExtra("profile", -1);
                user = UserCache.getInstance(caller).getUserForSerialNumber(serialNumber);
            }
            // The scale-up starts from the view's full measured bounds at its own origin.
            Bundle optsBundle = useLaunchAnimation
                    ? ActivityOptions.makeScaleUpAnimation(v, 0, 0,
                    v.getMeasuredWidth(), v.getMeasuredHeight()).toBundle()
                    : null;
            // The current user, or no profile, uses a plain startActivity. Any other profile is
            // launched through AppInfoProvider with the intent's component and source bounds only.
            if (user == null || user.equals(UserHandleCompat.myUserHandle())) {
                caller.startActivity(intent, optsBundle);
            } else {
                AppInfoProvider.getInstance(caller).startActivityForProfile(intent.getComponent(), user,
                        intent.getSourceBounds(), optsBundle);
            }
            return true;
        } catch (SecurityException e) {
            Toast.makeText(caller, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Launcher does not have the permission to launch " + intent +
                    ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                    "or use the exported attribute for this activity. "
                    + "tag="+ tag + " intent=" + intent, e);
        }
        return false;
    }

    /**
     * Shared by both icon-rendering methods; every use must hold the scratchCanvas lock.
     */
    private static final Rect scratchRect = new Rect();
    private static final Canvas scratchCanvas = new Canvas();
    /**
     * Needs LauncherAppState to be initialised, because the icon size comes from its icon profile.
     */
    private static int getIconSize() {
        return LauncherAppState.getInstance().getIconProfile().iconBitmapSize;
    }
    static {
        // The first flag set is cleared and the second is set, so every draw on this canvas runs
        // without dithering and with bitmap filtering.
        scratchCanvas.setDrawFilter(new PaintFlagsDrawFilter(
                Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
    }
    /**
     * Compresses the bitmap to a byte array for serialization.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        // Starts the buffer at the uncompressed ARGB size. A 192x192 bitmap reserves 147,456
        // bytes, so the stream rarely needs to grow.
        int size = bitmap.getWidth() * bitmap.getHeight() * 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        try {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "Could not write bitmap");
            return null;
        }
    }

    /**
     * Returns an icon bitmap of the icon size, themed if a theme is enabled and with a shadow.
     */
    public static Bitmap createScaledIconBitmap(Drawable icon, Context context, float scale) {
        // The lock is the shared static canvas, so this method and createPlainScaledIconBitmap run
        // one at a time across threads.
        synchronized (scratchCanvas) { // we share the statics :-(
            final int iconBitmapSize = getIconSize();
            final int width = iconBitmapSize;
            final int height = iconBitmapSize;

            // Giving a PaintDrawable an intrinsic size equal to the icon square makes it fill the
            // whole bitmap.
            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            } else if (icon instanceof BitmapDrawable) {
                // Ensure the bitmap has a density.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                // A bitmap with no density would report an unscaled intrinsic size; taking the
                // display density gives it a real one before measuring.
                if (bitmap != null && bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }
            int sourceWidth = icon.getIntrinsicWidth();
            int sourceHeight = icon.getIntrinsicHeight();
            // Fits the longer side to the square and keeps the aspect ratio. With iconBitmapSize
            // 192, a 300x150 source has ratio 2.0 and becomes 192x96, placed at left 0, top 48.
            if (sourceWidth > 0 && sourceHeight > 0) {
                // Scale the icon proportionally to the icon dimensions
                final float ratio = (float) sourceWidth / sourceHeight;
                if (sourceWidth > sourceHeight) {
                    sourceHeight = (int) (width / ratio);
                    sourceWidth = width;
                } else if (sourceHeight > sourceWidth) {
                    sourceWidth = (int) (height * ratio);
                    sourceHeight = height;
                } else {
                    sourceWidth = sourceHeight = iconBitmapSize;
                }
            } else {
                // no intrinsic size --> use default size
                sourceWidth = sourceHeight = iconBitmapSize;
            }

            // A fresh transparent ARGB square each call; the caller owns it.
            Bitmap bitmap = Bitmap.createBitmap(iconBitmapSize, iconBitmapSize,
                    Bitmap.Config.ARGB_8888);
            final Canvas canvas = scratchCanvas;
            canvas.setBitmap(bitmap);

            final int left = (iconBitmapSize - sourceWidth) / 2;
            final int top = (iconBitmapSize - sourceHeight) / 2;

            // The drawable's bounds are saved and restored below, because the drawable may be
            // shared with views that rely on its existing bounds.
            Rect oldBounds = scratchRect;
            oldBounds.set(icon.getBounds());
            icon.setBounds(left, top, left + sourceWidth, top + sourceHeight);
            canvas.save();
            // Scaling about the centre shrinks the icon inward. A scale of 0.9 at 192 px leaves
            // about a 9.6 px transparent margin on each side.
            canvas.scale(scale, scale, iconBitmapSize / 2, iconBitmapSize / 2);
            icon.draw(canvas);
            canvas.restore();
            icon.setBounds(oldBounds);
            // Detaches the result so the shared canvas does not keep a reference to it.
            canvas.setBitmap(null);

            // The theme is applied to the rendered square, not to the original drawable.
            if (ThemeManager.getInstance(context).isEnabled()) {
                ThemeIconSet iconsPallet = ThemeManager.getInstance(context).getIconPallet();
                BitmapUtils utils = BitmapUtils.getInstance(context, bitmap.getHeight());
                bitmap = utils.applyIconSet(iconsPallet, null, bitmap, 1.0f /*scale*/);
            }
            return ShadowGenerator.getInstance().createShadow(bitmap, false);
        }
    }
    /**
     * Returns a bitmap which is of the appropriate size to be displayed as an icon
     */
    public static Bitmap createPlainScaledIconBitmap(Drawable icon, Context context, float scale) {
        // Follows the same locking, sizing and centring steps as createScaledIconBitmap, but stops
        // before theming and the shadow.
        synchronized (scratchCanvas) { // we share the statics :-(
            final int iconBitmapSize = getIconSize();
            final int width = iconBitmapSize;
            final int height = iconBitmapSize;

            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            } else if (icon instanceof BitmapDrawable) {
                // Ensure the bitmap has a density.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap != null && bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }
            int sourceWidth = icon.getIntrinsicWidth();
            int sourceHeight = icon.getIntrinsicHeight();
            if (sourceWidth > 0 && sourceHeight > 0) {
                // Scale the icon proportionally to the icon dimensions
                final float ratio = (float) sourceWidth / sourceHeight;
                if (sourceWidth > sourceHeight) {
                    sourceHeight = (int) (width / ratio);
                    sourceWidth = width;
                } else if (sourceHeight > sourceWidth) {
                    sourceWidth = (int) (height * ratio);
                    sourceHeight = height;
                } else {
                    sourceWidth = sourceHeight = iconBitmapSize;
                }
            } else {
                // no intrinsic size --> use default size
                sourceWidth = sourceHeight = iconBitmapSize;
            }

            Bitmap bitmap = Bitmap.createBitmap(iconBitmapSize, iconBitmapSize,
                    Bitmap.Config.ARGB_8888);
            final Canvas canvas = scratchCanvas;
            canvas.setBitmap(bitmap);

            final int left = (iconBitmapSize - sourceWidth) / 2;
            final int top = (iconBitmapSize - sourceHeight) / 2;

            Rect oldBounds = scratchRect;
            oldBounds.set(icon.getBounds());
            icon.setBounds(left, top, left + sourceWidth, top + sourceHeight);
            canvas.save();
            canvas.scale(scale, scale, iconBitmapSize / 2, iconBitmapSize / 2);
            icon.draw(canvas);
            canvas.restore();
            icon.setBounds(oldBounds);
            canvas.setBitmap(null);

            // Returned exactly iconBitmapSize square, with no theme or shadow.
            return bitmap;
        }
    }
    /**
     * Normalizes the icon to the preset size and the icon is at the center of the tile.
     */
    public static Bitmap normalizeIconSize(Bitmap icon, Context context) {
        // An exact match returns the same bitmap object. Any other size is re-rendered to a new,
        // aspect-fitted and centred square through the plain path.
        int iconSize = getIconSize();
        if (iconSize == icon.getWidth() && iconSize == icon.getHeight()) {
            return icon;
        }
        return createPlainIconBitmap(new BitmapDrawable(context.getResources(), icon), context);
    }

    /**
     * Ensures that a passed in point lies inside a view.
     */
    public static boolean isPointInsideView(View view, float x, float y, float tolerance) {
        // Coordinates are in the view's local space, and tolerance widens every edge, with right
        // and bottom exclusive. For width 100 and tolerance 10, x = 109 is inside and x = 110 is
        // not.
        return  (x >= -tolerance && y >= -tolerance
                && x < view.getWidth() + tolerance && y < view.getHeight() + tolerance);
    }
    /**
     * Returns the resource id of the given layout, based on the current context.
     */
    public static int getLayoutId(Context context, String layoutName) {
        // Returns 0 when no layout of that name exists in this app's package.
        return context.getResources()
                .getIdentifier(layoutName, "layout", context.getPackageName());
    }

    /**
     * Get the title of the section string based on the child title.
     */
    public static String getSectionTitle(final String title) {
        // Null or empty titles give an empty section title.
        if (title == null || title.length() == 0) {
            return "";
        }
        // Upper-cases the first UTF-16 unit using the default locale. "apple" gives "A", while
        // "3D" or a title starting with an accented letter gives "#".
        final String sectionTitle = title.substring(0, 1).toUpperCase();
        if (sectionTitle.matches("[A-Z]")) {
            return sectionTitle;
        } else {
            return "#";
        }
    }

    /**
     * Builds a contacts_app_icon_size square with the icon clipped to a circle or a plain square.
     * An opaque shape is drawn first, then the bitmap is drawn in SRC_IN mode, so the bitmap shows
     * only where the shape is opaque. Radii of half the size make the shape a full circle.
     */
    public static Bitmap createContactIcon(Bitmap icon, Context context, boolean needCircle) {
        int mWidth = context.getResources().getDimensionPixelSize(R.dimen.contacts_app_icon_size);
        int mHeight = context.getResources().getDimensionPixelSize(R.dimen.contacts_app_icon_size);
        Bitmap output = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        Bitmap img = icon;
        // Only the width is checked. A narrower icon is stretched to the exact size first; a wider
        // one is scaled down by the src-to-dst drawBitmap instead.
        if (icon.getWidth() < mWidth) {
            img = scaleBitmap(icon, mWidth, mHeight);
        }
        final Rect src = new Rect(0, 0, img.getWidth(), img.getHeight());
        final Rect dst = new Rect(0, 0, mWidth, mHeight);
        final RectF rectF = new RectF(dst);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        if (needCircle) {
            canvas.drawRoundRect(rectF, mWidth / 2, mHeight / 2, paint);
        } else {
            canvas.drawRect(rectF, paint);
        }
        // SRC_IN keeps the bitmap's colour and multiplies by the shape's alpha, so the gray fill
        // never shows through.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(img, src, dst, paint);
        canvas.setBitmap(null);
        return output;
    }

    /**
     * Stretches to exactly w by h with filtering and does not keep the aspect ratio. A 48x96
     * source scaled to 96x96 uses factors 2 and 1.
     */
    static Bitmap scaleBitmap(Bitmap icon, int w, int h) {
        int width = icon.getWidth();
        int height = icon.getHeight();

        Matrix matrix = new Matrix();
        float scaleWidth = ((float) w / width);
        float scaleHeight = ((float) h / height);
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap( icon, 0, 0, width,
                height, matrix, true);
    }

    /**
     * Scales the icon to contact_listview_icon_size and centres it in a contacts_app_icon_size
     * square. It then draws that over a rectangle, or a rounded rectangle with radius iconSize,
     * filled with the given color.
     */
    public static Bitmap createColoredBackgroundIcon(Bitmap icon, Context context, int color,
            boolean isRound) {
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.contact_listview_icon_size);
        int mWidth = context.getResources().getDimensionPixelSize(R.dimen.contacts_app_icon_size);
        int mHeight = context.getResources().getDimensionPixelSize(R.dimen.contacts_app_icon_size);

        Bitmap scaledIcon = scaleBitmap(icon, iconSize, mWidth, mHeight);

        final Canvas canvas = new Canvas(scaledIcon);
        canvas.save();
        canvas.restore();

        Bitmap output = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

        final Canvas outputCanvas = new Canvas(output);

        final Rect src = new Rect(0, 0, mWidth, mHeight);
        final Rect dst = new Rect(0, 0, mWidth, mHeight);
        final RectF rectF = new RectF(dst);

        outputCanvas.drawARGB(0, 0, 0, 0);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);

        if (isRound) {
            outputCanvas.drawRoundRect(rectF, iconSize, iconSize, paint);
        } else {
            outputCanvas.drawRect(rectF, paint);
        }
        // SRC_OVER lays the icon on top of the fill, so transparent icon pixels let the colour
        // show.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        outputCanvas.drawBitmap(scaledIcon, src, dst, paint);
        outputCanvas.setBitmap(null);
        return output;
    }

    /**
     * Scale a bitmap and draw it at the centre.
     *
     * @param icon Bitmap to be drawn
     * @param iconSize Desired size of the scaled icon
     * @param width Width of the returned bitmap
     * @param height Height of the returned bitmap
     * @return Bitmap returned after drawing the original bitmap
     */
    public static Bitmap scaleBitmap(Bitmap icon, int iconSize, int width, int height) {
        // Places the stretched icon in the middle of a transparent width by height bitmap. With
        // width 120 and iconSize 80, it covers 20 to 100. Odd differences round the offset down.
        Bitmap center = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap scaledIcon = scaleBitmap(icon, iconSize, iconSize);
        final Canvas canvas = new Canvas(center);

        Rect srcBounds = new Rect(0, 0, iconSize, iconSize);
        RectF dstBounds = new RectF((width - iconSize) / 2, (height - iconSize) / 2,
                (width + iconSize) / 2, (height + iconSize) / 2);
        canvas.drawBitmap(scaledIcon, srcBounds, dstBounds, null);
        return center;
    }

    /**
     * Get the full screen size.
     */
    public static int[] getScreenSize(final Context context) {
        // Reports the default display's metrics as DisplayMetrics gives them, in the current
        // orientation, with width first and height second.
        final WindowManager wm
                = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * Get the full screen height.
     */
    public static int getScreenHeight(final Context context) {
        return getScreenSize(context)[1];
    }

    /**
     * Get the full screen width.
     */
    public static int getScreenWidth(final Context context) {
        return getScreenSize(context)[0];
    }

    /**
     * Pads the icon by twice the helper's shadow radius. The mask is drawn at the origin with the
     * shadow paint, then the icon is drawn over it offset by the radius horizontally and half the
     * radius vertically. A 100x100 icon with radius 4 gives a 108x108 bitmap with the icon at (4,
     * 2).
     */
    public static Bitmap addShadow(Context context, Bitmap icon) {
        Bitmap mask = null;
        IconShadowHelper mHelper = IconShadowHelper.getInstance(context);
        FastBitmapDrawable iconDrawable = new FastBitmapDrawable(icon);
        iconDrawable.setFilterBitmap(true);
        iconDrawable.setBounds(0, 0, icon.getWidth(),  icon.getHeight());
        mask = mHelper.createMask(iconDrawable, false);
        Bitmap shadowIcon = null;
        final float shadowRadius = mHelper.getShadowRadius();
        int shadowPadding = (int) (shadowRadius * 2.0f);
        shadowIcon = Bitmap.createBitmap(icon.getWidth() + shadowPadding, icon.getHeight() + shadowPadding,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(shadowIcon);
        canvas.drawBitmap(mask, 0, 0, mHelper.getShadowPaint());
        final Paint paint = new Paint();
        paint.clearShadowLayer();
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(icon, shadowRadius, shadowRadius / 2.0f, paint);
        return shadowIcon;
    }

    /**
     * Opens the system settings screen for choosing the preferred home app.
     */
    private static void openHomeSettings(Context mContext) {
        // Opens the platform settings screen for the preferred-activity choice, passing a
        // MAIN/HOME filter, a matching intent, and this package with its Launcher class. If that
        // screen cannot be started, the exception propagates, which setDefaultLauncher uses to
        // move on to its next fallback.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        final Intent intent = new Intent(filter.getAction(0));
        intent.addCategory(filter.getCategory(0));

        final Intent settingIntent = new Intent();
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingIntent.setClassName("com.android.settings",
                "com.android.settings.Settings$PreferredSettingsActivity");
        settingIntent.putExtra("preferred_app_package_name", mContext.getPackageName());
        settingIntent.putExtra("preferred_app_class_name",
                com.ralsalia.simplelauncher.launcher.Launcher.class.getName());
        settingIntent.putExtra("is_user_confirmed", true);
        settingIntent.putExtra("preferred_app_intent", intent);
        settingIntent.putExtra("preferred_app_intent_filter", filter);
        settingIntent.putExtra("preferred_app_label", "\u9ed8\u8ba4\u684c\u9762\u8bbe\u7f6e");

        mContext.startActivity(settingIntent);
    }

    /**
     * Clears the preferred activities of every package that is preferred for a MAIN/HOME filter.
     * It returns false on the first exception, and clears done before that remain. Returns true
     * when no match fails.
     */
    public static boolean clearDefaultLauncher(PackageManager pm) {
        IntentFilter filter;
        final List<IntentFilter> intentList = new ArrayList<IntentFilter>();
        final List<ComponentName> activityList = new ArrayList<ComponentName>();
        // The null package asks for all packages; the filter and component lists are filled in
        // parallel, so index i pairs them.
        pm.getPreferredActivities(intentList, activityList, null);
        for (int i = 0; i< activityList.size(); i++) {
            filter = intentList.get(i);
            if (filter.hasAction(Intent.ACTION_MAIN) && filter.hasCategory(Intent.CATEGORY_HOME)) {
                try {
                    pm.clearPackagePreferredActivities(activityList.get(i).getPackageName());
                } catch (Exception e) {
                    Log.d(TAG, "Clear default launcher fail. e:"+ e);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Makes a home activity from LAUNCHER_CLASS_NAMES the preferred home app. The choice set
     * passed on contains every installed home activity, and the outer loop over names gives name
     * order priority over the query's order.
     */
    public static boolean replaceWithStockLauncher(final Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.GET_META_DATA);
        // An empty list gets past this check but then finds no match below and also returns false.
        if (list == null) {
            Log.e(TAG, "exitSimpleLauncher: list is null.");
            return false;
        }
        ComponentName[] set = new ComponentName[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo resolveInfo = list.get(i);
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            ComponentName componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
            set[i] = componentName;
        }
        ComponentName active = null;
        for (String className : LAUNCHER_CLASS_NAMES) {
            for (int i = 0; i < list.size(); i++) {
                ResolveInfo resolveInfo = list.get(i);
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (className.equals(activityInfo.name)) {
                    active = new ComponentName(activityInfo.packageName, activityInfo.name);
                    Log.d(TAG, "exitSimpleLauncher: " + activityInfo.name);
                    break;
                }
            }
            // Stops the outer loop once a name has matched, so later names are never considered.
            if (active != null)
                break;
        }
        if (active == null) {
            Log.d(TAG, "exitSimpleLauncher: not found joy launcher and launcher3.");
            return false;
        }
        // Adds DEFAULT to MAIN and HOME so the preference covers the implicit intents used to go
        // home.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return invokeReplacePreferredActivity(context, filter, set, active);
    }

    /**
     * Invokes the hidden PackageManager.replacePreferredActivity through reflection with
     * MATCH_CATEGORY_EMPTY. Each listed reflection failure is logged and gives false; other
     * runtime exceptions from the call propagate.
     */
    private static boolean invokeReplacePreferredActivity(Context context, IntentFilter filter,
                                                          ComponentName[] set, ComponentName activity) {
        try {
            Class pmClass = Class.forName("android.content.pm.PackageManager");
            Method replacePreferredActivity =
                    pmClass.getMethod("replacePreferredActivity", IntentFilter.class, int.class,
                            ComponentName[].class, ComponentName.class);
            replacePreferredActivity.invoke(context.getPackageManager(), filter,
                    IntentFilter.MATCH_CATEGORY_EMPTY, set, activity);
            Log.d(TAG, "replacePreferredActivity: success." + activity.getPackageName());
            return true;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "replacePreferredActivity: ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "replacePreferredActivity: NoSuchMethodException");
        } catch (SecurityException e) {
            Log.e(TAG, "replacePreferredActivity: SecurityException");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "replacePreferredActivity: InvocationTargetException");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "replacePreferredActivity: IllegalAccessException");
        }
        return false;
    }

    /**
     * Tries four screens in turn, each started only if the one before it threw: the platform home
     * chooser, a vendor chooser component, the settings preferred-activity screen, and finally
     * this app's details page. The last start is not guarded, so its exception reaches the caller.
     */
    public static void setDefaultLauncher(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        try {
            // Names the platform resolver activity directly so the user is shown a choice of home
            // apps.
            intent.setComponent(new ComponentName("android", "com.android.internal.app.ResolverActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Log.d(TAG, "setDefaultLauncher: start select launcher");
        } catch (Exception e) {
            try {
                intent.setComponent(new ComponentName("com.huawei.android.internal.app", "com.huawei.android.internal.app.HwResolverActivity"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                Log.d(TAG, "setDefaultLauncher: start HW phone select launcher");
            } catch (Exception e1) {
                e1.printStackTrace();
                try {
                    openHomeSettings(context);
                    Log.d(TAG, "setDefaultLauncher: start HW other phone select launcher");
                } catch (Exception e2) {
                    e2.printStackTrace();
                    Uri packageURI = Uri.parse("package:" + context.getPackageName());
                    Intent detailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                    detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(detailsIntent);
                    Log.d(TAG, "setDefaultLauncher: go to application settings details.");
                }
            }
        }
    }

    /**
     * Resolves with no flags. When no default home is set, the result can be the system chooser's
     * own package rather than a launcher.
     */
    public static String getDefaultLauncherPackage(Context context) {
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(homeIntent, 0);
        return resolveInfo.activityInfo.packageName;
    }

    /**
     * MATCH_DEFAULT_ONLY limits resolution to activities that declare CATEGORY_DEFAULT.
     */
    public static ComponentName getDefaultLauncherComponent(Context context) {
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
    }


    /**
     * Compares only the class name, so a matching class name from any package counts.
     */
    public static boolean isEasyModeDefaultLauncher(Context context) {
        ComponentName name = getDefaultLauncherComponent(context);
        return name != null && EasyModeActivity.class.getName().equals(name.getClassName());
    }

    /**
     * Reports the bitmap's pixel width as both intrinsic sizes. With null resources,
     * BitmapDrawable would otherwise report a density-scaled size, and the system badging sees a
     * square that matches the bitmap.
     */
    private static class SquareBitmapDrawable extends BitmapDrawable {

        public SquareBitmapDrawable(Bitmap b) {
            super(null, b);
        }

        @Override
        public int getIntrinsicHeight() {
            return getBitmap().getWidth();
        }

        @Override
        public int getIntrinsicWidth() {
            return getBitmap().getWidth();
        }
    }

    /**
     * Returns a bitmap suitable for the all apps view. The icon is badged for {@param user}.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Bitmap createBadgedIconBitmap(Drawable icon, UserHandleCompat user,
                                                Context context) {
        // The normaliser's scale shrinks the icon to a consistent visual size before theming and
        // the shadow, and the result is then badged for user.
        return badgeBitmapForUser(createScaledIconBitmap(icon, context,
                IconNormalizer.getInstance().getScale(icon, null)), user, context);
    }

    public static Bitmap badgeBitmapForUser(Bitmap icon, UserHandleCompat user,
                                            Context context) {
        // Returns the input unchanged below API 21, for a null user, or for the current user.
        if (!isApi21
                || (user == null)
                || (UserHandleCompat.myUserHandle().equals(user))) {
            return icon;
        }

        BitmapDrawable drawable = new SquareBitmapDrawable(icon);
        // The system adds the profile badge. A non-bitmap result is rasterised through the plain
        // path at iconBitmapSize.
        Drawable result = context.getPackageManager().getUserBadgedIcon(drawable, user.getUser());
        if (result instanceof BitmapDrawable) {
            return ((BitmapDrawable) result).getBitmap();
        } else {
            return createPlainIconBitmap(result, context);
        }
    }
}
