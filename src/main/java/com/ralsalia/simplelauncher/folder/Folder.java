package com.ralsalia.simplelauncher.folder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.data.FolderInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.launcher.Launcher;
import com.ralsalia.simplelauncher.view.CellLayout;

/**
 * An open folder: its name and its items in a grid. Item taps go to the launcher activity.
 */
public class Folder extends LinearLayout implements View.OnClickListener, FolderContract.FolderView {

    protected final Launcher activity;
    protected CellLayout content;
    private EditText nameView;
    private FolderContract.FolderPresenter presenter;
    private FolderInfo info;

    public Folder(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = Launcher.fromContext(context);
        createPresenter(context);
    }

    @Override
    public void setPresenter(FolderContract.FolderPresenter presenter) {
        this.presenter = presenter;
    }

    protected void createPresenter(Context context) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = (CellLayout) findViewById(R.id.folder_content);
        nameView = (EditText) findViewById(R.id.folder_name);
    }

    public FolderInfo getInfo() {
        return info;
    }

    /** Shows the folder's items and tells the presenter it is open. */
    public void open(FolderInfo folderInfo) {
        bind(folderInfo);
        presenter.onFolderOpened();
    }

    /** Tells the presenter the folder closes; the caller removes the view. */
    public void close() {
        dismissEditingName();
        presenter.onFolderClosed();
    }

    protected void bind(FolderInfo folderInfo) {
        info = folderInfo;
        if (presenter instanceof BaseFolderPresenter) {
            ((BaseFolderPresenter) presenter).folderInfo = folderInfo;
        }
        nameView.setText(folderInfo.title);
        content.removeAllItems();
        for (ShortcutInfo item : folderInfo.contents) {
            content.addItemView(activity.createItemView(item));
        }
    }

    @Override
    public void onClick(View v) {
        // Item tiles hand their clicks to the launcher activity themselves.
    }

    /** Shows an item that was added to the open folder. */
    public void onItemAdded(ShortcutInfo item) {
        bind(info);
        presenter.onItemAdded(item);
    }

    /** Drops an item that left the open folder. */
    public void onItemRemoved(ShortcutInfo item) {
        bind(info);
        presenter.onItemRemoved(item);
    }

    public boolean isEditingName() {
        return nameView.hasFocus();
    }

    /** Ends name editing and keeps the typed name. */
    public void dismissEditingName() {
        if (!nameView.hasFocus()) return;
        nameView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameView.getWindowToken(), 0);
        String name = nameView.getText().toString();
        if (info != null && !name.equals(String.valueOf(info.title))) {
            info.title = name;
            activity.getPresenter().updateItem(info);
        }
    }

    public View getEditTextRegion() {
        return nameView;
    }
}
