/*
 * Queues tasks handed to it as an Executor and releases them to a TaskHandler only after the
 * launcher's root view has drawn and markReady has been called. onDraw and markReady each post
 * run() to the root view, and run posts every queued task to the handler once both flags are set,
 * then calls finish to drop the listeners and detach from the launcher. If markReady comes before
 * attach, it only sets the flag, and the release happens on the first draw after attach.
 */
package com.ralsalia.simplelauncher.permissions;

import android.view.View;
import android.view.ViewTreeObserver;

import com.ralsalia.simplelauncher.launcher.Launcher;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class DeferredTaskRunner implements View.OnAttachStateChangeListener,
		ViewTreeObserver.OnDrawListener, Runnable, Executor
{

	private final TaskHandler handler;

	/**
	 * Tasks collected by execute until release; the list is cleared by finish, whether or not they
	 * were run.
	 */
	private final ArrayList<Runnable> pending = new ArrayList<>();

	private Launcher launcher;
	private View rootView;
	private boolean isReady;
	private boolean isDrawn;
	private boolean isDone;

	public DeferredTaskRunner(TaskHandler handler)
	{
		this.handler = handler;
	}

	public void attach(Launcher launcher)
	{
		this.launcher = launcher;
		this.rootView = launcher.getRootView();
		// Lets onViewAttachedToWindow register the draw listener again when the root view is
		// reattached.
		rootView.addOnAttachStateChangeListener(this);
		registerDrawListener();
	}

	private void registerDrawListener()
	{
		// After finish no draw listener is added again, so a reattach cannot restart the runner.
		if (!isDone)
		{
			rootView.getViewTreeObserver().addOnDrawListener(this);
		}
	}

	@Override
	public void execute(Runnable runnable)
	{
		pending.add(runnable);
	}

	@Override
	public void onViewAttachedToWindow(View v)
	{
		registerDrawListener();
	}

	@Override
	public void onViewDetachedFromWindow(View v)
	{
	}

	@Override
	public void onDraw()
	{
		isDrawn = true;
		// Work is posted instead of done here because finish removes this draw listener, and a
		// ViewTreeObserver forbids removing draw listeners from inside onDraw.
		rootView.post(this);
	}

	public void markReady()
	{
		isReady = true;
		if (rootView != null)
		{
			rootView.post(this);
		}
	}

	// Runs the queued tasks once the view has been drawn and the runner is marked ready
	@Override
	public void run()
	{
		// onDraw fires on every frame, so isDone keeps the queued tasks from being posted more
		// than once.
		if (isReady && isDrawn && !isDone)
		{
			for (Runnable r : pending)
			{
				handler.post(r);
			}
			finish();
		}
	}

	/**
	 * Can also be called directly to cancel; any tasks still queued are discarded without running.
	 */
	public void finish()
	{
		pending.clear();
		isDone = true;
		if (rootView != null)
		{
			rootView.getViewTreeObserver().removeOnDrawListener(this);
			rootView.removeOnAttachStateChangeListener(this);
		}
		if(launcher != null)
		{
			launcher.detachTaskRunner(this);
		}
	}
}
