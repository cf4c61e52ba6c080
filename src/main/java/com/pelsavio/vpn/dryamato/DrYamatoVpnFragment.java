/*
 * Runs as an invisible fragment that drives a shared VPN service for the host app: it binds to a
 * common service exported by whichever installed package owns the VPN, and talks to it through the
 * remote interface kept in the static mRemoteVpnService. Binding is attempted in onStart, when the
 * remote state callback reports state 2, and after a BIND_NEW_VPN broadcast naming another
 * package; it is released in onStop. Local and cloud starts both pass through VpnService.prepare
 * and onActivityResult, then send numbered VPN_COMMAND intents to TmVpnCommService. The cloud path
 * first makes sure client certificates and a credential file exist, downloading them through
 * downloadCertHandler when needed, and keeps the profile, token, gateway and password in fields
 * between these steps.
 */
package com.pelsavio.vpn.dryamato;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVPNStateCallback;
import com.pelsavio.vpn.common.TmVPNVersionInfo;
import com.pelsavio.vpn.common.TmVpnServiceStateCallback;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.demo.interfaces.impl.DrYamatoTaskImpl;
import com.pelsavio.vpn.demo.interfaces.impl.YamatoSSLClientAuthRequest;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfile;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfileManager;
import com.pelsavio.vpn.dryamato.helper.CertificateSharingHelper;
import com.pelsavio.vpn.dryamato.helper.FeaturePolicyHelper;
import com.pelsavio.vpn.dryamato.helper.ProductsGatherer;
import com.pelsavio.vpn.dryamato.helper.StatAPIHelper;
import com.pelsavio.vpn.dryamato.helper.VersionUtils;
import com.pelsavio.vpn.dryamato.helper.VpnErrorHandler;
import com.pelsavio.vpn.dryamato.wifimanager.YamatoWifiManager;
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
import java.util.ArrayList;

import org.strongswan.android.data.TrustedCertificateEntry;
import org.strongswan.android.data.VpnProfile;

/**
 * Many public calls that need the remote service check mRemoteVpnService first and fall back to
 * false, null or a no-op while it is unset, printing rather than rethrowing RemoteException and
 * other exceptions.
 */
public class DrYamatoVpnFragment extends Fragment {

	private static final String TAG_FRAG = "DrYamatoVpnFragment";

	/**
	 * Request codes passed to the activity's startActivityForResult and matched again in
	 * onActivityResult: 1 and 2 for VPN consent in local and cloud mode, 3 for the CA install
	 * screen.
	 */
	public static final int VPN_REQ_CLOUD_CODE = 2;

	public static final int VPN_REQ_LOCAL_CODE = 1;

	public static final int VPN_ADD_TRUST_CA_CODE = 3;

	static final int ERROR = 0;

	/**
	 * Key under which getBundleVpnProfile stores the profile name.
	 */
	public static final String PROFILE_NAME = "org.strongswan.android.MainActivity.PROFILE_NAME";

	public static final String PROFILE_REQUIRES_PASSWORD = "org.strongswan.android.MainActivity.REQUIRES_PASSWORD";

	/**
	 * Static, so every instance and the static checkProductVPNEnable share one binding; set in
	 * onServiceConnected and cleared in onServiceDisconnected.
	 */
	protected static IRemoteTmVPNService mRemoteVpnService;

	/**
	 * Package name of the host app, empty until createYamatoRelatedConf passes its permission and
	 * folder checks; used as the caller id in the remote calls.
	 */
	private static String packageName = "";

	private TmVpnServiceStateCallback vpnStateCb;

	/**
	 * mIsBound and mBoundPkgName together record which package's common service is bound, so
	 * bindCommonService can skip a repeat bind or unbind before switching packages.
	 */
	protected boolean mIsBound;

	/**
	 * Set by YamatoReceiver when another package asks to take over; the next onServiceConnected
	 * consumes it and clears it.
	 */
	private boolean isBindNewVPN = false;

	protected TrustedCertificateEntry mUserCertEntry = null;

	/**
	 * Decides where onActivityResult continues after a CA install; startCloudVpnService sets it to
	 * CLOUD.
	 */
	private VPN_MODE vpnMode;

	private FeaturePolicyHelper fph;

	public static String selectedUserCertAlias = "dev-cert";

	private String mBoundPkgName = "";

	private Handler callbackHandler;

	/**
	 * While true, checkIfProductEnable reports false, so startLocalVpnService does not stop at the
	 * already-connected check; cleared in onServiceConnected after a takeover bind.
	 */
	private boolean isAutoStarted = false;
	
	/**
	 * p12Pwd and gateway are filled by decodeCertCrendital from the shared credential file and
	 * stay empty until then; stats queries and product registration read them.
	 */
	private String p12Pwd = "";
	
	private String gateway = "";
	
	/**
	 * While false, each successful certificate result in downloadCertHandler starts a product
	 * registration.
	 */
	private boolean isProductRegistered = false;
	
	private VpnErrorHandler errHandler;

	/**
	 * Static token from the last download result; while it is null, startCloudVPN downloads
	 * certificates even when they already exist.
	 */
	private static String token;

	/**
	 * Static cloud profile stored by startCloudVpnService and read by startCloudVPN and
	 * downloadCertHandler, which both need it set first.
	 */
	private static YamatoVPNProfile yamatoVpnProfile;
	
	ProgressDialog pd;
	
	private YamatoReceiver yamatoRec;
	
	public static enum VPN_MODE {
		LOCAL,
		CLOUD;
	}


