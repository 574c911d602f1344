/*
 * Arranges pages side by side, each at this view's inner size, and scrolls horizontally between
 * them. A touch is claimed once a move passes the touch slop. A mostly horizontal drag, allowed
 * only when sliding is supported, scrolls the pages and on release snaps to a page chosen by fling
 * speed or by nearness. A mostly upward drag longer than an eighth of the height calls
 * ensureSetup. Snaps run a FlingScroller that scrollStep advances once per animation frame, and
 * currentPage, nextPage and snapDone are shared by snapping, layout and the page-change callback.
 */
package com.ralsalia.simplelauncher.workspace;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.ralsalia.simplelauncher.DeviceProfile;
import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.easymode.widget.FlingScroller;
import com.ralsalia.simplelauncher.launcher.Launcher;
import com.ralsalia.simplelauncher.permissions.ItemOperator;
import com.ralsalia.simplelauncher.view.AddIcon;
import com.ralsalia.simplelauncher.view.CellLayout;
import com.ralsalia.simplelauncher.view.ShortcutAndWidgetContainer;

import java.util.ArrayList;

/**
 * Pages of CellLayouts side by side. A horizontal swipe moves between pages when sliding is
 * supported; a swipe up calls ensureSetup.
 */
public class Workspace extends ViewGroup implements WorkspaceContract.View {

    private static final int SNAP_DURATION = 300;

    protected Launcher launcher;
    private WorkspaceContract.Presenter presenter;
    private final FlingScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private boolean supportSliding;
    private int currentPage;
    /**
     * A value of -1 means no snap is running. Otherwise it holds the page a running snap is
     * heading to, which becomes currentPage in finishSnap.
     */
    private int nextPage = -1;
    /**
     * Holds the callback for the running snap. finishSnap clears it before running it, so it fires
     * at most once.
     */
    private Runnable snapDone;

    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float lastX;
    /** 0 none, 1 horizontal page drag, 2 vertical swipe. */
    private int touchState;

