/*
 * Shows a three-page first-run guide in a ViewPager, with a page indicator and skip and next
 * buttons on a bottom bar. Each page's image, title and text come from three parallel resource
 * arrays indexed by page position. Selecting a page updates the indicator and, on the last page,
 * turns the next button into an enter button that shares the skip handler. That handler records
 * the first launch as done, opens easy mode and finishes. Back steps to the previous page and can
 * be blocked on the first page by an intent extra.
 */
package com.ralsalia.simplelauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.simplelauncher.easymode.EasyModeActivity;
import com.ralsalia.simplelauncher.permissions.LaunchNavigator;
import com.ralsalia.simplelauncher.permissions.StatsLogger;
import com.ralsalia.simplelauncher.permissions.StatusBarUtils;
import com.ralsalia.simplelauncher.permissions.SystemUtils;
import com.ralsalia.simplelauncher.view.ViewPagerIndicator;

public class WelcomeActivity extends Activity {

    /**
     * The three arrays must have equal length: PAGE_COUNT is taken from GUIDE_IMAGES, and
     * instantiateItem indexes all three with the same position.
     */
    private static final int[] GUIDE_IMAGES = {
            R.drawable.guide_image1,
            R.drawable.guide_image2,
            R.drawable.guide_image3
    };
    private static final int[] GUIDE_TITLES = {
            R.string.guide_title_1,
            R.string.guide_title_2,
            R.string.guide_title_3
    };
    private static final int[] GUIDE_CONTENTS = {
            R.string.guide_content_1,
            R.string.guide_content_2,
            R.string.guide_content_3
    };

    private static final int PAGE_COUNT = GUIDE_IMAGES.length;
    private ViewPager viewPager;
    private ViewPagerIndicator indicator;
    private TextView skipButton;
    private TextView nextButton;
    private int bottomBarHeight;
    private Resources resources;
    private OnClickListener skipClickListener;
    private OnClickListener nextClickListener;
    /**
     * Set from the cancel_back_press extra; when true, back on the first page is swallowed, so the
     * guide cannot be left that way.
     */
    private boolean cancelBackPress = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int themeId = SystemUtils.isTclBrand()
                ? R.style.AnimationTheme : R.style.AlcatelAnimationTheme;
        setTheme(themeId);

        Intent intent = getIntent();
        if (intent != null) {
            cancelBackPress = intent.getBooleanExtra("cancel_back_press", false);
        }

        Window window = getWindow();
        // Content is laid out under the status bar, which is made transparent; the navigation bar
        // stays black.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.BLACK);

        resources = getResources();

        setContentView(R.layout.activity_welcome);
        initViews();
        // Must follow initViews, because it writes the indicator's layout params.
        applyBottomBarHeight();
        // This listener uses skipClickListener and nextClickListener, which are assigned below;
        // that works because it reads them only when a page is selected, after onCreate has set
        // both.
        viewPager.addOnPageChangeListener(new OnPageChangeListener() {
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageSelected(int position) {
                indicator.setPageSelected(position);
                // On the last page (index 2 of 3) the button shows the enter text and finishes the
                // guide through the skip handler; swiping back restores next.
                if (position == PAGE_COUNT - 1) {
                    nextButton.setText(resources.getString(R.string.btn_enter));
                    nextButton.setOnClickListener(skipClickListener);
                } else {
                    nextButton.setText(resources.getString(R.string.btn_next));
                    nextButton.setOnClickListener(nextClickListener);
                }

                // Only positions 1 and 2 log an event; returning to position 0 logs nothing.
                switch (position) {
                    case 1:
                        StatsLogger.logEvent("sl_next_guide_page1");
                        break;
                    case 2:
                        StatsLogger.logEvent("sl_next_guide_page2");
                        break;
                    default:
                        break;
                }
            }
        });

        skipClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logged event depends on where the guide was left: a skip from position 0 or
                // 1, or an enter from position 2, which comes through the next button.
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        StatsLogger.logEvent("sl_skip_guide_page1");
                        break;
                    case 1:
                        StatsLogger.logEvent("sl_skip_guide_page2");
                        break;
                    case 2:
                        StatsLogger.logEvent("sl_enter_guide_page3");
                        break;
                    default:
                        break;
                }
                LaunchNavigator.markFirstLaunchDone(WelcomeActivity.this);
                LaunchNavigator.launchEasyMode(WelcomeActivity.this, EasyModeActivity.class);
                WelcomeActivity.this.finish();
            }
        };
        skipButton.setOnClickListener(skipClickListener);
        nextClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = viewPager.getCurrentItem();
                // No upper-bound check is needed, because on the last page this button carries the
                // skip handler instead.
                viewPager.setCurrentItem(current + 1);
            }
        };
        nextButton.setOnClickListener(nextClickListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int current = viewPager.getCurrentItem();
            // Back moves one page left when not on the first page. On the first page it is
            // consumed only when cancelBackPress is set; otherwise it goes to the default
            // handling.
            if (current > 0) {
                viewPager.setCurrentItem(current - 1);
                return true;
            } else if (cancelBackPress) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // With three pages, a limit of 2 keeps every page inside the retained range wherever the
        // user is, so pages are not rebuilt while paging.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new GuidePagerAdapter());
        indicator = (ViewPagerIndicator) findViewById(R.id.indicator);
        indicator.setIndicatorCount(PAGE_COUNT);
        skipButton = (TextView) findViewById(R.id.skip);
        nextButton = (TextView) findViewById(R.id.next);
    }

    private void applyBottomBarHeight() {
        // This height sizes the bar and the indicator, and it is also the bottom padding of every
        // page. Pages are instantiated at layout time, after onCreate, so they read this value
        // even though the adapter is attached earlier in initViews.
        bottomBarHeight = resources.getDimensionPixelSize(R.dimen.welcome_page_bottom_bar_height);
        View bottomBar = findViewById(R.id.bottom_bar);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams();
        lp.height = bottomBarHeight;
        indicator.getLayoutParams().height = bottomBarHeight;
    }

    private class GuidePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private int pageWidth;
        private int pageHeight;

        private GuidePagerAdapter() {
            inflater = LayoutInflater.from(WelcomeActivity.this);
            measurePages();
        }

        public int getCount() {
            return PAGE_COUNT;
        }

        /**
         * Each page view is its own key object, so matching is by identity.
         */
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            // The page is inflated without a parent and added by hand, because PagerAdapter
            // requires instantiateItem to add the view to the container itself.
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.item_welcome_page, null);
            // Bottom padding equal to the bar height keeps page content clear of the bottom bar
            // area.
            view.setPadding(0, 0, 0, bottomBarHeight);
            container.addView(view);
            ImageView guideImage = (ImageView) view.findViewById(R.id.guide_image);
            guideImage.setImageResource(GUIDE_IMAGES[position]);
            TextView title = (TextView) view.findViewById(R.id.guide_title);
            title.setText(getString(GUIDE_TITLES[position]));
            TextView content = (TextView) view.findViewById(R.id.guide_content);
            content.setText(getString(GUIDE_CONTENTS[position]));

            return view;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Takes the real display size minus the status bar and scales it by 1.5 / density when the
         * density is above 1.5. For example, a 1080x2340 display with a 72 px status bar at
         * density 3.0 gives a height of 2268, a ratio of 0.5, and a page size of 540x1134. At
         * density 1.5 or below, the size is kept unscaled.
         */
        private void measurePages() {
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics reports the full display, including areas such as the navigation bar
            // that getMetrics leaves out.
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int mWidth = metrics.widthPixels;
            int mHeight = metrics.heightPixels - StatusBarUtils.getStatusBarHeight(WelcomeActivity.this);
            // on screens denser than 1.5, scale the page size down by 1.5 / density
            float screenDensity = resources.getDisplayMetrics().density;
            if (screenDensity > 1.5f) {
                float densityRatio = 1.5f / screenDensity;
                pageWidth = (int) (mWidth * densityRatio);
                pageHeight = (int) (mHeight * densityRatio);
            } else {
                pageWidth = mWidth;
                pageHeight = mHeight;
            }
        }
    }
}
