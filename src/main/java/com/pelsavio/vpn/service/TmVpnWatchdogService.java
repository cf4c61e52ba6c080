package com.pelsavio.vpn.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.vpn.common.data.AskReboot;
import com.pelsavio.vpn.utils.PreferenceUtils;

/**
 * Watches over the VPN for the products. WATCHDOG_COMMAND 2 (from TmVpnCommService, once the
 * proxy or hotspot that stopped the VPN is gone) hands KEY_PRODUCT_PKG's product the
 * com.pelsavio.vpn.watchdog.CRASH broadcast, so it asks the user to reconnect. While it runs it
 * keeps the user's answer to that prompt: ASK_LATER asks the product again after the next boot
 * (TmCommBroadcastReceiver), NEVER_ASK does not.
 */
public class TmVpnWatchdogService extends Service {
    private static final String TAG = "TmVpnWatchdog";

    private final BroadcastReceiver mAnswerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AskReboot askReboot = new AskReboot();
            if ("com.pelsavio.vpn.watchdog.ASK_LATER".equals(intent.getAction())) {
                askReboot.isPopup = true;
                askReboot.pkgName = intent.getStringExtra("KEY_PRODUCT_PKG");
            }
            Log.d(TAG, intent.getAction() + ", ask at reboot: " + askReboot.pkgName);
            PreferenceUtils.setAskLaterAtReboot(context, askReboot);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.vpn.watchdog.ASK_LATER");
        filter.addAction("com.pelsavio.vpn.watchdog.NEVER_ASK");
        BroadcastReceiverHelper.registerReceiverCompat(this, mAnswerReceiver, filter, TmVpnCommService.VPN_COMMAND_PERMISSION, true);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mAnswerReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getIntExtra("WATCHDOG_COMMAND", -1) == 2) {
            String pkgName = intent.getStringExtra("KEY_PRODUCT_PKG");
            Log.d(TAG, "proxy / hotspot no longer used, ask " + pkgName + " to reconnect");
            Intent crash = new Intent("com.pelsavio.vpn.watchdog.CRASH");
            crash.putExtra("KEY_PRODUCT_PKG", pkgName);
            sendBroadcast(crash);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
