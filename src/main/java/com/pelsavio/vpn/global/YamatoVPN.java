/*
 * Reports whether a VPN is connected and whether this app's product is enabled, by binding to a
 * shared service exported by the product that owns the VPN. getStatus stores the context and
 * callback in static fields and drops any earlier binding. It binds only when the local database
 * shows a product in use or enabled features, and also has an owner record. When a bind starts,
 * the result arrives later through the ServiceConnection; otherwise getStatus calls back at once.
 * Both paths clear the VPN flag for a cloud-mode host whose package name contains "directpass".
 * The fragment callback is called once and then cleared.
 */
package com.pelsavio.vpn.global;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.dryamato.helper.FeaturePolicyHelper;
import com.pelsavio.vpn.utils.PermissionUtils;

public class YamatoVPN {

	private static final String vpnState = "vpnState";
	private static final String GLOBAL_VPN = "GLOBAL_VPN";

	/**
	 * Set by getStatus and read by the connection callbacks, so getStatus must run before a bind
	 * can complete.
	 */
	private static Context ctx;
	private static SharedPreferences settings;
	private final static String TAG = "YamatoVPN";
	/**
	 * Set from the binder on connect and nulled only on disconnect, so after an unbind it can
	 * still hold the binder from an earlier connection.
	 */
	protected static IRemoteTmVPNService mRemoteVpnService;

	//Updated in getStatus(Context context, VPNCallback cb)
	private static boolean mVpn = false;
	private static boolean mProduct = false;

	public static boolean isVPNDisconnected = false;
	
	@SuppressLint("CommitPrefEdits")
	public static void updateVPNStatus(Context pCtx, boolean pStatus) {
		settings = pCtx.getSharedPreferences(GLOBAL_VPN, Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored when this method returns.
		settings.edit().putBoolean(vpnState, pStatus).commit();
	}

	/**
	 * Marks a registered binding, so unBindService unbinds at most once per bind.
	 */
	private static boolean isBound = false;
	
	protected static ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected");

			mRemoteVpnService = IRemoteTmVPNService.Stub.asInterface(service);
			isBound = true;
			
			// The product flag is reread from the database at connect time instead of reusing
			// mProduct.
			boolean prd=getProductStatus(ctx);
			boolean vpn=false;

			if (mRemoteVpnService != null) {
				try {
					vpn = mRemoteVpnService.isVpnConnected();
					Log.d(TAG,"[onServiceConnected] mRemoteVpnService not null, vpn:"+vpn);
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			FeaturePolicyHelper helper = FeaturePolicyHelper.getInstance(ctx);
			if( vpn && helper.isCloudModeHost() && ctx.getApplicationContext().getPackageName().contains("directpass")) vpn=false;			

			if (callback != null) {
				Log.d(TAG,"[GET NEW STATUS] vpn:"+vpn+", product: "+prd);
				callback.result(vpn,prd);
			}
			if(callbackFragment!=null) {
				callbackFragment.result(vpn, prd);
				callbackFragment=null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected");
			// The binding stays registered until it is unbound; only the service object is dropped.
			mRemoteVpnService = null;
		}

	};

	private static boolean bindService(Context ctx,String productPackage) {
		Log.i(TAG, "bindService:"+productPackage);

		boolean result = false;
		try {
				// The action is the owner's package name plus a fixed suffix, e.g. "com.example"
				// gives "com.example.SHARE_COMMON_SERVICE".
				Intent targetIntent = new Intent(productPackage
						+ ".SHARE_COMMON_SERVICE");

				Intent exIntent = PermissionUtils.createExplicitFromImplicitIntent(ctx, targetIntent);
				// BIND_AUTO_CREATE starts the service if it is not running; true only means a
				// connection is pending, not that onServiceConnected has run.
				result = ctx.getApplicationContext().bindService(exIntent, mConnection, Context.BIND_AUTO_CREATE);
					
				Log.d(TAG, "bind result:"+result);
			
		} catch (SecurityException e) {
			Log.e(TAG, e.toString());
		}

		return result;
	}

	private static void unBindService(Context ctx) {
		Log.d(TAG, "unBindService");

		try {
			// Unbinds whenever a bind is registered, even before a service object has been received.
			if ((mConnection != null) && isBound)  {
				ctx.getApplicationContext().unbindService(mConnection);
				isBound = false;
			}

		} catch (SecurityException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Called either synchronously from getStatus or later from onServiceConnected, with the VPN
	 * flag first and the product flag second.
	 */
	public interface VPNCallback {
		public void result(boolean vpnStatus,boolean productStatus);
	}
	
	private static VPNCallback callback;
	
	//One-shot callback, cleared after it has been called
	private static VPNCallback callbackFragment;

	public synchronized static void setFragmentCallback(VPNCallback cb){
		callbackFragment=cb;
	}
	
	public synchronized static void getStatus(Context context,VPNCallback cb) {
		ctx = context;
		callback = cb;
		boolean isVpnOn = false;
		boolean isProductOn = false;
		
		VpnSqliteAdapter sqlite = VpnSqliteAdapter.getInstance(context);
		FeaturePolicyHelper helper = FeaturePolicyHelper.getInstance(ctx);
		VpnSqliteAdapter.ProductInfo productInfo = sqlite.getVPNOwner();
		boolean isAnyProductOn = sqlite.isAnyProductInUse();
		mProduct = getProductStatus(context);
		mVpn = false;
		// Releasing the old binding first means the new bind produces a fresh onServiceConnected
		// for this call's callback.
		if (isBound) {
			unBindService(context);
			isBound = false;
		}
		
		boolean isBinding = false;
		try {
			int feature = helper.getAllFeatures();
			// For example, with no product in use and a feature value of 0, or with no owner
			// record, no bind is made and the callbacks get vpn false.
			if ((!isAnyProductOn && feature <= 0) || productInfo == null ) {
				Log.d(TAG,"No VPN service on...");
			} else {
				Log.d(TAG,"VPN might be on, binding...]");
				
				isBinding = bindService(context,productInfo.productName);			
				if(isBinding){	
					isBound = true;
					// A binder left from an earlier connection is queried right away, but
					// reporting still waits for onServiceConnected.
					if (mRemoteVpnService != null) {
						mVpn = mRemoteVpnService.isVpnConnected();
						Log.d(TAG,"mRemoteVpnService not null, vpn:"+mVpn);						
					}else{
						Log.d(TAG,"mRemoteVpnService is null, wait...");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(mVpn)
			if( helper.isCloudModeHost() && context.getApplicationContext().getPackageName().contains("directpass") ) mVpn=false;
		
		isVpnOn = mVpn;
		isProductOn = mProduct;
		// When a bind started, reporting is left to onServiceConnected, so each path calls back
		// once.
		if(!isBinding){
			if (cb != null) {
				Log.d(TAG,"[GET STATUS] vpn:"+isVpnOn+", product: "+isProductOn);
				cb.result(isVpnOn, isProductOn);
			}
			if(callbackFragment!=null) {
				callbackFragment.result(isVpnOn, isProductOn);
				callbackFragment=null;
			}
		}
	}

	/**
	 * Returns false for a null context; otherwise returns the database's enable flag for this
	 * app's own package name.
	 */
	public static boolean getProductStatus(Context ctx) {
		if (ctx == null) {
			Log.d(TAG, "[getProductStatus] context is null return!!");
			return false;
		}

		return (VpnSqliteAdapter.getInstance(ctx)
				.getProductEnableFromDB(ctx.getApplicationContext().getPackageName()));
	}
}
