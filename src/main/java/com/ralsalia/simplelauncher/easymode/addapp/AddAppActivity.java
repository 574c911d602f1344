/*
 * Shows a searchable list of app items in a window styled for light or dark mode, with a title bar
 * that swaps places with a search bar. onCreate applies the theme and window setup before
 * setContentView, creates the presenter, then finds views, wires listeners and starts
 * LoadAppsTask. That task asks the presenter for items on a background thread and fills the
 * adapter on the UI thread. Text typed in the search box filters the adapter. Back first closes an
 * open search and otherwise finishes with RESULT_CANCELED. A saved process id makes an instance
 * restored in a different process finish itself.
 */
package com.ralsalia.simplelauncher.easymode.addapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.data.AppItem;
import com.ralsalia.simplelauncher.permissions.DarkModeUtils;
import com.ralsalia.simplelauncher.permissions.SystemUtils;

import java.util.List;

public class AddAppActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AddAppContract.AddAppView {

    private final String tag = "AddAppActivity";
    View searchBar;
    LinearLayout titleBar;
    LinearLayout searchClearButton;
    LinearLayout contentGap;
    TextView emptyView;
    TextView titleView;
    EditText searchBox;
    ImageButton backButton;
    ImageButton searchButton;
    ImageButton searchBackButton;

    ListView listView = null;
    InputMethodManager inputMethodManager;
    AddAppListAdapter adapter;
    /**
     * Set only through setPresenter or bindPresenter; LoadAppsTask dereferences it on a background
     * thread, so it must be set before setupList starts the task.
     */
    private AddAppContract.AddAppPresenter presenter;

