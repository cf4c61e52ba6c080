/*
 * Headless Android fragment (its view is an empty View set to GONE) that binds to a shared VPN
 * communication service and wraps calls to the remote IRemoteTmVPNService binder, which it keeps
 * in a static field. On every resume it prepares the external "yamato" folder and a BIND_NEW_VPN
 * receiver, then asks YamatoVPN for status; the status callback decides whether to bind the
 * recorded owner package's service or to start and bind this app's own TmVpnCommService. Once
 * connected, it registers a remote state callback that forwards each state to the registered
 * TmVpnServiceStateCallback, and for some states also rebinds, starts a watchdog or records the
 * device as unsupported. A local VPN starts through VpnService.prepare, then onActivityResult,
 * then a start command sent to TmVpnCommService; the binding is released in onStop.
 */
package com.pelsavio.vpn.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.vpn.dryamato.helper.FeaturePolicyHelper;
import com.pelsavio.vpn.error.PackageChecker;
import com.pelsavio.vpn.global.DBStateManager;
import com.pelsavio.vpn.global.YamatoVPN;
import com.pelsavio.vpn.notification.NotificationManager;
import com.pelsavio.vpn.service.TmVpnCommService;
import com.pelsavio.vpn.service.TmVpnWatchdogService;
import com.pelsavio.vpn.utils.FeedbackUtils;
import com.pelsavio.vpn.utils.PermissionUtils;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.vpn.utils.ProxyUtils;
import com.pelsavio.vpn.utils.VpnInfoParser;

import java.io.File;

import org.strongswan.android.data.TrustedCertificateEntry;
import org.strongswan.android.data.VpnProfile;

