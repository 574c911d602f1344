/*
 * A FrameLayout that remembers the last insets it was given and passes only the changes on to its
 * children. The layout-params overrides make sure every child holds an InsetsLayoutParams, which
 * applyInsetsToChild relies on when it casts. Insettable children receive the new insets directly.
 * Other children have each margin shifted by the difference between the new and old insets, unless
 * their params set ignoreInsets. The hierarchy listener is registered on the view itself, but both
 * of its callbacks are empty.
 */
package com.ralsalia.simplelauncher.launcher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralsalia.simplelauncher.StyleIds;
import com.ralsalia.simplelauncher.view.Insettable;

/**
 * Layout which handles the insets.
 */
public class InsetsFrameLayout extends FrameLayout implements ViewGroup.OnHierarchyChangeListener,
        Insettable {

    @ViewDebug.ExportedProperty(category = "launcher")
    protected Rect insets = new Rect();

    public InsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnHierarchyChangeListener(this);
    }

    public Rect getInsets() {
        return insets;
    }

    @Override
    public InsetsLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new InsetsLayoutParams(getContext(), attrs);
    }

    @Override
    protected InsetsLayoutParams generateDefaultLayoutParams() {
        return new InsetsLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof InsetsLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return toInsetsLayoutParams(p);
    }

    /**
     * Creates an InsetsLayoutParams from the given params.
     */
    protected InsetsLayoutParams toInsetsLayoutParams(ViewGroup.LayoutParams p) {
        return new InsetsLayoutParams(p);
    }

    @Override
    public void onChildViewAdded(View parent, View child) { }

    @Override
    public void onChildViewRemoved(View parent, View child) { }

    public void applyInsetsToChild(View child, Rect newInsets, Rect oldInsets) {
        // The cast happens before the Insettable check, so it depends on the guarantee given by
        // checkLayoutParams.
        InsetsLayoutParams lp = (InsetsLayoutParams) child.getLayoutParams();
        if (child instanceof Insettable) {
            ((Insettable) child).setInsets(newInsets);
        } else if (!lp.ignoreInsets){
            // Example: with an old top of 0, a new top of 24 and a topMargin of 8, the margin
            // becomes 32; a later call with top 0 subtracts 24 and restores 8. Shifting by the
            // delta keeps margins set in XML.
            lp.topMargin += newInsets.top - oldInsets.top;
            lp.leftMargin += newInsets.left - oldInsets.left;
            lp.rightMargin += newInsets.right - oldInsets.right;
            lp.bottomMargin += newInsets.bottom - oldInsets.bottom;
        }
        // Also runs for Insettable children, so every child gets its params set again and a new
        // layout is requested.
        child.setLayoutParams(lp);
    }

    @Override
    public void setInsets(Rect insets) {
        // Equal insets return early, so repeated calls with the same values leave the margins
        // untouched.
        if (insets.equals(this.insets)) {
            return;
        }
        // this.insets still holds the old values here and serves as the old side of each delta,
        // so it must be updated only after the loop.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            applyInsetsToChild(getChildAt(i), insets, this.insets);
        }
        // Copies the values into the existing Rect instead of keeping the caller's Rect.
        this.insets.set(insets);
    }

    public static class InsetsLayoutParams extends FrameLayout.LayoutParams {
        /**
         * Defaults to false; only the XML constructor sets it, from index 0 of the
         * InsettableFrameLayout_Layout styleable.
         */
        boolean ignoreInsets = false;

        public InsetsLayoutParams(int width, int height) {
            super(width, height);
        }

        public InsetsLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            TypedArray a = c.obtainStyledAttributes(attrs, StyleIds.InsettableStyleable.InsettableFrameLayout_Layout);
            this.ignoreInsets = a.getBoolean(0, false);
            a.recycle();
        }

        public InsetsLayoutParams(ViewGroup.LayoutParams lp) {
            super(lp);
        }
    }
}