	/**
	 * Receives the outcome code of a certificate download, or a code posted directly by
	 * startCloudVPN, and unless it is 1, 2 or 3 starts the cloud VPN. The no-argument Handler
	 * constructor ties it to the looper of the thread that creates this fragment, so handleMessage
	 * runs there.
	 */
	private final Handler downloadCertHandler = new Handler() {

		public void handleMessage(Message msg) {
			// A non-null payload replaces the static token, which startCloudVPN checks before
			// deciding whether to download again.
			if(msg.obj!=null)
				token = (String)msg.obj;
			Log.e(TAG_FRAG, "default case");
			Log.d(TAG_FRAG, ">>>>> SERVER RESPONSE: code " + msg.what);
			// The registered callback handler gets every code, failures included, before any early
			// return.
			if (callbackHandler != null)
				callbackHandler.sendEmptyMessage(msg.what);
			if(pd!=null)pd.dismiss();
			// Codes 1, 2 and 3 end here; startCloudVPN posts 1 for a 10. or 192.168 gateway and 0
			// when certificates already exist, so only 0 and other download codes reach the start
			// below.
			if(msg.what == 3 
			|| msg.what == 2
			|| msg.what == 1) {
				Log.d(TAG_FRAG, "download certificat fails, ERROR : " + msg.what);
				return;
			}

			Log.e(TAG_FRAG, "set vpn gateway: "+ yamatoVpnProfile.getGateway());
			
			// Refreshes gateway and p12Pwd from the credential file before the registration below
			// captures them.
			decodeCertCrendital();

			if(!isProductRegistered){
				Log.d(TAG_FRAG, "register new products");
				// Registration runs on a background thread after a delay; see updateProductType.
				updateProductType(gateway,p12Pwd, DrYamatoTaskImpl.deviceToken );
			}else{
				Log.d(TAG_FRAG, "already registerted, API is no needs.");
			}
			
			// start TmVpnCommService with the cloud VPN settings
			Log.d(TAG_FRAG, "yamatoVpnProfile.getGateway():"+ yamatoVpnProfile.getGateway());
			// Command 2 asks TmVpnCommService for a cloud start; this path needs yamatoVpnProfile
			// set, since its getters are called with no null check.
			Intent intent = new Intent(getActivity().getApplicationContext(), TmVpnCommService.class);
			Bundle bundle = new Bundle();
			bundle.putInt("VPN_COMMAND", 2);
			bundle.putString("KEY_VPN_GATEWAY", yamatoVpnProfile.getGateway());
			// The password here comes from the static DrYamatoTaskImpl.p12Pwd, not from the p12Pwd
			// field decoded above.
			bundle.putString("KEY_VPN_CERT_P12_PWD", DrYamatoTaskImpl.p12Pwd);
			bundle.putString("KEY_VPN_NAME", yamatoVpnProfile.vpnName);
			bundle.putString("KEY_VPN_DEVICE_TOKEN", yamatoVpnProfile.token);
			bundle.putString("KEY_VPN_DEVICE_SECRET", yamatoVpnProfile.secret);
			bundle.putString("KEY_VPN_DEVICE_ACCOUNT", yamatoVpnProfile.account);
			
			bundle.putBoolean("KEY_VPN_CLOUD_SUPPORT_LOCAL", isCloudSupportLocal());
		
			intent.putExtras(bundle);
			intent.putExtra("KEY_VPN_GATEWAY", yamatoVpnProfile.getGateway());
			getActivity().getApplicationContext().startService(intent);
		}
	};

	/**
	 * Binder callback through which the remote service reports state; as an AIDL stub its methods
	 * run on a binder thread, not the main thread. Nothing happens unless a
	 * TmVpnServiceStateCallback is registered; after the switch the raw state is forwarded to it.
	 */
	private final TmVPNStateCallback.Stub RemoteTmVpnStateCallback = new TmVPNStateCallback.Stub() {

		@Override
		public void notifyChange(int state) throws RemoteException {
			Log.d(TAG_FRAG, " >>>> state : " + state);

			if (vpnStateCb != null) {
				switch (state) {
				case 2:
					try {
						// State 2 re-runs the status check, which may bind a different package's
						// service.
						checkProductVPNStatusAndBindTmServ();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 0:
				// States 0 and 3 are logged as connected and start the watchdog service.
				case 3:
					Log.d(TAG_FRAG, "vpn connected ! start watch dog");
					startWatchDog();
					break;
				case 5:
				case 4:
					// A null from prepare means VPN consent is already granted, so a failure in
					// state 4 or 5 is recorded as unsupported: the module version and result 2 go
					// into the default preferences and a feedback report with device info is sent.
					// Without consent nothing is recorded.
					if(VpnService.prepare(getActivity().getApplicationContext())==null){
						Log.d(TAG_FRAG, "device not support, need to update the shared preference");
						Log.d(TAG_FRAG, "Cloud mode with permission but VPN fails, it should feedback");
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
								getActivity().getApplicationContext()).edit();
						editor.putString("IS_SUPPORT_VPN_MODULE_KEY", VersionInfo.getFullVerString());
						editor.putInt("IS_SUPPORT_VPN_RESULT_KEY", 2); //it's not support
						editor.commit();
						new FeedbackUtils(getActivity().getApplicationContext()).feedbackBlockDevice(PackageChecker.getMyDeviceInfo(true));
					}else{
						Log.d(TAG_FRAG, "Cloud mode without permission but VPN fails, it shouldn't feedback");
					}
					break;
				default:
					break;
				}
				vpnStateCb.vpnServiceStateChange(state);
			}
		}

		@Override
		public void notifyError(int errorCode) throws RemoteException {

		}

	};

