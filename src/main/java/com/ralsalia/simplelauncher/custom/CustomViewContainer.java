/*
 * A FrameLayout that hosts one view inflated from a CustomViewInfo layout id, and takes that view
 * over from another container instead of inflating it again. The SparseArray passed to bindView
 * records which container holds each layout id, and detachView hands the view on. While
 * interception is on, touches are kept from the children and sent to a DeleteIconController.
 */
package com.ralsalia.simplelauncher.custom;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ralsalia.simplelauncher.easymode.widget.DeleteIconController;

import java.lang.ref.WeakReference;

public class CustomViewContainer extends FrameLayout implements DeleteIconController.DeleteIconHost {
    private boolean interceptTouch = false;
    private WeakReference<View> viewRef;
    private DeleteIconController touchHelper;

    public CustomViewContainer(@NonNull Context context) {
        super(context);
        touchHelper = new DeleteIconController(this, context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While interceptTouch is true, this container takes every touch away from its children.
        return interceptTouch || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (interceptTouch) return touchHelper.dispatchTouchEvent(event);
        else return super.onTouchEvent(event);
    }

    /**
     * This only attaches the delete icon. Touches reach its controller only after
     * setInterceptTouch(true).
     */
    public void attachDeleteIcon() {
        touchHelper.setAttached(true);
    }

    public void detachDeleteIcon() {
        touchHelper.setAttached(false);
    }

    public void setInterceptTouch(boolean intercept) {
        interceptTouch = intercept;
    }

    private OnClickListener deleteIconListener;

    public void setDeleteIconOnclickListener(final OnClickListener deleteIconListener) {
        this.deleteIconListener = deleteIconListener;
    }

    /**
     * containersByLayoutId maps a layoutId to the container now holding that view. An existing
     * view is moved here instead of inflated again.
     */
    public void bindView(@NonNull Context context, CustomViewInfo info, SparseArray<CustomViewContainer> containersByLayoutId) {
        // The tag is set first, so hasDeleteIcon can read it even when inflation fails below.
        setTag(info);
        View mView;
        final int layoutId = info.layoutId;
        CustomViewContainer oldContainer = containersByLayoutId.get(layoutId);
        if (oldContainer != null) {
            mView = oldContainer.detachView();
            // Falls back to inflating when the old container no longer holds its view; unlike the
            // branch below, this inflate is not inside a try.
            if (mView == null) mView = LayoutInflater.from(context).inflate(layoutId, this, false);
        } else {
            try {
                mView = LayoutInflater.from(context).inflate(layoutId, this, false);
            } catch (Exception e) {
                Log.d("CustomViewContainer", e.toString());
                // On failure the tag is already set, containersByLayoutId is left unchanged, and
                // viewRef keeps its previous value.
                return;
            }
        }
        viewRef = new WeakReference<>(mView);
        // The local mView still holds the view strongly, so viewRef.get() is not null here.
        addView(viewRef.get());
        // Records this container as the holder, so the next bindView with the same layout id moves
        // the view out of here.
        containersByLayoutId.put(layoutId, this);
    }

    public View detachView() {
        // Requires a prior successful bindView, because viewRef is null until then; clearing the
        // reference makes a second call return null.
        View view = viewRef.get();
        viewRef = new WeakReference<>(null);
        if (view != null) {
            removeView(view);
        }
        return view;
    }

    @Override
    public boolean hasDeleteIcon() {
        // Returns the info's unremovable flag; the tag must be the CustomViewInfo that bindView
        // sets.
        return  ((CustomViewInfo) getTag()).isUnremovable() ;
    }

    @Override
    public void addIconOfSize(int width) {

    }
}
