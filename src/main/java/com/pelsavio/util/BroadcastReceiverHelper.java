/*
 * Registers and unregisters broadcast receivers, picking the registerReceiver overload by platform
 * level so an export flag is passed only where the platform accepts one. The shorter registration
 * overload delegates with no sender permission.
 */
package com.pelsavio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class BroadcastReceiverHelper {
    public static void registerReceiverCompat(Context context,BroadcastReceiver receiver, IntentFilter filter, Boolean isExport) {
        registerReceiverCompat(context, receiver, filter, null, isExport);
    }

    /**
     * broadcastPermission is the permission a sender must hold, or null for any sender.
     */
    public static void registerReceiverCompat(Context context,BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Boolean isExport) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the export flag is passed; isExport is unboxed here, so a null Boolean
            // throws a NullPointerException.
            context.registerReceiver(receiver, filter, broadcastPermission, null, isExport ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Older levels take no export flag, so isExport is ignored.
            context.registerReceiver(receiver, filter, broadcastPermission, null);
        }
    }

    public static void unregisterReceiverCompat(Context context,BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

}
