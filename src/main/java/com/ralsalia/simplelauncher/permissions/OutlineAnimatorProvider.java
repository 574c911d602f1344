/*
 * Base for reveal-style animations that clip a view to an animated rounded rectangle.
 * createAnimator builds a ValueAnimator from 0 to 1, or 1 to 0 in reverse, and on each frame
 * passes the value to the subclass's onProgress, which updates outlineRect and cornerRadius;
 * getOutline then hands those to the view. While the animation runs the view uses this provider
 * and clips to its outline; after a normal end it goes back to the background outline without
 * clipping.
 */
package com.ralsalia.simplelauncher.permissions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.ralsalia.simplelauncher.LauncherUtilities;

public abstract class OutlineAnimatorProvider extends ViewOutlineProvider
{

	protected float cornerRadius;
	protected Rect outlineRect = new Rect();

	public ValueAnimator createAnimator(final View view)
	{
		return createAnimator(view, false);
	}

	public ValueAnimator createAnimator(final View view, boolean reverse)
	{
		ValueAnimator animator = ValueAnimator.ofFloat(reverse ?
				new float[] { 1.0f, 0.0f } : new float[] { 0.0f, 1.0f });
		// Elevation is captured once, when the animator is built; a later change in elevation is
		// not reflected in the offset applied at start.
		final float elevation = view.getElevation();

		animator.addListener(new AnimatorListenerAdapter()
		{
			private boolean cancelled = false;

			@Override
			public void onAnimationStart(Animator animation)
			{
				view.setOutlineProvider(OutlineAnimatorProvider.this);
				view.setClipToOutline(true);

				if (shouldElevate())
				{
					// The view's Z is elevation plus translationZ, so this brings Z to 0 and
					// removes the shadow for the duration of the animation.
					view.setTranslationZ(-elevation);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				// onAnimationEnd is also called after a cancel, and this flag leaves the clipping
				// and the custom outline in place in that case.
				if (!cancelled)
				{
					view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
					view.setClipToOutline(false);

					if (shouldElevate())
					{
						view.setTranslationZ(0);
					}
				}
			}
		});

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float value = (Float) animation.getAnimatedValue();
				// The subclass updates the rectangle and radius here, and invalidateOutline makes
				// the view call getOutline again to pick them up.
				onProgress(value);
				view.invalidateOutline();
				// An extra full redraw is requested whenever LauncherUtilities.isApi22 is false.
				if (!LauncherUtilities.isApi22)
				{
					view.invalidate();
				}
			}
		});
		return animator;
	}
	@Override
	public void getOutline(View view, Outline outline)
	{
		outline.setRoundRect(outlineRect, cornerRadius);
	}

	/**
	 * Package-private, so subclasses must live in this package.
	 */
	abstract void onProgress(float percent);

	abstract boolean shouldElevate();
}