public class TmVpnFragment extends Fragment {
	/**
	 * Static, so every instance of this fragment shares one binder. It is set in
	 * onServiceConnected and cleared only in onServiceDisconnected, so after an explicit unbind it
	 * still holds the last binder.
	 */
	protected static IRemoteTmVPNService mRemoteVpnService;
	/**
	 * Receives tmVpnServiceReady and every vpnServiceStateChange; while it is null the remote
	 * state callback ignores every notification.
	 */
	private TmVpnServiceStateCallback vpnStateCb;	
	private static final String TAG_FRAG = "TmVPN_Frag";
	public static final String PROFILE_NAME = "org.strongswan.android.MainActivity.PROFILE_NAME";
	public static final String PROFILE_REQUIRES_PASSWORD = "org.strongswan.android.MainActivity.REQUIRES_PASSWORD";
	public static String selectedUserCertAlias = "";
	protected TrustedCertificateEntry mUserCertEntry = null;
	static final int ERROR = 0;
	protected boolean mIsBound;
	private YamatoReceiver yamatoRec;
	/**
	 * Set when another package broadcasts BIND_NEW_VPN; the next onServiceConnected reads it to
	 * start the local VPN and then clears it.
	 */
	private boolean isBindNewVPN = false;
	/**
	 * Package whose ".SHARE_COMMON_SERVICE" is currently bound, or "" when unbound; kept in step
	 * with mIsBound.
	 */
	private String mBoundPkgName = "";
	/**
	 * Static identity of this app in every remote call. It is filled only by
	 * createYamatoRelatedConf, so it stays "" until storage permission is granted and the folder
	 * exists.
	 */
	private static String packageName = "";
	public static final int VPN_REQ_LOCAL_CODE = 1;
	public static final int VPN_REQ_CLOUD_CODE = 2;
	public static final int VPN_ADD_TRUST_CA_CODE = 3;
	private boolean isAutoStarted = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setVisibility(View.GONE);
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {		
		super.onAttach(activity);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		Log.e(TAG_FRAG, "onCreate");
		Log.d(TAG_FRAG, "is production mode ? " + PackageChecker.isProduction());
		createYamatoRelatedConf();
	}
	/**
	 * Runs from onCreate and again on every onResume, so each step has to tolerate being repeated.
	 */
	private void createYamatoRelatedConf(){
		//only touch the sdcard path when the vpn related permissions are granted
		if(PermissionUtils.isGrantedVpnRelatedPermissions(getActivity().getApplicationContext())){
			// makeDirectory creates only this last path level, so external storage itself must
			// already exist.
			File yamatoDir = new File(Environment.getExternalStorageDirectory() + File.separator + "yamato");
			boolean dirExist = makeDirectory(yamatoDir);
			if (dirExist == true){	
				//register the receiver only once, this is called again on every resume
				if (yamatoRec == null){
					yamatoRec = new YamatoReceiver();
					IntentFilter filt = new IntentFilter();
					filt.addAction("com.pelsavio.vpn.BIND_NEW_VPN");			
					// The command permission is passed so only senders holding it can reach the
					// receiver; registering on the application context keeps the receiver tied to
					// the app rather than the fragment.
					BroadcastReceiverHelper.registerReceiverCompat(getActivity().getApplicationContext(), yamatoRec, filt, TmVpnCommService.VPN_COMMAND_PERMISSION, true);
				}
				packageName = getActivity().getApplicationContext().getPackageName();
				Log.d(TAG_FRAG, "TmVPN module version : " + VersionInfo.getFullVerString());
				Log.d(TAG_FRAG, "TmVpnFragment onCreate");
			}else{
				// When the folder cannot be made, any receiver from an earlier pass is
				// unregistered and nulled so a later pass registers it afresh.
				if (yamatoRec != null){
					getActivity().getApplicationContext().unregisterReceiver(yamatoRec);
					yamatoRec = null;
				}
				Log.d(TAG_FRAG, "Yamato Folder not existed");
			}
		}else{
			Log.d(TAG_FRAG, "Yamato without stroage permission");
		}
	}
	private void startWatchDog(){
		Intent vpnWatchdog = new Intent(getActivity().getApplicationContext(), TmVpnWatchdogService.class);
		getActivity().getApplicationContext().startService(vpnWatchdog);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG_FRAG, "onDestroy");
		if(yamatoRec != null){
			getActivity().getApplicationContext().unregisterReceiver(yamatoRec);
		}
		
	}
	/**
	 * Sends the disconnected action with mode 1; the enableProductVPN overloads call it after a
	 * disable.
	 */
	public void check2StopService(){
		Intent intent = new Intent();
		intent.setAction("com.pelsavio.vpn.disable.product.VPN_DISCONNECTED");
		intent.putExtra("KEY_DYYAMATO_START_VPN_MODE", 1);
		getActivity().getApplicationContext().sendBroadcast(intent);		
	}
	public void reloadProductVPN(){
		Intent intent = new Intent(getActivity().getApplicationContext(), TmVpnCommService.class);
		Bundle args = new Bundle();
		// Command value 6 is read by TmVpnCommService from the VPN_COMMAND extra.
		args.putInt("VPN_COMMAND", 6);
		intent.putExtras(args);
		getActivity().getApplicationContext().startService(intent);
	}
		
	/**
	 * Returns true only when both remote calls finish. Unlike the one-argument overload, reloadNGX
	 * runs after a disable as well as after an enable.
	 */
	public boolean enableProductVPN(String version, boolean enable){
		if (mRemoteVpnService != null){
			try {				
				mRemoteVpnService.enableProductVPN(packageName, enable, version);	
				if(enable==false){
					check2StopService();
				}
				mRemoteVpnService.reloadNGX();				
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}	
		return false;
	} 
	/**
	 * Same sequence as enableProductVPN(version, enable) for any package, but it returns true even
	 * when the service is null or a call throws.
	 */
	public boolean enableProductVPN4Test(String pkgName, String version, boolean enable){
		if (mRemoteVpnService != null){
			try {				
				mRemoteVpnService.enableProductVPN(pkgName, enable, version);	
				if(enable==false){
					check2StopService();
				}
				mRemoteVpnService.reloadNGX();				
			} catch (RemoteException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}	
		return true;
	} 
	/**
	 * Sends the module's own full version string. reloadNGX runs only on enable, and a disable
	 * broadcasts the stop instead. The result is false when the service is unbound or a call
	 * throws.
	 */
	public boolean enableProductVPN(boolean enable){
		
		if (mRemoteVpnService != null){
			try {				
				mRemoteVpnService.enableProductVPN(packageName, enable, VersionInfo.getFullVerString());	
				if(enable==false){
					check2StopService();
				}else{
					mRemoteVpnService.reloadNGX();
				}
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	public boolean isProductVPNEnable4Test(String pkgName){
		boolean result = false;
		try {
			if (mRemoteVpnService == null){
				Log.e(TAG_FRAG, "mRemoteVpnService is null!!");
				return false;
			}
			result = mRemoteVpnService.isProductVPNEnable(pkgName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}	
		return result;
	}
	
	/**
	 * Returns false, not an error, when the service is unbound or the call fails, so false does
	 * not prove the product VPN is disabled.
	 */
	public boolean isProductVPNEnable(){
		boolean result = false;
		try {
			if (mRemoteVpnService == null){
				Log.e(TAG_FRAG, "mRemoteVpnService is null!!");
				return false;
			}
			result = mRemoteVpnService.isProductVPNEnable(packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}	
		return result;
	}
	public void registerVPNStateCallback(TmVpnServiceStateCallback cb){
		vpnStateCb = cb;
	}
	
	
	/**
	 * Copies id, username, password and name into a Bundle; the name goes under PROFILE_NAME
	 * rather than a plain key.
	 */
	public Bundle getBundleVpnProfile(VpnProfile profile){
		Bundle vpnBundle = new Bundle();
		vpnBundle.putLong("_id", profile.getId());
		vpnBundle.putString("username", profile.getUsername());
		vpnBundle.putString("password", profile.getPassword());
		vpnBundle.putString(PROFILE_NAME, profile.getName());							
		return vpnBundle;
	}
	public void stopCharonVPNService(){
		Log.d(TAG_FRAG, "stopCharonVPNService");
		Intent intent = new Intent(getActivity().getApplicationContext(), TmVpnCommService.class);
		Bundle args = new Bundle();
		args.putInt("VPN_COMMAND", 3);
		// Command 3 carries mode 1, the same mode value that check2StopService broadcasts.
		args.putInt("KEY_DYYAMATO_START_VPN_MODE", 1);
		intent.putExtras(args);
		getActivity().getApplicationContext().startService(intent);
	}	
	public boolean isVPNConnected(){
		Log.d(TAG_FRAG, ">>> isVPNConnected <<<");
		boolean result = false;
		try {
			if (mRemoteVpnService == null){
				Log.e(TAG_FRAG, "mRemoteVpnService is null!!");
				return false;
			}
			result = mRemoteVpnService.isVpnConnected();
		} catch (RemoteException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}	
	
	/**
	 * Synchronized because it runs from onResume, from the remote state callback on a binder
	 * thread, and from the receiver's worker thread.
	 */
	private synchronized void startTmVpnService(){
		
		Log.d(TAG_FRAG, ">>> startTmVpnService <<<");
		if(PermissionUtils.isGrantedVpnRelatedPermissions(getActivity().getApplicationContext())){		
			try {								
				VpnSqliteAdapter vpnDB = VpnSqliteAdapter.getInstance(getActivity().getApplicationContext());
				// The column change runs before the owner and in-use queries read the table.
				vpnDB.alterTableColumn();
				DBStateManager dbMgr = new DBStateManager(getActivity().getApplicationContext());
				final VpnSqliteAdapter.ProductInfo pinfo = vpnDB.getVPNOwner();	
				// Reset before isAnyProductInUse, so the in-use flag reflects processes that are
				// actually running.
				dbMgr.resetDBStateByCheckingRunningProcess();
				boolean isPOn = vpnDB.isAnyProductInUse();				
				Log.e(TAG_FRAG, "isAnyProductOn:" + isPOn + " isBindNewVPN:" + String.valueOf(isBindNewVPN));
				Log.e(TAG_FRAG, "Owner:" + pinfo);
				final FeaturePolicyHelper fph = FeaturePolicyHelper.getInstance(getActivity().getApplicationContext());
				// Copied into finals because the anonymous callback below can capture only
				// effectively final locals.
				final boolean isAnyProductOn = isPOn;
				final int cloudFeatures = fph.getAllFeatures();
				// Set before getStatus so that the status result can reach this callback.
				YamatoVPN.setFragmentCallback(new YamatoVPN.VPNCallback(){		
					@Override
					public void result(boolean isVPNOn, boolean isProductOn) {
						try {
							Log.d(TAG_FRAG, "before enable/disable status --- callback " + "product enable : " + isProductOn  
			            			  + " , vpn : " + isVPNOn);
							boolean bindResult = false;
							// Binds the owner only when the VPN is on, an owner row exists, and
							// either some product is in use while this device is not a cloud-mode
							// host, or cloud features are non-zero, this is the cloud host and
							// this package does not conflict. Example: VPN on, owner present, no
							// product in use, cloud host with features 0 falls through to the
							// fallback below.
							if (isVPNOn && pinfo != null && (isAnyProductOn && !fph.isCloudModeHost() && pinfo!=null || 
		        				((cloudFeatures > 0) && fph.isCloudModeHost() && !fph.checkCurrentPkgConflict(getActivity().getApplicationContext().getPackageName())))){	
								String nepkgName = pinfo.productName;								
								Log.e(TAG_FRAG,"bind existing vpn: " + pinfo.productName);
								Log.e(TAG_FRAG,"owner pkgname:" + pinfo.productName);									
								bindResult = bindCommonService(nepkgName);						
							}
							// Runs when the owner bind was skipped or bindService refused. It
							// starts this package's own TmVpnCommService and binds it, which also
							// replaces any binding to another package.
							if(bindResult==false){
								Log.e(TAG_FRAG,"no vpn host or switch new version ");
								Intent intent = new Intent(getActivity().getApplicationContext(), TmVpnCommService.class);
								intent.setPackage(getActivity().getApplicationContext().getPackageName());														
								getActivity().startService(intent);
								String currPkgName = getActivity().getApplicationContext().getPackageName();
								bindCommonService(currPkgName);
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				});
				YamatoVPN.getStatus(getActivity().getApplicationContext(), null);		
			}catch (Exception e){
				e.printStackTrace();
			}
		}else{
			Log.d(TAG_FRAG, "should not start TmVpnService/Nginx, due to without permission");
		}
	}	

	/**
	 * Returns true when a running VPN means no local start is needed. Any connected state returns
	 * true from the first two branches, whatever the product flag. isAutoStarted, a missing
	 * service or a RemoteException all give false.
	 */
	private boolean checkIfProductEnable(){
		Log.d(TAG_FRAG, "checkIfProductEnable");
		try {
			if (isAutoStarted == true){
				return false;
			}
			if (mRemoteVpnService == null){
				Log.e(TAG_FRAG, "mRemoteVpnService is null!!");
				return false;
			}					
			if (isVPNConnected() && mRemoteVpnService.isProductVPNEnable(packageName)){
				Log.d(TAG_FRAG, ">>> vpn connected and product enable <<<");
				return true; //no need try to start TMVPN.
			}else if (isVPNConnected() && !mRemoteVpnService.isProductVPNEnable(packageName)){
				Log.d(TAG_FRAG, ">>> vpn connected but product not enable <<<");
				return true; //no need try to start TMVPN.
			}else if (isVPNConnected() && mRemoteVpnService.isNeedSwitchToLocal(getActivity().getApplicationContext().getPackageName()) == 0){
				Log.d(TAG_FRAG, "cloud vpn connect and current local pkg:["+ getActivity().getApplicationContext().getPackageName() +"] is not conflict");
				return true; //no need try to start TMVPN.
			}
		}catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	public boolean isOSSupportVPN(){
		if(PackageChecker.isVPNComponentsExist(getActivity().getApplicationContext())){
			return true;
		}
		return false;		
	}
	/**
	 * Result codes: 1 when the OS lacks the VPN components, 2 when a proxy or hotspot is active (a
	 * notification is sent first), 3 when checkIfProductEnable reports a VPN already running, and
	 * 0 after setupLocalTUN has been started.
	 */
	public int startLocalVpnService(){
		Log.d(TAG_FRAG, ">>> startLocalVpnService <<<");		
		if(TmVpnFragment.this.isOSSupportVPN()==false){
			return 1;
		}
		if (ProxyUtils.isProxyOrHotsportUsed(getActivity().getApplicationContext())){
			Log.d(TAG_FRAG, "DISABLE VPN due to proxy enabled");
			NotificationManager.sendProxyEnabledNotification(getActivity().getApplicationContext());
			if(ProxyUtils.isWifiAPEnable(getActivity().getApplicationContext())){					
				Log.d(TAG_FRAG, "unable to start vpn because hotspot is enable");
				return 2;
			}else{
				Log.d(TAG_FRAG, "unable to start vpn because proxy is enable");
				return 2;
			}			
		}else{		
			if(checkIfProductEnable()==false){
				Log.d(TAG_FRAG, "start local vpn service");
				setupLocalTUN();
			}else{
				return 3;
			}			
			return 0;
		}
	}
	
	/**
	 * VpnService.prepare returns null once the user has approved this app's VPN. In that case the
	 * approval step is skipped by calling onActivityResult directly with RESULT_OK.
	 */
	private void setupLocalTUN(){
		Log.d(TAG_FRAG, "setupLocalTUN");
		Intent intentTMVPN = VpnService.prepare(getActivity());
		try{
			if(intentTMVPN!=null){			
				Log.d(TAG_FRAG, "act class name: " + getActivity().getClass().getName());
				getActivity().startActivityForResult(intentTMVPN, VPN_REQ_LOCAL_CODE);					
			}else{
				Log.d(TAG_FRAG, "intent == null");
				onActivityResult(VPN_REQ_LOCAL_CODE, Activity.RESULT_OK, null);			
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void setVPNVersion(String version){
		Log.d(TAG_FRAG, ">>> setVPNVersion <<<");
		if (mRemoteVpnService ==null){
			Log.e(TAG_FRAG, "mRemoteVpnService is null");
			return;	
		}
		// Reports this package together with the given version to the remote service; nothing is
		// sent while unbound.
		TmVPNVersionInfo curVer = new TmVPNVersionInfo();
    	curVer.setPkg(packageName);
    	curVer.setVersion(version);
    	try {
			mRemoteVpnService.updateTmVPNVersionInfo(curVer);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null both when unbound and when the remote call fails.
	 */
	public String getVPNVersion(){
		Log.d(TAG_FRAG, ">>> getVPNVersion <<<");
		if (mRemoteVpnService ==null){
			Log.e(TAG_FRAG, "mRemoteVpnService is null");
			return null;	
		}
    	try {
    		return mRemoteVpnService.getTmCommVersionInfo(packageName);	
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	return null;    	
    	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG_FRAG, ">>> onActivityResult request[" + requestCode + "] result["+ resultCode +"] <<<");
		Activity act = getActivity();
		// Only a successful result acts. The trust-CA path records the CA_STORE preference and
		// retries the whole start sequence, the cloud code does nothing, and the local code sends
		// the start command.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == VPN_ADD_TRUST_CA_CODE) {
				//switch ca
				PreferenceUtils.saveCAPreferences(getActivity().getApplicationContext(), "CA_STORE", true);
				startLocalVpnService();
			} else if (requestCode == VPN_REQ_CLOUD_CODE) {
				
				
			}else if(requestCode == VPN_REQ_LOCAL_CODE){
				Log.d(TAG_FRAG, "VPN_REQ_LOCAL_CODE");				
				startLocalVPN();
			}
		}
	}

	public void startLocalVPN(){
		Log.d(TAG_FRAG, "startLocalVPN");
		Intent intent = new Intent(getActivity().getApplicationContext(), TmVpnCommService.class);		
		Bundle args = new Bundle();
		// Command 1 asks TmVpnCommService to start the local VPN; it is reached after VPN
		// approval.
		args.putInt("VPN_COMMAND", 1);
		intent.putExtras(args);		
		getActivity().getApplicationContext().startService(intent);		
	}
	
	/**
	 * Returns true without rebinding when already bound to the same package. A binding to a
	 * different package is dropped first, so at most one binding exists. For package "a.b", it
	 * binds the action "a.b.SHARE_COMMON_SERVICE", converted to an explicit intent before
	 * bindService.
	 */
	private boolean bindCommonService(String pkgName){
		Log.d(TAG_FRAG, "bindCommonService pkgName: " + pkgName + " bound: " + mIsBound);
		boolean result = true;
		//check if we should unbind the service
		if (mIsBound == true && !pkgName.equals(mBoundPkgName)){
			Log.d(TAG_FRAG, "bindCommonService auto unbind previous one: " + mBoundPkgName);
			unbindCommonService();
		}
		if (mIsBound == false){
			Intent intent = new Intent(pkgName + ".SHARE_COMMON_SERVICE");			

			Intent i = PermissionUtils.createExplicitFromImplicitIntent(getActivity().getApplicationContext(), intent);
			result = getActivity().getApplicationContext().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
			// State changes only on success; a refused bind leaves mIsBound false so the caller
			// can fall back.
			if(result == true){
				mIsBound = true;
				mBoundPkgName = pkgName;
			}		
		}	
		return result;
	}
	
	/**
	 * Unregisters this package's callback before unbinding so the remote side stops calling into a
	 * binding that is going away. It does nothing when not bound.
	 */
	private void unbindCommonService(){
		Log.d(TAG_FRAG, "unbindCommonService bound: " + mIsBound + " boundPkg: " + mBoundPkgName);
		if (mConnection != null && mIsBound == true){
			if (mRemoteVpnService != null){
				try {
					mRemoteVpnService.unregisterCallback(packageName);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			getActivity().getApplicationContext().unbindService(mConnection);		
			mIsBound = false;
			mBoundPkgName = "";
		}		
	}
	
	
	public void showCAInstallationDialog(){	
		Log.e(TAG_FRAG, "showCAInstallationDialog");
		// Skipped when a VPN is already connected, since checkIfProductEnable then returns true.
		if (checkIfProductEnable()){
			return;
		}
		
		try{
			if (mRemoteVpnService == null)
				return;
			
			// The root CA string from the remote service goes through the platform credential
			// installer; its result returns under VPN_ADD_TRUST_CA_CODE.
			byte [] trsutCA = mRemoteVpnService.getRootCA().getBytes();
			Intent credIntent = new Intent("android.credentials.INSTALL");
			credIntent.putExtra("name", "PelsaVio Trust CA");
			credIntent.putExtra("CERT", trsutCA);
			getActivity().startActivityForResult(credIntent, VPN_ADD_TRUST_CA_CODE);			
		}catch(Exception e){
			e.printStackTrace();
		}			
	}
	public boolean isTrustedCertExist(){
		Log.e(TAG_FRAG, "isTrustedCertExist");
		if (mRemoteVpnService == null){
			return false;
		}
		try {
			// Any failure, including a null CA string, is caught and reported as false.
			return PackageChecker.isTrustedCertExist(mRemoteVpnService.getRootCA().getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * DirectPass is detected by a case-insensitive "directpass" in this package name. Its JSON
	 * sets the nginx config before the enable. A parse failure, or a null service in that branch,
	 * makes the result false, but the enable is still attempted.
	 */
	public boolean enableProductVPN(boolean enable, String jsStr){
		Log.d(TAG_FRAG, "[enableProductVPN] ( enable" + enable+ ", jsStr:" + jsStr +")");
		//preprocess the DirectPass case.
		boolean parsed = true;
		try{
			if(jsStr!=null && packageName!=null && packageName.toLowerCase().contains("directpass")){
			VpnInfoParser.DynamicDirectPassInfo di = VpnInfoParser.getDirectPassInfo(jsStr);
				mRemoteVpnService.setNginxConf(di.serverURL, di.locale, di.guid);	
			}
		}catch(Exception e){
			e.printStackTrace();
			parsed = false;
		}
		boolean result = true;
		   
		if(enableProductVPN(enable) ==false || parsed == false){
			result = false;
		}		
		return result;
	}
	/**
	 * Called from the receiver's worker thread after another package asked to take over. It
	 * records CA_STORE, enables the product and then reruns the binding decision.
	 */
	public void switchNStartNewVPN(){
		Log.e(TAG_FRAG, "switchNStartNewVPN");
		PreferenceUtils.saveCAPreferences(getActivity().getApplicationContext(), "CA_STORE", true);
		enableProductVPN(true);
		try {
			startTmVpnService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public interface ProductVPNCallback{
		void isProductEnable(boolean isProductEnable, boolean isVPNConnected );
	}
	
	/**
	 * The callback is not invoked at all while the service is unbound, so callers must not wait
	 * for it.
	 */
	public static void checkProductVPNEnable(ProductVPNCallback cb) throws RemoteException{
		if (mRemoteVpnService!=null){
			boolean currVPNConnected = mRemoteVpnService.isVpnConnected();
			boolean isProductVPNEnable = mRemoteVpnService.isProductVPNEnable(packageName);
			cb.isProductEnable(isProductVPNEnable, currVPNConnected);
		}else{
			Log.e(TAG_FRAG, "remote service is null");
		}
	}
	
	public interface VPNConnectedCallback{
		void isConnected(boolean isVPNConnected );
	} 
	
	/**
	 * As with checkProductVPNEnable, no callback fires when the service is null, and a null
	 * callback is allowed.
	 */
	public void isVPNConnected(VPNConnectedCallback vpnConnectedCb) throws RemoteException{
		boolean currVPNConnected = false;
		if (mRemoteVpnService!=null){
			currVPNConnected = mRemoteVpnService.isVpnConnected();
			if (vpnConnectedCb !=null){
				vpnConnectedCb.isConnected(currVPNConnected);
			}
		}else{
			Log.e(TAG_FRAG, "remote sericvce is null");
		}		
	}
	public void registerCallback(TmVPNStateCallback cb){
		
	}

	/**
	 * Handles another package's request to become the VPN host; requests naming this app's own
	 * package are ignored.
	 */
	private class YamatoReceiver extends BroadcastReceiver{
		@Override
        public void onReceive(final Context context, Intent intent) {
			Log.e("co-exist","onReceive");
			if (intent == null){
				return;
			}
			try{
				//query necessary information
				String action = intent.getAction();
				if (action == null){
					return;
				}
				Log.e("co-exist","action:" + action);			
				if (action.equals("com.pelsavio.vpn.BIND_NEW_VPN")){
					Bundle bundle = intent.getExtras();					
					if (bundle == null){
						return;
					}
					String pkgName = bundle.getString("KEY_PRODUCT_PKG");
					
					if (pkgName != null){
						Log.i("co-exist","recv pkgName:" + pkgName + ", my pkgName:" + getActivity().getApplicationContext().getPackageName());
						if (!pkgName.equals(getActivity().getApplicationContext().getPackageName())){
							// Set before the attached check, so it stays true even when the
							// fragment is detached and no switch happens.
							isBindNewVPN = true;
							//start new vpn directly
							if ((!isDetached()) && (!isRemoving())){
								if(mConnection != null){
									unbindCommonService();
									// The 500 ms pause on a separate thread lets the unbind settle
									// before switchNStartNewVPN rebinds, without blocking the
									// receiver.
									new Thread(new Runnable(){
										@Override
										public void run() {
											try {
												Thread.sleep(500);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											try {
												switchNStartNewVPN();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}).start();										
								}		
							}
						}
					}	
					
				}
			}catch(Exception e){
				e.printStackTrace();
			}					
        }	
	}
	@Override
	public void onPause() { 
		super.onPause();
		Log.e(TAG_FRAG, "onPause");
	}
	@Override
	public void onResume() {
		super.onResume();		
		Log.e(TAG_FRAG, "onResume");
		// Resume redoes the folder and receiver setup, then the full binding decision, so the
		// binding dropped in onStop is rebuilt each time the fragment returns.
		createYamatoRelatedConf();
		try{
			startTmVpnService();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG_FRAG, "onStart");
	}
	@Override
	public void onStop() {
		super.onStop();
		Log.e(TAG_FRAG, "onStop");	
		// Pairs with the rebinding in onResume; the static binder field is not cleared here.
		unbindCommonService();
	}	
	/**
	 * Connection shared by every bindService and unbindService call in this fragment.
	 */
	protected ServiceConnection mConnection = new ServiceConnection() {		
		@Override
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			Log.d(TAG_FRAG, "onServiceConnected (mRemoteVpnService) ");
			mRemoteVpnService = IRemoteTmVPNService.Stub.asInterface(binder);
			if(mRemoteVpnService ==null){
				return;
			}
			try {
				// Registers under this app's packageName, the same key unbindCommonService uses to
				// unregister.
				mRemoteVpnService.registerCallback(packageName, RemoteTmVpnStateCallback);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			if (vpnStateCb!=null){
				vpnStateCb.tmVpnServiceReady(mRemoteVpnService);
				// State 0 is pushed right away so the UI reflects the VPN as soon as the binder is
				// ready.
				vpnStateCb.vpnServiceStateChange(0); //app should reflect vpn ui after bound service ready.
			}else{
				Log.e(TAG_FRAG, "vpnStateCb is null!!!");
			}
			if (isBindNewVPN){
				Log.e(TAG_FRAG, "isBindNewVPN : true");
				startLocalVpnService();
				isAutoStarted = false;
			}else{
				Log.e(TAG_FRAG, "isBindNewVPN : false");
			}
			// Cleared after each connection, so one BIND_NEW_VPN broadcast triggers only one local
			// start.
			isBindNewVPN = false;
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG_FRAG, "onServiceDisconnected");
			mRemoteVpnService = null; //disconnected of service
		}		
	};
	public void enableWhiteList(boolean enable){
		try {
			if (mRemoteVpnService == null)
				return;
			mRemoteVpnService.enableWhiteList(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns true when the folder already exists; otherwise returns what mkdir reports.
	 */
	private boolean makeDirectory(final File folder){
		boolean result = true;
		
		if(folder.exists()){
			return result;
		}else{
			result = folder.mkdir();
		}
		return result;
	}
	/**
	 * Remote service calls into this stub, and notifyChange runs on a binder thread, not the UI
	 * thread.
	 */
	private final TmVPNStateCallback.Stub RemoteTmVpnStateCallback = new TmVPNStateCallback.Stub(){		
		@Override
		public void notifyChange(int state) throws RemoteException {
			Log.d(TAG_FRAG, " >>>> state : " + state);
			if (vpnStateCb != null){	
				// State 2 reruns the full binding decision, states 0 and 3 start the watchdog, and
				// states 4 and 5 store the module version with result 2 and send device feedback.
				// Every state, handled or not, is then forwarded to vpnStateCb.
				if (state == 2){
					try{
						startTmVpnService();
					}catch(Exception e){
						e.printStackTrace();
					}
				}else if(state == 0 || 
						state == 3){
					Log.d(TAG_FRAG, "vpn connected ! start watch dog");
					startWatchDog();
				}else if(state == 5 || 
					state == 4){
					Log.d(TAG_FRAG, "device not support, need to update the shared preference");
					SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
					SharedPreferences.Editor prefEditor = mPrefs.edit();
					// Stores the current module version next to the result so the stored result
					// can be linked to this version.
					prefEditor.putString("IS_SUPPORT_VPN_MODULE_KEY", VersionInfo.getFullVerString());
					prefEditor.putInt("IS_SUPPORT_VPN_RESULT_KEY", 2);
					prefEditor.commit();
					FeedbackUtils feedbackUtils = new FeedbackUtils(getActivity().getApplicationContext());
					feedbackUtils.feedbackBlockDevice(PackageChecker.getMyDeviceInfo(true));					
				}
				vpnStateCb.vpnServiceStateChange(state);
			}				
		}
		@Override
		public void notifyError(int level) throws RemoteException {
			
		}
		
	};	
}
