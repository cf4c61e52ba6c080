/*
 * Starts three background services whenever any broadcast with an action arrives, as long as the
 * EULA has been accepted.
 */
package com.pelsavio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.pelsavio.util.Log;
import com.pelsavio.vpn.cloud.service.WiFiStateService;
import com.pelsavio.wifiprotection.service.TMPWPWiFiService;

public class MainReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts missing a context, intent or action are dropped silently.
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }

        final String action = intent.getAction();

        Log.d("MainReceiver mScreenReceiver:" + action);
        // Until the EULA is accepted, the broadcast is only logged.
        if (PreferenceHelper.getInstance(context).getEulaAccepted()) {
            // The services start in order inside one try block, so an exception from any of them
            // skips the services after it.
            try {
                ContextCompat.startForegroundService(context, new Intent(context, TMPWPCheckService.class));
                WiFiStateService.start(context);
                ContextCompat.startForegroundService(context, new Intent(context, TMPWPWiFiService.class));
            } catch (Exception e) {
                // The exception is logged and not rethrown.
                Log.e("MainReceiver", e.getMessage());
            }

        }

    }
}
