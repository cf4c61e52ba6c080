/*
 * Broadcasts that this app's proxy is in use and looks up the enabled product in the shared VPN
 * database. The broadcast action depends on whether the Wi-Fi hotspot is on, and the
 * KEY_PRODUCT_PKG extra carries this app's package name.
 */
package com.pelsavio.vpn.notification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.utils.ProxyUtils;

import java.util.ArrayList;

public class NotificationManager {
	
	private final static String TAG = "Notify";

	public static void sendProxyEnabledNotification(Context context) {
		// Prepare Data
		String pkgName = context.getPackageName();
		Log.d(TAG, "notifyUIProxyUsed, pkgName: " + pkgName);

		// Send Notification
		Intent i = new Intent();
		if (ProxyUtils.isWifiAPEnable(context)) {
			i.setAction("com.pelsavio.vpn.HOTSPOT_USED");
		} else {
			i.setAction("com.pelsavio.vpn.PROXY_USED");
		}
		i.putExtra("KEY_PRODUCT_PKG", pkgName);
		// The intent names no component or permission, so every receiver registered for the action
		// can get it.
		context.sendBroadcast(i);
	}
	
	/**
	 * Returns the name of the first product, in list order, whose isEnable flag is set; an empty
	 * string when none is or the list is null.
	 */
	public static String getEnabledProduct(Context context) {
        ArrayList<VpnSqliteAdapter.ProductInfo> products = VpnSqliteAdapter.getInstance(context)
                .getProductList();
        if (products != null) {
            for (VpnSqliteAdapter.ProductInfo product : products) {
                if (product.isEnable) {
                    return product.productName;
                }
            }
        }
        return "";
    }	
}
