/*
 * Places a CellLayout's item views on its grid. Each child's LayoutParams give its cell position
 * and span, and the parent CellLayout supplies the cell width and height. onMeasure sizes every
 * child to exactly its span times the cell size. onLayout then places the child at its cell
 * coordinates times the same sizes, so the container must sit directly inside a CellLayout.
 */
package com.ralsalia.simplelauncher.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the item views of a CellLayout and places each one on its cells.
 */
public class ShortcutAndWidgetContainer extends ViewGroup {

    public ShortcutAndWidgetContainer(Context context) {
        super(context);
    }

    private CellLayout getCellLayout() {
        return (CellLayout) getParent();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CellLayout parent = getCellLayout();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
            // Example: a 2 by 1 span with 120 by 150 cells measures the child at exactly 240 by
            // 150.
            child.measure(
                    MeasureSpec.makeMeasureSpec(lp.cellHSpan * parent.getCellWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.cellVSpan * parent.getCellHeight(), MeasureSpec.EXACTLY));
        }
        // The container takes whatever size it is offered, whatever the spec mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        CellLayout parent = getCellLayout();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
            int left = lp.cellX * parent.getCellWidth();
            int top = lp.cellY * parent.getCellHeight();
            // There is no gap between cells, so cellX 2 with 120-wide cells starts at 240.
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // The casts in onMeasure and onLayout rely on every child carrying
        // CellLayout.LayoutParams.
        return p instanceof CellLayout.LayoutParams;
    }
}
