package com.ralsalia.simplelauncher.view;

import android.graphics.Rect;

/**
 * A view that takes the system window insets itself.
 */
public interface Insettable {
    void setInsets(Rect insets);
}