    /**
     * Called by the presenter's constructor.
     */
    @Override
    public void setPresenter(AddAppContract.AddAppPresenter presenter) {
        bindPresenter(presenter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(tag, "onCreate: ");
        super.onCreate(savedInstanceState);

        // The theme must be applied before setContentView, because views inflated earlier would
        // not pick it up.
        setTheme(SystemUtils.isTclBrand() ? R.style.AnimationThemeWithWallpaper
                : R.style.AlcatelThemeWithWallpaper);
        // setupWindow calls requestWindowFeature, which Android rejects once content has been set,
        // so this has to run before setContentView.
        this.setupWindow();

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        this.setContentView(R.layout.app_list);

        // Must come before setupList, since the load task started there reads presenter.
        new AddAppPresenter(this,this);
        this.findViews();
        this.bindListeners();
        this.setupList();
    }

    private void setupWindow() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // The flags are read first and ORed into, so other visibility flags survive; only the
        // light-mode branch adds the light status and navigation bar flags, and the dark branch
        // leaves the existing flags untouched.
        int vis_Flag = getWindow().getDecorView().getSystemUiVisibility();
        if (!DarkModeUtils.isDarkMode(this)){
            vis_Flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            vis_Flag |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white_status_bar_color));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.white_navigation_bar_color));
        } else {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black_navigation_bar_color));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black_navigation_bar_color));
        }
        getWindow().getDecorView().setSystemUiVisibility(vis_Flag);
    }


    private void findViews(){
        contentGap = (LinearLayout) findViewById(R.id.content_gap);
        titleView = (TextView) findViewById(R.id.tvTitleView);
        searchButton = (ImageButton) findViewById(R.id.ivSearchView);
        if (SystemUtils.isTclBrand()){
            searchButton.setImageResource(R.drawable.ic_search1);
        }
        searchClearButton = (LinearLayout) findViewById(R.id.search_clear_button);
        searchBox = (EditText) findViewById(R.id.etSearchbox);
        // The span covers the whole hint string and gives it a fixed size from resources,
        // independent of the size of typed text.
        SpannableString ss = new SpannableString(this.getResources().getString(R.string.search_apps));
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.search_bar_hint_size), true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        searchBox.setHint(new SpannableString(ss));

        searchBackButton = (ImageButton) findViewById(R.id.search_back_button);
        backButton = (ImageButton) findViewById(R.id.ivBackView);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        emptyView.setText(getString(R.string.no_app));
        titleBar = (LinearLayout) findViewById(R.id.layoutTitleBar);
        searchBar = findViewById(R.id.layoutSearchBar);

        // The screen starts with the title bar showing and the search bar hidden.
        setSearchVisible(false);
    }

    private void bindListeners() {
        searchBackButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchClearButton.setOnClickListener(this);
        searchBox.addTextChangedListener(searchWatcher);
    }

    private void setupList() {
        listView = (ListView) findViewById(R.id.lvFavouritelistview);
        listView.setOnItemClickListener(this);

        // On ACTION_DOWN the keyboard is hidden; returning false leaves scrolling and item clicks
        // to the list.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(tag, "mListView onTouch: ");
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    AddAppActivity.this.hideSoftInput();
                }
                return false;
            }
        });
        // The adapter starts empty; LoadAppsTask fills it once loading completes.
        this.adapter = new AddAppListAdapter(this, true);
        this.listView.setAdapter(this.adapter);
        this.listView.setDivider(this.getResources().getDrawable(R.drawable.list_divider_custom_68));
        new LoadAppsTask().execute();

    }

    /**
     * Called after loading with adapter.isEmpty(). contentGap is hidden only in the non-empty
     * branch; the empty branch leaves it as it is.
     */
    public void setEmptyVisible(boolean isEmpty) {
        if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            if (SystemUtils.isTclBrand()){
                Drawable top = this.getResources().getDrawable(R.drawable.ic_pic_no_apps);
                emptyView.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            }
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            contentGap.setVisibility(View.GONE);
        }
    }

    /**
     * The two bars are kept mutually exclusive, and onBackPressed reads this pair of states to
     * decide whether search is open.
     */
    private void setSearchVisible(boolean visible){
        if (visible){
            titleBar.setVisibility(View.GONE);
            searchBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBackView: {
                Log.d(tag, "onClick: ivBackView");
                this.onBackPressed();
                break;
            }
            case R.id.search_back_button:{
                Log.d(tag, "onClick: search_back_button");
                // The search bar is visible here, so onBackPressed closes search instead of
                // finishing; the keyboard is then hidden if it is serving the search box.
                this.onBackPressed();
                if (inputMethodManager != null && this.inputMethodManager.isActive(searchBox)){
                    inputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(),0);
                }
                break;
            }
            case R.id.ivSearchView:
            case R.id.tvTitleView:{
                Log.d(tag, "onClick: ivSearchView");
                // Both the title text and the search icon open search, focus the box and ask for
                // the keyboard.
                setSearchVisible(true);
                searchBox.setFocusable(true);
                searchBox.requestFocus();
                if (inputMethodManager!= null){
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            }
            case R.id.search_clear_button:{
                Log.d(tag, "onClick: search_clear_button");
                // Clearing the text fires searchWatcher, which refilters with empty text.
                searchBox.setText(null);
                break;
            }
            default:{
                Log.d(tag, "onClick: unknown:"+v.getId());
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

        Log.d(tag, "onClick: position:"+position+", id:"+rowId);
    }

    @Override
    public void onBackPressed() {
        // Search counts as open only when the search bar is visible and the title bar gone.
        // Clearing the text also refilters through searchWatcher before the bars swap back.
        // Otherwise the activity finishes with RESULT_CANCELED and an empty intent.
        if (searchBar.getVisibility() == View.VISIBLE && View.GONE == titleBar.getVisibility()){
            searchBox.setText(null);
            if (adapter!= null){
                adapter.notifyDataSetInvalidated();
            }
            searchBar.setVisibility(View.GONE);
            titleBar.setVisibility(View.VISIBLE);
        }else{
            this.setResult(RESULT_CANCELED, new Intent());
            this.finish();
        }
    }

    public void hideSoftInput() {
        if (searchBox != null) {
            Log.d(tag, "hideSoftInput: ");
            if (inputMethodManager != null && inputMethodManager.isActive(searchBox)) {
                inputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            }
        }
    }

    public void bindPresenter(AddAppContract.AddAppPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected void onDestroy() {
        Log.d(tag, "onDestroy: ");
        super.onDestroy();
        hideSoftInput();
        // adapter is created in onCreate, so it exists here; its items are released when the
        // screen goes away.
        adapter.clearItems();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The process id is saved so a restore can tell whether the process was recreated in
        // between.
        outState.putInt("last_Pid", android.os.Process.myPid());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final int lastPid = savedInstanceState.getInt("last_Pid");
        Log.d(tag, "onRestoreInstanceState: lastThreadId:" + lastPid + ", new :" + android.os.Process.myPid());
        // A different id means a new process. For example, saved 1234 and current 5678 finishes
        // the activity instead of rebuilding it from the saved state.
        if (lastPid != android.os.Process.myPid()){
            this.finish();
        }
    }

    /**
     * doInBackground runs off the UI thread and only calls the presenter; onPostExecute runs on
     * the UI thread, where views may be touched.
     */
    private class LoadAppsTask extends AsyncTask<Void, Integer, List<AppItem>> {

        @Override
        protected List<AppItem> doInBackground(Void... params) {
            List<AppItem> appList = AddAppActivity.this.presenter.loadAppItems(true);
            Log.d(tag, "doInBackground: appList.size:" + appList.size());
            return appList;
        }

        @Override
        protected void onPostExecute(List<AppItem> appList) {
            showApps(appList);
        }

        protected void showApps(List<AppItem> apps) {
            // The task can outlive the activity; once it is finishing or destroyed, its views are
            // left alone.
            if (AddAppActivity.this.isFinishing() || AddAppActivity.this.isDestroyed()) {
                return;
            }
            adapter.updateItems(apps);
            searchBox.setEnabled(true);
            // The empty view is decided from the adapter after the update, not from the raw list.
            setEmptyVisible(adapter.isEmpty());
        }
    }

    /**
     * Each change passes the whole current text to the adapter's Filter, whose filtering runs
     * asynchronously and publishes results later.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (null != adapter) {
                adapter.getFilter().filter(s);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
