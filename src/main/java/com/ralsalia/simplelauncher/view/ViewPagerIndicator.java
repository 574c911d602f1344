/*
 * Draws a centred row of filled circles, one per page, with the circle at the selected index in
 * the highlight colour. Radius and gap are fixed in dp and converted to pixels once. onMeasure and
 * onDraw compute the same row width from the count, so setIndicatorCount asks for a new layout and
 * a redraw, while setPageSelected only redraws.
 */
package com.ralsalia.simplelauncher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the selected page's dot highlighted.
 */
public class ViewPagerIndicator extends View {

    private static final int SELECTED_COLOR = 0xFF1565C0;
    private static final int NORMAL_COLOR = 0xFFBDBDBD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;
    private int indicatorCount;
    private int selected;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The radius is 4 dp and the gap 12 dp, so at density 2 they are 8 px and 24 px.
        radius = 4 * density;
        gap = 12 * density;
    }

    public void setIndicatorCount(int count) {
        indicatorCount = count;
        requestLayout();
        invalidate();
    }

    public void setPageSelected(int position) {
        selected = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row width is the dot diameters plus one gap between each pair. Example: 3 dots at
        // density 2 give 3*16 + 2*24 = 96 px before padding. The max keeps a count of 0 at width
        // 0.
        int width = (int) (indicatorCount * 2 * radius + Math.max(0, indicatorCount - 1) * gap)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = indicatorCount * 2 * radius + Math.max(0, indicatorCount - 1) * gap;
        // The row is centred in the view's full width, and adding the radius gives the first dot's
        // centre. Padding counts only when measuring, not when drawing.
        float x = (getWidth() - total) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < indicatorCount; i++) {
            // A selected index outside 0..count-1 highlights no dot.
            paint.setColor(i == selected ? SELECTED_COLOR : NORMAL_COLOR);
            canvas.drawCircle(x, y, radius, paint);
            x += 2 * radius + gap;
        }
    }
}
