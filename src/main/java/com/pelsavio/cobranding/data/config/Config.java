/*
 * Stores two install flags for cobranded resources as booleans in a private shared-preferences
 * file held in static fields. setContext must run before any getter or setter, because until then
 * mSharedPreferences is null. Each setter saves with commit, which writes synchronously before
 * returning.
 */
package com.pelsavio.cobranding.data.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.util.LogInformation;

public class Config {
   private static final String LOG_TAG = LogInformation.makeLogTag(Config.class);
   private static final String SHARE_PREFERENCE = "cobranding_preference";
   private static final String RESOURCE_INSTALLED = "resource_installed";
   private static final String RESOURCE_INSTALLED_FROM_WSE = "resource_installed_from_wse";
   private static Context mContext = null;
   private static SharedPreferences mSharedPreferences = null;

   /**
    * Only the first call opens the preferences; later calls replace mContext but keep the
    * preferences from the first context.
    */
   public static void setContext(Context context) {
      mContext = context;
      if(mSharedPreferences == null) {
         // Mode 0 is MODE_PRIVATE.
         mSharedPreferences = context.getSharedPreferences("cobranding_preference", 0);
      }

   }

   public static boolean isResourceInstalled() {
      return mSharedPreferences.getBoolean("resource_installed", false);
   }

   public static void setResourceInstalled(boolean installed) {
      SharedPreferences.Editor editor = mSharedPreferences.edit();
      editor.putBoolean("resource_installed", installed);
      editor.commit();
   }

   public static boolean isResourceInstalledFromWSE() {
      return mSharedPreferences.getBoolean("resource_installed_from_wse", false);
   }

   public static void setResourceInstalledFromWSE(boolean installedFromWSE) {
      SharedPreferences.Editor editor = mSharedPreferences.edit();
      editor.putBoolean("resource_installed_from_wse", installedFromWSE);
      editor.commit();
   }
}
