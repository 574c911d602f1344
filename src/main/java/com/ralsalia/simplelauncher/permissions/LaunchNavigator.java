/*
 * Starts the launcher's own screens and tracks whether the app has been launched before. The
 * first-launch flag lives in LauncherUtilities' preferences under "first_launch", defaulting to
 * true, and markFirstLaunchDone clears it. Every start adds FLAG_ACTIVITY_NEW_TASK, so any Context
 * can be used, not only an activity.
 */
package com.ralsalia.simplelauncher.permissions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ralsalia.simplelauncher.LauncherUtilities;
import com.ralsalia.simplelauncher.WelcomeActivity;
import com.ralsalia.simplelauncher.custom.GuidePageConfig;
import com.ralsalia.simplelauncher.easymode.EasyModeActivity;
import com.ralsalia.simplelauncher.launcher.Launcher;

public class LaunchNavigator
{

	/**
	 * Returns true only when the guide page is enabled and the first-launch flag is still set; the
	 * welcome screen keeps appearing on each call until markFirstLaunchDone runs.
	 */
	public static boolean launchWelcomeIfFirst(Context context, boolean cancelBackPress)
	{
		if(!GuidePageConfig.showGuidePage)
		{
			return false;
		}
		if(isFirstLaunch(context))
		{
			launchWelcome(context, cancelBackPress);
			return true;
		}

		return false;
	}

	public static void goHome(Context context)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// ACTION_MAIN with CATEGORY_HOME resolves to the current home app, bringing the user to
		// the home screen.
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void launchEasyMode(Context context, Class<? extends Launcher> launcherActivityClass)
	{
		ComponentName cn = new ComponentName(context, launcherActivityClass);
		Intent intent = new Intent(context, EasyModeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static void launchWelcome(Context context, boolean cancelBackPress)
	{
		Intent intent = new Intent(context, WelcomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(cancelBackPress)
		{
			// The extra is added only when true, so a receiver reading it with a false default
			// sees false when it is absent.
			intent.putExtra("cancel_back_press", true);
		}
		context.startActivity(intent);
	}

	public static boolean isFirstLaunch(Context context)
	{
		// A missing key counts as a first launch.
		return LauncherUtilities.getPreferences(context).getBoolean("first_launch", true);
	}

	public static void markFirstLaunchDone(Context context)
	{
		// apply() stores the flag asynchronously, unlike the commit() calls in AppPreferences.
		LauncherUtilities.getPreferences(context)
				.edit().putBoolean("first_launch", false).apply();
	}
}
