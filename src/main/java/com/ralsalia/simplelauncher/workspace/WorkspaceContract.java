package com.ralsalia.simplelauncher.workspace;

import com.ralsalia.simplelauncher.PresenterView;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.view.CellLayout;

import java.util.ArrayList;

/**
 * Paged workspace: the view holds one CellLayout per screen, the presenter the screen ids in page
 * order.
 */
public class WorkspaceContract {

    public interface View extends PresenterView<Presenter> {
        int getNewScreenIndex();

        int getNextPage();

        void setCurrentPage(int page);

        void snapToPage(int page, int duration, Runnable onDone);

        void updatePages();

        void removeCellLayout(CellLayout layout);

        /** Adds an empty page at the given index and returns it. */
        CellLayout insertCellLayout(int index);
    }

    public interface Presenter {
        long[] getFixedScreenIds();

        void bindScreenIds(ArrayList<Long> screenIds);

        void onScreenChanged(ItemInfo info, boolean validCellLayout);

        boolean isFixedScreen(long screenId);

        int getMaxScreenCount();

        int getHomeScreenIndex();

        long getHomeScreenId();

        int getDefaultPageIndex();
    }
}
