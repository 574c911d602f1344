/*
 * Keeps the launcher's settings in one private SharedPreferences file, read and written through
 * static getter and setter pairs keyed by the constants below. Every accessor goes through
 * getPrefs, which opens the file once and caches it in a static field. Each getter supplies its
 * own default when the key is absent: -1 for the begin time, locked volumes and navigation bar
 * size, 1 for the two weather integers, false for the lock flags, and true for the contact and
 * notification dot flags. Every setter writes with commit(), so the call blocks until the value is
 * stored.
 */
package com.ralsalia.simplelauncher.permissions;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences
{
	private static final String KEY_BEGIN_TIME = "begin_time";
	private static final String KEY_LOCK_EDIT_ENABLE = "lock_edit_enable";
	private static final String KEY_LOCK_VOLUME_ENABLE = "lock_volume_enable";
	private static final String KEY_LOCKED_RING_VOLUME = "locked_ring_volume";
	private static final String KEY_LOCKED_NOTIFICATION_VOLUME = "locked_notification_volume";
	private static final String KEY_WEATHER_UNIT = "weather_unit";
	private static final String KEY_WEATHER_DISPLAY = "weather_display";
	private static final String WEATHER_LAST_UPDATE_TIME = "weather_last_update_time";
    private static final String KEY_SIM_CONTACTS_POP = "sim_contact_popup";
	private static final String KEY_NON_SIM_CONTACTS_DISPLAY = "non_sim_contact_display";
	private static final String KEY_SIM_CONTACTS_DISPLAY = "sim_contact_display";
    private static final String KEY_NOTIFICATION_DOTS = "notification_dots_enable";
	private static final String KEY_NAVIGATION_BAR_BOTTOM_SIZE = "navigation_bar_bottom_size";

	/**
	 * Cached handle shared by all accessors; it is public, so outside code can read or replace it,
	 * and setting it back to null makes the next getPrefs reopen the file.
	 */
	public static SharedPreferences prefs;

	/**
	 * Lazily opens the file on first use with whatever context arrives and ignores the context on
	 * later calls; the platform returns the same instance for the same file name within a process.
	 */
	public static SharedPreferences getPrefs(Context context)
	{
		if (prefs == null)
		{
			prefs = context.getSharedPreferences("com.ralsalia.simple.launcher", Context.MODE_PRIVATE);
		}
		return prefs;
	}

	/**
	 * -1 means no begin time has been stored yet.
	 */
	public static long getBeginTime(Context context)
	{
		return getPrefs(context).getLong(KEY_BEGIN_TIME, -1L);
	}

	public static void setBeginTime(Context context, long value)
	{
		// commit() writes synchronously and returns a success flag that is ignored here; the same
		// holds for every setter in this class.
		getPrefs(context).edit().putLong(KEY_BEGIN_TIME, value).commit();
	}

	public static boolean isLockEditEnable(Context context)
	{
		return getPrefs(context).getBoolean(KEY_LOCK_EDIT_ENABLE, false);
	}

	public static void setLockEditEnable(Context context, boolean value)
	{
		getPrefs(context).edit().putBoolean(KEY_LOCK_EDIT_ENABLE, value).commit();
	}

	public static boolean isLockVolumeEnable(Context context)
	{
		return getPrefs(context).getBoolean(KEY_LOCK_VOLUME_ENABLE, false);
	}

	public static void setLockVolumeEnable(Context context, boolean value)
	{
		getPrefs(context).edit().putBoolean(KEY_LOCK_VOLUME_ENABLE, value).commit();
	}

	/**
	 * -1 signals that no locked ring volume has been saved, so callers can tell it apart from a
	 * real level of 0.
	 */
	public static int getLockedRingVolume(Context context)
	{
		return getPrefs(context).getInt(KEY_LOCKED_RING_VOLUME, -1);
	}

	public static void setLockedRingVolume(Context context, int value)
	{
		getPrefs(context).edit().putInt(KEY_LOCKED_RING_VOLUME, value).commit();
	}

	public static int getLockedNotificationVolume(Context context)
	{
		return getPrefs(context).getInt(KEY_LOCKED_NOTIFICATION_VOLUME, -1);
	}

	public static void setLockedNotificationVolume(Context context, int value)
	{
		getPrefs(context).edit().putInt(KEY_LOCKED_NOTIFICATION_VOLUME, value).commit();
	}

	/**
	 * Returns 1 when nothing has been stored.
	 */
	public static int getWeatherUnit(Context context)
	{
		return getPrefs(context).getInt(KEY_WEATHER_UNIT, 1);
	}

	public static void setWeatherUnit(Context context, int value)
	{
		getPrefs(context).edit().putInt(KEY_WEATHER_UNIT, value).commit();
	}

	public static int getWeatherDisplay(Context context)
	{
		return getPrefs(context).getInt(KEY_WEATHER_DISPLAY, 1);
	}

	public static void setWeatherDisplay(Context context, int value)
	{
		getPrefs(context).edit().putInt(KEY_WEATHER_DISPLAY, value).commit();
	}

	/**
	 * The contact flags default to true, so these behaviours stay on until a setter turns them
	 * off.
	 */
	public static boolean isSimContactPopup(Context context)
	{
		return getPrefs(context).getBoolean(KEY_SIM_CONTACTS_POP, true);
	}

	public static void setSimContactPopup(Context context, boolean value)
	{
		getPrefs(context).edit().putBoolean(KEY_SIM_CONTACTS_POP, value).commit();
	}

	public static boolean isNonSimContactDisplay(Context context)
	{
		return getPrefs(context).getBoolean(KEY_NON_SIM_CONTACTS_DISPLAY, true);
	}

	public static void setNonSimContactDisplay(Context context, boolean value)
	{
		getPrefs(context).edit().putBoolean(KEY_NON_SIM_CONTACTS_DISPLAY, value).commit();
	}

	public static boolean isSimContactDisplay(Context context)
	{
		return getPrefs(context).getBoolean(KEY_SIM_CONTACTS_DISPLAY, true);
	}

	public static void setSimContactDisplay(Context context, boolean value)
	{
		getPrefs(context).edit().putBoolean(KEY_SIM_CONTACTS_DISPLAY, value).commit();
	}

    public static boolean isNotificationDotsEnable(Context context)
    {
        // Notification dots count as enabled until explicitly disabled.
        return getPrefs(context).getBoolean(KEY_NOTIFICATION_DOTS, true);
    }

    public static void setNotificationDotsEnable(Context context, boolean value)
    {
        getPrefs(context).edit().putBoolean(KEY_NOTIFICATION_DOTS, value).commit();
    }

	public static void setWeatherLastUpdateTime(Context context, long value)
	{
		getPrefs(context).edit().putLong(WEATHER_LAST_UPDATE_TIME, value).commit();
	}

	public static long getWeatherLastUpdateTime(Context context)
	{
		// -1 marks a value that was never written.
		long value = getPrefs(context).getLong(WEATHER_LAST_UPDATE_TIME, -1L);
		// When nothing is stored the current time is returned, so a caller computing now minus
		// this value gets about 0 rather than a gap measured from the epoch.
		return value == -1L ? System.currentTimeMillis() : value;
	}

	public static int getNavigationBarBottomSize(Context context){
		// -1 means no navigation bar size has been recorded.
		return getPrefs(context).getInt(KEY_NAVIGATION_BAR_BOTTOM_SIZE,-1);
	}

	public static void setNavigationBarBottomSize(Context context, int value){
		getPrefs(context).edit().putInt(KEY_NAVIGATION_BAR_BOTTOM_SIZE,value).commit();
	}
}
