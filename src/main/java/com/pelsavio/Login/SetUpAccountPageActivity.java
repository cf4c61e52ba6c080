/*
 * Dialog-styled screen shown during purchase that offers sign-in or account creation. Both buttons
 * start LoginOIDC with the FROM_IAP_SETUP_ACCOUNT code and differ only in the create flag, and
 * each sends an analytics event with the trial flag and, when set, the selected SKU. A broadcast
 * receiver registered in onCreate and removed in onDestroy dismisses the progress dialog on an
 * access-token error and closes the screen on login success. The window is sized to 80% of the
 * screen width, and neither outside taps nor Back close it.
 */
package com.pelsavio.Login;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.provider.OIDCToken;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EdgeToEdgeHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.ProgressDialogUtil;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import com.pelsavio.wifiprotection.us.R;

import java.util.List;

public class SetUpAccountPageActivity extends AppCompatActivity {
    /**
     * Dialog id handled by onCreateDialog.
     */
    private static final int LOCAL_INTENT_UNAVAILABLE = 1016;
    private static final String LOG_TAG = LogInformation.makeLogTag(SetUpAccountPageActivity.class);
    private Button mBtnSignIn;
    private Button mBtnCreateAccount;
    private List<OIDCToken> tokenList;
    /**
     * Both token values are read once in onCreate, so button taps use the values from creation
     * time.
     */
    private String clientToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_purchase_needlogin);
        // Taps outside the dialog-styled window do not finish the activity.
        setFinishOnTouchOutside(false);
        View rootView = this.findViewById(android.R.id.content);
        EdgeToEdgeHelper.enableEdgeToEdge(getWindow(), rootView);
        EventHelper.getInstanse().sendScreenName(this, "IAP Success login");
        mBtnSignIn = (Button) findViewById(R.id.btn_sign_in);
        mBtnCreateAccount = (Button) findViewById(R.id.btn_create_account);

        mBtnSignIn.setOnClickListener(onClickListener);
        mBtnCreateAccount.setOnClickListener(onClickListener);
        registerReceiver();

        Bundle bundle = new Bundle();
        bundle.putBoolean("trial", TMPWPApplication.isTrail);
        // userSelectedSku is static and may be null; the SKU fields are added only when it is set.
        if (ExtendProtection.userSelectedSku != null) {
            bundle.putString("sku_id", ExtendProtection.userSelectedSku.getProductId());
            bundle.putString("sku_name", ExtendProtection.userSelectedSku.getDescription());
        }
        EventHelper.getInstanse().sendEvent("EV_Purchase_ShowSignIn", bundle);

        tokenList = SsoUtils.getOIDCTokenList(this);
        clientToken = SsoUtils.getClientToken(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // For example, a 1080-pixel-wide display gives a window width of 864 pixels.
        params.width = (int)(dm.widthPixels * 0.8);
        getWindow().setAttributes(params);
    }

    @Override
    protected void onDestroy() {
        // The receiver was registered on the application context, so it must be removed here or it
        // keeps running after this activity is gone.
        unregisterReceiver();
        super.onDestroy();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "receive action " + intent.getAction());
            final String action = intent.getAction();
            // Only the error of the access-token request is handled: the progress dialog is
            // dismissed and the screen stays open for another try.
            if (action.equals("com.pelsavio.GenerateAccessTokenRequest.erro")) {
                ProgressDialogUtil.dismissProgressDlg();
            } else if (LoginConsts.LOGIN_SUCCESS.equals(action)){
                // A successful login anywhere in the app closes this prompt.
                SetUpAccountPageActivity.this.finish();
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The two branches differ only in the create flag and the event name; both events
            // carry the same payload.
            if (id == R.id.btn_create_account) {
                turnToSignInPage(true);

                Bundle createBundle = new Bundle();
                createBundle.putBoolean("trial", TMPWPApplication.isTrail);
                if (ExtendProtection.userSelectedSku != null) {
                    createBundle.putString("sku_id", ExtendProtection.userSelectedSku.getProductId());
                    createBundle.putString("sku_name", ExtendProtection.userSelectedSku.getDescription());
                }
                EventHelper.getInstanse().sendEvent("EV_Purchase_CreateAccountClick", createBundle);
            } else if (id == R.id.btn_sign_in) {
                turnToSignInPage(false);

                Bundle signInBundle = new Bundle();
                signInBundle.putBoolean("trial", TMPWPApplication.isTrail);
                if (ExtendProtection.userSelectedSku != null) {
                    signInBundle.putString("sku_id", ExtendProtection.userSelectedSku.getProductId());
                    signInBundle.putString("sku_name", ExtendProtection.userSelectedSku.getDescription());
                }
                EventHelper.getInstanse().sendEvent("EV_Purchase_SignInClick", signInBundle);
            }
        }
    };

    private void turnToSignInPage(boolean isCreate) {
        // The builder attaches the login flow to this activity's fragment manager, so it runs over
        // this screen.
        new LoginOIDC.Builder(LoginConsts.FROM_IAP_SETUP_ACCOUNT)
                .setAutoAction(true)
                .setIdTokens(tokenList)
                .setClientToken(clientToken)
                .setCreateAccount(isCreate)
                .build(getSupportFragmentManager());
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Any id other than LOCAL_INTENT_UNAVAILABLE gives a null dialog.
        Dialog dialog = null;
        switch(id) {
            case LOCAL_INTENT_UNAVAILABLE:
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.unable_contact_tm)
                    .setMessage(R.string.unable_connect_internet)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dlgInterface, int which) {
                            dlgInterface.dismiss();
                        }
                    })
                    .create();
                break;
            default:
                break;

        }
        return dialog;
    }

    private void registerReceiver(){
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.pelsavio.GenerateAccessTokenRequest.erro");
        mFilter.addAction(LoginConsts.LOGIN_SUCCESS);
        // The filter carries the app's package name as a category.
        mFilter.addCategory(this.getPackageName());

        BroadcastReceiverHelper.registerReceiverCompat(this.getApplicationContext(), mReceiver, mFilter,
                true);

    }

    private void unregisterReceiver(){
        // Exceptions from unregistering are swallowed, so this can be called even when the
        // receiver is not registered.
        try {
            BroadcastReceiverHelper.unregisterReceiverCompat(this.getApplicationContext(), mReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Empty override: Back never closes this prompt.
     */
    @Override
    public void onBackPressed() {
    }
}
