package com.ralsalia.simplelauncher;

/**
 * Styleable attribute arrays read by the launcher's own views.
 */
public final class StyleIds {
    public static final class InsettableStyleable {
        /** Index 0: layout_ignoreInsets (boolean). */
        public static final int[] InsettableFrameLayout_Layout = {R.attr.layout_ignoreInsets};
    }
}
