package com.ralsalia.simplelauncher.data;

import android.content.Context;

import com.ralsalia.simplelauncher.R;

/**
 * The "+" placeholder of a free cell (flag 0), of a folder (flag 1) or of a new screen (flag 2).
 */
public class AddItemInfo extends ItemInfo {
    public final int addFlag;

    public AddItemInfo(Context context, int addFlag) {
        this.addFlag = addFlag;
        title = context.getString(R.string.add_item);
        contentDescription = title;
    }
}
