/*
 * Reads runtime permission grants, location service state and VPN consent, and keeps the last seen
 * values in SharedFileControl. Location access is graded 0, 1 or 2: Android API 29 and up split
 * background location from foreground, while on older versions coarse location alone counts as all
 * the time. checkPermissionChange reads the stored values before overwriting them, so it can tell
 * when a grant was lost and set or clear the stored flag for the permission page. request also
 * records each permission it asks for before showing the system prompt.
 */
package com.pelsavio.util;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.VpnService;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Permission {
    public static final int START_REQUEST_SYSTEM_SETTING = 100;

    public static boolean check(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Each permission is marked as applied first; the result comes to the activity's
     * onRequestPermissionsResult with the same requestCode.
     */
    public static void request(Activity activity, String[] permissions, int requestCode){
        for (String permission:permissions){
            SharedFileControl.setAppliedPermission(permission);
        }
        ActivityCompat.requestPermissions(activity,permissions,requestCode);
    }

    /**
     * Opens this app's details page in system settings, with the result returning under
     * START_REQUEST_SYSTEM_SETTING; any exception while starting it is logged and dropped.
     */
    public static void gotoAppSettings(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, START_REQUEST_SYSTEM_SETTING);
        } catch (Exception e) {

            Log.e(
                    "go to setting exception: " + Settings.ACTION_APPLICATION_DETAILS_SETTINGS, e);
        }
    }

    // 0: not allowed, 1: only while using the app, 2: all the time
    public static int checkAppLocationPermission(Context context) {
        // Starts at 0, so without coarse location the result is 0 whatever else is granted.
        int rangePermStatus = 0;
        if (check(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // On API 30 with coarse but not background location the result is 1; on API 28 the
            // same grants give 2.
            if (android.os.Build.VERSION.SDK_INT > 28) {
                if (check(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    rangePermStatus = 2;
                    Log.d("AppLocationPermission", "AppLocationPermission allow all time");

                } else {
                    rangePermStatus = 1;
                    Log.d("AppLocationPermission",
                            "AppLocationPermission only using app");
                }
            } else {
                rangePermStatus = 2;
            }

        }
        return rangePermStatus;
    }

    public static boolean checkLocationServiceAndLocationPermission(Context context) {
        boolean locationServicePermission = Permission.checkLocationServicePermission(context);
        boolean allowAllPermission = Permission.checkLocationAllowAllTheTimePermission(context);
        // True only when a GPS or network provider is on and
        // checkLocationAllowAllTheTimePermission holds.
        boolean allowPermission =locationServicePermission&&allowAllPermission;

        return allowPermission;
    }

    public static boolean checkLocationServicePermission(Context context) {

        LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean locationGps = locMan.isProviderEnabled (LocationManager.GPS_PROVIDER);
        boolean locationNetwork = locMan.isProviderEnabled (LocationManager.NETWORK_PROVIDER);

        // Either provider counts; with both off the result is false whatever the app's
        // permissions.
        return locationGps || locationNetwork;
    }

    /**
     * Asks VpnService.prepare each time, so a consent the user or another VPN app took back is
     * seen. prepare returning null means the user has consented.
     */
    public static boolean checkVPNPermission(Context context) {
        if (VpnService.prepare(context) != null)
            return false;
        else
            SharedFileControl.setLastVPNPermission(true);
        return true;
    }

    public static boolean checkLocationAllowAllTheTimePermission(Context context) {

        boolean result = false;
        // Coarse location is the entry condition, so fine location alone gives false.
        if (check(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (android.os.Build.VERSION.SDK_INT > 28) {
                if (check(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    result = true;
                    Log.d("AppLocationPermission allow all time");

                    // Stricter than checkAppLocationPermission: API 31 and above also need fine
                    // (precise) location, so coarse plus background without fine gives false here
                    // but 2 there.
                    if (android.os.Build.VERSION.SDK_INT > 30) {
                        result = check(context, Manifest.permission.ACCESS_FINE_LOCATION);
                        Log.d("precise location on: "+result);
                    }
                } else {
                    Log.d("AppLocationPermission only using app");
                }
            } else {
                result = true;
                Log.d("AppLocationPermission allow all time");
            }
        }else{
            Log.d("appLocationPermission not allow");
        }
        return result;
    }

    // Stores the current permission states and reports whether a previously granted one was lost
    public static boolean checkPermissionChange(Context context, boolean isIncludeVPNPermission) {
        Boolean isNeedShowPermissionNotification = false;
        Boolean isAllPermissionOpen = false;

        // The previous values must be read before the steps below overwrite them, since each loss
        // test compares against them.
        int lastPermissionStatus = SharedFileControl.getLastAppLocationPermission();
        Boolean lastLocationServicePermission = SharedFileControl.getLastLocationServicePermission();
        Boolean lastVPNPermission = SharedFileControl.getLastVPNPermission();

        Log.d("Permission","checkPermissionChange");

        if (check(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {

            if (android.os.Build.VERSION.SDK_INT > 28) {

                if (check(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {

                    SharedFileControl.setLastAppLocationPermission(2);
                    Log.d("AppLocationPermission", "AppLocationPermission allow all time");
                    isAllPermissionOpen = true;
                } else {

                    // Dropping from 2 to 1 counts as a loss, while going from 0 to 1 does not.
                    if( lastPermissionStatus == 2){
                        Log.d("AppLocationPermission", "AppLocationPermission allowAllTime to allowOnlyUsingApp");
                        isNeedShowPermissionNotification = true;
                    }
                    SharedFileControl.setLastAppLocationPermission(1);
                    Log.d("AppLocationPermission", "AppLocationPermission only using app");
                }

            } else {

                SharedFileControl.setLastAppLocationPermission(2);
                isAllPermissionOpen = true;

            }
        }else{
            // Losing coarse location counts as a loss whether the stored level was 1 or 2.
            if (lastPermissionStatus != 0){
                isNeedShowPermissionNotification = true;
                Log.d("AppLocationPermission", "AppLocationPermission Allow to not Allow");
            }

            SharedFileControl.setLastAppLocationPermission(0);
            Log.d("AppLocationPermission", "appLocationPermission not allow");
        }



        // Location service off always clears isAllPermissionOpen; service on keeps whatever the
        // location step set.
        if (Permission.checkLocationServicePermission(context)){

            isAllPermissionOpen = isAllPermissionOpen&&true;
            SharedFileControl.setLastLocationServicePermission(true);
            Log.d("LocationServicePermission", "LocationServicePermission allow");
        }else{
            if(lastLocationServicePermission){
                isNeedShowPermissionNotification = true;
                Log.d("LocationServicePermission", "allow to not allow");
            }

            Log.d("LocationServicePermission", "LocationServicePermission not allow");
            SharedFileControl.setLastLocationServicePermission(false);
            isAllPermissionOpen = false;
        }

        // When false, VPN consent is neither checked nor stored and does not affect
        // isAllPermissionOpen.
        if (isIncludeVPNPermission) {
            if (!checkVPNPermission(context)) {
                if (lastVPNPermission){
                    Log.d("vpnPermission", "vpnPermission allow to not allow");
                    isNeedShowPermissionNotification = true;
                }
                Log.d("vpnPermission", "vpnPermission not allow");
                SharedFileControl.setLastVPNPermission(false);
                isAllPermissionOpen = false;
            } else {

                Log.d("vpnPermission", "vpnPermission allow");
                SharedFileControl.setLastVPNPermission(true);
                isAllPermissionOpen = isAllPermissionOpen&&true;
            }
        }



        // The two flags are never both true, because each branch that sets the loss flag also
        // leaves isAllPermissionOpen false, so the stored page flag changes at most once per call.
        if(isNeedShowPermissionNotification){
            Log.d("Permission","setNeedShowPermissionPage");
            SharedFileControl.setNeedShowPermissionPage(true);
        }
        if(isAllPermissionOpen){
            Log.d("Permission"," allPermissionOpen setNeedShowPermissionPage false");
            SharedFileControl.setNeedShowPermissionPage(false);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels this app's notification with id 785, if one is showing.
            mNotificationManager.cancel(785);
        }
        return isNeedShowPermissionNotification;
    }
}
