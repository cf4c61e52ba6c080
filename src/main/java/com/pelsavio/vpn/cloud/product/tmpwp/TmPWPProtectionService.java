/*
 * An Android service that, while it exists, listens for the VPN state broadcast action through a
 * static nested receiver. On each broadcast the receiver stores the delivered context in a static
 * field and builds an SSIDManager from it. Two static helpers send command intents to
 * YamatoCloudVpnService through startService, carrying command code 2 or 3 in a Bundle.
 */
package com.pelsavio.vpn.cloud.product.tmpwp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.vpn.demo.interfaces.impl.DrYamatoTaskImpl;

public class TmPWPProtectionService extends Service {
	private static final String TAG = "TmPWPRecv";
	
	/**
	 * Static fields are shared by every instance and by the receiver; mContext is overwritten on
	 * each broadcast.
	 */
	private static Context mContext;
	private static int wifiState = 0;
	private static int networkState = 0;
	private static int vpnState;
	private static int vpnErrorCode = 0;
	YamatoModuleStateReceiver broadcastReceiver;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastReceiver = new YamatoModuleStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelsavio.vpn.cloud.VPN_STATE_ACTION");

		// Registration here pairs with unregisterReceiver in onDestroy, so the receiver lives only
		// as long as the service.
		BroadcastReceiverHelper.registerReceiverCompat(this, broadcastReceiver, filter, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service can only be started.
		return null;
	}
	
	public static class YamatoModuleStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			mContext = context;
			SSIDManager mSSID = new SSIDManager(context);
		}
	}
	
	private static void startVPN(Context ctx)
    {
    	Intent toTrigger = new Intent(ctx, YamatoCloudVpnService.class);
    	Bundle bundle = new Bundle();
    	// Command code 2 travels together with gateway, certificate password and name extras,
    	// which the target service reads from the intent it receives.
    	bundle.putInt("com.pelsavio.cloud.vpn.command.INTENT", 2);
    	bundle.putString("KEY_VPN_GATEWAY", "gw.vpnservice.example");
    	bundle.putString("KEY_VPN_CERT_P12_PWD", DrYamatoTaskImpl.p12Pwd);
    	bundle.putString("KEY_VPN_NAME", "testing");
    	toTrigger.putExtras(bundle);
    	ctx.startService(toTrigger);
    }
	
	private static void stopVPN(Context ctx)
    {
    	Intent toTrigger = new Intent(ctx, YamatoCloudVpnService.class);
    	Bundle bundle = new Bundle();
    	// Command code 3 is sent with no other extras.
    	bundle.putInt("com.pelsavio.cloud.vpn.command.INTENT", 3);
    	toTrigger.putExtras(bundle);
    	ctx.startService(toTrigger);
    }
}
