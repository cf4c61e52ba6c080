/*
 * Routes a tap on a license notification to a purchase screen without showing a screen of its own.
 * The trigger extra picks PurchaseSucceed or ExtendProtection and clears notification 783. If
 * account setup is incomplete, checkIAPCompleted opens TMPWPMainActivity instead, and the activity
 * finishes in every path.
 */
package com.pelsavio.license;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.billing.PurchaseSucceed;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;

public class Notification4LicenseLauncher extends Activity {

    public static final String TriggerFromWhere = "Trigger";
    public static final int TriggerFromExpiredAlert = 1;
    public static final int TriggerFromPromotionNtn = 2;
    /**
     * Equals the id Notification4License posts its reminder under, so clearNotification removes
     * that reminder.
     */
    public static final int NOTIFICATION_ID = 783;
    public static final String NotificationType = "showtype";

    private static final String LOG_TAG = LogInformation.makeLogTag(Notification4LicenseLauncher.class);

    /**
     * It is never set to false in this class, so the account-setup check always runs.
     */
    private boolean isNeedCheckIAPCompelted = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "TrackedLauncher begin dispatch");
        Bundle b = this.getIntent().getExtras();

        if (b != null) {
            // getInt returns 0 when the extra is missing, and 0 matches neither case.
            int trigger = b.getInt(TriggerFromWhere);
            Intent intent = null;
            switch (trigger) {
                case TriggerFromExpiredAlert:
                    Log.d(LOG_TAG, "Trigger from expired alert");
                    intent = new Intent();
                    Log.d(LOG_TAG, "type is " + b.getInt(NotificationType) + ", then set the type to ServiceNotification4PatternScanLicense");

                    // Users for whom blockShowIAP4ExpireUser is true see the purchase-succeeded
                    // page instead of the renew offer.
                    if(NetworkJobManager.getInstance(this).blockShowIAP4ExpireUser()) {
                        //go to purchase succeed page
                        intent.setClass(this, PurchaseSucceed.class);
                    }
                    else {
                        //go to renew page
                        intent.setClass(this, ExtendProtection.class);
                    }

                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    clearNotification(getApplicationContext());
                    break;
                case TriggerFromPromotionNtn:
                    Log.d(LOG_TAG, "Trigger from promotion notification");
                    intent = new Intent();
                    Log.d(LOG_TAG, "type is " + b.getInt(NotificationType) + ", then set the type to ServiceNotification4PatternScanLicense");
                    intent.setClass(this, ExtendProtection.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    clearNotification(getApplicationContext());
                    break;
            }

            boolean isNeedShow = true;
            if(isNeedCheckIAPCompelted) {
                // When setup is incomplete, checkIAPCompleted has already started the main UI and
                // returns false, so only one activity is launched.
                isNeedShow = checkIAPCompleted();
            }

            Log.d(LOG_TAG, "Is iap completed:" + isNeedShow);
            if (isNeedShow) {
                startActivity(intent);
            }
            // Finishing right after dispatch keeps this activity out of the back stack.
            this.finish();
        } else {
            this.finish();
        }
    }

    /**
     * Returns whether account setup is complete. As a side effect it opens TMPWPMainActivity when
     * setup is not complete.
     */
    private boolean checkIAPCompleted() {
        //Check pref to decide turn to main UI page or setup account page
        boolean setupAccountDone;
        setupAccountDone = PreferenceHelper.getInstance(Notification4LicenseLauncher.this).isSetupAccountCompleted();
        Log.d(LOG_TAG, "Check need show Setup account:" + setupAccountDone);
        if(!setupAccountDone) {
            // turn to main UI page
            Intent intent = new Intent(this, TMPWPMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return setupAccountDone;
    }


    /**
     * Static and synchronized on the class, so callers outside this activity can remove the
     * reminder.
     */
    public static synchronized void clearNotification(Context context) {
        Log.d(LOG_TAG, "clearNotification");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
