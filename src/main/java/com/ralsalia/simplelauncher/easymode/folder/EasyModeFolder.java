/*
 * Easy-mode launcher folder view that adds an edit button and an add tile to the base Folder and
 * leaves decisions to an EasyModeFolderPresenter. It forwards edit-button taps and startEditing
 * and stopEditing calls to the presenter. The presenter answers through the contract methods to
 * swap the edit icon, show or hide the button, and switch the item views in or out of edit state.
 * The host activity must be an EasyModeActivity, because add icons and item edit states are made
 * through it.
 */
package com.ralsalia.simplelauncher.easymode.folder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.data.AddItemInfo;
import com.ralsalia.simplelauncher.data.FolderInfo;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.easymode.EasyModeActivity;
import com.ralsalia.simplelauncher.folder.Folder;
import com.ralsalia.simplelauncher.launcher.LauncherPresenter;
import com.ralsalia.simplelauncher.permissions.ItemOperator;
import com.ralsalia.simplelauncher.permissions.SystemUtils;
import com.ralsalia.simplelauncher.view.CellLayout;

public class EasyModeFolder extends Folder implements EasyModeFolderContract.EasyModeFolderView {
    private Context context;
    private ImageView editButton;
    private EasyModeFolderContract.EasyModeFolderPresenter presenter;

    public EasyModeFolder(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        // A brand check picks one of two background layer-lists.
        if (SystemUtils.isTclBrand()) {
            setBackgroundResource(R.drawable.folder_bg_v2_layer_list);
        } else {
            setBackgroundResource(R.drawable.folder_bg_v2_layer_list_alcatel);
        }
    }

    @Override
    public void setPresenter(com.ralsalia.simplelauncher.folder.FolderContract.FolderPresenter presenter) {
        super.setPresenter(presenter);
        // The cast requires the presenter passed in to be an easy-mode presenter; the edit calls
        // use this typed field.
        this.presenter = (EasyModeFolderContract.EasyModeFolderPresenter) presenter;
    }

    @Override
    protected void createPresenter(Context context) {
        // The new presenter is not stored here; the presenter field is filled only through
        // setPresenter.
        new EasyModeFolderPresenterImpl(this, activity.getModel(), (LauncherPresenter) activity.getPresenter(), context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        editButton = (ImageView) findViewById(R.id.edit_btn);
        editButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == editButton) {
            presenter.onEditClick();
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void bind(FolderInfo info) {
        super.bind(info);
        // The add tile is added after the base bind has run.
        presenter.addAddIcon();
    }

    @Override
    public void addItem(AddItemInfo info) {
        View addIcon = ((EasyModeActivity) activity).createAddIcon(info);
        // The tile's cell position and span come from the AddItemInfo that the presenter built.
        addIcon.setLayoutParams(new CellLayout.LayoutParams(info.cellX, info.cellY, info.spanX, info.spanY));
        content.addItemView(addIcon);
    }

    @Override
    public void enterEditMode() {
        setItemsEditMode(true);
    }

    @Override
    public void exitEditMode() {
        setItemsEditMode(false);
    }

    @Override
    public void updateEditIcon(boolean isEditing) {
        if (isEditing) {
            editButton.setImageDrawable(activity.getDrawable(R.drawable.ic_save_black));
        } else {
            editButton.setImageDrawable(activity.getDrawable(R.drawable.ic_delete_edit_mode));
        }
    }

    @Override
    public void setEditButtonVisibility(boolean isVisible) {
        editButton.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void startEditing() {
        presenter.startEditing();
    }

    public void stopEditing() {
        presenter.stopEditing();
    }

    private void setItemsEditMode(final boolean isEdit) {
        // Applies the edit state to each view that mapOverItems hands to the operator; evaluate
        // returns false every time.
        content.mapOverItems(new ItemOperator() {
            @Override
            public boolean evaluate(ItemInfo tag, View view) {
                ((EasyModeActivity) activity).setIconEditState(view, isEdit);
                return false;
            }
        });
    }
}
