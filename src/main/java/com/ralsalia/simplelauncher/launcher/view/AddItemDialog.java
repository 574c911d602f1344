/*
 * Shows a two-row picker dialog for adding a contact or an app and forwards the choice to the
 * EasyModeActivity presenter. Each row's tag selects an entry of ADD_ACTION_TYPES. onClick passes
 * that type, the item last stored by setItem, and false to addItemByType, then dismisses the
 * dialog. When SystemUtils.isTclBrand() is true, the row images are swapped and the divider is
 * hidden.
 */
package com.ralsalia.simplelauncher.launcher.view;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.easymode.EasyModeActivity;
import com.ralsalia.simplelauncher.permissions.SystemUtils;

public class AddItemDialog implements View.OnClickListener {
    private EasyModeActivity activity;
    /**
     * Tag 0 (the contact row) maps to 1, and tag 1 (the app row) maps to 2.
     */
    private static final int[] ADD_ACTION_TYPES = new int[] {1, 2};
    private AlertDialog dialog;
    private ItemInfo item;

    public AddItemDialog(EasyModeActivity activity) {
        this.activity = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = inflater.inflate(R.layout.add_selection_dialog, null);
        if (SystemUtils.isTclBrand()) {
            ImageView image = dialogView.findViewById(R.id.add_contact_popup);
            image.setImageResource(R.drawable.ic_add_contact_popup1);
            image = dialogView.findViewById(R.id.add_app_popup);
            image.setImageResource(R.drawable.ic_add_app_popup1);
        }
        builder.setView(dialogView);
        // The dialog is created once here and reused by show, dismiss and isShowing.
        dialog = builder.create();
        LinearLayout addContact = dialogView.findViewById(R.id.add_contact);
        LinearLayout addApp = dialogView.findViewById(R.id.add_app);
        if (SystemUtils.isTclBrand()) {
            View divider = dialogView.findViewById(R.id.add_app_divider);
            divider.setVisibility(View.GONE);
        }
        // Tags are indexes into ADD_ACTION_TYPES
        addContact.setTag(0);
        addApp.setTag(1);
        addContact.setOnClickListener(this);
        addApp.setOnClickListener(this);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setItem(ItemInfo item) {
        // If setItem is never called, onClick passes null as the item.
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // Unboxes the Integer tag set in the constructor. For example, tapping the app row gives
        // 1, so ADD_ACTION_TYPES[1], which is 2, reaches addItemByType.
        int type = (Integer)v.getTag();
        activity.getPresenter().addItemByType(ADD_ACTION_TYPES[type], item, false);
        dismiss();
    }
}
