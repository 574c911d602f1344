/*
 * Shows the apps the user can uninstall as a list and keeps that list current as packages
 * disappear. onCreate styles the system bars, builds the views and adapter, and creates the
 * presenter, which hands itself back through setPresenter. It then registers a package-removed
 * receiver and starts a background load. The load asks the presenter for the app list off the main
 * thread and gives it to the adapter on the main thread. The receiver drops the rows of each
 * package that is fully removed, and both paths end by switching between the list and the empty
 * message.
 */
package com.ralsalia.simplelauncher.easymode.removeapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.data.AppItem;
import com.ralsalia.simplelauncher.permissions.DarkModeUtils;
import com.ralsalia.simplelauncher.permissions.SystemUtils;

import java.util.List;

public class RemoveAppActivity extends Activity implements View.OnClickListener,
        RemoveAppContract.RemoveAppView {

    private final String TAG = "RemoveAppActivity";

    ListView listView = null;
    ImageButton backButton;
    RemoveAppAdapter adapter;
    TextView titleView;
    TextView emptyView;
    /**
     * Built with the activity so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    private PackageRemovedReceiver receiver = new PackageRemovedReceiver();
    /**
     * Set by the presenter's constructor through setPresenter, and it must be non-null before
     * LoadAppsTask runs, which the order of steps in onCreate ensures.
     */
    private RemoveAppContract.RemoveAppPresenter presenter;
    private LinearLayout contentGap;
    private LoadAppsTask loadTask;

    @Override
    public void setPresenter(RemoveAppContract.RemoveAppPresenter presenter) {
        attachPresenter(presenter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks one of two animation themes by a brand check, before setContentView so the layout
        // is inflated with it.
        setTheme(SystemUtils.isTclBrand() ? R.style.AnimationTheme : R.style.AlcatelAnimationTheme);
        Log.d(TAG, "onCreate: ");
        // Window features must be requested before setContentView, or the call throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int uiOption = getWindow().getDecorView().getSystemUiVisibility();
        // In light mode the light-bar flags make the system bar icons draw dark so they stay
        // visible on the white bar colours.
        if(!DarkModeUtils.isDarkMode(this)){
            uiOption |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            uiOption |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white_status_bar_color));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.white_navigation_bar_color));
        }else {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black_status_bar_color));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black_navigation_bar_color));
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOption);
        // The bar colours set above only show once status translucency is cleared and the window
        // draws the bar backgrounds itself.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        setContentView(R.layout.remove_app_list);
        // The presenter registers itself with this view through setPresenter
        new RemoveAppPresenterImpl(this, this);
        emptyView = (TextView) this.findViewById(R.id.tv_empty);
        titleView = (TextView) findViewById(R.id.tvTitleView);
        backButton = (ImageButton) findViewById(R.id.ivBackView);
        listView = (ListView) findViewById(R.id.lvFavouritelistview);
        contentGap = (LinearLayout) findViewById(R.id.content_gap);
        adapter = new RemoveAppAdapter(this);
        listView.setDivider(getResources().getDrawable(R.drawable.list_divider_custom_68));
        listView.setAdapter(adapter);
        backButton.setOnClickListener(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // nothing.
        filter.addDataScheme("package");
        this.registerReceiver(receiver, filter);
        // Started last, after the presenter and adapter exist, because the task reads the
        // presenter on a worker thread and fills the adapter when done.
        loadTask = new LoadAppsTask();
        loadTask.execute(new Void[0]);
    }

    /**
     * Shows the empty message in place of the list when there is nothing to show. The content gap
     * is hidden in both cases, and the top icon on the message is added only on one brand.
     */
    public void showEmptyState(boolean isEmpty) {

        if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            contentGap.setVisibility(View.GONE);

            if (SystemUtils.isTclBrand()) {
                Drawable topIcon = getResources().getDrawable(R.drawable.ic_pic_no_apps);
                emptyView.setCompoundDrawablesWithIntrinsicBounds(null, topIcon, null, null);
            }
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            contentGap.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBackView:
                Log.d(TAG, "onClick: ivBackView");
                this.onBackPressed();
                break;
            default:
                Log.d(TAG, "onClick: unknown:" + view.getId());
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // Pairs with registerReceiver in onCreate, and cancel(true) interrupts a load still
        // running so its onPostExecute is not called.
        unregisterReceiver(receiver);
        loadTask.cancel(true);
    }

    public void attachPresenter(RemoveAppContract.RemoveAppPresenter presenter) {
        this.presenter = presenter;
    }

    private class PackageRemovedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: " + action);
            // An update removes and re-adds the package (EXTRA_REPLACING); its row stays.
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                String pkg = intent.getDataString();
                if (pkg != null) {
                    // For example package:a.b.c becomes a.b.c, the form the adapter compares
                    // package names with.
                    pkg = pkg.replace("package:", "");
                }
                Log.d(TAG, "onReceive: package:" + pkg);
                // Drops every row of that package, then reads the count again so the empty message
                // appears once the last row goes.
                adapter.removeItemsByPackage(pkg);
                showEmptyState(adapter.isEmpty());
            }
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so the package
     * queries stay off the UI thread and the adapter is only touched on it.
     */
    private class LoadAppsTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because onCreate passes a Void array to execute.
            return loadApps((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showApps((List) result);
        }

        protected List<AppItem> loadApps(Void... params) {
            // Blocking package manager work that returns the removable apps sorted by name.
            List<AppItem> appList = presenter.getAppList();
            Log.d(TAG, "onPostExecute: appList.size:" + appList.size());
            return appList;
        }

        protected void showApps(List<AppItem> list) {
            adapter.setItems(list);
            showEmptyState(adapter.isEmpty());
        }

    }

}
