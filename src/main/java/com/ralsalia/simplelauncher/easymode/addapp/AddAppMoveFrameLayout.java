/*
 * Container that turns a downward drag into a pull-to-dismiss gesture for the app list.
 * onInterceptTouchEvent takes over the touch stream once the grid shows its first row at the top,
 * or the list is empty, and the finger moves down. onTouchEvent then shifts the move view by the
 * drag distance through setViewMove, which also fades the view and a dark scrim. On release, a far
 * or fast pull animates the view off screen and calls the callback's onExit; a shorter pull
 * animates it back. The callback and move view must be set before any touch arrives, since both
 * are used without null checks.
 */
package com.ralsalia.simplelauncher.easymode.addapp;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralsalia.simplelauncher.R;

public class AddAppMoveFrameLayout extends FrameLayout{

    /**
     * Created lazily by addMovement and recycled by releaseVelocity, so it only exists while a
     * gesture is being tracked.
     */
    VelocityTracker velocityTracker;
    private AddAppMoveFrameLayout.AddAppCallback callback;
    private View launcherView ;
    private MoreAppGridView gridView;
    /**
     * Raw screen Y where the current pull started, or -1 before any pull-capable down. Every drag
     * offset is measured from it.
     */
    public float touchDownY;
    public int screenHeight ;
    private View moveView;
    private ImageView wallpaperView;
    /**
     * True while the move view is offset from its start; setViewMove sets it whenever the distance
     * is non-zero, and each animation clears it when it ends.
     */
    public boolean isDragging = false;
    /**
     * Last raw Y seen during a move, or -1 when no drag is in progress; the activity's onStop
     * reads it to settle an unfinished drag.
     */
    public float lastRawY;
    /**
     * Lets the half-screen vibration fire once per gesture; reset on release.
     */
    private boolean canVibrate = true;

    public AddAppMoveFrameLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public AddAppMoveFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AddAppMoveFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                // A new start point is recorded only when a pull could begin: the list is empty,
                // or the grid is at its top and no drag is running. Otherwise touchDownY keeps its
                // previous value.
                if(callback.isListEmpty()||(gridView!=null&&gridView.isAtTop() && !isDragging)){
                    Log.d("AddAppMoveFrameLayout", "onInterceptTouchEvent: down true");
                    touchDownY = ev.getRawY();
                }
                // Every down event feeds the velocity tracker, so the release speed covers the
                // whole gesture.
                addMovement(ev);
                Log.d("AddAppMoveFrameLayout", "onInterceptTouchEvent: down super");
                break;
            case MotionEvent.ACTION_MOVE:
                float moveY = ev.getRawY() - touchDownY;
                // The gesture is taken only for a downward move of more than 3 px under the same
                // pull conditions as on down; upward moves and moves inside a scrolled grid stay
                // with the grid.
                if((callback.isListEmpty()||(gridView!=null&&gridView.isAtTop()) && !isDragging)&&moveY>3){
                    Log.d("AddAppMoveFrameLayout", "onInterceptTouchEvent: move true" + (gridView != null && gridView.isAtTop()));
                    return true;
                }
                Log.d("AddAppMoveFrameLayout", "onInterceptTouchEvent: move super" + (gridView != null && gridView.isAtTop()));
                break;
            case MotionEvent.ACTION_UP:
                Log.d("AddAppMoveFrameLayout", "onInterceptTouchEvent: up");
                // Releases the tracker when the gesture ends without having been intercepted.
                releaseVelocity();
                break;

        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_MOVE:
                addMovement(event);
                lastRawY = event.getRawY();
                float moveY = event.getRawY() - touchDownY;
                // Only downward offsets move the view. Moving above the start while dragging pins
                // the view at offset 0, which also clears isDragging.
                if (moveY >= 0){
                    setViewMove(lastRawY);
                    // One short haptic tick when the pull crosses half the screen height, the same
                    // distance that makes a release exit; on a 2000 px screen it fires after 1000
                    // px.
                    if(canVibrate && moveY > screenHeight/2){
                        ((Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(10);
                        canVibrate = false;
                    }
                } else if(isDragging) {
                    setViewMove(touchDownY);
                }
                return true;
            case MotionEvent.ACTION_UP:
                Log.d("AddAppMoveFrameLayout", "onTouchEvent: up");
                // Marks the drag finished for onStop.
                lastRawY = -1;
                float rawY = event.getRawY();
                moveY = rawY - touchDownY;
                // Pixels per second, positive downward; reading it also releases the tracker.
                float yVelocity = computeYVelocity();
                // Exits on a pull past half the screen or a downward fling faster than 1500 px/s;
                // a 300 px pull on a 2000 px screen still exits if flung at 2000 px/s. Otherwise a
                // view that was dragged animates back.
                if(moveY > screenHeight/2 || yVelocity > 1500) {
                    setViewMoveExit(rawY);
                } else if (isDragging) {
                    setViewBack(rawY);
                }
                canVibrate = true;
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Applies one frame of the pull: offsets the move view by rawY minus touchDownY and derives
     * launcher visibility and both alphas from that distance. Touch moves and both animators drive
     * it.
     */
    private void setViewMove(float rawY){
        Log.d("AddAppMoveFrameLayout", "setViewMove: "+touchDownY);
        float moveDist = rawY-touchDownY;
        isDragging = moveDist != 0;
        boolean visibility = moveDist>5;
        // The launcher view behind is shown only once the pull exceeds 5 px, so it stays hidden
        // while the list sits in place.
        if(launcherView!=null){
            if(visibility){
                launcherView.setVisibility(View.VISIBLE);
            } else {
                launcherView.setVisibility(View.GONE);
            }
        }

        // The scrim fades out over a quarter of the screen height and the view over the full
        // height. On a 2000 px screen a 250 px pull gives 1 - 250/500 = 0.5 and 1 - 250/2000 =
        // 0.875; both are clamped at 0.
        float backgroundAlpha = Math.max(1-Math.abs(moveDist)/(screenHeight/4),0f);
        float viewAlpha= Math.max(1-Math.abs(moveDist)/screenHeight,0f);
        com.nineoldandroids.view.ViewHelper.setTranslationY(this.moveView,moveDist);
        setBackgroundAlpha(backgroundAlpha);
        moveView.setAlpha(viewAlpha);
    }

    // Black background whose alpha byte is the given fraction of 130.
    private void setBackgroundAlpha(float floatAlpha){
        // With 0.5 this gives 65, hex 41, so the color is #41000000. Values under 16 give one hex
        // digit and get a leading zero, so the string keeps its eight ARGB digits.
        int intAlpha =(int) (Math.min(floatAlpha,1)*130);
        String hexAlpha = Integer.toHexString(intAlpha).toLowerCase();
        setBackgroundColor(Color.parseColor("#"+(hexAlpha.length()<2?"0":"")+
                hexAlpha+"000000"));
    }

    /**
     * Animates linearly from the current raw Y back to touchDownY over 300 ms, feeding each value
     * to setViewMove; isDragging clears at the end. Nothing runs if the view is already at the
     * start.
     */
    public void setViewBack(float currentPosition){
        if(currentPosition!=touchDownY){
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentPosition,touchDownY)
                    .setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedRawY=(float) animation.getAnimatedValue();
                    setViewMove(animatedRawY);
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isDragging = false;
                    Log.d("AddAppMoveFrameLayout", "onAnimationEnd: ");
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.start();
        }
    }

    /**
     * Animates to touchDownY plus the screen height in 100 ms, which is an offset of one full
     * screen where both alphas reach 0. At the end it clears isDragging and asks the callback to
     * exit.
     */
    public void setViewMoveExit(float currentPosition){
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentPosition,screenHeight+touchDownY)
                .setDuration(100);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedRawY=(float) animation.getAnimatedValue();
                setViewMove(animatedRawY);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("AddAppMoveFrameLayout", "onAnimationEnd: ");
                isDragging = false;
                callback.onExit();
            }

