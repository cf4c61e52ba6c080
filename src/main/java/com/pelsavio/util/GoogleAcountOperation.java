/*
 * Looks up the device's "com.google" accounts through AccountManager and decides from the Android
 * version whether GCM needs such an account.
 */
package com.pelsavio.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.pelsavio.service.ServiceConfig;

public class GoogleAcountOperation {
   public final static String TAG = ServiceConfig.makeLogTag(GoogleAcountOperation.class);

   public static Account[] getGoogleAcount(Context context) {
      return AccountManager.get(context.getApplicationContext()).getAccountsByType("com.google");
   }

   /**
    * If GET_ACCOUNTS is not granted, the lookup is skipped and the method returns false, the same
    * result as finding no account; both false paths log.
    */
   public static boolean checkGoogleAccount(Context context) {
     if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)){
         AccountManager accountManager = AccountManager.get(context);
         Account[] gmail = accountManager.getAccountsByType("com.google");
         if(null != gmail && gmail.length >= 1)
             return true;
     }
     Log.d(TAG, "no goolge account");
     return false;
   }

   public static boolean isGoogleAccountNeededForGCM(Context context) {
      if(Build.VERSION.SDK_INT >= 16) {
         return false;
      } else if(Build.VERSION.SDK_INT < 14) {
         return true;
      } else {
         // Reached only on API 14 and 15. A three-part release such as "4.0.4" with a patch digit
         // of 4 or more gives false, "4.0.3" gives true, and the two-part "4.0" also gives true.
         String version = Build.VERSION.RELEASE;
         Log.d(TAG, "version string is " + version);
         String[] versionValues = version.split("\\.");
         if(versionValues.length != 3) {
            return true;
         } else {
            try {
               // Only the first character of the patch is read, so "4.0.10" yields 1 and returns
               // true; a non-digit first character throws and also returns true.
               int patch = Integer.parseInt(versionValues[2].substring(0, 1));
               return patch >= 4?false:true;
            } catch (NumberFormatException ex) {
               return true;
            }
         }
      }
   }
}
