/*
 * Reacts to three broadcast actions from the billing and license flow. After a license is created
 * from an in-app subscription, it reads the job result from the extras, consumes the matching
 * purchase by order ID, opens the success screen and sends an analytics event. After a seat
 * request succeeds, it shows a toast. After an incomplete purchase, it clears the account-setup
 * flag a second later if the user is not logged in.
 */
package com.pelsavio.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.Utils;
import com.pelsavio.util.UtilsActivityLifecycleImpl;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import com.pelsavio.wifiprotection.us.R;

public class BillingReceiver extends BroadcastReceiver {

    private static final String TAG = LogInformation.makeLogTag(BillingReceiver.class);
    public static final String IAP_NOT_COMPLETED_ACTION = "com.pelsavio.IAPUnCompleted";
    public static final String IAP_FROM_QUERY_FLAG = "is_from_iap_query";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without a context, intent or action are dropped here, so the later
        // action.equals call never sees null.
        if (context == null || intent == null || null == intent.getAction()) {
            return;
        }
        String action = intent.getAction();
        Log.i(TAG, "BillingReceiver action: " + action);
        if ("com.pelsavio.CreateLicenseByInAppSubscription.succ".equals(action)) {
            Bundle bundle = intent.getExtras();
            if (bundle == null)
                return;
            JobResult result = JobResult.getJobResult(bundle);
            if (result != null) {
                // The job's result payload is cast to the order ID string, which both the consume
                // call and the log use.
                String iapOrderID = (String) result.result;
                Log.i(TAG, "jobId: " + result.jobID + ", iapOrderID: " + iapOrderID);
                BillingAgent.consumePurchaseByOrderID(iapOrderID);
                launchPurchaseSucceed(context);

                Bundle eventParamBundle = new Bundle();
                eventParamBundle.putBoolean("trial", TMPWPApplication.isTrail);
                // SKU fields are added only when a SKU was selected on the extend-protection
                // screen; otherwise the event carries just the trial flag.
                if (ExtendProtection.userSelectedSku != null) {
                    eventParamBundle.putString("sku_id", ExtendProtection.userSelectedSku.getProductId());
                    eventParamBundle.putString("sku_name", ExtendProtection.userSelectedSku.getDescription());
                }
                EventHelper.getInstanse().sendEvent("EV_Purchase_BindAccountSuccess", eventParamBundle);
            }

        } else if (action.equals("com.pelsavio.UseFullLicenseOnSeatRequest.succ")) {
            Toast.makeText(context, context.getString(R.string.subscription_updated), Toast.LENGTH_LONG).show();
        } else if (IAP_NOT_COMPLETED_ACTION.equals(action)) {
            final NetworkJobManager jobManager = NetworkJobManager.getInstance(context);
            if (!jobManager.isLogin()) {
                // The no-argument Handler binds to the looper of the thread running onReceive; the
                // flag is reset after 1000 ms rather than at once.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);
                        preferenceHelper.setupAccountCompeted(false);
                        Log.d(TAG, "User haven't login, Need show create account page:" + preferenceHelper.isSetupAccountCompleted());
                    }
                }, 1000);
            }
        } else {
            Log.w(TAG, "unexpected action: " + action);
        }
    }

    /**
     * Starts the success screen from a live activity when one exists, so it joins that task.
     * Otherwise it starts from the given context with FLAG_ACTIVITY_NEW_TASK, which a non-activity
     * context needs to start an activity.
     */
    private void launchPurchaseSucceed(Context context) {
        Intent intent = new Intent(context, PurchaseSucceed.class);
        UtilsActivityLifecycleImpl utilsActivityLifecycle = UtilsActivityLifecycleImpl.INSTANCE;
        if (!utilsActivityLifecycle.isAppForeground()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // The first alive entry in the lifecycle tracker's list is used and dead ones are
            // skipped; if none is alive, control falls through to the new-task start below.
            for (Activity topActivity : utilsActivityLifecycle.getActivityList()){
                if (!Utils.isActivityAlive(topActivity)){
                    continue;
                }
                topActivity.startActivity(intent);
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
