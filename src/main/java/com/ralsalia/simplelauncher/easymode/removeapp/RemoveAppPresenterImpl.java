/*
 * Builds the list of apps offered for removal. The constructor hands the presenter to its view at
 * once, so the view can call getAppList as soon as construction returns. The static getAppList
 * queries every launcher activity and, in removable mode, keeps only those whose package is
 * neither a system app nor this launcher. It wraps each kept activity in an AppItem with the
 * easy-mode icon cache and sorts the result by name using the locale's collation.
 */
package com.ralsalia.simplelauncher.easymode.removeapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ralsalia.simplelauncher.IconCache;
import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.data.AppItem;
import com.ralsalia.simplelauncher.store.ItemStore;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RemoveAppPresenterImpl implements RemoveAppContract.RemoveAppPresenter {

      private final ItemStore itemStore;
    private Context context;
    @NonNull
    private final RemoveAppContract.RemoveAppView view;


    public RemoveAppPresenterImpl(Context context,
                                  @NonNull RemoveAppContract.RemoveAppView removeAppView) {
        this.view = removeAppView;
        this.context = context;
        // Registers with the view before anything else, so the activity's presenter field is
        // already set when its load task starts.
        view.setPresenter(this);

        this.itemStore = ItemStore.getInstance(context);
        LauncherAppState.getInstance();
    }

    private static final class AppItemComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByLabel((AppItem) lhs, (AppItem) rhs);
        }

        /**
         * Locale collation differs from plain String ordering: here apple sorts before Banana,
         * whereas compareTo would put Banana first because uppercase letters have lower codes. A
         * null item on either side compares as equal.
         */
        public int compareByLabel(AppItem lhs, AppItem rhs) {
            if(lhs != null && rhs != null){
                return Collator.getInstance(Locale.getDefault()).compare(lhs.getItemName(), rhs.getItemName());
            }
            return 0;
        }
    }

    @Override
    public List<AppItem> getAppList() {
        return getAppList(context, true);
    }

    /**
     * Also used by the add-app and all-app lists, with removableOnly false: they list every
     * launcher activity.
     */
    public static List<AppItem> getAppList(Context context, boolean removableOnly) {
        List<AppItem> appList = new ArrayList<>();
        PackageManager pm = context.getPackageManager();

        // Activities with ACTION_MAIN and CATEGORY_LAUNCHER are the ones a launcher shows, and one
        // package can match several times.
        Intent queryIntent = new Intent(Intent.ACTION_MAIN, null);
        queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> listApplications = pm.queryIntentActivities(queryIntent,
                PackageManager.MATCH_ALL);

        Log.d("RemoveAppPresenter", "queryAppInfo: listApplications.size:" + listApplications.size());
        for (ResolveInfo info : listApplications) {
            if (!removableOnly) {
                appList.add(new AppItem(context, info, LauncherAppState.getInstance().getIconCache(LauncherAppState.MODE_EASY)));
                continue;
            }
            // Looks the package up again to read its flags, and gets null when it is no longer
            // installed.
            ApplicationInfo applicationInfo = findAppInfo(context, info.activityInfo.packageName);
            // system apps and this launcher itself cannot be uninstalled; a package removed since
            // the query is left out
            if (applicationInfo == null || ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) || applicationInfo.packageName.equals(context.getPackageName())) {
                continue;
            } else {
                Log.d("RemoveAppPresenter", "queryAppInfo: package:" + applicationInfo.packageName);
            }
            final LauncherAppState app = LauncherAppState.getInstance();
            IconCache iconCache = app.getIconCache(LauncherAppState.MODE_EASY);
            AppItem item = new AppItem(context, info, iconCache);
            appList.add(item);
        }
        // Sorting comes after filtering, so both modes return lists ordered by name.
        Collections.sort(appList, new AppItemComparator());
        return appList;
    }

    /**
     * Returns null instead of throwing when the package is unknown, and the caller then skips that
     * entry.
     */
    private static ApplicationInfo findAppInfo(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = null;

        try {
            applicationInfo = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return applicationInfo;
    }
}
