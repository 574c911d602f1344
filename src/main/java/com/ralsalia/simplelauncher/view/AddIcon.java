package com.ralsalia.simplelauncher.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.data.AddItemInfo;

/**
 * The "+" placeholder in a free cell (edit mode) or at the end of a folder.
 */
public class AddIcon extends TextView {

    public AddIcon(Context context, AddItemInfo info) {
        super(context);
        setTag(info);
        setText("+");
        setGravity(Gravity.CENTER);
        setTextSize(40);
        setTextColor(getResources().getColor(R.color.add_icon_text, null));
        setBackgroundResource(R.drawable.add_icon_bg);
        setContentDescription(getResources().getString(R.string.add_item));
    }
}
