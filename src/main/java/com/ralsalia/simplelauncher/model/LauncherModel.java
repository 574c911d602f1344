/*
 * Keeps launcher items and screens in step with the store. startLoader reads screens and items on
 * a background HandlerThread, puts shortcuts into their folders, and hands the lists to the
 * current Callbacks on the main thread. Every write is posted to that same worker handler, so
 * writes run one at a time in posting order and after any load posted before them. New item and
 * screen ids come from counters seeded from the tables' highest ids and guarded by the model's
 * lock. Package events from AppInfoProvider are re-posted to the main thread and passed to
 * whichever Callbacks is set.
 */
package com.ralsalia.simplelauncher.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;

import com.ralsalia.simplelauncher.IconCache;
import com.ralsalia.simplelauncher.compat.AppInfoProvider;
import com.ralsalia.simplelauncher.compat.UserProfile;
import com.ralsalia.simplelauncher.data.FolderInfo;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.model.LauncherContracts.LauncherSettings;
import com.ralsalia.simplelauncher.model.LauncherContracts.WorkspaceScreens;
import com.ralsalia.simplelauncher.permissions.IterableLongSparseArray;
import com.ralsalia.simplelauncher.store.ItemStore;

import java.util.ArrayList;

/**
 * Loads the screens and items on a worker thread and writes every change there, in order.
 * Package events of LauncherApps reach the loader's callbacks on the main thread.
 */
public class LauncherModel implements AppInfoProvider.AppsCallbacks {
    private final Context context;
    private final IconCache iconCache;
    private final ItemStore store;
    private final HandlerThread workerThread;
    private final Handler worker;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is set on the caller's thread and read inside main-thread posts; null
     * after stopLoader, so package events are dropped.
     */
    private volatile Callbacks callbacks;
    /**
     * -1 means not yet read from the store; newItemId seeds it on first use, and the loader raises
     * it to the table maximum.
     */
    private long maxItemId = -1;
    private long maxScreenId = -1;

