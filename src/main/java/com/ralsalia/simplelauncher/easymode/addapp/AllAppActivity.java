/*
 * Full-screen activity that shows app items in a grid, with a search box and a pull-down gesture
 * to close. onCreate hides the launcher's view, builds the views and creates the presenter. It
 * then starts a background task that fetches items through the presenter and hands them to the
 * adapter on the main thread. Typing filters the adapter, and the move layout calls back to finish
 * the activity with a custom transition once a pull completes. EventBus delivers navigation bar
 * changes that resize the bottom spacer.
 */
package com.ralsalia.simplelauncher.easymode.addapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.SimpleLauncherApplication;
import com.ralsalia.simplelauncher.data.AppItem;
import com.ralsalia.simplelauncher.permissions.AppPreferences;
import com.ralsalia.simplelauncher.permissions.DarkModeUtils;
import com.ralsalia.simplelauncher.permissions.StatusBarUtils;
import com.ralsalia.simplelauncher.permissions.SystemUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AllAppActivity extends Activity implements View.OnClickListener, 
        AddAppMoveFrameLayout.AddAppCallback, MoreAppGridView.GridMeasureCallback, AddAppContract.AddAppView {

    private static final String LOG_TAG = "AllAppActivity";
    /**
     * Ensures the column width is handed to the adapter only once, on the first measure pass with
     * a positive width.
     */
    private boolean columnsMeasured = false;
    public static float MIN_ALPHA = 0.5f;
    /**
     * Upper bound for the dark-mode backdrop; 0.8 of 255 is the 204 cap in updateBackgroundAlpha.
     */
    public static float MAX_ALPHA = 0.8f;

    LinearLayout moveLayout;
    private View bottomBar;
    ImageButton backButton;
    LinearLayout searchClearButton;
    private ConstraintLayout.LayoutParams bottomBarParams;
    ImageButton searchButton;
    ImageButton deleteAllButton;
    MoreAppGridView gridView = null;
    TextView emptyView;
    AddAppMoveFrameLayout moveFrameLayout;
    FrameLayout rootLayout;
    private Drawable backgroundDrawable;
    /**
     * Backdrop alpha in 0–255 units.
     */
    private int currentAlpha = 0;
    AddAppListAdapter adapter;
    EditText searchBox;
    InputMethodManager inputMethodManager;
    private View launcherView;
    private AddAppContract.AddAppPresenter presenter;

    /**
     * Each text change re-runs the adapter's filter; clearing the box with setText(null) also
     * triggers a filter run, with empty text.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (adapter != null) {
                adapter.getFilter().filter(s);
            }
        }

    };

    /**
     * Runs presenter.loadAppItems(false) off the main thread and applies the result on the main
     * thread in onPostExecute.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, List<AppItem>> {

        @Override
        protected List<AppItem> doInBackground(Void... params) {
            return loadAppItems(params);
        }

        @Override
        protected void onPostExecute(List<AppItem> apps) {
            showAppList(apps);
        }

        protected List<AppItem> loadAppItems(Void... params) {
            List<AppItem> appList = presenter.loadAppItems(false);
            Log.d(LOG_TAG, "doInBackground: appList.size:" +appList.size());
            return appList;
        }

        protected void showAppList(List<AppItem> apps) {
            // The activity may have finished while loading; its views are then left alone.
            if(isFinishing()||isDestroyed()){
                return;
            }
            adapter.updateItems(apps);
            // Search is enabled after the load whatever onMeasured set earlier.
            searchBox.setEnabled(true);
            // An empty result swaps the grid for the no-app message.
            setEmptyState(adapter.isEmpty());
        }
    }

    @Override
    public void setPresenter(AddAppContract.AddAppPresenter presenter) {
        setAppPresenter(presenter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SimpleLauncherApplication app = SimpleLauncherApplication.getInstance();
        // Without a launcher view the activity finishes, but the setup below still runs with
        // launcherView null, which the move layout checks before use.
        if(app.getLauncher()==null||app.getLauncher().getLauncherView()==null){
            finish();
        } else {
            launcherView = app.getLauncher().getLauncherView();
            // Hidden while this screen covers it; the pull gesture shows it again once the list is
            // dragged down.
            launcherView.setVisibility(View.GONE);
        }
        int resId = R.style.AlcatelThemeWithWallpaper;
        if(SystemUtils.isTclBrand()){
            resId = R.style.AnimationThemeWithWallpaper;
        }
        // The theme must be applied before setContentView inflates the layout.
        setTheme(resId);
        setupWindow();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(R.layout.app_grid);

        // LoadAppsTask uses presenter without a null check, so it must be set through setPresenter
        // before initGridAndLoad starts the task.
        new AllAppPresenter(this,this);
        initViews();
        bindListeners();
        initGridAndLoad();


        // The check avoids registering twice; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void setupWindow() {
        // requestWindowFeature has to precede setContentView, which is why onCreate calls this
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Converts a 0–1 fraction to a 0–255 alpha capped at 204, so 0.8 gives 204 and 0.9 also gives
     * 204. It needs backgroundDrawable, which only the dark-mode branch of initViews creates.
     */
    public void updateBackgroundAlpha(float offsetAlpha) {
        if (currentAlpha != offsetAlpha) {
            currentAlpha = (int)(offsetAlpha * 255);
            if (currentAlpha > 204.0f) {
                currentAlpha = (int) (MAX_ALPHA * 255);
            }
            backgroundDrawable.setAlpha(currentAlpha);
        }
    }

    private void initViews() {
        moveLayout = findViewById(R.id.add_app_move_view);
        searchButton = findViewById(R.id.ivSearchView);
        searchClearButton = findViewById(R.id.search_clear_button);
        gridView = findViewById(R.id.gvAppList);


        rootLayout = findViewById(R.id.add_app_root);
        // Lets content draw behind the status and navigation bars; the move layout's top padding
        // and the bottom bar keep items clear of them.
        rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        if (DarkModeUtils.isDarkMode(this)) {
            backgroundDrawable = new ColorDrawable(Color.BLACK);
            updateBackgroundAlpha(MAX_ALPHA);
            rootLayout.setBackground(backgroundDrawable);
        }

        moveFrameLayout = findViewById(R.id.add_app_move_layout);
        moveFrameLayout.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0);
        moveFrameLayout.setLauncherView(launcherView);
        // Shows the system wallpaper behind the window content.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER, WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);

        bottomBar = findViewById(R.id.bottom_bar);
        bottomBarParams = (ConstraintLayout.LayoutParams) bottomBar.getLayoutParams();
        // The bottom bar height is set before the first layout and again on each navigation-bar
        // event.
        updateBottomBar();

        searchBox = findViewById(R.id.etSearchbox);
        SpannableString s = new SpannableString(getResources().getString(R.string.search_apps));
        // The true flag reads the size as dip, so the hint keeps its own size regardless of the
        // input text size.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.search_bar_hint_size), true);
        s.setSpan(ass, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        searchBox.setHint(new SpannableString(s));

        emptyView = (TextView) findViewById(R.id.tv_empty);
        emptyView.setText(getString(R.string.no_app));

        backButton = (ImageButton) findViewById(R.id.ivBackView);
        deleteAllButton = (ImageButton) findViewById(R.id.delete_all);
        if(SystemUtils.isTclBrand()){
            backButton.setImageResource(R.drawable.ic_back_all1);
            searchButton.setImageResource(R.drawable.ic_search_all_1);
            deleteAllButton.setImageResource(R.drawable.ic_delete_all1);
        }
        // Starts outside search mode: search button shown, back and clear buttons hidden, cursor
        // off.
        setSearchMode(false);
    }

    private void bindListeners(){
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchClearButton.setOnClickListener(this);
        searchBox.addTextChangedListener(searchWatcher);
        moveFrameLayout.setCallback(this);
        moveFrameLayout.setMoreAppGridView(gridView);
        moveFrameLayout.setMoveView(moveLayout);

        // Touch listeners return false so the tap still reaches the view's normal handling after
        // the keyboard is dismissed.
        emptyView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideSoftKeyboard();
                }
                return false;
            }
        });
        searchBox.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Touching the box enters search mode; the event is not consumed, so the box
                    // still takes focus as usual.
                    setSearchMode(true);
                }
                return false;
            }
        });

    }


    private void initGridAndLoad() {
        // onMeasured reads adapter, which exists by the time layout runs after onCreate.
        gridView.setCallback(this);
        gridView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(LOG_TAG, "mGridView onTouch: ");
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideSoftKeyboard();
                }
                return false;
            }
        });

        // Created before the task starts, because onPostExecute writes into it.
        adapter = new AddAppListAdapter(this, false);
        gridView.setAdapter(adapter);

        new LoadAppsTask().execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // lastRawY is -1 unless a drag move has been seen since the last release. This settles a
        // pull cut off by the activity stopping, using the same exit thresholds as ACTION_UP.
        if(moveFrameLayout!=null)
        if(moveFrameLayout.lastRawY !=-1) {
            float finalRawY = moveFrameLayout.lastRawY;
            float touchDownY = moveFrameLayout.touchDownY;
            if (finalRawY - touchDownY > moveFrameLayout.screenHeight / 2 || moveFrameLayout.computeYVelocity() > 1500) {
                moveFrameLayout.setViewMoveExit(moveFrameLayout.lastRawY);
            } else if (moveFrameLayout.isDragging) {
                moveFrameLayout.setViewBack(moveFrameLayout.lastRawY);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy: ");
        hideSoftKeyboard();
        adapter.clearItems();
        // Matches the registration in onCreate.
        EventBus.getDefault().unregister(this);
        SimpleLauncherApplication app = SimpleLauncherApplication.getInstance();
        // Drops the launcher references held here and in the move layout, and clears the
        // application's launcher.
        if(app.getLauncher() != null) {
            moveFrameLayout.setLauncherView(null);
            launcherView = null;
            app.setLauncher(null);
        }
        // A failure here is only logged so destruction continues.
        try{
            getWindow().closeAllPanels();
        } catch(Exception e){
            Log.w(LOG_TAG, "fail to close all panels");
        }
        super.onDestroy();
    }

    /**
     * Delivered on the main thread, so views can be changed directly.
     */
    @Subscribe(threadMode=ThreadMode.MAIN)
    public void onNavigationBarChanged(NavigationBarChangedEvent event) {
        if (event != null) {
            updateBottomBar();
        }
    }

    private void updateBottomBar() {
        if (bottomBar != null && bottomBarParams != null) {
            int navigationBarSize =
                    AppPreferences.getNavigationBarBottomSize(
                            getApplicationContext());
            // A zero preference hides the spacer; any other value gives it the navigation bar's
            // height.
            if (navigationBarSize != 0) {
                bottomBar.setVisibility(View.VISIBLE);
                bottomBarParams.height = StatusBarUtils.getNavigationBarHeight(this
                );
            } else {
                bottomBar.setVisibility(View.GONE);
            }
            // Reapplying the params requests a new layout with the height.
            bottomBar.setLayoutParams(bottomBarParams);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The process id lets onRestoreInstanceState tell whether the process was recreated.
        outState.putInt("last_Pid", android.os.Process.myPid())  ;
    }

    // Finish when restored into a different process than the one that saved the state.
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int lastPid = savedInstanceState.getInt("last_Pid");
        Log.d(LOG_TAG, "onRestoreInstanceState: lastThreadId:"+lastPid+", new :"+android.os.Process.myPid());
        if(lastPid != android.os.Process.myPid()){
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The back button is visible only in search mode, so back first leaves search and clears
        // the query, and only otherwise closes the activity.
        if (backButton.getVisibility() == View.VISIBLE) {
            setSearchMode(false);
            searchBox.setText(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBackView:
                Log.d(LOG_TAG, "onClick: ivBackView");
                setSearchMode(false);
                searchBox.setText(null);
                break;
            case R.id.ivSearchView:
            case R.id.tvTitleView:
                Log.d(LOG_TAG, "onClick: ivSearchView");
                setSearchMode(true);
                // Focus plus an implicit soft-input toggle opens the keyboard on the search box.
                searchBox.setFocusable(true);
                searchBox.requestFocus();
                if(inputMethodManager != null){
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            case R.id.search_back_button:
                Log.d(LOG_TAG, "onClick: search_back_button");
                onBackPressed();
                if(inputMethodManager != null && inputMethodManager.isActive(searchBox)) {
                    inputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                }
                break;
            case R.id.search_clear_button:
                Log.d(LOG_TAG, "onClick: search_clear_button");
                // Empty text re-runs the filter through searchWatcher.
                searchBox.setText(null);
                break;
            default:
                Log.d(LOG_TAG, "onClick: unknown:"+ v.getId());
        }
    }

    public void setAppPresenter(AddAppContract.AddAppPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onMeasured() {
        // Called after every measure pass; the flag limits the work to the first pass with a real
        // column width.
        if(!columnsMeasured && gridView.getColumnWidth()>0){
            Log.d(LOG_TAG, "measured: update mGridView");
            columnsMeasured=true;
            // Disabled only until the load task has filled the list; a load that finished first
            // keeps it enabled.
            searchBox.setEnabled(!adapter.isEmpty());
            // Items are sized to the grid's computed column width.
            adapter.setItemWidth(gridView.getColumnWidth());

        }
    }

    @Override
    public void onExit() {
        Log.d(LOG_TAG, "onExit: ");
        finish();
        Log.d("AddAppMoveFrameLayout", "onExit: ");
        // Called right after finish so the custom transition replaces the default one.
        AllAppActivity.this.overridePendingTransition(R.anim.add_activity_in, R.anim.add_activity_out);

    }

    @Override
    public boolean isListEmpty() {
        // An empty adapter lets the move layout start a pull from any touch.
        return adapter.isEmpty();
    }

    public void hideSoftKeyboard() {
        if (searchBox != null) {
            Log.d(LOG_TAG, "hideSoftInput: ");
            // Only hides the keyboard when the input method is active on the search box.
            if(inputMethodManager != null && inputMethodManager.isActive(searchBox)) {
                inputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            }
        }
    }

    private void setSearchMode(boolean on) {
        if(on){
            backButton.setVisibility(View.VISIBLE);
            searchClearButton.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.GONE);
            searchBox.setCursorVisible(true);
        } else {
            backButton.setVisibility(View.GONE);
            searchClearButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
            searchBox.setCursorVisible(false);
            hideSoftKeyboard();
        }
    }

    /**
     * Shows the no-app text in place of the grid when show is true, and the grid otherwise.
     */
    public void setEmptyState(boolean show){
        if(show){
            emptyView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }else {
            emptyView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }
    }
}
