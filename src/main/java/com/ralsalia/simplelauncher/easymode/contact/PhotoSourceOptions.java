/*
 * Builds the photo-source choice list in a fixed order, each option pairing its numeric type with
 * a localized label.
 */
package com.ralsalia.simplelauncher.easymode.contact;

import android.content.Context;

import com.ralsalia.simplelauncher.R;

import java.util.ArrayList;

/**
 * The choices of PhotoSourceDialogFragment: 0 take a photo, 1 pick from the gallery, 2 go back
 * to the default photo (only when includeDefault).
 */
public class PhotoSourceOptions {

    public static ArrayList<PhotoSourceOption> getOptions(Context context, boolean includeDefault) {
        ArrayList<PhotoSourceOption> options = new ArrayList<>();
        options.add(new PhotoSourceOption(0, context.getString(R.string.photo_source_take_photo)));
        options.add(new PhotoSourceOption(1, context.getString(R.string.photo_source_gallery)));
        // Without includeDefault the list holds only two entries.
        if (includeDefault) {
            options.add(new PhotoSourceOption(2, context.getString(R.string.photo_source_remove)));
        }
        return options;
    }

    public static class PhotoSourceOption {
        private final int type;
        private final String label;

        PhotoSourceOption(int type, String label) {
            this.type = type;
            this.label = label;
        }

        public int getType() {
            return type;
        }

        /**
         * Returns the label, so a list that shows items by toString displays the localized text
         * while getType keeps the number.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