    public LauncherModel(Context context, IconCache iconCache) {
        this.context = context;
        this.iconCache = iconCache;
        store = ItemStore.getInstance(context);
        workerThread = new HandlerThread("launcher-loader", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
    }

    public Looper getWorkerLooper() {
        return workerThread.getLooper();
    }

    public void startLoader(final Callbacks loaderCallbacks) {
        AppInfoProvider appInfoProvider = AppInfoProvider.getInstance(context);
        // Removing before adding means a repeated startLoader does not leave the model registered
        // twice.
        appInfoProvider.removeCallback(this);
        appInfoProvider.addCallback(this);
        callbacks = loaderCallbacks;
        worker.post(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Long> screenIds = store.loadScreenIds();
                final ArrayList<ItemInfo> items = store.loadItems(iconCache);
                // Two passes: folders are indexed by id first, so a shortcut with container 7
                // listed before folder 7 still lands in that folder.
                IterableLongSparseArray<FolderInfo> folders = new IterableLongSparseArray<>();
                for (ItemInfo item : items) {
                    if (item instanceof FolderInfo) {
                        folders.put(item.id, (FolderInfo) item);
                    }
                }
                // Shortcuts placed in a folder also stay in items; items whose container matches
                // no folder, such as -100, are left as they are.
                for (ItemInfo item : items) {
                    FolderInfo folder = folders.get(item.container);
                    if (folder != null && item instanceof ShortcutInfo) {
                        folder.contents.add((ShortcutInfo) item);
                    }
                }
                // From the tables, not the loaded lists: rows the loader skips keep their ids.
                long itemMax = store.getMaxId(LauncherSettings.CONTENT_URI);
                long screenMax = store.getMaxId(WorkspaceScreens.CONTENT_URI);
                // Shares the lock with newItemId and newScreenId. Taking the max keeps ids handed
                // out by addItem during the load: a counter already at 12 stays 12 when the table
                // max is 10.
                synchronized (LauncherModel.this) {
                    maxItemId = Math.max(maxItemId, itemMax);
                    maxScreenId = Math.max(maxScreenId, screenMax);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A later startLoader or stopLoader replaces callbacks, so the result of
                        // an older load is dropped here.
                        if (callbacks == loaderCallbacks) {
                            loaderCallbacks.bindScreens(screenIds);
                            loaderCallbacks.bindItemsLoaded(items);
                            // Gets true only when the store returned no items at all.
                            loaderCallbacks.finishLoading(items.isEmpty());
                        }
                    }
                });
            }
        });
    }

    public void stopLoader(Callbacks loaderCallbacks) {
        // Only the Callbacks currently set can stop the model; a stale caller changes nothing.
        if (callbacks == loaderCallbacks) {
            callbacks = null;
            AppInfoProvider.getInstance(context).removeCallback(this);
        }
    }

    public void addItem(ItemInfo item) {
        // A negative id marks a new item. It gets its id on the calling thread before the write is
        // queued, so the caller can use the id at once.
        if (item.id < 0) {
            item.id = newItemId();
        }
        final long id = item.id;
        // The values are taken now, so changes made to item after this call do not reach this
        // queued write.
        final ContentValues values = item.createDAO(context).toValues();
        worker.post(new Runnable() {
            @Override
            public void run() {
                store.addItem(id, values);
            }
        });
    }

    public void updateItem(ItemInfo item) {
        final long id = item.id;
        final ContentValues values = item.createDAO(context).toValues();
        worker.post(new Runnable() {
            @Override
            public void run() {
                store.updateItem(id, values);
            }
        });
    }

    public void deleteItem(ItemInfo item) {
        final long id = item.id;
        worker.post(new Runnable() {
            @Override
            public void run() {
                store.deleteItem(id);
            }
        });
    }

    public void saveScreenOrder(ArrayList<Long> screenIds) {
        // Copied so that later changes the caller makes to its list do not change the queued
        // write.
        final ArrayList<Long> order = new ArrayList<>(screenIds);
        worker.post(new Runnable() {
            @Override
            public void run() {
                store.saveScreenOrder(order);
            }
        });
    }

    /**
     * Seeded from the table on first use, then counts up: a table max of 3 gives 4, then 5.
     */
    public synchronized long newScreenId() {
        if (maxScreenId < 0) {
            maxScreenId = store.getMaxId(WorkspaceScreens.CONTENT_URI);
        }
        return ++maxScreenId;
    }

    private synchronized long newItemId() {
        if (maxItemId < 0) {
            maxItemId = store.getMaxId(LauncherSettings.CONTENT_URI);
        }
        return ++maxItemId;
    }

    /**
     * Posts to the main thread, not to the worker.
     */
    private void post(final Runnable task) {
        mainHandler.post(task);
    }

    @Override
    public void onPackageRemoved(final String packageName, final UserProfile user) {
        post(new Runnable() {
            @Override
            public void run() {
                // Read once into a local, because stopLoader may clear the field between the null
                // check and the call.
                Callbacks cb = callbacks;
                if (cb != null) {
                    cb.unbindPackages(new String[]{packageName}, user);
                }
            }
        });
    }

    @Override
    public void onPackageAdded(final String packageName, final UserProfile user) {
        // A newly added package is handled like a package becoming available.
        onPackagesAvailable(new String[]{packageName}, user);
    }

    @Override
    public void onPackageChanged(final String packageName, final UserProfile user) {
        post(new Runnable() {
            @Override
            public void run() {
                Callbacks cb = callbacks;
                if (cb != null) {
                    cb.updateAppForPackage(packageName, user);
                }
            }
        });
    }

    @Override
    public void onPackagesAvailable(final String[] packageNames, final UserProfile user) {
        post(new Runnable() {
            @Override
            public void run() {
                Callbacks cb = callbacks;
                if (cb != null) {
                    cb.bindAppsByPackages(packageNames, user);
                }
            }
        });
    }

    @Override
    public void onPackagesUnavailable(final String[] packageNames, final UserProfile user) {
        post(new Runnable() {
            @Override
            public void run() {
                Callbacks cb = callbacks;
                if (cb != null) {
                    cb.unbindPackages(packageNames, user);
                }
            }
        });
    }

    @Override
    public void onPackagesAvailableForUser(String[] packageNames, UserProfile user,
                                           boolean replacing) {
        onPackagesAvailable(packageNames, user);
    }

    @Override
    public void onPackagesUnavailableForUser(String[] packageNames, UserProfile user,
                                             boolean replacing) {
        // While a package is being replaced, its items are not unbound, so an update does not
        // remove them from the workspace.
        if (!replacing) {
            onPackagesUnavailable(packageNames, user);
        }
    }

    @Override
    public void onPackageUpdated(String packageName, UserHandle user) {
        // Converts the UserHandle to a UserProfile and handles the event as a package change.
        onPackageChanged(packageName, UserProfile.fromUser(user));
    }

    /**
     * The model calls every method on the main thread; the three bind/finish calls come once per
     * load, in the order listed.
     */
    public interface Callbacks {
        void bindScreens(ArrayList<Long> orderedScreenIds);

        void bindItemsLoaded(ArrayList<ItemInfo> items);

        void finishLoading(boolean isEmpty);

        void bindAppsByPackages(String[] packages, UserProfile user);

        void unbindPackages(String[] packages, UserProfile user);

        void updateAppForPackage(String packageName, UserProfile user);
    }
}
