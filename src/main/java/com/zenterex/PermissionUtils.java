/*
 * Holds the permission groups and request codes the app uses, and wraps the runtime-permission
 * request and check calls for them. Request methods only call requestPermissions on API 23 and up,
 * so on older devices they do nothing and no result callback follows. The has... methods use
 * ContextCompat, which works on every API level. The request code passed with each request lets
 * the receiving onRequestPermissionsResult tell a location, storage or combined request apart.
 */
package com.zenterex;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.List;

/**
 * PermissionUtils is a utility class for creating requests and checking location and storage
 * permissions.
 */

public class PermissionUtils {

    /**
     * Each request code is distinct so the result callback can match the grant results to the
     * group that was asked for.
     */
    public static final int RC_LOCATION_PERMISSIONS = 1000;
    public static final int RC_STORAGE_PERMISSIONS = 2000;
    public static final int RC_ALL_PERMISSIONS = 3000;


    public static String[] LOCATION_PERMISSIONS = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static String[] STORAGE_PERMISSIONS = {android.Manifest.permission.READ_EXTERNAL_STORAGE
            , android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The union of the location and storage groups, in the same order, requested together with
     * RC_ALL_PERMISSIONS.
     */
    public static String[] ALL_PERMISSIONS = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
            , android.Manifest.permission.READ_EXTERNAL_STORAGE
            , android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Asks for location. Below API 23 (M) nothing is requested, since
     * runtime permission requests start at that level.
     */
    public static void requestPermissionsForLocation(OnlineModeFragment fragment) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            fragment.requestPermissions(LOCATION_PERMISSIONS
                    , RC_LOCATION_PERMISSIONS);
        }
    }

    /**
     * On API 23 and up the result goes to this fragment's own onRequestPermissionsResult, not the
     * activity's. The overloads below differ only in which object receives the result.
     */
    public static void requestPermissionsForStorage(Fragment fragment) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            fragment.requestPermissions(STORAGE_PERMISSIONS
                    , RC_STORAGE_PERMISSIONS);
        }
    }

    public static void requestPermissionsForStorage(OnlineModeFragment fragment) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            fragment.requestPermissions(STORAGE_PERMISSIONS
                    , RC_STORAGE_PERMISSIONS);
        }
    }

    public static void requestPermissionsForStorage(OfflineModeFragment fragment) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            fragment.requestPermissions(STORAGE_PERMISSIONS
                    , RC_STORAGE_PERMISSIONS);
        }
    }

    public static void requestPermissionsForStorage(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            activity.requestPermissions(STORAGE_PERMISSIONS
                    , RC_STORAGE_PERMISSIONS);
        }
    }


    public static void requestPermissionsAll(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            activity.requestPermissions(ALL_PERMISSIONS
                    , RC_ALL_PERMISSIONS);
        }
    }


    /**
     * Returns true only if every entry contains "method", compared in lower case. An empty list
     * gives true because the loop never runs. Example: ["getMethod", "X"] returns false at the
     * second entry.
     */
    public static boolean isListContainMethod(List<String> permissions) {
        for (String permission : permissions) {
            if (!permission.toLowerCase().contains("method")) {
                return false;
            }
        }

        return true;
    }


    /**
     * Counts the granted entries and compares the count to the group size, so both coarse and fine
     * location must be granted. If fine is denied, grant ends at 1 of 2 and the result is false.
     */
    public static boolean hasLocationPermissions(Context context) {
        int grant = 0;

        for (String permission : LOCATION_PERMISSIONS) {
            if (PackageManager.PERMISSION_GRANTED
                    == ContextCompat.checkSelfPermission(context, permission)) {
                grant++;
            }
        }

        return grant == LOCATION_PERMISSIONS.length;
    }


    /**
     * Checks the first two entries of STORAGE_PERMISSIONS by index, so the array must hold at
     * least two items. Both read and write must be granted for true.
     */
    public static boolean hasStoragePermissions(Context context) {

        if (PackageManager.PERMISSION_GRANTED
                != ContextCompat.checkSelfPermission(context, STORAGE_PERMISSIONS[0])) {

            return false;
        }

        if (PackageManager.PERMISSION_GRANTED
                != ContextCompat.checkSelfPermission(context, STORAGE_PERMISSIONS[1])) {

            return false;
        }

        return true;

    }

    /**
     * Stops at the first permission that is not granted, so true means every entry of
     * ALL_PERMISSIONS is granted.
     */
    public static boolean hasAllPermissions(Context context) {

        for (String permission : ALL_PERMISSIONS) {
            if (PackageManager.PERMISSION_GRANTED !=
                    ContextCompat.checkSelfPermission(context, permission))
                return false;
        }
        return true;
    }

}
