/*
 * Runtime checks for nulls, the calling thread and the activity type. The null and main-thread
 * checks throw IllegalStateException only when ProviderConfig.IS_DOGFOOD_BUILD is set and do
 * nothing otherwise.
 */
package com.ralsalia.simplelauncher.permissions;

import android.os.Looper;

import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.config.ProviderConfig;
import com.ralsalia.simplelauncher.launcher.Launcher;

public class Assertions
{
	public static void checkNotNull(Object o)
	{
		if (ProviderConfig.IS_DOGFOOD_BUILD && o == null)
		{
			throw new IllegalStateException();
		}
	}

	public static void checkMainThread()
	{
		if (ProviderConfig.IS_DOGFOOD_BUILD && !isMainLooper(LauncherAppState.getLooper()))
		{
			throw new IllegalStateException();
		}
	}

	/**
	 * Not gated by the build flag, so it throws in every build; a null activity also fails,
	 * because instanceof is false for null.
	 */
	public static void checkLauncherActivity(Object activity, String caller)
	{
		if(!(activity instanceof Launcher))
		{
			throw new RuntimeException(caller+" should pass a LauncherActivity");
		}
	}

	private static boolean isMainLooper(Looper looper)
	{
		// True only when the calling thread's looper is the given one; a thread without a looper
		// gets null from myLooper and fails the check.
		return Looper.myLooper() == looper;
	}
}
