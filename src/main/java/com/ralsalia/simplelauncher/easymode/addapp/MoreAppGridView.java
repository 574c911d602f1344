/*
 * Grid that fills its width with equal columns, takes a quarter of its height as the row height
 * and reports each measure pass to a callback. isAtTop tells the pull-to-dismiss layout whether
 * the grid is scrolled to its start.
 */
package com.ralsalia.simplelauncher.easymode.addapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class MoreAppGridView extends GridView {
    private GridMeasureCallback callback;
    private int columnHeight;

    public MoreAppGridView(Context context) {
        super(context);
    }

    public MoreAppGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoreAppGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MoreAppGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setColumnWidth(int columnWidth) {
        super.setColumnWidth(columnWidth);
    }

    @Override
    public int getColumnWidth() {
        return super.getColumnWidth();
    }

    public int getColumnHeight() {
        return columnHeight;
    }

    public void setCallback(GridMeasureCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        int columnWidth;
        // Sizes come from the specs minus padding: 1080 px wide with 40 px padding on each side
        // and 4 columns gives 1000 / 4 = 250 px columns.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        measuredWidth -= getPaddingLeft() + getPaddingRight();
        measuredHeight -= getPaddingTop() + getPaddingBottom();
        columnWidth = measuredWidth / getNumColumns();
        // Four rows fit in the padded height.
        columnHeight = measuredHeight / 4;
        setColumnWidth(columnWidth);
        // Runs after setColumnWidth, so the callback reads the new width.
        if(callback != null ) {
            callback.onMeasured();
        }
    }

    public boolean isAtTop(){
        // An empty grid, or one with no child laid out, counts as at top; otherwise the first item
        // must be position 0 with its top at the list's top padding.
        if(getCount() == 0){
            return true;
        }
        View view = getChildAt(0);
        if (view != null) {
            return getFirstVisiblePosition() == 0 && view.getTop() == getListPaddingTop();
        }
        return true;
    }

    public interface GridMeasureCallback{
        void onMeasured();
    }
}
