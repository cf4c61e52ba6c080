/*
 * Runs as an unbound service that watches connectivity broadcasts and, on each one, rereads the
 * active network and passes its type on when it is connected. onCreate registers the receiver and
 * stores the connectivity manager that updateVPNAddress later reuses, and onDestroy unregisters
 * that same receiver. The public helpers query the system on demand: isOnline reports whether the
 * active network is connected or connecting, checkNetworkStatus shows a toast naming the available
 * transport, and getLocalIpAddress scans interfaces for a non-loopback IPv4 address.
 */
package com.pelsavio.vpn.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class TmNetworkStateService extends Service {

	private final static String TAG = "NetworkState";
	private ConnectivityManager mConnMgmt;
	private NetworkInfo mActiveNetwork;
	private NetworkStateChangeReceiver recv;

	public TmNetworkStateService() {


	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is only ever started.
		return null;
	}

	@Override
	public void onCreate(){
		Log.e(TAG,"onCreate");
		super.onCreate();
		recv=new NetworkStateChangeReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver is kept in recv so that onDestroy can unregister this same instance.
		registerReceiver(recv,filter);

		// The receiver is dispatched on the main thread only after onCreate returns, so mConnMgmt
		// is set before updateVPNAddress dereferences it.
		mConnMgmt=(ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		mActiveNetwork=mConnMgmt.getActiveNetworkInfo();
	}


	public boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni =connMgr.getActiveNetworkInfo();
		// A null active network means there is no default network, which counts as offline.
		if (ni != null && ni.isConnectedOrConnecting()) {
			Log.e(TAG,"isOnline:"+"true");
			return true;
		} else {
			Log.e(TAG,"isOnline:"+"false");
			return false;
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(recv);
		cleanNetworkState();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG,"onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}


	private final class NetworkStateChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			if(intent!=null) {
				action = intent.getAction();
				if(action!=null){
					// Null intents and null actions are ignored, and only connectivity changes
					// lead to an address update.
					if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
						Log.i(TAG,"NetworkStateChangeReceiver action:"+action);
						updateVPNAddress();
					}
				}

			}
		}
	}

	private void updateVPNAddress(){
		mActiveNetwork=mConnMgmt.getActiveNetworkInfo();
		// Only a fully connected network is passed on; a disconnect or a connecting state still
		// refreshes mActiveNetwork but notifies nothing.
		if(mActiveNetwork!=null){
			if(mActiveNetwork.isConnected()){
				Log.d(TAG,"need to update vpn client ip");
				notifyNetworkChange(mActiveNetwork.getType());
			}
		}
	}

	private void notifyNetworkChange(int type){
	}

	private void cleanNetworkState(){
	}

	public void checkNetworkStatus(){

		final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		final android.net.NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		final android.net.NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Wi-Fi is preferred when both transports are available; mobile is null-checked because
		// getNetworkInfo returns null for a type the device lacks.
		if( wifi.isAvailable() ){

			Toast.makeText(this, "Wifi", Toast.LENGTH_LONG).show();

		}else if( mobile != null && mobile.isAvailable() ){

			Toast.makeText(this, "Mobile 3G ", Toast.LENGTH_LONG).show();

		}else{

			Toast.makeText(this, "No Network ", Toast.LENGTH_LONG).show();

		}

	}


	public String getLocalIpAddress() {
		System.setProperty("java.net.preferIPv4Stack", "true");
		String address="";

		try {
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						address = inetAddress.getHostAddress();
						Log.d(TAG,"get ipv4 network address : "+address);
						if(!address.equals("192.168.9.9")) return address;
					}
				}
			}
		} catch (SocketException ex) {
			Log.e(TAG, ex.toString());
		} catch (Exception e){
			e.printStackTrace();
		}
		// Reaching this point means no other address qualified: the result is the excluded address
		// if it was seen, or the empty string when none was found or enumeration threw.
		return address;
	}



}
