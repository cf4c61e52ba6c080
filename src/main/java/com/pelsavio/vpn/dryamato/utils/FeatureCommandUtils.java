/*
 * Turns one or more feature bits on or off in the cloud feature mask kept by VpnSqliteAdapter,
 * sends the new mask to the server through FeatureAPIHelper, and on success notifies
 * AppMonitorService for some bits before saving the mask. The work runs on a new thread. Reading,
 * sending and saving the mask all happen under a lock on the class object, so two overlapping
 * toggles cannot overwrite each other's bit. The result goes back to an optional Handler.
 * updateServerFeatures resends the stored mask, and only when this package owns the VPN or no
 * owner is recorded.
 */
package com.pelsavio.vpn.dryamato.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.demo.AppMonitorService;
import com.pelsavio.vpn.dryamato.helper.FeatureAPIHelper;
import com.pelsavio.vpn.dryamato.helper.FeatureGatherer;
import com.pelsavio.vpn.dryamato.helper.ProductsGatherer;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FeatureCommandUtils {


    private static final String TAG = FeatureCommandUtils.class.getSimpleName();

    /**
     * Missing certificates fail at once on the caller's thread, with no thread started. Otherwise
     * the result arrives later from the worker thread as a Handler message: obj 0 for success, 1
     * for failure.
     */
    public static void updateYamatoFeatures(final Context ctx, boolean isEnabled, final int featureCode, final Handler handler) {
        VpnSqliteAdapter vpnSqliteAdapter = VpnSqliteAdapter.getInstance(ctx);
        if(!YamatoCertManager.isAllCertsExistByPkgName(ctx)){
            Log.e(TAG, "Certificates are not existing!!!");
            sendBackResult(false, handler);
            return;
        }
        Log.e(TAG, "Great, Certificates are downloaded! Then, Update Features");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret;
                // The lock covers both the read and the final updateCloudFeature. A second caller
                // waiting here therefore reads the mask the first caller saved, not an older one.
                synchronized (FeatureCommandUtils.class) {
                    int cloudFeature = vpnSqliteAdapter.getCloudFeaures();
                    final int updateFeature;
                    if (isEnabled) {
                        // Example: stored mask 0x12 with featureCode 0x40 enabled gives 0x52.
                        // Stored mask 0x12 with featureCode 0x10 disabled gives 0x02.
                        updateFeature = cloudFeature | featureCode;
                    } else {
                        updateFeature = cloudFeature & ~featureCode;
                    }
                    // isHostOnly is false here, so the mask is sent whoever owns the VPN.
                    ret = FeatureCommandUtils.callFeatureAPI(ctx, updateFeature, false);
                    // When the server call fails, the stored mask is left unchanged and no service
                    // intents are sent.
                    if (ret) {
                        // Tell the app monitor service to start or stop each changed feature
                        if ((featureCode & 0x40) != 0) {
                            Intent info = new Intent(ctx, AppMonitorService.class);
                            if (isEnabled) {
                                info.putExtra("APP_COMMAND", 18);
                            } else {
                                info.putExtra("APP_COMMAND", 19);
                            }
                            ctx.startService(info);
                        }
                        // Each bit is tested on its own. A featureCode holding both 0x40 and 0x02
                        // starts the service twice, once with each command.
                        if ((featureCode & 2) != 0) {
                            Intent info = new Intent(ctx, AppMonitorService.class);
                            if (isEnabled) {
                                info.putExtra("APP_COMMAND", 5);
                            } else {
                                info.putExtra("APP_COMMAND", 6);
                            }
                            ctx.startService(info);
                        }
                        if ((featureCode & 0x10) != 0) {
                            Intent info = new Intent(ctx, AppMonitorService.class);
                            if (isEnabled) {
                                info.putExtra("APP_COMMAND", 7);
                            } else {
                                info.putExtra("APP_COMMAND", 8);
                            }
                            ctx.startService(info);
                        }
                        // The mask is saved only after the server accepted it and the intents were
                        // sent.
                        vpnSqliteAdapter.updateCloudFeature(updateFeature);
                    }
                }
                if (handler != null) {
                    sendBackResult(ret, handler);
                }
            }
        });
        thread.start();
    }

    /**
     * The mask is read on the calling thread before the worker starts. The worker ignores the
     * boolean that callFeatureAPI returns.
     */
    public static void updateServerFeatures(final Context ctx) {
        int currentFeature = VpnSqliteAdapter.getInstance(ctx).getCloudFeaures();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FeatureCommandUtils.callFeatureAPI(ctx, currentFeature, true);
            }
        });
        thread.start();
    }

    /**
     * Encodes the result as Integer 0 for success and 1 for failure in msg.obj. A null handler
     * makes this a no-op.
     */
    private static void sendBackResult(boolean ret, Handler handler) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            if (ret) {
                msg.obj = 0;
            } else {
                msg.obj = 1;
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * Builds the request from three parts: the feature map made from the mask, the product codes
     * that ProductsGatherer collects, and the gateway saved in preferences. It returns
     * FeatureAPIHelper.updateFeatures' result, or false early in host-only mode.
     */
    public static boolean callFeatureAPI(final Context ctx, int features, boolean isHostOnly) {
        if (isHostOnly) {
            VpnSqliteAdapter.ProductInfo vpnOwner = VpnSqliteAdapter.getInstance(ctx).getVPNOwner();
            // A null owner counts as "we are the host", so the call goes ahead.
            if (vpnOwner != null && !vpnOwner.productName.equals(ctx.getPackageName())) {
                Log.d(TAG, "[updateServerFeatures] not vpn host, break");
                return false;
            }
        }
        HashMap<String, String> feature = FeatureGatherer.composeServerFeatures(ctx, features);
        ProductsGatherer productsGatherer = new ProductsGatherer(ctx);
        ArrayList<String> productCodeList = productsGatherer.getProductCodeList();
        // The product list can be empty; it is still passed on, and only its size is logged.
        Log.d(TAG, "productList size:" + productCodeList.size());
        FeatureAPIHelper fp = new FeatureAPIHelper(ctx);
        String account = "1234";
        String vpnGatway = PreferenceUtils.getCurrentVPNGateway(ctx);
        boolean ret = fp.updateFeatures(productCodeList, feature, account, vpnGatway);
        return ret;
    }
}
