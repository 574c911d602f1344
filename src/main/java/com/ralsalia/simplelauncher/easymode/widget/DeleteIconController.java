/*
 * Shows or removes a delete icon on a host container and lets a touch gesture that begins over the
 * icon be delivered to the icon itself. setAttached adds or removes the icon: with no icon stored
 * yet, the host is asked to create one of the size read from resources, otherwise the stored view
 * is added again. dispatchTouchEvent captures the icon on DOWN, forwards later events to it, and
 * cancels it once the finger leaves its bounds.
 */
package com.ralsalia.simplelauncher.easymode.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralsalia.simplelauncher.R;

/**
 * This class will control deleteIcon behavior.
 * Attach/Detach icon on the host.
 * Dispatch touch event to deleteIcon when drag and finger on the icon
 */

public class DeleteIconController {
    private DeleteIconHost host;
    private Context context;
    private int iconSize;
    private ImageView deleteIcon;
    private boolean attached = false;
    private View touchedView;

    /**
     * The host can build the icon itself through addIconOfSize, and hasDeleteIcon lets attaching
     * skip adding a second icon.
     */
    public interface DeleteIconHost extends ViewContainer {
        boolean hasDeleteIcon();

        void addIconOfSize(int width);
    }


    public DeleteIconController(DeleteIconHost host, Context context) {
        this.host = host;
        this.context = context;

        this.iconSize = this.context.getResources().getDimensionPixelSize(R.dimen.delete_icon_size);
    }


    /**
     * Returns true only when the state actually changes; repeating the current value does nothing
     * and returns false.
     */
    public boolean setAttached(boolean attach) {
        if (this.attached == attach) {
            return false;
        }

        this.attached = attach;
        if (this.attached) {
            if(!host.hasDeleteIcon()) {
                attachIcon();
            }
        } else {
            detachIcon();
        }
        return true;
    }

    public boolean isAttached() {
        return attached;
    }

    private void attachIcon() {
        if(this.deleteIcon == null) {
            this.host.addIconOfSize(this.iconSize);
        } else {
            this.host.addView(deleteIcon);
        }
    }

    private void detachIcon() {
        if(this.deleteIcon != null) {
            this.host.removeView(this.deleteIcon);
        }
    }


    /**
     * Raw screen coordinates are used so they match getLocationOnScreen in isTouchInside. Returns
     * true when the event went to the icon, so the caller can stop handling it.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchedView = null;
                if (isTouchInside(deleteIcon, x, y)) {
                    touchedView = deleteIcon;
                }

                if (touchedView != null) {
                    touchedView.onTouchEvent(event);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchedView != null) {
                    if (isTouchInside(touchedView, x, y)) {
                        touchedView.onTouchEvent(event);
                    } else {
                        // The caller's event is changed in place to CANCEL so the icon drops its
                        // pressed state. Later moves in this gesture are not forwarded, because
                        // touchedView is cleared.
                        event.setAction(MotionEvent.ACTION_CANCEL);   //send Cancel Event
                        touchedView.onTouchEvent(event);
                        touchedView = null;
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (touchedView != null) {
                    touchedView.onTouchEvent(event);
                    touchedView = null;
                    return true;
                }
                break;
        }
        return false;
    }

    // Whether the screen point lies within the child's on-screen bounds
    private boolean isTouchInside(View child, int x, int y) {
        if (child == null) {
            return false;
        }
        int [] xy = new int[2];
        child.getLocationOnScreen(xy);
        int left = xy[0];
        int top = xy[1];
        int right = left + child.getMeasuredWidth();
        int bottom = top + child.getMeasuredHeight();
        // Both edges count as inside; for example, a child at left 100 with width 48 accepts x
        // from 100 to 148.
        return (y >= top && y <= bottom) && (x >= left && x <= right);
    }

    public void setDeleteIcon(ImageView deleteIcon) {
        this.deleteIcon = deleteIcon;
    }
}
