/*
 * Checks and requests runtime permissions in fixed groups: contacts with storage, phone state with
 * storage and contacts, contacts alone, and location with phone and storage. Each has-check
 * returns true only if every permission in its group is granted and falls back to the application
 * instance for a null context. Each request method asks only for the permissions still missing,
 * using its own request code (2 basic, 1 location, 3 phone, 5 contacts), which the caller's
 * onRequestPermissionsResult must match.
 */
package com.ralsalia.simplelauncher.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.ralsalia.simplelauncher.SimpleLauncherApplication;

import java.util.ArrayList;

public 	class PermissionHelper
{
	
	private static final String[] CONTACTS_AND_STORAGE_PERMISSIONS = {
		android.Manifest.permission.WRITE_CONTACTS,
		android.Manifest.permission.READ_CONTACTS,
		android.Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
	private static final String[] PHONE_STORAGE_CONTACT_PERMISSIONS = {
		android.Manifest.permission.READ_PHONE_STATE,
		android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
		android.Manifest.permission.READ_EXTERNAL_STORAGE,
		android.Manifest.permission.WRITE_CONTACTS,
		android.Manifest.permission.READ_CONTACTS
	};

	private static final String[] CONTACT_PERMISSIONS = {
            android.Manifest.permission.WRITE_CONTACTS,
            android.Manifest.permission.READ_CONTACTS};
	
	/**
	 * Same permissions as CONTACT_PERMISSIONS in the opposite order; the contact check and request
	 * use this array, so READ_CONTACTS is handled first.
	 */
	private static final String[] CONTACT_PERMISSIONS_REVERSED = {
            android.Manifest.permission.READ_CONTACTS,
			android.Manifest.permission.WRITE_CONTACTS};

    /**
     * Location access here also requires phone state and both storage permissions;
     * hasLocationPermissions needs all five.
     */
    private static final String[] LOCATION_PERMISSIONS = {
                                                                 android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                                                 android.Manifest.permission.ACCESS_FINE_LOCATION,
                                                                 android.Manifest.permission.READ_PHONE_STATE,
                                                                 android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                  android.Manifest.permission.READ_EXTERNAL_STORAGE
    };

	public static boolean hasPermission(Context context, String permission)
	{
		// Goes through the support PermissionChecker and counts only PERMISSION_GRANTED as
		// granted.
		return PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
	}



	/**
	 * Fails on the first denied entry; an empty array yields true.
	 */
	public static boolean allGranted(int[] grantResults)
	{
		for (int grantResult : grantResults)
		{
			if (grantResult == PackageManager.PERMISSION_DENIED)
			{
				return false;
			}
		}
		return true;
	}

	public static void requestPermission(Activity activity, String permission, int request)
	{
			// Requests exactly one permission, with the caller's request code.
			ActivityCompat.requestPermissions(activity, new String[] { permission }, request);
	}

    /**
     * checks whether the basic contacts and storage permissions are granted
     * @return true if permissions already granted - no further action needed
     */
    public static boolean hasBasicPermissions(Context context) {

        // A null context falls back to the application instance.
        if (context == null) {
            context = SimpleLauncherApplication.getInstance();
        }

        for (int i = 0; i < CONTACTS_AND_STORAGE_PERMISSIONS.length; i++) {
            if (!hasPermission(context, CONTACTS_AND_STORAGE_PERMISSIONS[i]))
                return false;
        }
        return true;
    }

    /**
     * requests the basic contacts and storage permissions that are not granted yet
     * @return true if permissions already granted - no further action needed
     */
    public static boolean requestBasicPermissions(Activity activity) {
        // Returns true only when nothing is missing; false means a request with code 2 was sent
        // and the answer arrives asynchronously.
        boolean permissionGranted = false;
        ArrayList<String> permissionsRequested = new ArrayList<String>();
        for (int i = 0; i < CONTACTS_AND_STORAGE_PERMISSIONS.length; i++) {
            if (!hasPermission(activity, CONTACTS_AND_STORAGE_PERMISSIONS[i])) {
                permissionsRequested.add(CONTACTS_AND_STORAGE_PERMISSIONS[i]);
            }
        }

        if (permissionsRequested.size() != 0) {
            String[] outputArray = new String[permissionsRequested.size()];
            permissionsRequested.toArray(outputArray);
            // ActivityCompat handles SDK levels without runtime permissions as well as newer ones.
            ActivityCompat.requestPermissions(activity, outputArray, 2);
        } else {
            permissionGranted = true;
        }


        return permissionGranted;
    }

    public static boolean hasLocationPermissions(Context context) {
        if (context == null) {
            context = SimpleLauncherApplication.getInstance();
        }

        for (String perm : LOCATION_PERMISSIONS) {
            if (!hasPermission(context, perm)) {
                return false;
            }
        }
        return true;
    }
    public static void requestLocationPermissions(Fragment fragment) {
        ArrayList<String> permissionsRequested = new ArrayList<String>();
        for (int i = 0; i < LOCATION_PERMISSIONS.length; i++) {
            // Grant state is checked against the application instance, not the fragment's context.
            if (!hasPermission(SimpleLauncherApplication.getInstance(), LOCATION_PERMISSIONS[i])) {
                permissionsRequested.add(LOCATION_PERMISSIONS[i]);
            }
        }
        if (permissionsRequested.size() != 0) {
            String[] outputArray = new String[permissionsRequested.size()];
            permissionsRequested.toArray(outputArray);
            StringBuilder perm = new StringBuilder();
            for (int i = 0; i < outputArray.length; i++) {
                perm.append(outputArray[i]);
            }
            // Fragment.requestPermissions exists only from API 23, so on older levels nothing is
            // requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                fragment.requestPermissions(outputArray, 1);
        }
    }

    public static boolean hasPhonePermissions(Context context) {
        if (context == null) {
            context = SimpleLauncherApplication.getInstance();
        }

        // All five phone, storage and contact permissions must be granted.
        for (String perm : PHONE_STORAGE_CONTACT_PERMISSIONS) {
            if (!hasPermission(context, perm)) {
                return false;
            }
        }
        return true;
    }
    public static void requestPhonePermissions(Activity activity) {
        ArrayList<String> permissionsRequested = new ArrayList<String>();
        for (int i = 0; i < PHONE_STORAGE_CONTACT_PERMISSIONS.length; i++) {
            if (!hasPermission(activity, PHONE_STORAGE_CONTACT_PERMISSIONS[i])) {
                permissionsRequested.add(PHONE_STORAGE_CONTACT_PERMISSIONS[i]);
            }
        }
        // Sends a request with code 3 only when at least one permission is missing, and only on
        // API 23 and above.
        if (permissionsRequested.size() != 0) {
            String[] outputArray = new String[permissionsRequested.size()];
            permissionsRequested.toArray(outputArray);
            StringBuilder perm = new StringBuilder();
            for (int i = 0; i < outputArray.length; i++) {
                perm.append(outputArray[i]);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                activity.requestPermissions(outputArray, 3);
        }
    }

    public static boolean hasContactPermissions(Context context) {
        if (context == null) {
            context = SimpleLauncherApplication.getInstance();
        }

        for (String perm : CONTACT_PERMISSIONS_REVERSED) {
            if (!hasPermission(context, perm)) {
                return false;
            }
        }
        return true;
    }
    public static void requestContactPermissions(Activity activity) {
        ArrayList<String> permissionsRequested = new ArrayList<String>();
        for (int i = 0; i < CONTACT_PERMISSIONS_REVERSED.length; i++) {
            if (!hasPermission(activity,CONTACT_PERMISSIONS_REVERSED[i]))
                permissionsRequested.add(CONTACT_PERMISSIONS_REVERSED[i]);
        }
        // Missing contact permissions are requested with code 5; on older levels no request is
        // made.
        if (permissionsRequested.size() != 0) {
            String[] outputArray = new String[permissionsRequested.size()];
            permissionsRequested.toArray(outputArray);
            StringBuilder perm = new StringBuilder();
            for(int i=0;i<outputArray.length;i++)
                perm.append(outputArray[i]);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                activity.requestPermissions(outputArray,5);
        }
    }


}
