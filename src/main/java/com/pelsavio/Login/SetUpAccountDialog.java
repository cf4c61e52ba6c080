/*
 * Shows a non-cancellable sign-in choice sized to 80% of the screen width, then routes the user
 * onward once a choice is made. Sign-in first checks connectivity, then uses any stored client
 * token to ask NetworkJobManager for single-sign-on credentials. The answer comes back as a
 * broadcast, not a return value, so mReceiver must be registered from onCreate until onDestroy. A
 * non-empty credential JSON array opens the SSO page; empty, malformed or failed results open the
 * regular login page. The dialog closes only when a DISMISS_SETUP_ACCOUNT_ACTION broadcast
 * arrives.
 */
package com.pelsavio.Login;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.MoreDetailsUtil;
import com.pelsavio.util.ProgressDialogUtil;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

import org.json.JSONArray;
import org.json.JSONException;

public class SetUpAccountDialog extends Activity {

	/**
	 * Broadcast action that finishes this activity; the sender must also add this app's package
	 * name as a category, or registerReceiver's filter will not match.
	 */
	public final static String DISMISS_SETUP_ACCOUNT_ACTION = "com.pelsavio.wifiprotection.setupaccount.finish";
	private static final String TAG = "SetUpAccountDialog";

	private Button mBtnSignIn;
	private Button mBtnCreateAccount;
	private TextView mTvHelp;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog for the no-network alert.
	 */
	private static final int LOCAL_INTENT_UNAVAILABLE = 1016;

	private android.view.View.OnClickListener onClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int viId = view.getId();
			switch (viId) {
			case R.id.btn_create_account:
				turnToCreateAccountPage();
				break;
			case R.id.btn_sign_in:
				turnToSignInPage();
				break;
			case R.id.tv_help:
				MoreDetailsUtil.openMoreDetailsPage(
						SetUpAccountDialog.this, "IAPTips", "IAPhelp");
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_account_dialog);
		mBtnSignIn = (Button) findViewById(R.id.btn_sign_in);
		mBtnCreateAccount = (Button) findViewById(R.id.btn_create_account);

		mBtnSignIn.setOnClickListener(onClickListener);
		mBtnCreateAccount.setOnClickListener(onClickListener);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// For example, a 1080 px wide screen gives a window 864 px wide.
		p.width = (int) (dm.widthPixels * 0.8);
		getWindow().setAttributes(p);

		if (android.os.Build.VERSION.SDK_INT >= 11) {
			// Along with onBackPressed doing nothing, this stops the user from dismissing the
			// dialog without making a choice.
			setFinishOnTouchOutside(false);
		}
		registerReceiver();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "receive action " + action);
			if (DISMISS_SETUP_ACCOUNT_ACTION.equals(action)) {
				Log.d("finish setup account dialog");
				finish();
			} else if (action
					.equals("com.pelsavio.GetCredentialByClienToken.succ")) {
				JobResult jobResult = JobResult.getJobResult(intent.getExtras());
				if (jobResult == null) {
					return;
				}
				String ssoList = (String) jobResult.result;
				Log.d(TAG, "SSOList: " + ssoList);
				try {
					JSONArray crendentialArray = new JSONArray(ssoList);
					// Only a non-empty array is stored and leads to the SSO page; an empty array
					// falls through to the login page below, just as a parse failure does.
					if (crendentialArray.length() > 0) {
						SharedFileControl.setCredentiaList(ssoList);
						ProgressDialogUtil.dismissProgressDlg();
						goToSsoLoginPage();
						return;
					}
				} catch (JSONException e) {
					Log.d(TAG, "server returned wrong json format");
					// if ssoList is not json, it is an error, so go to login page.
				}
				// Reached on an empty array or on bad JSON; the progress dialog shown in
				// checkSSOLogin is closed before navigating.
				ProgressDialogUtil.dismissProgressDlg();
				goToLoginPage();
			} else if (action
					.equals("com.pelsavio.GetCredentialByClienToken.erro")) {
				// The lookup failed, so fall back to the ordinary login page.
				ProgressDialogUtil.dismissProgressDlg();
				goToLoginPage();
			} else if (action
					.equals("com.pelsavio.GenerateAccessTokenRequest.erro")) {
				ProgressDialogUtil.dismissProgressDlg();
				goToLoginPage();
			}
		}
	};

	private void turnToSignInPage() {
		checkSSOLogin();
	}

	@Override
	protected Dialog onCreateDialog(int paramInt, Bundle bundle) {
		// showDialog caches the returned dialog per id, so this builder runs once for
		// LOCAL_INTENT_UNAVAILABLE; other ids get null.
		switch (paramInt) {
		case LOCAL_INTENT_UNAVAILABLE:
			return new com.pelsavio.uicomponent.AlertDialog.Builder(this)
					.setTitle(R.string.unable_contact_tm)
					.setMessage(R.string.unable_connect_internet)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
		}
		return null;
	}

	/**
	 * Without a network, only the alert is shown and nothing is requested. With a stored token, a
	 * progress dialog stays up until mReceiver handles the result broadcast. An empty token skips
	 * the lookup and opens the login page directly.
	 */
	private void checkSSOLogin() {
		if (!Utils.isNetAvailable(this)) {
			showDialog(LOCAL_INTENT_UNAVAILABLE);
			return;
		}

		String jsonSt = SsoUtils.getClientToken(getApplicationContext());
		if (!jsonSt.equals("")) {
			ProgressDialogUtil.showProgressDlg(this);
			NetworkJobManager.getInstance(this)
					.startGetCredentialByClienToken(false, jsonSt);
		} else {
			goToLoginPage();
		}
	}

	private void goToLoginPage() {
		// The dialog is not finished here; it stays underneath until a dismiss broadcast arrives.
		Intent i = new Intent(SetUpAccountDialog.this, LoginOIDCActivity.class);
		i.putExtra("from_page", 112);
		startActivity(i);
	}

	private void goToSsoLoginPage() {
		Intent i = new Intent(SetUpAccountDialog.this, SsoLoginPage.class);
		i.putExtra("from_page", 112);
		startActivity(i);
	}

	private void turnToCreateAccountPage() {
		Bundle params = new Bundle();
		// Analytics event logged before the sign-up screen opens.
		params.putString("name", "OpenFromCompletePurchaseDialog");
		EventHelper.getInstanse().sendEvent("EV_CreateAccount", params);

		// The account service's login page opens on its sign-up form.
		Intent intent = new Intent(SetUpAccountDialog.this,
				LoginOIDCActivity.class).putExtra(LoginOIDCActivity.EXTRA_CREATE, true);
		startActivity(intent);
	}


	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(DISMISS_SETUP_ACCOUNT_ACTION);
		filter.addAction("com.pelsavio.GetCredentialByClienToken.succ");
		filter.addAction("com.pelsavio.GetCredentialByClienToken.erro");
		filter.addAction("com.pelsavio.GenerateAccessTokenRequest.erro");
		// Broadcasts must carry this package-name category to reach mReceiver.
		filter.addCategory(getPackageName());
		BroadcastReceiverHelper.registerReceiverCompat(this, mReceiver, filter, false);
	}

	private void unregisterReceiver() {
		// Exceptions are swallowed so that unregistering a receiver that is not registered does
		// not crash onDestroy.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("setupaccount dialog destory");
		unregisterReceiver();
	}

	@Override
	public void onBackPressed() {
		//Do nothing
	}
}
