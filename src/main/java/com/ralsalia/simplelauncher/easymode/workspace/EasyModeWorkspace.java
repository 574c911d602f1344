/*
 * Easy-mode workspace view that carries out the presenter's page and placeholder requests on the
 * actual cell layouts. It creates its presenter during setup and keeps the easy-mode form from
 * setPresenter. It toggles item edit state through the hosting EasyModeActivity. It adds, counts
 * and strips add-icon placeholders, and forwards edit-mode calls to the presenter.
 */
package com.ralsalia.simplelauncher.easymode.workspace;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.data.AddItemInfo;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.easymode.EasyModeActivity;
import com.ralsalia.simplelauncher.launcher.LauncherPresenter;
import com.ralsalia.simplelauncher.permissions.ItemOperator;
import com.ralsalia.simplelauncher.permissions.PermissionHelper;
import com.ralsalia.simplelauncher.view.AddIcon;
import com.ralsalia.simplelauncher.view.CellLayout;
import com.ralsalia.simplelauncher.view.ShortcutAndWidgetContainer;
import com.ralsalia.simplelauncher.workspace.Workspace;
import com.ralsalia.simplelauncher.workspace.WorkspaceContract;

import java.util.ArrayList;

public class EasyModeWorkspace extends Workspace implements EasyModeWorkspaceContract.EasyModeView {

    private EasyModeWorkspaceContract.EasyModePresenter presenter;

    public EasyModeWorkspace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EasyModeWorkspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPresenter(WorkspaceContract.Presenter presenter) {
        super.setPresenter(presenter);
        this.presenter = (EasyModeWorkspaceContract.EasyModePresenter) presenter;
    }

    public EasyModeWorkspaceContract.EasyModePresenter getPresenter() {
        return presenter;
    }

    @Override
    protected void initPresenter(Context context) {
        new EasyModeWorkPresenter(this, launcher.getModel(), (LauncherPresenter) launcher.getPresenter(), context);
    }

    @Override
    protected void enableSliding() {
        super.enableSliding();
        setSupportSliding(true);
    }

    @Override
    protected void onPageChanged(int page) {
        // The weather and search widget belongs to the home page.
        launcher.findViewById(R.id.weather_qsb_container)
                .setVisibility(page == presenter.getHomeScreenIndex() ? VISIBLE : GONE);
    }

    @Override
    protected void ensureSetup() {
        super.ensureSetup();
        if (!PermissionHelper.hasPhonePermissions(launcher)){
            PermissionHelper.requestPhonePermissions(launcher);
            return;
        }
        presenter.openAllApps();
    }

    @Override
    public void enterEditMode() {
        // The launcher is cast to EasyModeActivity, which supplies the edit-state styling for each
        // visited item view.
        mapOverItems(new ItemOperator() {
            @Override
            public boolean evaluate(ItemInfo item, View view) {
                ((EasyModeActivity)launcher).setIconEditState(view,true);
                return false;
            }
        },false);
    }

    @Override
    public void removeAddIcons() {
        ArrayList<ShortcutAndWidgetContainer> containers = getAllShortcutAndWidgetContainers();
        ArrayList<AddIcon> addIcons = new ArrayList<>();
        for (ShortcutAndWidgetContainer container : containers) {
            addIcons.clear();
            int n = container.getChildCount();
            for (int i = 0; i < n; i++) {
                View child = container.getChildAt(i);
                if(child instanceof AddIcon){
                    addIcons.add((AddIcon)child);
                }else{
                    ((EasyModeActivity)launcher).setIconEditState(child,false);
                }
            }

            for (AddIcon icon : addIcons) {
                CellLayout cellLayout = (CellLayout) container.getParent();
                cellLayout.markCellsAsUnoccupiedForView(icon);
                container.removeView(icon);
            }
        }
    }

    @Override
    public void addAddIcon(AddItemInfo info, CellLayout cellLayout) {
        View view = ((EasyModeActivity) launcher).createAddIcon(info);
        CellLayout.LayoutParams lp = new CellLayout.LayoutParams(info.cellX,info.cellY,info.spanX,info.spanY);
        boolean result = cellLayout.addViewToCellLayout(view, -1, launcher.getViewIdForItem(info), lp, true);
        // A failed add is only logged; the cell stays without a placeholder.
        if(!result){
            Log.e("EasyModeWorkspace","Failed to add AddIcon at ("+info.cellX+", "
                    +info.cellY+") to cellLayout");
        }
    }

    @Override
    public int countAddIcons(CellLayout cellLayout) {
        ShortcutAndWidgetContainer childrenLayout = cellLayout.getShortcutsAndWidgets();
        int n = childrenLayout.getChildCount();
        int count = 0;
        for (int i = 0; i < n; i++){
            View view = childrenLayout.getChildAt(i);
            if(view instanceof AddIcon){
                count++;
            }
        }
        return count;
    }

    public void prepareEditing(){
        presenter.prepareEditing();
    }

    public void removeEmptyScreens(){
        presenter.removeEmptyScreens();
    }

    public void fillItemCells(ItemInfo itemInfo) {
        presenter.fillItemCells(itemInfo);
    }

    /**
     * Keeps placeholders in place, unlike removeEmptyScreens.
     */
    public void compactScreens() {
        presenter.removeEmptyScreensNow();
    }
}