    /**
     * Advances the snap by one frame: it moves the scroll position whenever the scroller reports
     * progress, and reposts itself for the next frame until the scroller is finished. finishSnap
     * then settles the page.
     */
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.update()) {
                scrollTo(scroller.getCurrX(), 0);
            }
            if (scroller.isFinished()) {
                finishSnap();
            } else {
                postOnAnimation(this);
            }
        }
    };

    public Workspace(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Workspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        launcher = Launcher.fromContext(context);
        scroller = new FlingScroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // Four times the system minimum, so only a fairly fast release counts as a fling to the
        // neighbouring page.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        // Both hooks run from this constructor, before any subclass field initializers, so
        // overrides must not rely on their own fields being set yet.
        initPresenter(context);
        enableSliding();
    }

    @Override
    public void setPresenter(WorkspaceContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /** Creates the presenter; launcher and its presenter are set by now. */
    protected void initPresenter(Context context) {
    }

    protected void enableSliding() {
    }

    public void setSupportSliding(boolean supportSliding) {
        this.supportSliding = supportSliding;
    }

    /** Called when the user swipes up on the workspace. */
    protected void ensureSetup() {
    }

    // ---- pages

    public int getPageCount() {
        return getChildCount();
    }

    public CellLayout getPageAt(int index) {
        return (CellLayout) getChildAt(index);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public int getNewScreenIndex() {
        return getChildCount();
    }

    @Override
    public int getNextPage() {
        return nextPage != -1 ? nextPage : currentPage;
    }

    @Override
    public void setCurrentPage(int page) {
        // Stops any running snap and jumps without animation. The page is clamped to 0..count-1,
        // so with no pages it becomes 0, the max of 0 and -1.
        scroller.abortAnimation();
        removeCallbacks(scrollStep);
        nextPage = -1;
        currentPage = Math.max(0, Math.min(page, getChildCount() - 1));
        // Uses one full view width per page, the same spacing onLayout uses.
        scrollTo(currentPage * getWidth(), 0);
        onPageChanged(currentPage);
    }

    /** Called when a page has become the current one. */
    protected void onPageChanged(int page) {
    }

    @Override
    public void snapToPage(int page, int duration, Runnable onDone) {
        // Clamps the target the same way as setCurrentPage, so a fling past either end lands on
        // the end page.
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        // A snap still in progress is completed first, so its callback runs and its target becomes
        // current before the new snap starts.
        if (snapDone != null) {
            finishSnap();
        }
        nextPage = page;
        snapDone = onDone;
        int delta = page * getWidth() - getScrollX();
        // With zero width, as before the first layout, or no distance to cover, the jump is
        // immediate and the callback runs before this method returns.
        if (getWidth() == 0 || delta == 0) {
            scrollTo(page * getWidth(), 0);
            finishSnap();
            return;
        }
        // Example: with width 1080, scrollX 500 and page 1, the scroll runs 580 px starting from
        // 500.
        scroller.startScroll(getScrollX(), 0, delta, 0, duration);
        // Removing first keeps a single scrollStep chain even if one was already posted.
        removeCallbacks(scrollStep);
        postOnAnimation(scrollStep);
    }

    /**
     * onPageChanged runs even when nextPage is already -1. snapDone is taken out before it is
     * called, so a callback that starts another snap does not have this one finished again.
     */
    private void finishSnap() {
        removeCallbacks(scrollStep);
        if (nextPage != -1) {
            currentPage = nextPage;
            nextPage = -1;
        }
        onPageChanged(currentPage);
        Runnable done = snapDone;
        snapDone = null;
        if (done != null) {
            done.run();
        }
    }

    @Override
    public void updatePages() {
        // Keeps currentPage valid after pages are removed. The layout pass that follows scrolls to
        // it.
        if (currentPage >= getChildCount()) {
            currentPage = Math.max(0, getChildCount() - 1);
        }
        requestLayout();
    }

    @Override
    public void removeCellLayout(CellLayout layout) {
        removeView(layout);
    }

    @Override
    public CellLayout insertCellLayout(int index) {
        DeviceProfile profile = LauncherAppState.getDeviceProfile();
        // The new page's grid size comes from the device profile's column and row counts.
        CellLayout layout = new CellLayout(getContext(), profile.numColumns, profile.numRows);
        addView(layout, index);
        return layout;
    }

    /** Calls the operator for each item view of every page; AddIcons only when asked. */
    public void mapOverItems(ItemOperator operator, boolean includeAddIcons) {
        // Pages are visited in order and items in each container's child order. The walk stops as
        // soon as the operator returns true.
        for (ShortcutAndWidgetContainer container : getAllShortcutAndWidgetContainers()) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (!includeAddIcons && child instanceof AddIcon) continue;
                // Each item view is expected to carry its ItemInfo as its tag, as
                // ItemIconView.applyFromItem sets it.
                if (operator.evaluate((ItemInfo) child.getTag(), child)) return;
            }
        }
    }

    public ArrayList<ShortcutAndWidgetContainer> getAllShortcutAndWidgetContainers() {
        ArrayList<ShortcutAndWidgetContainer> containers = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            containers.add(getPageAt(i).getShortcutsAndWidgets());
        }
        return containers;
    }

    // ---- measure / layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Every page gets the same exact inner size, whatever the incoming spec mode.
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Pages sit one width apart, so page i is in view when scrollX is i * width.
            int left = i * width + getPaddingLeft();
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
        // The scroll is realigned only when no snap is running, so a layout pass after a resize or
        // a page count change does not cut a snap short.
        if (scroller.isFinished() && nextPage == -1) {
            scrollTo(currentPage * width, 0);
        }
    }

    // ---- touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Velocity is also tracked at the intercept stage, so the moves made before the gesture is
        // claimed count toward the fling speed.
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                beginGesture(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                determineTouchState(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                break;
        }
        // Returning true takes the rest of the gesture from the child under the finger, which then
        // receives a cancel.
        return touchState != 0;
    }

    private void determineTouchState(MotionEvent ev) {
        // The touch state is decided only once per gesture.
        if (touchState != 0) return;
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        // Horizontal wins when sliding is on. The vertical case needs the finger to have moved up,
        // since downY - y is positive only for upward moves.
        if (supportSliding && dx > touchSlop && dx > dy) {
            touchState = 1;
            lastX = ev.getX();
        } else if (downY - ev.getY() > touchSlop && dy > dx) {
            touchState = 2;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                beginGesture(ev);
                // Returning true on down keeps the gesture coming here when no child took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                determineTouchState(ev);
                if (touchState == 1) {
                    int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                    // The scroll follows the finger by its change since the last move, clamped
                    // between the first and last page. Example: 3 pages of 1080 give a maximum of
                    // 2160.
                    int x = (int) Math.max(0, Math.min(maxScroll, getScrollX() + lastX - ev.getX()));
                    scrollTo(x, 0);
                    lastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (touchState == 1) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    int page;
                    if (Math.abs(velocity) > minFlingVelocity) {
                        // A leftward fling, which has negative velocity, goes to the next page.
                        // snapToPage clamps targets past either end.
                        page = velocity < 0 ? currentPage + 1 : currentPage - 1;
                    } else {
                        // Without a fling, the result rounds to the nearest page. Example: with
                        // width 1080 and scrollX 1700, (1700+540)/1080 gives page 2.
                        page = getWidth() == 0 ? currentPage
                                : (getScrollX() + getWidth() / 2) / getWidth();
                    }
                    snapToPage(page, SNAP_DURATION, null);
                } else if (touchState == 2 && downY - ev.getY() > getHeight() / 8f) {
                    ensureSetup();
                }
                endGesture();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (touchState == 1) {
                    // A cancelled drag snaps back to the current page.
                    snapToPage(currentPage, SNAP_DURATION, null);
                }
                endGesture();
                return true;
        }
        return true;
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            // Each tracker obtained here is recycled by endGesture when the gesture ends.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void beginGesture(MotionEvent ev) {
        downX = lastX = ev.getX();
        downY = ev.getY();
        // Resetting here drops any state left over from a gesture whose up or cancel never reached
        // this view.
        touchState = 0;
    }

    private void endGesture() {
        touchState = 0;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
