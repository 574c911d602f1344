package com.ralsalia.simplelauncher.workspace;

import android.content.Context;
import android.util.LongSparseArray;
import android.util.Pair;
import android.widget.Toast;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.launcher.Launcher;
import com.ralsalia.simplelauncher.launcher.LauncherPresenter;
import com.ralsalia.simplelauncher.model.LauncherModel;
import com.ralsalia.simplelauncher.view.CellLayout;

import java.util.ArrayList;

/**
 * Keeps the screen ids in page order and one CellLayout per screen id.
 */
public abstract class WorkspacePresenter implements WorkspaceContract.Presenter {

    protected final ArrayList<Long> screenIds = new ArrayList<>();
    protected final LongSparseArray<CellLayout> cellLayouts = new LongSparseArray<>();
    protected final LauncherModel model;
    /** The launcher activity; the presenter passed in is kept as launcherPresenter. */
    protected final Launcher launcher;
    protected final LauncherPresenter launcherPresenter;
    protected final ScreenStore screenStore;
    private final WorkspaceContract.View view;

    public WorkspacePresenter(WorkspaceContract.View view, LauncherModel model, LauncherPresenter launcherPresenter, Context context) {
        this.view = view;
        this.model = model;
        this.launcherPresenter = launcherPresenter;
        this.launcher = Launcher.fromContext(context);
        this.screenStore = new ScreenStore(model);
        view.setPresenter(this);
        launcherPresenter.workspacePresenter = this;
    }

    @Override
    public void bindScreenIds(ArrayList<Long> ids) {
        screenIds.clear();
        cellLayouts.clear();
        for (int i = 0; i < ids.size(); i++) {
            insertNewScreen(ids.get(i), i);
        }
        view.updatePages();
    }

    /** Adds a page for the id at the index, at once. */
    public void insertNewScreen(long screenId, int index) {
        CellLayout layout = view.insertCellLayout(index);
        layout.setTag(screenId);
        cellLayouts.put(screenId, layout);
        screenIds.add(index, screenId);
    }

    /** Removes a page and saves the new order. */
    public void removeScreen(long screenId) {
        CellLayout layout = cellLayouts.get(screenId);
        if (layout == null) return;
        cellLayouts.remove(screenId);
        screenIds.remove(screenId);
        view.removeCellLayout(layout);
        view.updatePages();
        screenStore.saveScreenOrder(screenIds);
    }

    public int getScreenIndex(long screenId) {
        return screenIds.indexOf(screenId);
    }

    public long getScreenIdForIndex(int index) {
        return index >= 0 && index < screenIds.size() ? screenIds.get(index) : -1;
    }

    public CellLayout getCellLayout(long screenId) {
        return cellLayouts.get(screenId);
    }

    /** The first free cell in page order, as (screen id, {x, y}); null when all are taken. */
    public Pair<Long, int[]> findFirstEmptyCell() {
        for (long screenId : screenIds) {
            CellLayout layout = cellLayouts.get(screenId);
            for (int y = 0; y < layout.getCountY(); y++) {
                for (int x = 0; x < layout.getCountX(); x++) {
                    if (!layout.isOccupied(x, y)) {
                        return Pair.create(screenId, new int[]{x, y});
                    }
                }
            }
        }
        return null;
    }

    /** Called when the pages are at their limit and no page can be added. */
    public void onScreenLimitReached() {
        Toast.makeText(launcher, R.string.workspace_screen_limit, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onScreenChanged(com.ralsalia.simplelauncher.data.ItemInfo info, boolean validCellLayout) {
    }

    /** Writes the page order to the model. */
    public static class ScreenStore {
        private final LauncherModel model;

        ScreenStore(LauncherModel model) {
            this.model = model;
        }

        public void saveScreenOrder(ArrayList<Long> screenIds) {
            model.saveScreenOrder(screenIds);
        }

        /** The model writes on its own worker in order, so a removal in progress needs no flag here. */
        public void setRemovingScreens(boolean removing) {
        }
    }
}
