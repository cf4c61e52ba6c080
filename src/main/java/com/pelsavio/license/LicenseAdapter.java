/*
 * Implements LicensePlugin by delegating license state and creation to the NetworkJobManager
 * singleton. getExpireDate turns the server's expiry seconds into a Date. isExpired combines
 * remaining days, expiry date, login and auto-renew into one answer. createLicense either asks the
 * manager for a license from an in-app purchase or, when logged out, saves the purchase and
 * broadcasts that it is pending.
 */
package com.pelsavio.license;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.service.ServiceConfig;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LicenseAdapter implements LicensePlugin {

    private static final String LOG_TAG = ServiceConfig.makeLogTag(LicenseAdapter.class);
    private Context context;

    public LicenseAdapter(Context paramContext) {
        // Keeps the application context, since LicenseManager holds one adapter in a static field.
        this.context = paramContext.getApplicationContext();
    }

    enum LicenseType {
        NONE, LOCAL_FULL, BASIC, FULL
    }

    @Override
    public Date getExpireDate(NetworkJobManager apiMgr) {
        NetworkJobManager.LicenseInformation licenseStatus = apiMgr.getLicenseStatus("EXPIRY_TIMEZONE", "EXPIREDATE", "BIZ_TYPE");
        Calendar c2;
        // An empty time zone falls back to GMT.
        if (TextUtils.isEmpty(licenseStatus.expiryTimezone))
            c2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        else
            c2 = Calendar.getInstance(TimeZone.getTimeZone(licenseStatus.expiryTimezone), Locale.US);
        try {
            // expireDate is in seconds; for example, "86400" becomes 86400000 ms. A null or
            // non-numeric value gives the epoch (0 ms).
            long timeMilSecond = Long.parseLong(licenseStatus.expireDate) * 1000;
            c2.setTimeInMillis(timeMilSecond);
        } catch (NumberFormatException e) {
            c2.setTimeInMillis(0);
        }
        Date expireDate = c2.getTime();
        Log.d(LOG_TAG, "TMPWP: licenseStatus.bizType = " + licenseStatus.bizType
                + " licenseStatus.expireDate = " + licenseStatus.expireDate);
        DateFormat df = DateFormat.getDateInstance();
        Log.d(LOG_TAG, "TMPWP: expireDate = " + df.format(expireDate));
        return expireDate;
    }

    /**
     * With processBasicLicense, the date-based answer stands while days remain and the date has
     * not passed; otherwise auto-renew alone decides, so remainDay 0 with auto-renew on gives
     * false. Without it, the license is expired when remainDay <= 0 or the date has passed;
     * remainDay 5 with a future date gives false.
     */
    @Override
    public boolean isExpired(boolean processBasicLicense) {
        NetworkJobManager manager = NetworkJobManager.getInstance(this.context);
        String remainDayStr = manager.getRemainDays();
        String expireDateStr = manager.getExpireDate();

        // Throws NumberFormatException if the manager's remaining days are not an integer string.
        int remainDay = Integer.parseInt(remainDayStr);
        boolean isExpired = Utils.isExpired(expireDateStr);
        boolean isAutoRenew = manager.isAutoRenew();
        if (processBasicLicense) {
            if (remainDay > 0 && !isExpired) {
                if (manager.isLogin() && isAutoRenew) {
                    isExpired = false;
                }
            } else {
                isExpired = !isAutoRenew;
            }
        } else {
            isExpired = remainDay <= 0 || isExpired;
        }

        return isExpired;
    }

    @Override
    public String getLicense() {
        NetworkJobManager manager = NetworkJobManager.getInstance(this.context);
        return manager.startSyncAppDeviceInfo(true);
    }

    /**
     * When the user is not logged in, the purchase data is kept in preferences and an
     * "IAPUnCompleted" broadcast is sent to this package, with its name as category. The caller then
     * gets "" instead of a license.
     */
    private String createLicense(String originalJson, String purchaseTransactionID) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);
        if (!NetworkJobManager.getInstance(context).isLogin()) {
            Log.d("createLicense", "User haven't login,Need store license information local");
            preferenceHelper.setOriginalJson(originalJson);
            preferenceHelper.setPurchaseTransactionID(purchaseTransactionID);
            Log.d("createLicense", "Send broadcast");
            Intent intent = new Intent("com.pelsavio.IAPUnCompleted");
            intent.addCategory(this.context.getPackageName());
            // A manifest receiver gets no implicit broadcast (Android 8 and later).
            intent.setPackage(this.context.getPackageName());
            // The flag is cleared once copied, so only this one broadcast carries
            // is_from_iap_query.
            if (SharedFileControl.isIapQueryResult()) {
                intent.putExtra("is_from_iap_query", true);
                SharedFileControl.setIsIapQueryResult(false);
            }
            context.sendBroadcast(intent);
            return "";
        }
        // When logged in, the manager creates the license from the purchase and its result is
        // returned.
        return NetworkJobManager.getInstance(this.context).CreateLicenseByInAppSubscription(true, originalJson, purchaseTransactionID);
    }

    /**
     * Chooses between the static ServiceUtil.account and the account kept in preferences.
     */
    protected String getAccount(boolean useServiceUtil) {
        String account;
        if (useServiceUtil) {
            account = ServiceUtil.account;
        } else {
            PreferenceHelper preferences = PreferenceHelper.getInstance(this.context);
            account = preferences.account();
        }
        return account;
    }

    /**
     * Expects the purchase JSON and then the transaction ID as the first two arguments. Fewer than
     * two throws ArrayIndexOutOfBoundsException, and non-String values throw ClassCastException.
     */
    @Override
    public String createLicense(Object... license) {
        String originalJson = (String) license[0];
        String purchaseTransactionID = (String) license[1];
        return createLicense(originalJson, purchaseTransactionID);
    }

    /**
     * The arguments are ignored.
     */
    @Override
    public Object getLicenseStatus(Object... args) {
        return NetworkJobManager.getInstance(this.context).getLicenseStatus();
    }
}
