package com.pelsavio.mainui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.Log;
import com.pelsavio.wifiprotection.service.TMPWPWiFiService;

/**
 * An empty, see-through activity that TMPWPWiFiService starts before a Wi-Fi check when no screen
 * of the app is up. It gives WiFiDetection a window to load a captive portal's page in, and closes
 * when the service broadcasts WIFI_CHECK_FINISH.
 */
public class DummyActivity extends Activity {
    private static final String TAG = "DummyActivity";

    // The live instance, set in onCreate and cleared in onDestroy.
    private static DummyActivity sInstance;

    private final BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Wi-Fi check finished");
            finish();
        }
    };

    public static DummyActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), mFinishReceiver,
                new IntentFilter(TMPWPWiFiService.WIFI_CHECK_FINISH), false);
    }

    @Override
    protected void onDestroy() {
        BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), mFinishReceiver);
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
