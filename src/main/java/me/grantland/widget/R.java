package me.grantland.widget;

public final class R {

    public static final class styleable {
        /**
         * Entry order matters because the offset constants below index into this array; reordering
         * entries means updating all three offsets.
         */
        public static final int[] AutofitTextView = new int[] {2130903143, 2130903154, 2130903162};

        /**
         * Offset of the minTextSize attribute's value in the {@link #AutofitTextView} array.
         */
        public static final int AutofitTextView_minTextSize = 0;
        /**
         * Offset of the precision attribute's value in the {@link #AutofitTextView} array.
         */
        public static final int AutofitTextView_precision = 1;
        /**
         * Offset of the sizeToFit attribute's value in the {@link #AutofitTextView} array.
         */
        public static final int AutofitTextView_sizeToFit = 2;
    }
}
