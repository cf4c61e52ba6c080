/*
 * Static entry point for license queries, routing most of them through one lazily created
 * LicenseAdapter and the rest straight to NetworkJobManager or preferences. It also keeps a
 * persistent device id in the LICENSE_SHARED preferences. From the stored business type, it
 * refreshes the in-app survey timing. The variadic createLicense and getLicenseStatus take a
 * Context first and pass the remaining arguments to the adapter.
 */
package com.pelsavio.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelsavio.Inappsurvey.InAppSurveyManager;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class LicenseManager {
    private static final String LOG_TAG = LicenseManager.class.getName();

    public static final int EXPIRED_DAY_0 = 0;
    public static final int EXPIRED_DAY_1 = -1;
    public static final int EXPIRED_DAY_3 = -3;
    public static final int EXPIRED_DAY_7 = -7;
    public static final int EXPIRED_DAY_10 = -10;
    public static final int EXPIRED_DAY_30 = -30;
    public static final int EXPIRE_DAY_1 = 1;
    public static final int EXPIRE_DAY_2 = 2;
    public static final int EXPIRE_DAY_3 = 3;
    public static final int EXPIRE_DAY_5 = 5;
    public static final int EXPIRE_DAY_7 = 7;
    public static final int EXPIRE_DAY_10 = 10;
    public static final int EXPIRE_DAY_30 = 30;
    public static final int EXPIRE_DAY_40 = 40;
    public static final int EXPIRE_DAY_70 = 70;
    public static final int EXPIRE_DAY_90 = 90;

    private static LicenseAdapter adapter = null;

    /**
     * Returns the stored id. When none is stored (missing, "N/A" or blank), it takes the Android
     * ID, or a random number if that is unusable, and saves the result so later calls return the
     * same value.
     */
    public static String getIMEI(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LicenseSharePreference.LICENSE_SHARED, 0);
        String id = sp.getString(LicenseSharePreference.KEY_IMEI_VALUE, LicenseSharePreference.DEFAULT_VALUE);
        if ((id == null) || (id.equals(LicenseSharePreference.DEFAULT_VALUE)) || (id.trim().length() == 0)) {
            // Use a random id when the Android ID is empty or 9774d56d682e549c
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if ( TextUtils.isEmpty (id) || "9774d56d682e549c".equalsIgnoreCase(id)) {
                Random generator = new Random(System.currentTimeMillis());
                long randomNum = generator.nextLong();
                // The remainder keeps at most 16 digits and the sign of nextLong; for example,
                // 1234567890123456789 gives "4567890123456789", and a negative draw gives a
                // leading minus.
                String randomId = Long.toString(randomNum % 10000000000000000L);
                Log.d(LOG_TAG, "Device Id(Random): " + randomId + ", since get an Illegal AndroidID: " + id);
                id = randomId;
            } else {
                Log.d(LOG_TAG, "Device Id(AndroidID): " +id);
            }
            setIMEI(context, id);
        }
        return id;
    }

    public static void setIMEI(Context context, String id) {
        SharedPreferences settings = context.getSharedPreferences(LicenseSharePreference.LICENSE_SHARED, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(LicenseSharePreference.KEY_IMEI_VALUE, id);
        editor.commit();
    }

    /**
     * Only product type 1 consults the adapter; every other type counts as not expired.
     */
    public static boolean isExpired(Context context, boolean processBasicLicense) {
        if (GlobalConstraints.getProductType() == 1)
            return getAdapter(context).isExpired(processBasicLicense);
        else
            return false;
    }

    /**
     * Uses the basic-license rule, where auto-renew alone decides once the days run out or the
     * date passes.
     */
    public static boolean isExpired(Context context) {
        return LicenseManager.isExpired(context, true);
    }

    public static boolean isUnexpiredFullLicense(Context context) {
        NetworkJobManager manager = NetworkJobManager.getInstance(context);
        return manager.isUnexpiredFullLicense();
    }

    /**
     * Case-sensitive match against six business-type codes; a null bizType throws
     * NullPointerException.
     */
    public static boolean isIAPLicense(String bizType) {
        return bizType.equals("GIAS") ||
                bizType.equals("AIAS") ||
                bizType.equals("MIAS") ||
                bizType.equals("GIAP") ||
                bizType.equals("AIAP") ||
                bizType.equals("MIAP");
    }

    /**
     * Synchronized so that concurrent first calls create a single adapter; once it exists, the
     * context passed is ignored.
     */
    private synchronized static LicensePlugin getAdapter(Context context) {
        if (adapter == null) {
            Log.d(LOG_TAG, "create new license adapter.");
            adapter = new LicenseAdapter(context);
        }
        return adapter;
    }

    public static Date getExpireDate(Context context, NetworkJobManager apiMgr) {
        return getAdapter(context).getExpireDate(apiMgr);
    }

    /**
     * Written as "F".equals so that a null business type gives false instead of throwing.
     */
    public static boolean isFullLicense(NetworkJobManager apiMgr) {
        String bizType = apiMgr.getBizType();
        return "F".equals(bizType);
    }

    public static String getLicense(Context context) {
        return getAdapter(context).getLicense();
    }

    /**
     * license[0] must be a Context, and the rest is copied off and forwarded; for example, (ctx,
     * json, txId) reaches the adapter as (json, txId). A call with no arguments throws
     * NegativeArraySizeException.
     */
    public static String createLicense(Object... license) {
        Object[] arguments = new Object[license.length - 1];
        System.arraycopy(license, 1, arguments, 0, arguments.length);

        return getAdapter((Context)license[0]).createLicense(arguments);
    }

    /**
     * Splits the arguments the same way as createLicense; the adapter ignores the forwarded
     * arguments.
     */
    public static Object getLicenseStatus(Object... args) {
        Object[] arguments = new Object[args.length - 1];
        System.arraycopy(args, 1, arguments, 0, arguments.length);

        return getAdapter((Context) args[0]).getLicenseStatus(arguments);
    }

    // update license premium from time for android
    public static void forceUpdateLicensePremiumFromTime(){
        // Sets kLicensePremiumFromTime in the survey rule dictionary to the current time when the
        // stored business type is "F" in any case, otherwise to null. It then reinitialises the
        // survey rules and sets the next survey time. A null business type throws inside the try
        // and, like any failure there, is only logged, so the later steps are skipped.
        String bizType = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).licenseStatus().bizType;
        Log.d("forceUpdateLicensePremiumFromTime bizType=" + bizType);
        try {
            if (bizType.equalsIgnoreCase("F")){
                PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).setFirebaseSurveyRuleDic(PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).getFirebaseSurveyRuleDic().put("kLicensePremiumFromTime", Calendar.getInstance().getTime()));
                Log.d("forceUpdateLicensePremiumFromTime time=" + PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).getFirebaseSurveyRuleDic().get("kLicensePremiumFromTime"));
            } else {
                PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).setFirebaseSurveyRuleDic(PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).getFirebaseSurveyRuleDic().put("kLicensePremiumFromTime", null));
                Log.d("forceUpdateLicensePremiumFromTime time=null");
            }
            InAppSurveyManager.updateSurveyFrom();
            InAppSurveyManager.doInAppSurveyRuleInit(Global.get(AppKeys.KeyAppContext));
            // reset the mark to do the survey later
            TMPWPPrefUtils.saveSurveyNeedDoLater(Global.get(AppKeys.KeyAppContext), false);
            // The next Firebase survey time is the current time moved forward by
            // firebaseInterval1stInterval through getDateAfterDays.
            InAppSurveyManager.setSurveyFirebaseTime(InAppSurveyManager.getDateAfterDays(Calendar.getInstance().getTime(), InAppSurveyManager.firebaseInterval1stInterval));
        } catch (Exception e) {
            Log.d("forceUpdateLicensePremiumFromTime with exception " + e);
            e.printStackTrace();
        }

    }
}
