/*
 * Lays out one grid page of countX by countY equal cells and tracks taken cells in the occupied
 * array, indexed [x][y]. Item views live in one child ShortcutAndWidgetContainer, and the add and
 * remove methods here update occupied together with that container. addItemView fills the first
 * free cell and adds rows as needed, and removeAllItems shrinks the page back to one row.
 * onMeasure derives the cell size from the width and makes cells square when the height is not
 * fixed.
 */
package com.ralsalia.simplelauncher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.permissions.ItemOperator;

/**
 * One page of the grid: countX x countY cells, item views in its ShortcutAndWidgetContainer.
 */
public class CellLayout extends ViewGroup {

    private int countX;
    private int countY;
    /**
     * Indexed [column][row], and replaced by a new array on every call to setGridSize.
     */
    private boolean[][] occupied;
    private int cellWidth;
    private int cellHeight;
    private final ShortcutAndWidgetContainer shortcutsAndWidgets;

    public CellLayout(Context context, int countX, int countY) {
        super(context);
        shortcutsAndWidgets = new ShortcutAndWidgetContainer(context);
        addView(shortcutsAndWidgets);
        setGridSize(countX, countY);
    }

    /** Inflated (folder content): as many columns as the workspace, rows as items need. */
    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        shortcutsAndWidgets = new ShortcutAndWidgetContainer(context);
        addView(shortcutsAndWidgets);
        setGridSize(LauncherAppState.getDeviceProfile().numColumns, 1);
    }

    private void setGridSize(int x, int y) {
        // Marks are copied for the part the old and new grids share. Growing keeps every mark,
        // while shrinking drops those outside the new size.
        boolean[][] old = occupied;
        countX = x;
        countY = y;
        occupied = new boolean[x][y];
        if (old != null) {
            for (int i = 0; i < Math.min(old.length, x); i++) {
                System.arraycopy(old[i], 0, occupied[i], 0, Math.min(old[i].length, y));
            }
        }
    }

    public int getCountX() {
        return countX;
    }

    public int getCountY() {
        return countY;
    }

    int getCellWidth() {
        return cellWidth;
    }

    int getCellHeight() {
        return cellHeight;
    }

    public ShortcutAndWidgetContainer getShortcutsAndWidgets() {
        return shortcutsAndWidgets;
    }

    public boolean isOccupied(int x, int y) {
        // Cells outside the grid report as occupied, so nothing is placed there.
        if (x < 0 || y < 0 || x >= countX || y >= countY) return true;
        return occupied[x][y];
    }

    public boolean addViewToCellLayout(View child, int index, int childId, LayoutParams lp, boolean markCells) {
        // A position or span that falls partly outside the grid, or a span below 1, adds nothing
        // and returns false.
        if (lp.cellX < 0 || lp.cellY < 0 || lp.cellHSpan < 1 || lp.cellVSpan < 1
                || lp.cellX + lp.cellHSpan > countX || lp.cellY + lp.cellVSpan > countY) {
            return false;
        }
        child.setId(childId);
        shortcutsAndWidgets.addView(child, index, lp);
        if (markCells) {
            markCells(lp, true);
        }
        return true;
    }

    /** Puts a view in the first free cell in reading order, adding a row when all are taken. */
    public void addItemView(View child) {
        LayoutParams lp = child.getLayoutParams() instanceof LayoutParams
                ? (LayoutParams) child.getLayoutParams() : new LayoutParams(0, 0, 1, 1);
        // y has no upper bound. When every row is full, the loop reaches y == countY and adds one
        // row. For example, with 4 columns, 1 row and all 4 cells taken, the grid becomes 2 rows
        // and the view goes to (0, 1).
        for (int y = 0; ; y++) {
            if (y >= countY) {
                setGridSize(countX, y + 1);
            }
            for (int x = 0; x < countX; x++) {
                if (!occupied[x][y]) {
                    lp.cellX = x;
                    lp.cellY = y;
                    shortcutsAndWidgets.addView(child, -1, lp);
                    markCells(lp, true);
                    requestLayout();
                    return;
                }
            }
        }
    }

    /** Removes every item view and shrinks back to one row. */
    public void removeAllItems() {
        shortcutsAndWidgets.removeAllViews();
        // occupied is cleared first so that setGridSize copies no old marks, and the single
        // remaining row starts empty.
        occupied = null;
        setGridSize(countX, 1);
    }

    public void markCellsAsUnoccupiedForView(View view) {
        if (view != null && view.getLayoutParams() instanceof LayoutParams) {
            markCells((LayoutParams) view.getLayoutParams(), false);
        }
    }

    /** Frees the view's cells and removes it. */
    public void removeItemView(View view) {
        markCellsAsUnoccupiedForView(view);
        shortcutsAndWidgets.removeView(view);
    }

    private void markCells(LayoutParams lp, boolean value) {
        // Loops are clamped to the grid, so a span that runs past the edge marks only the cells
        // inside it.
        for (int x = lp.cellX; x < lp.cellX + lp.cellHSpan && x < countX; x++) {
            for (int y = lp.cellY; y < lp.cellY + lp.cellVSpan && y < countY; y++) {
                if (x >= 0 && y >= 0) occupied[x][y] = value;
            }
        }
    }

    /** Calls the operator for each item view until it returns true. */
    public void mapOverItems(ItemOperator operator) {
        for (int i = 0; i < shortcutsAndWidgets.getChildCount(); i++) {
            View child = shortcutsAndWidgets.getChildAt(i);
            // Each child's tag is cast to ItemInfo, so a child tagged with another type throws
            // here. Children are visited in child order.
            if (operator.evaluate((ItemInfo) child.getTag(), child)) return;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        // Integer division: 1080 pixels wide with 20 pixels of padding on each side and 4 columns
        // gives 1040 / 4 = 260, and any leftover pixels stay unused.
        cellWidth = innerWidth / countX;
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
            cellHeight = (height - getPaddingTop() - getPaddingBottom()) / countY;
        } else {
            // Without an exact height, cells are square and the height grows with the rows. For
            // example, 3 rows of 260 give 780 plus the vertical padding.
            cellHeight = cellWidth;
            height = cellHeight * countY + getPaddingTop() + getPaddingBottom();
        }
        // The container is measured to exactly whole cells, so it covers the grid and not the
        // leftover pixels.
        shortcutsAndWidgets.measure(
                MeasureSpec.makeMeasureSpec(cellWidth * countX, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cellHeight * countY, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        shortcutsAndWidgets.layout(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + shortcutsAndWidgets.getMeasuredWidth(),
                getPaddingTop() + shortcutsAndWidgets.getMeasuredHeight());
    }

    /** Cell position and span of an item view. */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int cellX;
        public int cellY;
        public int cellHSpan;
        public int cellVSpan;

        public LayoutParams(int cellX, int cellY, int spanX, int spanY) {
            // The base size is MATCH_PARENT; the cell fields carry the real position and span.
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = spanX;
            this.cellVSpan = spanY;
        }
    }
}