	/**
	 * Connection used by every bindService call in bindCommonService; on connect it hooks the
	 * remote callback under packageName, reports readiness and state 0 to vpnStateCb, and finishes
	 * a pending takeover.
	 */
	protected ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName cn, IBinder service) {
			Log.d(TAG_FRAG, "onServiceConnected (mRemoteVpnService) ");
			mRemoteVpnService = IRemoteTmVPNService.Stub.asInterface(service);
			// asInterface gives null for a null binder; returning here leaves the callback
			// unregistered and vpnStateCb uninformed.
			if (mRemoteVpnService == null)
				return;

			try {
				mRemoteVpnService.registerCallback(packageName,
						RemoteTmVpnStateCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			if (vpnStateCb != null) {
				vpnStateCb.tmVpnServiceReady(mRemoteVpnService);
				vpnStateCb.vpnServiceStateChange(0);
			} else {
				Log.e(TAG_FRAG,"vpnStateCb is null!!!");
			}

			// True only after YamatoReceiver handled a takeover broadcast; the flag is cleared on
			// every connect, so it applies once.
			if(isBindNewVPN){
				Log.e(TAG_FRAG,"isBindNewVPN : true");
				startCharonVPNService();
				isAutoStarted = false;
			} else {
				Log.e(TAG_FRAG,"isBindNewVPN : false");
			}
			isBindNewVPN = false;
		}

		// Called when the remote process goes away, not on unbindService; remote-using methods
		// then see null and back off.
		public void onServiceDisconnected(ComponentName arg0) {
			Log.d(TAG_FRAG, "onServiceDisconnected");
			mRemoteVpnService = null;
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Returns an empty, hidden view, as the fragment carries only logic.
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
		Log.e(TAG_FRAG, "[onCreate] start onCreate()");
		// Helpers and the database adapter are set up from the application context;
		// alterTableColumn runs on every create.
		YamatoWifiManager.init(getActivity().getApplicationContext());
		fph = FeaturePolicyHelper.getInstance(getActivity().getApplicationContext());
		vsa = VpnSqliteAdapter.getInstance(getActivity().getApplicationContext());
		vsa.alterTableColumn();
		errHandler = VpnErrorHandler.getInstance(getActivity().getApplicationContext());
		Log.d(TAG_FRAG, "[onCreate] is production mode ? "+PackageChecker.isProduction());
		// Also re-run from onResume, so permissions granted later still lead to the folder and
		// receiver setup.
		createYamatoRelatedConf();		
	}
	
	/**
	 * Without VPN-related permissions it does nothing and leaves packageName as it was. Otherwise
	 * it ensures a yamato folder at the external storage root; on success it registers
	 * YamatoReceiver once, guarded by the null check because this runs from both onCreate and
	 * onResume, and records packageName. If the folder cannot be made, any registered receiver is
	 * dropped.
	 */
	private void createYamatoRelatedConf(){
		if(!PermissionUtils.isGrantedVpnRelatedPermissions(getActivity().getApplicationContext())){
			Log.d(TAG_FRAG, "Yamato without stroage permission");
			return;
		}
		if(makeDirectory(new File(Environment.getExternalStorageDirectory()+File.separator+"yamato"))){
			if(yamatoRec == null){
				yamatoRec = new YamatoReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.pelsavio.vpn.BIND_NEW_VPN");
				// Only broadcasts from senders holding TmVpnCommService.VPN_COMMAND_PERMISSION are
				// delivered.
				BroadcastReceiverHelper.registerReceiverCompat(getActivity().getApplicationContext(), yamatoRec, filter, TmVpnCommService.VPN_COMMAND_PERMISSION, true);
			}
			packageName = getActivity().getApplicationContext().getPackageName();
			Log.d(TAG_FRAG, "TmVPN module version : "+ VersionInfo.getFullVerString());
			Log.d(TAG_FRAG, "TmVpnFragment onCreate");
		}else{
			if(yamatoRec != null){
				getActivity().getApplicationContext().unregisterReceiver(yamatoRec);
				yamatoRec = null;
			}
			Log.d(TAG_FRAG, "Yamato Folder not existed");
		}
	}
	
	/**
	 * Started whenever the remote callback reports state 0 or 3.
	 */
	private void startWatchDog(){
		Intent intent = new Intent(getActivity().getApplicationContext(), TmVpnWatchdogService.class);
		getActivity().getApplicationContext().startService(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG_FRAG, "onDestroy");
		// Unregisters through the application context, matching the registration in
		// createYamatoRelatedConf.
		if(yamatoRec!=null)getActivity().getApplicationContext().unregisterReceiver(yamatoRec);
	}

	/**
	 * Announces a disconnect by broadcast with mode 0; the enableProductVPN variants call this
	 * whenever they disable.
	 */
	public void check2StopService(){
		
		Intent intent = new Intent();
		intent.setAction("com.pelsavio.vpn.disable.product.VPN_DISCONNECTED");
		intent.putExtra("KEY_DYYAMATO_START_VPN_MODE", 0);
		
		getActivity().getApplicationContext().sendBroadcast(intent);
	}
	
	/**
	 * Command 7 with KEY_VPN_MODE; mode is passed through unchecked.
	 */
	public void hybirdModeExchange(int mode){
		Intent intent = new Intent(getActivity().getApplicationContext(), TmVpnCommService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("VPN_COMMAND", 7);
		bundle.putInt("KEY_VPN_MODE", mode);
		intent.putExtras(bundle);
		getActivity().getApplicationContext().startService(intent);
	}

	/**
	 * Command 6 to TmVpnCommService.
	 */
	public void reloadProductVPN(){
		Intent intent = new Intent(getActivity().getApplicationContext(), TmVpnCommService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("VPN_COMMAND", 6);
		intent.putExtras(bundle);
		getActivity().getApplicationContext().startService(intent);
	}
	
	/**
	 * Enables or disables this package's product VPN under the given version, then reloads the
	 * remote NGX configuration; true only when both remote calls finish, false when unbound or on
	 * any exception.
	 */
	public boolean enableProductVPN(String version, boolean enable) {
		if(mRemoteVpnService != null) {
			try {
				mRemoteVpnService.enableProductVPN(packageName, enable, version);
				if(!enable){
					check2StopService();
				}
				mRemoteVpnService.reloadNGX();
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Same steps for another package, but returns true in every case, including when unbound or
	 * when a call throws.
	 */
	public boolean enableProductVPN4Test(String pkgName, String version, boolean enable){
		if(mRemoteVpnService != null) {
			try {
				mRemoteVpnService.enableProductVPN(pkgName, enable, version);

				if(!enable)
					check2StopService();
				mRemoteVpnService.reloadNGX();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Uses the module's own full version string as the version.
	 */
	public boolean enableProductVPN(boolean enable) {

		if(mRemoteVpnService != null) {
			try {
				mRemoteVpnService.enableProductVPN(packageName, enable, VersionInfo.getFullVerString());
				if(!enable){
					check2StopService();
				}
				mRemoteVpnService.reloadNGX();
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Passes featureCode through enableProductVPNFeatures; otherwise behaves like the other
	 * variants.
	 */
	public boolean enableProductVPN(boolean enable, int featureCode) {

		if (mRemoteVpnService != null) {
			try {
				mRemoteVpnService.enableProductVPNFeatures(packageName, enable, VersionInfo.getFullVerString(), featureCode);

				if(!enable)
					check2StopService();

				mRemoteVpnService.reloadNGX();
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Marks packageName as cloud mode in the local VPN database.
	 */
	public void setProductVpnMode(boolean isCloud){
		VpnSqliteAdapter vpnSqlAdapter = VpnSqliteAdapter.getInstance(getActivity().getApplicationContext());
		vpnSqlAdapter.updateProductVPNMode(packageName, true);
	}
	
	public boolean isProductVPNEnable4Test(String pkgName){
		boolean ret = false;
		try{
			if (mRemoteVpnService == null) {
				Log.e(TAG_FRAG, "mRemoteVpnService is null!!");
				return false;
			}
			ret = mRemoteVpnService.isProductVPNEnable(pkgName);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * false covers both a disabled product and an unreachable service.
	 */
	public boolean isProductVPNEnable() {
		boolean ret = false;
		try{
			if (mRemoteVpnService == null) {
				Log.e(TAG_FRAG, "mRemoteVpnService is null!!");
				return false;
			}
			ret = mRemoteVpnService.isProductVPNEnable(packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * vpnStateCb receives readiness and state events; with none set, remote state changes are
	 * ignored.
	 */
	public void registerVPNStateCallback(TmVpnServiceStateCallback cb) {
		vpnStateCb = cb;
	}

	public void registerCallback(TmVPNStateCallback cb) {
		
	}

	public void startCharonVPNService() {
		
	}

	/**
	 * Copies id, username, password and name out of a VpnProfile; the name goes under
	 * PROFILE_NAME.
	 */
	public Bundle getBundleVpnProfile(VpnProfile profile) {
		Bundle bundle = new Bundle();
		bundle.putLong("_id", profile.getId());
		bundle.putString("username", profile.getUsername());
		bundle.putString("password", profile.getPassword());
		bundle.putString(PROFILE_NAME, profile.getName());
		return bundle;
	}

	public void unregisterHanlder() {
	}

	/**
	 * Command 3 to TmVpnCommService.
	 */
	public void stopCharonVPNService() {
		Log.d(TAG_FRAG, "stopCharonVPNService");

		Intent intent = new Intent(getActivity().getApplicationContext(), TmVpnCommService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("VPN_COMMAND", 3);
		intent.putExtras(bundle);
		getActivity().getApplicationContext().startService(intent);
	}

	public boolean isCloudModeVPN() {
		return false;
	}

	private boolean isNeededStartOwnVPN() {
		return false;
	}

	/**
	 * false when unbound or when the remote call fails, so callers cannot tell those cases from a
	 * disconnected VPN.
	 */
	public boolean isVPNConnected() {
		Log.d(TAG_FRAG, ">>> isVPNConnected <<<");
		boolean ret = false;
		try{
			if (mRemoteVpnService == null) {
				Log.e(TAG_FRAG, "mRemoteVpnService is null!!");
				return false;
			}
			
			ret = mRemoteVpnService.isVpnConnected();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	private VpnSqliteAdapter vsa;

	/**
	 * Synchronized so onStart, the state-2 callback and a takeover cannot interleave their checks.
	 * Without VPN-related permissions it returns at once. It reads the VPN owner and whether any
	 * product is in use, then installs a fragment callback with YamatoVPN and requests the status;
	 * that callback decides which package's service to bind.
	 */
	synchronized private void checkProductVPNStatusAndBindTmServ() {
		Log.d(TAG_FRAG, ">>> checkProductVPNStatusAndBindTmServ <<<");
		if(!PermissionUtils.isGrantedVpnRelatedPermissions(getActivity().getApplicationContext())){
			Log.d(TAG_FRAG, "should not bind tmvpnservice, due to without permission");
			return;
		}	
		try {
			VpnSqliteAdapter vpnSqlAdapter = VpnSqliteAdapter.getInstance(getActivity().getApplicationContext());
			DBStateManager dbMgr = new DBStateManager(getActivity().getApplicationContext());
			final VpnSqliteAdapter.ProductInfo pinfo = vpnSqlAdapter.getVPNOwner();
			// Runs after getVPNOwner, so the owner is read before the reset while
			// isAnyProductInUse is read after it.
			dbMgr.resetDBStateByCheckingRunningProcess();
			final boolean isAnyProductOn = vpnSqlAdapter.isAnyProductInUse();
			Log.e(TAG_FRAG,"isAnyProductOn:"+isAnyProductOn+" isBindNewVPN:"+ String.valueOf(isBindNewVPN));
			Log.e(TAG_FRAG,"Owner:"+pinfo);
			YamatoVPN.setFragmentCallback(new YamatoVPN.VPNCallback(){

				@Override
				public void result(boolean vpn, boolean product) {
					try{
						boolean isBinded = false;
						Log.d(TAG_FRAG, "before enable/disable status --- callback product enable : "+product+" , vpn : "+vpn);
						// Example: VPN on, a product in use, owner not in cloud mode, so this
						// app's own package is bound; with the owner in cloud mode, the owner's
						// package is bound.
						if(vpn && isAnyProductOn){
							if(pinfo!=null){
								String pkgName = pinfo.productName;
								if(!pinfo.isCloudMode){
									pkgName = getActivity().getApplicationContext().getPackageName();
									Log.e(TAG_FRAG,"bind new cloud vpn pkgname: "+pkgName);
								}else{
									Log.e(TAG_FRAG,"bind existing vpn pkgname: "+pinfo.productName);
								}
								isBinded = bindCommonService(pkgName);
							}
						}
						// Any other case, or a failed bind, starts this app's own TmVpnCommService
						// and binds to it, ignoring that bind's result.
						if(!isBinded){
							Log.e(TAG_FRAG,"no vpn host or switch new version ");
							Intent intent = new Intent(getActivity().getApplicationContext(),TmVpnCommService.class);
							intent.setPackage(getActivity().getApplicationContext().getPackageName());
							getActivity().startService(intent);
							String pkgName = getActivity().getApplicationContext().getPackageName();
							bindCommonService(pkgName);
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				
			});
			// null is passed here; the result handling lives in the callback set just above.
			YamatoVPN.getStatus(getActivity().getApplicationContext(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * false while isAutoStarted is set or while unbound; otherwise true whenever the VPN is
	 * connected, since both branches return true whether or not the product is enabled. Each
	 * branch queries the remote service again.
	 */
	private boolean checkIfProductEnable() {
		try{
			if(isAutoStarted) return false;
			if (mRemoteVpnService == null) {
				Log.e(TAG_FRAG, "mRemoteVpnService is null!!");
				return false;
			}
			
			if(isVPNConnected() && mRemoteVpnService.isProductVPNEnable(packageName)) {
				Log.d(TAG_FRAG, ">>> vpn connected and product enable <<<");
				return true;
			} else if(isVPNConnected() && !mRemoteVpnService.isProductVPNEnable(packageName)) {
				Log.d(TAG_FRAG, ">>> vpn connected but product not enable <<<");
				return true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Depends only on whether PackageChecker finds the VPN components on the device.
	 */
	public boolean isOSSupportVPN(){
		if(!PackageChecker.isVPNComponentsExist(getActivity().getApplicationContext()))
			return false;
		else
			return true;
	}

	/**
	 * Return codes: 1 when VPN components are missing, 2 when a proxy or hotspot is in use (after
	 * a notification in both cases), 3 when checkIfProductEnable reports a connected VPN, 0 once
	 * the consent step has been started.
	 */
	public int startLocalVpnService() {
		Log.d(TAG_FRAG, ">>> startLocalVpnService <<<");

		if(!isOSSupportVPN())
			return 1;
		
		if(ProxyUtils.isProxyOrHotsportUsed(getActivity().getApplicationContext())){
			Log.d(TAG_FRAG, "DISABLE VPN due to proxy enabled");
			NotificationManager.sendProxyEnabledNotification(getActivity().getApplicationContext());
			if(ProxyUtils.isWifiAPEnable(getActivity().getApplicationContext())){
				Log.d(TAG_FRAG, "unable to start vpn because hotspot is enable");
				return 2;
			}
			Log.d(TAG_FRAG, "unable to start vpn because proxy is enable");
			return 2;
		}

		if(checkIfProductEnable())
			return 3;
		
		Log.d(TAG_FRAG, "start local vpn service");
		
		setupLocalTUN();
		
		// 0 does not mean the VPN is up: startLocalVPN runs later, from onActivityResult.
		return 0;
	}

	private void setLocalConflictFeaturesOff() {
		// set local conflict features disabled
		try {
			FeaturePolicyHelper fph = FeaturePolicyHelper.getInstance(getActivity().getApplicationContext());
			fph.setConflictFeaturesDisable(false);
		}catch(Exception e) {e.printStackTrace();}
	}

	/**
	 * prepare returns an intent only while user consent is still needed; it is launched from the
	 * activity, so its result reaches this fragment only if the activity forwards
	 * onActivityResult. With consent already given, RESULT_OK is delivered here directly, so
	 * startCloudVPN runs synchronously.
	 */
	private void setupCloudTUN() {
		Log.d(TAG_FRAG, "setupCloudTUN");
		try{
			Intent intent = VpnService.prepare(getActivity());		
			if (intent != null) {
				Log.d(TAG_FRAG, "act class name: "+getActivity().getClass().getName());
				getActivity().startActivityForResult(intent, VPN_REQ_CLOUD_CODE);
			} else {
				Log.d(TAG_FRAG,"intent == null");
				onActivityResult(VPN_REQ_CLOUD_CODE, Activity.RESULT_OK, null);
			}
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Local counterpart of setupCloudTUN with code 1; prepare runs outside the try, so an
	 * exception from it reaches the caller.
	 */
	private void setupLocalTUN() {		
		Log.d(TAG_FRAG, "setupLocalTUN");
		Intent intent = VpnService.prepare(getActivity());
		try{
			if (intent != null) {
				Log.d(TAG_FRAG, "act class name: "+getActivity().getClass().getName());
				getActivity().startActivityForResult(intent, VPN_REQ_LOCAL_CODE);
			} else {
				Log.d(TAG_FRAG,"intent == null");
				onActivityResult(VPN_REQ_LOCAL_CODE, Activity.RESULT_OK, null);
			}
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Stores version under packageName on the remote service; no-op while unbound.
	 */
	public void setVPNVersion(String version) {
		Log.d(TAG_FRAG, ">>> setVPNVersion <<<");
		if(mRemoteVpnService == null) {
			Log.e(TAG_FRAG, "mRemoteVpnService is null");
			return;
		}

		TmVPNVersionInfo tmVersionInfo = new TmVPNVersionInfo();
		tmVersionInfo.setPkg(packageName);
		tmVersionInfo.setVersion(version);

		try {
			mRemoteVpnService.updateTmVPNVersionInfo(tmVersionInfo);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * null both when unbound and when the remote call fails.
	 */
	public String getVPNVersion() {
		Log.d(TAG_FRAG, ">>> getVPNVersion <<<");
		if(mRemoteVpnService == null) {
			Log.e(TAG_FRAG, "mRemoteVpnService is null");
			return null;
		}

		String version = null;
		try {
			version = mRemoteVpnService.getTmCommVersionInfo(packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Only RESULT_OK is acted on. Code 3, the CA install, records the CA preference and continues
	 * in the current mode; codes 2 and 1 start the cloud or the local VPN.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		Log.i(TAG_FRAG, ">>> onActivityResult request[" + requestCode + "] result[" + resultCode + "] <<<");
		
		Activity parentAct = getActivity();
		// getActivity is dereferenced here, so this must run while the fragment is attached.
		if(resultCode == parentAct.RESULT_OK) {
			if(requestCode == VPN_ADD_TRUST_CA_CODE) {
				PreferenceUtils.saveCAPreferences(getActivity().getApplicationContext(), "CA_STORE", true);
				if(vpnMode == VPN_MODE.LOCAL) {
					startLocalVpnService();
					Log.d(TAG_FRAG, "onActivityResult [onActivityResult [setupCloudTUN]");
				} else {
					Log.d(TAG_FRAG, "onActivityResult [setupCloudTUN]");
					setupCloudTUN();
				}
			} else if(requestCode == VPN_REQ_CLOUD_CODE) {
				startCloudVPN();
			} else if(requestCode == VPN_REQ_LOCAL_CODE) {
				Log.d(TAG_FRAG, "VPN_REQ_LOCAL_CODE");
				startLocalVPN();
			}
		}
    }

	/**
	 * Chooses how the cloud start proceeds; each branch ends in downloadCertHandler, either
	 * directly or after an asynchronous download. Needs yamatoVpnProfile set by
	 * startCloudVpnService.
	 */
	public void startCloudVPN() {
		Log.d(TAG_FRAG, "startCloudVPN");
		Log.e(TAG_FRAG, "DDDDDD:"+yamatoVpnProfile);
		
		try{
			if(yamatoVpnProfile == null) {
				Log.e(TAG_FRAG, "Yamato Profile should not be NULL!!");
				return;
			}
			
			Log.e(TAG_FRAG, "==================> gateWay:"+yamatoVpnProfile.getGateway()
							+" productType:" + yamatoVpnProfile.productType);
			errHandler.printAllErrorCodes();
			
			// A 10.* or 192.168* gateway posts code 1.
			if(isLocalPrivateGetway()){	
				Log.d(TAG_FRAG, "private gateway");
				downloadCertHandler.sendEmptyMessage(1);
			} else if (!isLocalPrivateGetway() && !YamatoCertManager.isAllCertsExistByGateway(getActivity().getApplicationContext(), yamatoVpnProfile.certServerURL) || token == null) {
				// hardcoded device token
				Log.d(TAG_FRAG, "Public Gateway || Certificates need to download");
				// Reached when (not private and certificates missing) or token is null. Example:
				// public gateway, certificates present, token null means a download; the same with
				// a token set falls to the else branch, which posts 0.
				DrYamatoTaskImpl yamatoTaskImpl = new DrYamatoTaskImpl();
				// The profile is switched to MU mode and given a fixed device token before the
				// download.
				yamatoVpnProfile.isMuMode = true;
				yamatoVpnProfile.token = "DEVICE_TOKEN_PLACEHOLDER";
				yamatoVpnProfile.isMuMode = true;
				yamatoTaskImpl.downloadCerts(getActivity().getApplicationContext(),downloadCertHandler,yamatoVpnProfile);
				// The progress dialog is created once and reused; downloadCertHandler dismisses it
				// on each result.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(pd==null) pd = new ProgressDialog(getActivity());
						if(!pd.isShowing()){
							pd.setMessage("Download Certificates....");
							pd.show();
						}
					}
				});
			}else{
				Log.d(TAG_FRAG, "something else, certificate is exist");
				downloadCertHandler.sendEmptyMessage(0);
			}
		}catch(Exception e){ Log.e(TAG_FRAG, e.toString());}
	}
	
	private boolean isCloudSupportLocal(){
		FeaturePolicyHelper FPH = FeaturePolicyHelper.getInstance(getActivity().getApplicationContext());
		return FPH.isCloudSupportedLocal();
	}

	private boolean isLocalPrivateGetway(){
		boolean result = false;
		try{
			if(yamatoVpnProfile!=null&&yamatoVpnProfile.getGateway()!=null){
				if(yamatoVpnProfile.getGateway().startsWith("10.") || yamatoVpnProfile.getGateway().startsWith("192.168")){
					Log.d(TAG_FRAG, "local gateway");
					result = true;
				}else{
					Log.d(TAG_FRAG, "public gateway");
				}
			}
		}catch(Exception e){Log.e(TAG_FRAG, e.toString()); Log.e(TAG_FRAG, e.getMessage());}
		Log.d(TAG_FRAG, "result:"+result);
		return result;
	}
	
	/**
	 * Reads the shared credential file and splits it on ':'; "host:secret" sets gateway to host
	 * and p12Pwd to secret. Extra colons drop the rest ("a:b:c" keeps a and b); with fewer than
	 * two parts, or on any exception, both fields keep their old values.
	 */
	private void decodeCertCrendital(){
		try {
			String shareFileName = YamatoCertManager.getShareFileName(getActivity().getApplicationContext(),YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL);
			Log.d(TAG_FRAG, "cert crendential file: "+shareFileName);
			String content = YamatoCertManager.readFile(getActivity().getApplicationContext(), shareFileName);
			// content holds "gateway:password"
			String[] splitStr = content.split(":");
			if(splitStr!=null && splitStr.length>1){
				gateway = splitStr[0];
				p12Pwd = splitStr[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs off the main thread: waits 3 s, then looks up the profile for gateway in
	 * YamatoVPNProfileManager.vpnProfileMap. If that profile's certificates exist, it registers
	 * the device and then sets the product type list to the single product type of
	 * yamatoVpnProfile. The parameters shadow the fields, so the values captured at call time are
	 * used; a missing map entry or a detached fragment throws inside the try and is only printed.
	 */
	private void updateProductType(final String gateway,final String p12Pwd, final String token){

		new Thread(new Runnable(){
			public void run(){
				try{
					Thread.sleep(3000);
					boolean isCertGatewatReady = YamatoCertManager.isAllCertsExistByGateway(getActivity().getApplicationContext(), YamatoVPNProfileManager.vpnProfileMap.get(gateway).certServerURL);
					if(isCertGatewatReady){
						ArrayList<String> productTypes = new ArrayList<String>();
						productTypes.add(String.valueOf(yamatoVpnProfile.productType));
						YamatoSSLClientAuthRequest ysc = YamatoSSLClientAuthRequest.getInstance(getActivity().getApplicationContext());
						ysc.register(token, p12Pwd, gateway, String.valueOf(yamatoVpnProfile.productType));
						ysc.updateProductType(productTypes, gateway, p12Pwd);
					}
				}catch(Exception e){e.printStackTrace();}
			}
		}).start();
	}
	
	/**
	 * Command 1 to TmVpnCommService; reached from onActivityResult after local consent.
	 */
	public void startLocalVPN() {
		Log.d(TAG_FRAG, "startLocalVPN");
		
		// start TmVpnCommService in local mode
		Intent intent = new Intent(getActivity().getApplicationContext(), TmVpnCommService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("VPN_COMMAND", 1);
		intent.putExtras(bundle);
		getActivity().getApplicationContext().startService(intent);
	}
	
	/**
	 * Binds to the service whose action is pkgName + ".SHARE_COMMON_SERVICE", turned into an
	 * explicit intent. Example: bound to A and asked for B, it unbinds A and binds B; asked for A
	 * again, it returns true without binding. mIsBound and mBoundPkgName change only when
	 * bindService succeeds.
	 */
	private boolean bindCommonService(String pkgName) {
		Log.d(TAG_FRAG, "bindCommonService pkgName: "+pkgName+" bound: "+mIsBound);

		if(mIsBound && !pkgName.equals(mBoundPkgName)) {
			Log.d(TAG_FRAG, "bindCommonService auto unbind previous one: "+mBoundPkgName);	
			unbindCommonService();
		}

		boolean isAvailable = true;
		if(!mIsBound) {
			Intent intent = new Intent(pkgName + ".SHARE_COMMON_SERVICE");
			Intent explicitInt = PermissionUtils.createExplicitFromImplicitIntent(getActivity().getApplicationContext(), intent);
			isAvailable = getActivity().getApplicationContext().bindService(explicitInt,
					mConnection, Context.BIND_AUTO_CREATE);
			if(isAvailable) {
				mIsBound = true;
				mBoundPkgName = pkgName;
			}
		}

		return isAvailable;
	}

	/**
	 * Unregisters the remote callback before unbinding, while the interface is still usable;
	 * mRemoteVpnService stays set because unbindService does not trigger onServiceDisconnected.
	 */
	private void unbindCommonService() {
		Log.d(TAG_FRAG, "unbindCommonService bound: "+mIsBound + " boundPkg: "+mBoundPkgName);

		if(mConnection != null && mIsBound) {

			if(mRemoteVpnService != null) {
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

	/**
	 * Takes the root CA string from the remote service as bytes in the platform default charset
	 * and opens the system CA install screen; the outcome returns under request code 3.
	 */
	public void showCAInstallationDialog() {
		Log.e(TAG_FRAG, "showCAInstallationDialog");
		try {
			if (mRemoteVpnService == null) {
				return;
			}
			byte[] CAbyte = mRemoteVpnService.getRootCA().getBytes();
			// Launch CA certificate install activity of android
			Intent installIntent = KeyChain.createInstallIntent();
			installIntent.putExtra(KeyChain.EXTRA_NAME, "PelsaVio Trust CA");
			installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, CAbyte);
			getActivity().startActivityForResult(installIntent, VPN_ADD_TRUST_CA_CODE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only when packageName contains "directpass" in any case and jsonString is non-null are the
	 * parsed server URL, locale and guid pushed to the remote nginx configuration. The product VPN
	 * is enabled or disabled either way; the result is false if either step failed, for example on
	 * a parse error or an unbound service.
	 */
	public boolean enableProductVPN(boolean enable, String jsonString) {
		boolean ret = true;
		
		if(jsonString != null && packageName != null && packageName.toLowerCase().contains("directpass")){
			try {
				VpnInfoParser.DynamicDirectPassInfo info = VpnInfoParser.getDirectPassInfo(jsonString);
				mRemoteVpnService.setNginxConf(info.serverURL, info.locale, info.guid);
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			}
		}
		
		return enableProductVPN(enable) && ret;
	}

	/**
	 * Takeover step run by YamatoReceiver: records the CA preference, enables this product's VPN,
	 * then rechecks and binds.
	 */
	public void switchNStartNewVPN(){
		Log.e(TAG_FRAG, "switchNStartNewVPN");
		PreferenceUtils.saveCAPreferences(getActivity().getApplicationContext(), "CA_STORE", true);
		enableProductVPN(true);
		try {
			checkProductVPNStatusAndBindTmServ();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static, using the shared binding and packageName; the callback gets the product state and
	 * the connection state, and is not called while unbound.
	 */
	public static void checkProductVPNEnable(ProductVPNCallback cb) throws RemoteException {
		if(mRemoteVpnService != null) {
			boolean isConnected = mRemoteVpnService.isVpnConnected();
			cb.isProductEnable(mRemoteVpnService.isProductVPNEnable(packageName), isConnected);
		} else {
			Log.e(TAG_FRAG, "remote service is null");
		}
	}

	
	/**
	 * A null callback still costs the remote query; while unbound it only logs.
	 */
	public void isVPNConnected(VPNConnectedCallback vpnConCb) throws RemoteException {
		if(mRemoteVpnService != null) {
			boolean isConnected = mRemoteVpnService.isVpnConnected();
			if(vpnConCb != null)
				vpnConCb.isConnected(isConnected);
		} else {
			Log.e(TAG_FRAG, "remote sericvce is null");
		}
	}
	
	public interface VPNConnectedCallback{
		void isConnected(boolean flag);
	}
	
	public interface ProductVPNCallback {
		void isProductEnable(boolean flag, boolean isVpnConnected);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.e(TAG_FRAG, "onPause");
	}
	
	/**
	 * Re-runs the permission and folder setup so the receiver can be registered once permissions
	 * are granted.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG_FRAG, "onResume");
		createYamatoRelatedConf();
	}

	/**
	 * The binding is started here and released in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG_FRAG, "onStart");
		try {
			checkProductVPNStatusAndBindTmServ();
		} catch (Exception e) {
			e.printStackTrace();
		}
		PermissionUtils.isGrantedVpnRelatedPermissions(getActivity().getApplicationContext());
		PermissionUtils.checkPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PermissionUtils.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e(TAG_FRAG, "onStop");
		// Pairs with the bind started in onStart.
		unbindCommonService();
	}

	public void enableWhiteList(boolean flag) {
		if (mRemoteVpnService == null) {
			Log.e(TAG_FRAG, "mRemoteVpnService is null!!");
			return;
		}
		try {
			mRemoteVpnService.enableWhiteList(flag);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * true if fd already exists, even as a plain file; otherwise mkdir, which creates only the
	 * last path element.
	 */
	private boolean makeDirectory(final File fd){
		if(fd.exists()) return true;
		return fd.mkdir();
	}
	
	/**
	 * false when unbound or when the remote call fails; otherwise whether PackageChecker finds the
	 * root CA bytes already trusted.
	 */
	public boolean isTrustedCertExist(){
		Log.e(TAG_FRAG, "isTrustedCertExist");
		boolean isALLCAExisted = false;
		if (mRemoteVpnService == null){
			return isALLCAExisted;
		}
		try {
			byte[] CAbyte = mRemoteVpnService.getRootCA().getBytes();
			isALLCAExisted = PackageChecker.isTrustedCertExist(CAbyte);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		if (isALLCAExisted){
			Log.d(TAG_FRAG, "yamato rootCA already exist");
		} else {
			Log.d(TAG_FRAG, "yamato rootCA not exist");
		}
		return isALLCAExisted;
	}
	
	/**
	 * Records productCode for this app's package through ProductsGatherer.
	 */
	public void updateProductPackage(int productCode) {
		ProductsGatherer pg = new ProductsGatherer(getActivity().getApplicationContext());
		String pkgName = getActivity().getApplicationContext().getPackageName();
		pg.addProductCode(pkgName, productCode);	
	}

	/**
	 * handler receives every result code passed through downloadCertHandler.
	 */
	public void registerHandler(Handler handler) {
		callbackHandler = handler;
	}

	/**
	 * Last VPN owner read by startCloudVpnService.
	 */
	VpnSqliteAdapter.ProductInfo ownerInfo = null;
	
	/**
	 * Entry point for cloud mode: returns 1 for a null profile, otherwise 0 at once, while the
	 * real start is decided later in the YamatoVPN status callback. It stores the profile
	 * statically, sets cloud mode, and fills in missing certificates for this package, first from
	 * the VPN owner and then from cloud-mode products with features.
	 */
	public int startCloudVpnService(final YamatoVPNProfile vpnProfile, long maxUsage, int featureCode) {
		Log.d(TAG_FRAG, ">>>>> startCloudVpnService");
		if(vpnProfile == null){
			Log.e(TAG_FRAG, "should given vpn gateway");
			return 1;
		}
		vpnMode = VPN_MODE.CLOUD;	
		yamatoVpnProfile = vpnProfile;
		if(yamatoVpnProfile.vpnName == null) { 
			yamatoVpnProfile.vpnName = "YAMATO TEST APP"; //default
		}
		final VpnSqliteAdapter vpnSqlAdapter = VpnSqliteAdapter.getInstance(getActivity().getApplicationContext());
		updateProductPackage(yamatoVpnProfile.productType);
		if (!YamatoCertManager.isAllCertsExistByPkgName(getActivity().getApplicationContext())){
			CertificateSharingHelper csh = CertificateSharingHelper.getInstance(getActivity().getApplicationContext());
			ownerInfo=vpnSqlAdapter.getVPNOwner();
			if(ownerInfo!=null){
				csh.getSharingCertificates(ownerInfo.productName);
				Log.d(TAG_FRAG, "getShare certificate saved and get shared credential for two way auth");
				decodeCertCrendital();
			}
			if(!YamatoCertManager.isAllCertsExistByPkgName(getActivity().getApplicationContext())){
				for(VpnSqliteAdapter.ProductInfo pInfo : vpnSqlAdapter.getProductList() ){
					if(pInfo.isCloudMode && pInfo.features>0){
						csh.getSharingCertificates(pInfo.productName);
						
						// Stops at the first product whose certificates complete this package's
						// set.
						if(YamatoCertManager.isAllCertsExistByPkgName(getActivity().getApplicationContext())) break;
					}
				}
			}

		}
		ProductsGatherer pg = new ProductsGatherer(getActivity().getApplicationContext());
		String pkgName = getActivity().getApplicationContext().getPackageName();
		pg.addProductCode(pkgName, vpnProfile.productType);

		final FeaturePolicyHelper fph = FeaturePolicyHelper.getInstance(getActivity().getApplicationContext());
		// Conflict features and the database mode are set before the status request, so the
		// callback sees them.
		setLocalConflictFeaturesOff();
		setProductVpnMode(true);
		YamatoVPN.getStatus(getActivity().getApplicationContext(), new YamatoVPN.VPNCallback(){

			@Override
			public void result(boolean vpn, boolean product) {
				Log.e(TAG_FRAG, "vpn:"+vpn+", product:"+product);
				boolean isAnyLocalProductEnabled = fph.isAnyLocalProducstEnabled();
				boolean isAnyCloudProductEnabled = fph.isAnyCloudProductsEnabled();
				Log.d(TAG_FRAG, "isAny Local:" + isAnyLocalProductEnabled+", isAny Cloud:" + isAnyCloudProductEnabled);
				// No VPN running: if a local product is enabled and the root CA is not trusted,
				// the CA screen comes first, and its RESULT_OK leads back to setupCloudTUN because
				// vpnMode is CLOUD; otherwise consent is requested directly.
				if(!vpn){
					//no vpn enabled
					Log.d(TAG_FRAG, ">>>[startCloudVpnService] <<<");
					if(vpnProfile == null || vpnProfile.getGateway() == null) {
						Log.e(TAG_FRAG, "profile gateway is empty");
						return;
					}
					if(fph.isAnyLocalProducstEnabled() && !isTrustedCertExist()){
						//show ca dialog installation
						showCAInstallationDialog();
					}else{
						//open the tun file
						Log.d(TAG_FRAG, "start cloud vpn service");
						setupCloudTUN();
					}
				}else{
					// VPN already running: cloud mode is restarted when a local-mode app hosts it
					// or features conflict; otherwise only when VersionUtils says the owner should
					// move to this version, else the running VPN is kept.
					if(!fph.isCloudModeHost()){
						Log.d(TAG_FRAG, "detect local mode is host, [start cloud mode and clean conflict featuers]");
						//local mode is host
						setupCloudTUN();
					}else{
						//check conflict features, restart cloud mode vpn
						if(fph.isFeaturesConflict()){
							Log.d(TAG_FRAG, "features conflict, setup cloud vpn");
							
							setupCloudTUN();
						}else{
							VersionUtils vu = VersionUtils.getInstance(getActivity().getApplicationContext());
							boolean needToToggle = vu.compareVpnOwner(getActivity().getApplicationContext().getPackageName(), VersionInfo.getFullVerString());
							if(needToToggle){
								Log.d(TAG_FRAG, "ExChange to the latest version VPN");
								setupCloudTUN();
							}else{
								Log.d(TAG_FRAG, "local/cloud are all enabled, just enabled cloud features");
							}
						}
					}
					
				}
			}
			
		});

		return 0;
	}

	/**
	 * true when bit 8 of the combined features is set.
	 */
	private boolean isLaunchFeaturesConflict(){
		FeaturePolicyHelper fph = FeaturePolicyHelper.getInstance(getActivity().getApplicationContext());
		int features = fph.getAllFeatures();
		return (features&8)>0;
	}

	/**
	 * Not guarded: while unbound the null dereference is caught and printed.
	 */
	public void updateFeatures(int features, int productCode) {
		Log.d(TAG_FRAG, "updateFeatures:" + features + " productCode:" + productCode);
		try{
			mRemoteVpnService.requestFeatureAPI(features, productCode);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queries stats for one product with the gateway and p12Pwd last decoded, which are empty
	 * before decodeCertCrendital succeeds; the caller waits for the returned result.
	 */
	public StatAPIHelper.ProductStatsResultObject getProductStatsByProduct(final int productCode) {
		StatAPIHelper statHelper = new StatAPIHelper(getActivity().getApplicationContext());
		ArrayList<String> productList = new ArrayList<String>();
		productList.add(String.valueOf(productCode));
		final StatAPIHelper.ProductStatsResultObject psro = statHelper.getProductStats(
				StatAPIHelper.INTERESTED_PRODUCT_TYPE.SINGLE_PRODUCT, productList, p12Pwd, gateway);
		return psro;
	}

	/**
	 * Same query, with the result delivered to productStatsCb.
	 */
	public void getAsyncProductStatsByProduct(final int productCode, StatAPIHelper.ProductStateCallback productStatsCb) {
		StatAPIHelper statHelper = new StatAPIHelper(getActivity().getApplicationContext());
		ArrayList<String> productList = new ArrayList<String>();
		productList.add(String.valueOf(productCode));
		statHelper.getAsyncProductStats(StatAPIHelper.INTERESTED_PRODUCT_TYPE.SINGLE_PRODUCT,
				productList, p12Pwd, gateway, productStatsCb);
	}
	
	/**
	 * true only with VPN consent already given and all certificates present for this package.
	 */
	public boolean isAbleToEnableVpn(){
		boolean isPermitGranted = VpnService.prepare(getActivity().getApplicationContext())==null;
		boolean result = isPermitGranted && YamatoCertManager.isAllCertsExistByPkgName(getActivity().getApplicationContext());
		Log.d(TAG_FRAG, "[isAbleToEnableVpn] return: " + result);
		return result;
	}
	
	/**
	 * Returns -1 on failure; since -1 has every bit set, each of the checks below then returns
	 * true.
	 */
	public int getFeaturesSet(){
		try{
			int features = fph.getAllFeatures();
			Log.d(TAG_FRAG, "[getFeaturesSet] total Features:" + features);
			return features;
		}catch(Exception e){
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Each check masks one bit of the feature set: 0x100 here, then 1, 0x80, 2, 0x10 and 0x200
	 * below.
	 */
	public boolean isSecureAppEnabled(){
		return (getFeaturesSet()&0x100)!=0;
	}

	public boolean isProtectInsecureWifiEnabled(){
		return (getFeaturesSet()&1)!=0;
	}

	public boolean isWifiWhiteListEnabled(){
		return (getFeaturesSet()&0x80)!=0;
	}

	public boolean isDataCompressionEnabled(){
		return (getFeaturesSet()&2)!=0;
	}

	public boolean isAdBlockEnabled(){
		return (getFeaturesSet()&0x10)!=0;
	}

	public boolean isKeepVpnOnEnabled(){
		return (getFeaturesSet()&0x200)!=0;
	}

	/**
	 * No-op while unbound; failures are printed.
	 */
	public void blockApp(String pkg){
		if(mRemoteVpnService != null) {
			try {
				mRemoteVpnService.blockApp(pkg);
			}catch (RemoteException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public void unBlockApp(String pkg){
		if(mRemoteVpnService != null) {
			try {
				mRemoteVpnService.unblockApp(pkg);
			}catch (RemoteException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Handles BIND_NEW_VPN broadcasts: when KEY_PRODUCT_PKG names a different package and the
	 * fragment is neither detached nor being removed, it marks a takeover, unbinds, and runs
	 * switchNStartNewVPN on a new thread after 500 ms. A broadcast naming this package is ignored.
	 */
	private class YamatoReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context arg0, Intent intent) {
			Log.e("co-exist","onReceive");
			if(intent!=null){
				try{
					String action = intent.getAction();
					if(action!=null){
						Log.e("co-exist","action:"+action);
						if(action.equals("com.pelsavio.vpn.BIND_NEW_VPN")){
							Bundle bundle = intent.getExtras();
							if(bundle != null){
								String pkgName = bundle.getString("KEY_PRODUCT_PKG");
								if(pkgName != null){
									Log.i("co-exist","recv pkgName:" + pkgName + ", my pkgName:" + getActivity().getApplicationContext().getPackageName());
									if(!pkgName.equals(getActivity().getApplicationContext().getPackageName())){
										// Set before the attachment check, so a later connect can
										// still consume it.
										isBindNewVPN = true;	
										if(!isDetached() && !isRemoving() && mConnection != null){
											unbindCommonService();
											new Thread(new Runnable(){
												public void run(){
													try{
														// Waits 500 ms after the unbind before
														// switchNStartNewVPN binds again.
														Thread.sleep(500);
													}catch(InterruptedException e){e.printStackTrace();}
													try{
														switchNStartNewVPN();
													}catch(Exception e){e.printStackTrace();}
												}
											}).start();
										}
									}
								}
							}
							
						}
					}	
				}catch(Exception e){e.printStackTrace();}
			}
		}
	}
}
