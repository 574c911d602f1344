/*
 * Add and remove contract that DeleteIconController's host extends.
 */
package com.ralsalia.simplelauncher.easymode.widget;

import android.view.View;

public interface ViewContainer {
    void addView(View v);
    void removeView(View v);
}
