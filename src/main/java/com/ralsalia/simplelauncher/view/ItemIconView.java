/*
 * Builds a launcher tile from a label TextView that carries the icon as its top compound drawable,
 * plus a delete badge pinned to the top end corner. applyFromItem binds an item and its icon and
 * sizes the icon to the item_icon_size dimension. onMeasure may later shrink that same drawable so
 * the icon and the label's text fit an exact tile height. setEditMode shows or hides the badge,
 * and badge clicks go to the listener given to setOnDeleteClickListener.
 */
package com.ralsalia.simplelauncher.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.data.ItemInfo;

/**
 * A tile: icon over its label, and a delete badge shown in edit mode.
 */
public class ItemIconView extends FrameLayout {

    private final TextView label;
    private final ImageView deleteBadge;
    private final int iconSize;
    /**
     * This is the same drawable handed to the label. onMeasure resizes its bounds in place, so it
     * is kept here to read and change them.
     */
    private Drawable icon;

    public ItemIconView(Context context) {
        super(context);
        iconSize = getResources().getDimensionPixelSize(R.dimen.item_icon_size);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTextColor(getResources().getColor(R.color.item_label_text, null));
        label.setTextSize(18);
        label.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.item_icon_padding));
        label.setIncludeFontPadding(false);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        int badgeSize = getResources().getDimensionPixelSize(R.dimen.delete_icon_size);
        deleteBadge = new ImageView(context);
        deleteBadge.setImageResource(R.drawable.ic_item_delete);
        deleteBadge.setContentDescription(getResources().getString(R.string.delete_item));
        // The badge stays hidden until setEditMode(true).
        deleteBadge.setVisibility(GONE);
        addView(deleteBadge, new LayoutParams(badgeSize, badgeSize, Gravity.TOP | Gravity.END));
        setBackgroundResource(R.drawable.item_tile_bg);
    }

    /** Shows the item's title over the given icon; the item becomes the tag. */
    public void applyFromItem(ItemInfo item, Drawable icon) {
        // The item is stored as the view's tag. Workspace.mapOverItems reads it back with getTag()
        // and casts it to ItemInfo.
        setTag(item);
        this.icon = icon;
        if (icon != null) {
            // Bounds are set before setCompoundDrawables, which draws the drawable at its bounds.
            // A null icon leaves the label with no top drawable, and onMeasure then skips its
            // resizing.
            icon.setBounds(0, 0, iconSize, iconSize);
        }
        label.setCompoundDrawables(null, icon, null, null);
        label.setText(item.title);
        // Falls back to the title when the item gives no content description.
        setContentDescription(item.contentDescription != null ? item.contentDescription : item.title);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The icon shrinks (never past its own size) so that it and the label's lines fit the
        // height the grid gives the tile.
        if (icon != null && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            // The label is measured first at the tile's inner width with unbounded height. Its
            // measured height then includes the icon at its current bounds, the drawable padding
            // and up to two text lines.
            label.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            int room = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
            // Taking the current icon height out of the label height leaves the space the text
            // needs, and the icon gets what remains, capped at iconSize and floored at 0. Example:
            // with room 200, label 150 and a 96 icon, 200-150+96 = 146, which is capped to 96.
            // With room 120, the result is 66.
            int size = Math.max(0, Math.min(iconSize, room - label.getMeasuredHeight() + icon.getBounds().height()));
            // Only a changed size is pushed back to the label.
            if (size != icon.getBounds().height()) {
                icon.setBounds(0, 0, size, size);
                label.setCompoundDrawables(null, icon, null, null);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setEditMode(boolean editing) {
        deleteBadge.setVisibility(editing ? VISIBLE : GONE);
    }


    public void setOnDeleteClickListener(OnClickListener listener) {
        deleteBadge.setOnClickListener(listener);
    }

    public CharSequence getLabel() {
        return label.getText();
    }
}