            @Override
            public void onAnimationCancel(Animator animation) {


            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.start();
    }

    /**
     * Both Y values start at -1, the no-gesture marker that onStop checks through lastRawY;
     * screenHeight is in pixels.
     */
    private void init(Context ctx) {
        setBackgroundColor(ctx.getResources().getColor(R.color.all_background));
        screenHeight = ctx.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        touchDownY = -1;
        lastRawY = -1;
    }

    protected void addMovement(MotionEvent event) {
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * Velocity in px/s from the tracked events. The tracker is released afterwards, so a second
     * call before new movement returns 0.
     */
    public float computeYVelocity() {
        float vy;
        if (velocityTracker != null) {
            this.velocityTracker.computeCurrentVelocity(1000);
            vy = velocityTracker.getYVelocity();
            this.releaseVelocity();
        } else {
            vy = 0f;
        }
        return vy;
    }

    /**
     * Recycling returns the tracker to the system pool; nulling the field makes the next
     * addMovement obtain a fresh one.
     */
    protected void releaseVelocity() {
        Log.d("AddAppMoveFrameLayout", "releaseVelocity: ");
        if (this.velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            this.velocityTracker = null;
        }
    }

    /**
     * Host hooks: onExit runs when the exit animation ends, and isListEmpty lets a pull start from
     * any touch when the list is empty.
     */
    public interface AddAppCallback{
        void onExit();
        boolean isListEmpty();
    }

    public void setMoreAppGridView(MoreAppGridView moreAppGridView) {
        this.gridView = moreAppGridView;
    }

    public void setMoveView(View moveView) {
        this.moveView = moveView;
    }

    public void setWallpaperView(ImageView wallpaperView) {
        this.wallpaperView = wallpaperView;
    }

    public void setCallback(AddAppCallback callback) {
        this.callback = callback;
    }

    public void setLauncherView(View launcherView) {
        this.launcherView = launcherView;
    }
}
