/*
 * Manages the easy-mode home screens: two fixed pages (id 0 at position 0 and home id 1 at
 * position 1) plus up to eight added pages, within a limit of ten. Entering edit mode records the
 * starting page count, may append a page, and fills every free cell with add-icon placeholders
 * through the view. Leaving edit mode strips the placeholders and removes non-fixed pages holding
 * no real items, then logs once if the session grew the page count. Page fullness comes from
 * getScreenState, which counts occupied cells minus placeholders, so placeholders never make a
 * page look used.
 */
package com.ralsalia.simplelauncher.easymode.workspace;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.SimpleLauncherApplication;
import com.ralsalia.simplelauncher.data.AddItemInfo;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.easymode.addapp.AllAppActivity;
import com.ralsalia.simplelauncher.launcher.Launcher;
import com.ralsalia.simplelauncher.launcher.LauncherPresenter;
import com.ralsalia.simplelauncher.model.LauncherModel;
import com.ralsalia.simplelauncher.permissions.StatsLogger;
import com.ralsalia.simplelauncher.view.CellLayout;
import com.ralsalia.simplelauncher.workspace.WorkspacePresenter;

import java.util.ArrayList;

public class EasyModeWorkPresenter extends WorkspacePresenter implements EasyModeWorkspaceContract
        .EasyModePresenter {

    private final String tag = "EasyModeWorkPresenter";
    private EasyModeWorkspaceContract.EasyModeView view;

    /**
     * Time from SystemClock.elapsedRealtime of the last accepted openAllApps call, used to ignore
     * taps within 500 ms.
     */
    private long lastClickTime;
    /**
     * Page count at the start of an edit session; -1 means no session is being tracked, and
     * trackMoreScreen resets it to -1 after its check.
     */
    private int initialScreenCount = -1;

    public EasyModeWorkPresenter(EasyModeWorkspaceContract.EasyModeView workspace, LauncherModel launcherModel,
                                 LauncherPresenter launcher, Context context) {
        super(workspace, launcherModel, launcher, context);
        this.view = workspace;
    }

    @Override
    public long[] getFixedScreenIds() {
        return new long[]{1L, 0L};
    }

    @Override
    public void bindScreenIds(ArrayList<Long> screenIds) {
        long homeScreenId = screenIds.get(getHomeScreenIndex());
        if (homeScreenId != getHomeScreenId()) {
            throw new RuntimeException("HOME_SCREEN_ID not the same: " + getHomeScreenId()
                    + " to " + homeScreenId);
        }

        long contactScreenId = screenIds.get(0);
        if (contactScreenId != 0L) {
            throw new RuntimeException("CONTACT_SCREEN_ID not the same: 0 to " + contactScreenId);
        }
        super.bindScreenIds(screenIds);
    }

    @Override
    public void prepareEditing() {
        initialScreenCount = screenIds.size();
        view.enterEditMode();
        tryAddScreen(false);

        int n = cellLayouts.size();
        for (int i = 0; i < n; i++) {
            long screenId = cellLayouts.keyAt(i);
            fillScreenCells(screenId);
        }
    }

    @Override
    public void removeEmptyScreens() {
        view.removeAddIcons();

        ArrayList<Integer> emptyScreens = new ArrayList<>();
        int[] states = getScreenStates();
        for (int i = 0; i < states.length; i++) {
            // Positions 0 and 1 are skipped, so fixed pages are never removed even when empty.
            if (states[i] == 0 && i != 1 && i != 0) {
                emptyScreens.add(i);
            }
        }

        if (!emptyScreens.isEmpty()) {
            removeScreensWithAnimation(emptyScreens);
        } else {
            trackMoreScreen();
        }
    }

    @Override
    public void fillItemCells(ItemInfo itemInfo) {
        if (itemInfo.container != -100L) {
            return;
        }

        CellLayout layout = cellLayouts.get(itemInfo.screenId);
        for (int i = itemInfo.cellX; i < itemInfo.cellX + itemInfo.spanX; i++) {
            for (int j = itemInfo.cellY; j < itemInfo.cellY + itemInfo.spanY; j++) {
                AddItemInfo info = new AddItemInfo(launcher, 0);
                info.container = -100L;
                info.screenId = itemInfo.screenId;
                info.cellX = i;
                info.cellY = j;
                view.addAddIcon(info, layout);
            }
        }
    }

    @Override
    public void onScreenChanged(ItemInfo info, boolean validCellLayout) {
        if (!validCellLayout) {
            return;
        }

        long lastScreenId = screenIds.get(screenIds.size() - 1);
        if (lastScreenId == info.screenId) {
            long newScreenId = tryAddScreen(true);
            if (newScreenId > -1) {
                fillScreenCells(newScreenId);
            }
        }
    }

    /**
     * Returns the new page id, or -1 when the last page is not full or the limit is reached; only
     * the toNextPage path calls onScreenLimitReached, so the silent call from prepareEditing stays
     * quiet.
     */
    private long tryAddScreen(boolean toNextPage) {
        long lastScreenId = screenIds.get(screenIds.size() - 1);
        int state = getScreenState(lastScreenId);
        boolean lastPageFull = state == 2;
        if (lastPageFull) {
            if (screenIds.size() < getMaxScreenCount()) {
                return addScreen();
            } else if (toNextPage) {
                onScreenLimitReached();
            }
        }
        return -1;
    }

    /**
     * Adds a placeholder to each unoccupied cell, so afterwards every cell of the page is taken.
     */
    private void fillScreenCells(long screenId) {
        CellLayout layout = cellLayouts.get(screenId);
        int countX = layout.getCountX();
        int countY = layout.getCountY();
        for (int i = 0; i < countX; i++) {
            for (int j = 0; j < countY; j++) {
                if (!layout.isOccupied(i, j)) {
                    AddItemInfo info = new AddItemInfo(launcher, 0);
                    info.container = -100L;
                    info.screenId = screenId;
                    info.cellX = i;
                    info.cellY = j;
                    view.addAddIcon(info, layout);
                }
            }
        }
    }

    /**
     * Persists the new order straight away; this method does not check getMaxScreenCount itself.
     */
    public long addScreen() {
        long newScreenId = model.newScreenId();
        insertNewScreen(newScreenId, view.getNewScreenIndex());
        screenStore.saveScreenOrder(screenIds);
        return newScreenId;
    }

    private void removeScreens(final ArrayList<Integer> emptyScreens) {
        // Indices are resolved against a copy because each removal shifts later positions in
        // screenIds.
        ArrayList<Long> screenIdsCopy = new ArrayList<>(screenIds);
        final int currentScreenIndex = view.getNextPage();
        int removedAheadOfCurrent = 0;
        for (int i : emptyScreens) {
            if (i >= 0 && i < screenIdsCopy.size()) {
                long screenId = screenIdsCopy.get(i);
                CellLayout layout = cellLayouts.get(screenId);
                cellLayouts.remove(screenId);
                // The primitive long is boxed to Long, so this removes by value, not by position.
                screenIds.remove(screenId);
                view.removeCellLayout(layout);
                if (i < currentScreenIndex) {
                    removedAheadOfCurrent++;
                }
            }
        }
        if (!emptyScreens.isEmpty()) {
            screenStore.saveScreenOrder(screenIds);
        }
        // Example: current page 4 with empty pages 2 and 3 removed gives new current page 2.
        int newCurrentIndex = currentScreenIndex - removedAheadOfCurrent;
        if (removedAheadOfCurrent >= 0) {
            view.setCurrentPage(newCurrentIndex);
            view.updatePages();
        }
    }

    /**
     * If the visible page is itself being removed, the workspace first snaps 400 ms to the nearest
     * kept page before it and removes pages in the snap callback. Callers never pass positions 0
     * or 1, so a kept page is always found. The removing flag spans the whole operation.
     */
    private void removeScreensWithAnimation(final ArrayList<Integer> emptyScreens) {
        screenStore.setRemovingScreens(true);
        final int currentScreenIndex = view.getNextPage();
        if (!emptyScreens.contains(currentScreenIndex)) {
            removeScreens(emptyScreens);
            screenStore.setRemovingScreens(false);
            trackMoreScreen();
        } else {
            for (int i = currentScreenIndex - 1; i > -1; i--) {
                if (!emptyScreens.contains(i)) {
                    int duration = 400;
                    view.snapToPage(i, duration,
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeScreens(emptyScreens);
                                    screenStore.setRemovingScreens(false);
                                    trackMoreScreen();
                                }
                            });
                    break;
                }
            }
        }
    }

    /**
     * @return 0 -> Missing page or screen without items other than AddIcon.
     * 1 -> Screen that has at least one item other than AddIcon and free cells left.
     * 2 -> Screen whose cells are all taken by items other than AddIcon.
     */
    private int getScreenState(long screenId) {
        CellLayout layout = cellLayouts.get(screenId);

        // missing page
        if (layout == null) return 0;

        int cellCountX = layout.getCountX();
        int cellCountY = layout.getCountY();
        int usedCount = 0;

        // count occupied cells
        for (int i = 0; i < cellCountX; i++) {
            for (int j = 0; j < cellCountY; j++) {
                if (layout.isOccupied(i, j)) {
                    usedCount++;
                }
            }
        }

        // leave out add icons
        usedCount -= view.countAddIcons(layout);
        // Example: a 4x4 page with 16 occupied cells, 12 of them placeholders, gives 4 real items
        // and state 1; 16 cells with no placeholders gives state 2.
        if (usedCount <= 0) return 0;
        if (usedCount >= cellCountX * cellCountY) return 2;
        return 1;
    }

    /**
     * Returns one state per page, in screenIds order.
     */
    private int[] getScreenStates() {
        int screenCount = screenIds.size();
        int[] result = new int[screenCount];
        for (int i = 0; i < screenCount; i++) {
            result[i] = getScreenState(screenIds.get(i));
        }
        return result;
    }

    private void trackMoreScreen() {
        // Logs at most once per edit session, and only if pages were added since prepareEditing.
        if (initialScreenCount > -1) {
            if (screenIds.size() > initialScreenCount) {
                StatsLogger.logEvent("sl_go_to_more_screen");
            }
            initialScreenCount = -1;
        }
    }

    @Override
    public void openAllApps() {
        long currentTime = SystemClock.elapsedRealtime();
        // Taps within 500 ms of the last accepted one are dropped, so repeated taps cannot start
        // the activity twice.
        if (currentTime - lastClickTime > 500) {
            lastClickTime = SystemClock.elapsedRealtime();
            StatsLogger.logEvent("sl_to_more");
            Intent intent = new Intent(launcher, AllAppActivity.class);
            ActivityOptions options = ActivityOptions.makeCustomAnimation(launcher, R.anim.activity_in,
                    R.anim.activity_out);
            // The launcher is registered with the application before the all-apps activity starts.
            SimpleLauncherApplication.getInstance().setLauncher(Launcher.fromContext(launcher));
            launcher.startActivity(intent, options.toBundle());
        }
    }

    /**
     * Scans layouts from the given position onward, row by row and left to right, returning
     * (screen id, {x, y}) pairs. A negative index starts at the first layout. If no free cell
     * exists, a page is appended and its cell (0,0) is returned.
     */
    public ArrayList<Pair<Integer, int[]>> getEmptyCellsFrom(int screenIndex) {
        ArrayList<Pair<Integer, int[]>> empties = new ArrayList<>();
        // if screenIndex < 0, begin find from first screen.
        screenIndex = screenIndex < 0 ? 0 : screenIndex;
        empties.clear();
        boolean hasEmpty = false;
        for (int index = screenIndex; index < cellLayouts.size(); index++) {
            CellLayout layout = cellLayouts.get(cellLayouts.keyAt(index));
            int cellCountX = layout.getCountX();
            int cellCountY = layout.getCountY();
            for (int rows = 0; rows < cellCountY; rows++) {
                for (int cols = 0; cols < cellCountX; cols++) {
                    if (!layout.isOccupied(cols, rows)) {
                        empties.add(Pair.create((int) cellLayouts.keyAt(index), new int[]{cols, rows}));
                        hasEmpty = true;
                    }
                }
            }
        }
        if (!hasEmpty) {
            int screenId = (int) addScreen();
            empties.add(Pair.create(screenId, new int[]{0, 0}));
            Log.d(tag, "create new Screen.id : " + screenId);
        }
        return empties;
    }

    /**
     * Checks row 3 of the layout at position 0 of cellLayouts, returning the column indices that
     * are occupied there.
     */
    public ArrayList<Integer> getOccupiedColumnsOnRow3() {
        ArrayList<Integer> occupiedColumns = new ArrayList<>();
        CellLayout layout = cellLayouts.get(cellLayouts.keyAt(0));
        int cellCountX = layout.getCountX();
        for (int i = 0; i < cellCountX; i++) {
            if (layout.isOccupied(i, 3)) {
                occupiedColumns.add(i);
            }
        }
        return occupiedColumns;
    }

    @Override
    public void removeEmptyScreensNow() {
        ArrayList<Integer> emptyScreens = new ArrayList<>();
        int[] states = getScreenStates();
        for (int i = 0; i < states.length; i++) {
            if (states[i] == 0 && i != 1 && i != 0) {
                emptyScreens.add(i);
            }
        }

        if (!emptyScreens.isEmpty()) {
            removeScreensWithAnimation(emptyScreens);
        } else {
            trackMoreScreen();
        }
    }

    @Override
    public boolean isFixedScreen(long screenId) {
        return screenId == 1L || screenId == 0L;
    }

    @Override
    public int getMaxScreenCount() {
        return 10;
    }

    @Override
    public int getHomeScreenIndex() {
        return 1;
    }

    @Override
    public long getHomeScreenId() {
        return 1L;
    }

    @Override
    public int getDefaultPageIndex() {
        return 1;
    }
}
