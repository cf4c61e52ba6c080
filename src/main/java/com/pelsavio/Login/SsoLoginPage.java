/*
 * Lists the accounts a user can pick for single sign-on and starts sign-in with the chosen one.
 * OIDC tokens come either through the launching intent or from local storage, and a token refresh
 * may be forced first. Each token is then enriched by one account-info network query at a time,
 * driven by fetchIndex over pendingFetchList. The enriched tokens are merged with client-token
 * credential accounts read from a cached JSON list, and ssoAdapter shows the result. All network
 * results arrive as broadcasts to mReceiver, which advances the query loop or continues the
 * trial-license sign-in that a tapped client-token row starts. OIDC rows instead hand their access
 * token to the LoginOIDC object built at the end of onCreate.
 */
package com.pelsavio.Login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelsavio.SettingPage.TransferLicenseList;
import com.pelsavio.ikb.IKBConst;
import com.pelsavio.ikb.SupportDetailLink;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.provider.OIDCToken;
import com.pelsavio.provider.SsoTokenMetaData;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.AuthStateManager;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.JobIdManager;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Activity showing the SSO account chooser; it owns the job manager, the receiver registration and
 * the progress dialog for its whole lifetime.
 */
public class SsoLoginPage extends ToolbarActivity
{
    /**
     * Intent extra holding the OIDCToken parcelables; loadAccountList only checks that this list
     * is non-empty to choose the OIDC path.
     */
    public final static String EXTRA_OIDC_TOKENS = "oidc_tokens";
    private static final String LOG_TAG = "SsoLoginPage";
    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog.
     */
    private static final int SERVICE_UNAVAILABLE = 10030;
    private static final int LOCAL_INTENT_UNAVAILABLE = 10031;
    private static final int TRANSFER_LICENSE_POPUP = 1019;
    private static final int AVAILABLE_LICENSE_POPUP = 1020;
    /**
     * Tokens whose account info is still to be queried, indexed by fetchIndex; only one query is
     * in flight at a time.
     */
    private List<OIDCToken> pendingFetchList;
    /**
     * Tokens whose account-info response carried a matching consumer account id; these become OIDC
     * rows.
     */
    private List<OIDCToken> successFetchList;
    private NetworkJobManager mJobManager;
    String originalPid = "";
    ProgressDialog mPDialog = null;
    /**
     * Stays -1 when the intent has no "from_page"; goBackToOriginalPage reopens the main screen
     * only for 105, 112 or 113.
     */
    int mFromPage = -1;
    String inputAK;
    /**
     * Starts true, so startLoginPage takes the 105 branch unless this flag is changed.
     */
    boolean sign_in_create_show = true;
    private ssoAdapter adapter;
    private LoginOIDC oidc;
    /**
     * Position in pendingFetchList of the query whose broadcast response is expected next.
     */
    private int fetchIndex;
    boolean isJPVersion = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");

        // get parameter from intent
        mFromPage = getIntent().getIntExtra("from_page", -1);
        inputAK = getIntent().getStringExtra("input_ak");

        // The job manager singleton that starts every network job used on this page.
        mJobManager = NetworkJobManager.getInstance(this);
        originalPid = mJobManager.pid();

        setContentView(R.layout.sso_login_list_5);
        initToolbar(R.id.toolbar);
        Utils.requestPortraitForPhoneOnly(this);
        isJPVersion = GlobalConstraints.isJPBuild();

        listView = findViewById(R.id.sso_list);

        // Secondary link that opens the full login flow for an account not in the list.
        TextView signInAnotherTextView = findViewById(R.id.sign_in_another);
        signInAnotherTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                //send GA
                Bundle bundle = new Bundle();
                bundle.putString("name", "action_tap_another_account");
                EventHelper.getInstanse().sendEvent("EV_SSO", bundle);

                // oidc is assigned at the end of onCreate, so it is already set by the time a
                // click can arrive.
                oidc.goToLoginPage();
            }
        });

        // Registered before loadAccountList so the account-info responses that method triggers are
        // not missed.
        registerReceiver();

        // The adapter must exist before loadAccountList, because its client-token-only branch
        // fills the adapter synchronously.
        adapter = new ssoAdapter(this);
        listView.setAdapter(adapter);

        loadAccountList();

        oidc = new LoginOIDC.Builder(mFromPage).build(getSupportFragmentManager());
    }

    /**
     * 一个oidc token是一个用户
     * 一个client token 也是一个用户
     * 所有可能出现以下情况：
     * 1.只有oidc token存在，或者只有client token存在，展示一个用户
     * 2.或者oidc token 和 client token 都存在，展示多个用户
     * */
    private void loadAccountList()
    {
        // Null when the extra is absent; either null or empty goes straight to the client-token
        // branch.
        List<OIDCToken> uriList = getIntent().getParcelableArrayListExtra(EXTRA_OIDC_TOKENS);
        pendingFetchList = new ArrayList<>();
        successFetchList = new ArrayList<>();
        if (uriList != null && uriList.size() > 0)
        {
            // The locally stored token only decides whether a refresh is forced; the tokens
            // actually queried are read later in addTokensToPendingList.
            String token = SsoUtils.queryOIDCTokenFromLocal(this);
            showProgressDlg();  // this dialog will be dismissed on query account info occur error or query successfully
            Log.d(LOG_TAG, "loadAccountList token present: " + !TextUtils.isEmpty(token));
            // A refresh is skipped when there is no local token or no previous authorization
            // response to refresh from.
            if (TextUtils.isEmpty(token) ||
                    AuthStateManager.getInstance(this).getCurrent().getLastAuthorizationResponse() == null)

            {
                Log.d(LOG_TAG, "loadAccountList no need refresh token");
                addTokensToPendingList();
            } else
            {
                // The callback either continues into the query loop or ends loading with an error
                // dialog.
                new TokenManager(this).forceTokenRefresh((success, ex) -> {
                    if (success)
                    {
                        addTokensToPendingList();
                    } else
                    {
                        Log.d(LOG_TAG, "refresh access token failed");
                        if (ex != null)
                        {
                            // The server-unavailable text gets the cause's message appended, or an
                            // empty suffix when there is no cause.
                            showOIDCErrorDialog(getString(R.string.server_unavailable_msg) + " " +
                                    (ex.getCause() != null ? ex.getCause().getMessage() : ""));
                        }
                        // After a failed refresh no query runs, so the list stays empty and only
                        // the dialog is removed.
                        dismissProgressDlg();
                    }
                });
            }
        } else
        {   //直接满足ClientToken
            // The HashSet collapses credentials that share a CAID before they are copied into the
            // adapter's list.
            adapter.setAccountList(new ArrayList<>(getCredentialAccounts()));
        }
    }

    private void addTokensToPendingList()
    {
        // Tokens are read from local storage here, not from the intent extra.
        pendingFetchList.addAll(SsoUtils.getOIDCTokenList(this));
        if (pendingFetchList.isEmpty())
        {
            // With no token to query, the login page opens; startLoginPage already finishes this
            // activity, so the extra finish is a repeat call.
            startLoginPage(false);
            finish();
        } else
        {
            Log.d(LOG_TAG, "addTokensToPendingList pendingFetchList.size() " + pendingFetchList.size());
            // Restarts the loop at the first token; loopQueryAccount advances it after each
            // response.
            fetchIndex = 0;
            queryAccountInfo(fetchIndex);
        }
    }

    private void showOIDCErrorDialog(String message)
    {
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.server_eol_title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                })
                .create().show();

    }

    /**
     * Queues one account-info job for the token at index. Registering the job id lets mReceiver
     * accept the reply, which reads pendingFetchList.get(fetchIndex), so index must equal
     * fetchIndex.
     */
    private void queryAccountInfo(int index)
    {
        Log.d(LOG_TAG, "queryAccountInfo index " + index);
        OIDCToken token = pendingFetchList.get(index);
        JobIdManager.addJobId(this, mJobManager.QueryAccountInfoByConsumerAccountID(false, token.getCAID(), token.accessToken));
    }

    /**
     * Builds client-token rows from the cached credential JSON; an empty or missing cache yields
     * an empty set. Entries with equal CAIDs collapse through AccountItemWrapper.equals.
     */
    private Set<AccountItemWrapper> getCredentialAccounts()
    {
        Set<AccountItemWrapper> result = new HashSet<>();

        String cache = SharedFileControl.getCredentiaList();
        if (!TextUtils.isEmpty(cache))
        {
            List<CredentialAccount> list = Utils.parseJsonToList(cache, CredentialAccount.class);
            for (int i = 0; i < list.size(); i++)
            {
                result.add(new ClientTokenAccountItem(list.get(i)));
            }
        }
        return result;
    }

    /**
     * Called after every account-info reply, whether success or error. For example, with 3 pending
     * tokens, the third reply moves fetchIndex to 3, which is not below 3, so the list is built
     * and shown.
     */
    private void loopQueryAccount()
    {
        fetchIndex += 1;
        Log.d(LOG_TAG, "loopQueryAccount fetchIndex " + fetchIndex + ", pendingFetchList.size " + pendingFetchList.size());
        if (fetchIndex < pendingFetchList.size()) // 还有待查询的帐号
        {
            queryAccountInfo(fetchIndex);
        } else
        {   //最后一个pending account 也查询完了
            // equals also compares classes, so an OIDC row and a client-token row with the same
            // CAID both appear, while duplicates within one kind merge. HashSet order means rows
            // are not in query order.
            Set<AccountItemWrapper> accountItemWrapperSet = new HashSet<>();
            if (successFetchList != null)
            {
                for (OIDCToken token : successFetchList)
                {
                    accountItemWrapperSet.add(new OIDCAccountItem(token));
                }
            }
            accountItemWrapperSet.addAll(getCredentialAccounts());
            adapter.setAccountList(new ArrayList<>(accountItemWrapperSet));
            dismissProgressDlg();
            // Nothing to show at all, so the user is sent to the login page instead.
            if (accountItemWrapperSet.size() == 0)
            {
                startLoginPage(true);
            }
        }
    }

    /**
     * Opens LoginOIDCActivity with from_page 115, or with 105 plus manual_login when
     * sign_in_create_show is true; in both cases this page closes.
     */
    private void startLoginPage(boolean isManual)
    {
        Intent i_sign_in_page = new Intent();
        i_sign_in_page.setClass(this, LoginOIDCActivity.class);
        if (!sign_in_create_show)   //main page
        {
            i_sign_in_page.putExtra("from_page", 115);
        } else //sign in page
        {
            i_sign_in_page.putExtra("from_page", 105);
            i_sign_in_page.putExtra("manual_login", true);
        }
        startActivity(i_sign_in_page);
        finish();
    }

    /**
     * Broadcasts login success with the original from_page, reopens the main screen for the
     * sign-in entry points 105, 112 and 113, then always closes this page.
     */
    private void goBackToOriginalPage()
    {
        Intent intent = new Intent("com.tmmssuite.consumer.login.success");
        intent.putExtra("from_page", mFromPage);
        sendBroadcast(intent);

        switch (mFromPage)
        {
            case 105:
            case 112:
            case 113:
                Intent intent_back = new Intent(this, TMPWPMainActivity.class);
                startActivity(intent_back);
                break;
            default:
                break;
        }
        finish();
    }

    /**
     * Receives the results of the network jobs started by this page.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionString = intent.getAction();
            Log.d(LOG_TAG, "receive action " + actionString);

            // Drops any broadcast whose job was not registered through JobIdManager for this page,
            // which includes other screens' jobs.
            if (!JobIdManager.isResponseFrom(SsoLoginPage.this, intent))
                return;

            // Trial-license success follows a client-token tap in performLogin: the tapped email
            // is saved, then transfer licenses are queried.
            if (actionString.equals("com.pelsavio.SignInTrialLicenseRequest.succ"))
            {
                JobResult result = JobResult.getJobResult(intent.getExtras());
                // Without a result nothing more happens, and the progress dialog shown by
                // performLogin stays open.
                if (result == null)
                    return;

                //response result
                NetworkJobManager.LicenseInformation infor = (NetworkJobManager.LicenseInformation) result.result;
                Log.d(LOG_TAG, "login sucess:" +
                        "status:" + infor.licenseStatus + " ," +
                        "expireDate:" + infor.expireDate + " ," +
                        "bizType:" + infor.bizType + " ," +
                        "autoRenew:" + infor.autoRenew
                );
                PreferenceHelper pref = PreferenceHelper.getInstance(SsoLoginPage.this);
                // mAccount is static and was set to the tapped account's email in performLogin.
                pref.setAccount(mAccount);
                //query transfer licenses
                JobIdManager.addJobId(oidc, mJobManager.QueryTransferLicensesbyCAID(false, pref.getConsumerAccountID()));
            } else if (actionString.equals("com.pelsavio.SignInTrialLicenseRequest.erro"))
            {
                // Every error reply ends loading and shows the server-unavailable dialog, whose OK
                // button closes the page.
                dismissProgressDlg();
                showDialog(SERVICE_UNAVAILABLE);
            } else if (actionString.equals("com.pelsavio.GetCredentialByClienToken.erro"))
            {
                dismissProgressDlg();
                showDialog(SERVICE_UNAVAILABLE);    //ERROR response , show "connecting to TM server fail"
            } else if (actionString.equals("com.pelsavio.GetAuthKeyByCredentialRequest.erro"))
            {
                dismissProgressDlg();   //dismiss wait dialog
                showDialog(SERVICE_UNAVAILABLE);
            } else if (actionString.equals("com.pelsavio.DeleteCredentialByCredentialID.erro"))
            {
                dismissProgressDlg();
                showDialog(SERVICE_UNAVAILABLE);
                Log.e("JOB_DELETE_CREDENTIAL_BY_CREDENTIAL_ID_REQUEST_ERRO_INTENT");
            } else if (TextUtils.equals(actionString, "com.pelsavio.QueryAccountInfoByConsumerAccountID.succ"))
            {
                // The reply body is a JSON string. email, last_name, first_name and
                // consumer_account_id are read directly, while the SMS phone number is optional
                // and defaults to empty.
                JobResult result = JobResult.getJobResult(intent.getExtras());
                Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson((String) result.result, JsonObject.class);
                String email = jsonObject.get("email").getAsString();
                String lastName = jsonObject.get("last_name").getAsString();
                String firstName = jsonObject.get("first_name").getAsString();
                String pn_phone = jsonObject.has("passwordless_sms_phone_number") ?
                        jsonObject.get("passwordless_sms_phone_number").getAsString() : "";
                String caid = jsonObject.get("consumer_account_id").getAsString();
                // The reply is matched to the token at fetchIndex. It is kept only if the CAIDs
                // agree; otherwise the token is skipped, but the loop still advances.
                OIDCToken token = pendingFetchList.get(fetchIndex);
                if (token != null && Objects.equals(caid, token.getCAID()))
                {
                    token.firstName = firstName;
                    token.lastName = lastName;
                    token.phone = pn_phone;
                    token.email = email;
                    successFetchList.add(token);
                }
                loopQueryAccount();
            } else if (TextUtils.equals(actionString, "com.pelsavio.QueryAccountInfoByConsumerAccountID.erro"))
            {
                // A failed query only drops that token from the result; the remaining tokens are
                // still queried.
                loopQueryAccount();
            } else if (TextUtils.equals("com.pelsavio.wifiprotection.EULA_FINISH", actionString)) {
                // Closes this page when the EULA flow reports it has finished.
                finish();
            }
        }
    };

    /**
     * this method is used to register intent receiver.
     */
    private void registerReceiver()
    {
        // Lists every job result handled by mReceiver; the ".succ" actions for credential and
        // delete jobs are registered but have no branch in the receiver.
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.pelsavio.GetCredentialByClienToken.succ");
        filter.addAction("com.pelsavio.GetCredentialByClienToken.erro");

        filter.addAction("com.pelsavio.SignInTrialLicenseRequest.succ");
        filter.addAction("com.pelsavio.SignInTrialLicenseRequest.erro");

        filter.addAction("com.pelsavio.DeleteCredentialByCredentialID.succ");
        filter.addAction("com.pelsavio.DeleteCredentialByCredentialID.erro");

        filter.addAction("com.pelsavio.QueryAccountInfoByConsumerAccountID.succ");
        filter.addAction("com.pelsavio.QueryAccountInfoByConsumerAccountID.erro");

        filter.addAction("com.pelsavio.wifiprotection.EULA_FINISH");
        // The filter also carries the package name as a category.
        filter.addCategory(getPackageName());
        // Registered on the application context, so unregisterReceiver must use the same context.
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), mReceiver, filter, true);
    }

    /**
     * unregister the intent receiver.
     */
    private void unregisterReceiver()
    {
        // Failures, such as the receiver not being registered, are ignored so onDestroy always
        // completes.
        try
        {
            BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), mReceiver);
        } catch (Exception e)
        {
        }
    }

    /////----------------------------MODE-----------------------------/////
    final int SSOMode = 0;
    /**
     * In EditMode rows show a delete icon and taps do not sign in; SSOMode is the default.
     */
    final int EditMode = 1;
    int Mode = SSOMode;

    /**
     * Credential id chosen in the edit dialog, read when its remove button is pressed.
     */
    String sso_credential = "";
    /**
     * Static, so it outlives this instance; it holds the tapped account's email until the
     * trial-license success stores it.
     */
    static String mAccount;
    /**
     * Cached edit dialog; both buttons reset it to null so the next call builds a new one.
     */
    AlertDialog ConfirmDialog;
    private ListView listView;
    /////---------------------------END Mode--------------------------/////

    @Override
    protected void onDestroy()
    {
        // Dismissing first avoids leaving a dialog window attached to a destroyed activity.
        super.onDestroy();
        dismissProgressDlg();
        unregisterReceiver();
    }

    @Override
    public void onBackPressed()
    {
        // super already finishes this page. On a reauth flow, the login screen is reopened with
        // action 1 and the local OIDC token is deleted.
        super.onBackPressed();
        if (getIntent().getBooleanExtra("reauth", false))
        {
            Intent intent = new Intent(this, LoginOIDCActivity.class);
            intent.putExtra("action", 1);
            startActivity(intent);
            // delete oidc token
            SsoUtils.deleteOIDCToken(this, SsoTokenMetaData.OIDC_URI);
            Log.d(LOG_TAG, "cancel reauth sso login");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id)
        {
            case SERVICE_UNAVAILABLE:
                View ikbMessageView = getLayoutInflater().inflate(R.layout.ikb_dialog_message, null);
                TextView message = (TextView) ikbMessageView.findViewById(R.id.tv_dialog_message);
                SupportDetailLink mSupportDetailLink = (SupportDetailLink) ikbMessageView.findViewById(R.id.ikb_support_link);
                String link = IKBConst.generateIKBUrl(this, "Support", "Community");
                message.setText(R.string.server_unavailable_msg);
                mSupportDetailLink.setSupportURL(link);
                dialog = builder.setTitle(R.string.unable_contact_tm)
                        .setView(ikbMessageView)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Before closing, a fake sign-in starts only when the user is
                                // neither logged in nor on a fake account.
                                if (!mJobManager.isLogin() && !mJobManager.isLoginWithFakeAccount())
                                {
                                    mJobManager.startFakeSignIn(false);
                                }
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setOnKeyListener(new Dialog.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                            {
                                // Search or back closes the page and consumes the key; other keys
                                // fall through to the dialog.
                                if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                                {
                                    finish();
                                    return true;
                                }
                                return false;
                            }
                        }).create();
                break;
            case LOCAL_INTENT_UNAVAILABLE:
                dialog = builder.setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.unable_connect_internet)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setOnKeyListener(new Dialog.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                            {
                                if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                                {
                                    finish();
                                    return true;
                                }
                                return false;
                            }
                        }).create();
                break;
            case TRANSFER_LICENSE_POPUP:
                dialog = builder.setTitle(R.string.transfer_license_popup_title)
                        .setMessage(R.string.transfer_license_popup_content)
                        .setCancelable(true)
                        .setPositiveButton(R.string.next, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                goToTransferPage();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                goBackToOriginalPage();
                                dialog.dismiss();
                            }
                        })
                        .setOnKeyListener(new Dialog.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                            {
                                // Returns true for every key, so back only dismisses the dialog
                                // and all other keys are swallowed.
                                if (keyCode == KeyEvent.KEYCODE_BACK)
                                {
                                    dialog.dismiss();
                                }
                                // consume all other keys
                                return true;
                            }
                        }).create();
                break;
            case AVAILABLE_LICENSE_POPUP:
                dialog = builder.setTitle(R.string.available_license_popup_title)
                        .setMessage(R.string.available_license_popup_content)
                        .setCancelable(true)
                        .setPositiveButton(R.string.next, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                goToTransferPage();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                goBackToOriginalPage();
                                dialog.dismiss();
                            }
                        })
                        .setOnKeyListener(new Dialog.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                            {
                                if (keyCode == KeyEvent.KEYCODE_BACK)
                                {
                                    dialog.dismiss();
                                }
                                // consume all other keys
                                return true;
                            }
                        }).create();
                break;
        }
        return dialog;
    }

    /**
     * This page closes before the transfer-license list opens.
     */
    private void goToTransferPage()
    {
        Intent intent = new Intent();
        intent.setClass(this, TransferLicenseList.class);
        finish();
        startActivity(intent);
    }

    /**
     * Returns false when there is no connectivity service or no active network, and otherwise
     * returns the active network's connected state.
     */
    public boolean isNetAvailable(Context context)
    {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean status = false;
        if (connectivity == null)
        {
            status = false;
        } else
        {
            NetworkInfo net = connectivity.getActiveNetworkInfo();
            if (net != null)
            {
                status = net.isConnected();
                Log.w("TransferLicenseList", "Netowrk status is " + status);
            }
        }
        return status;
    }

    /**
     * Each call creates a new dialog and overwrites mPDialog, so calls should pair one-to-one with
     * dismissProgressDlg. A failed show is ignored.
     */
    private void showProgressDlg()
    {
        mPDialog = new ProgressDialog(this);
        mPDialog.setMessage(this.getResources().getString(R.string.wait));
        mPDialog.setIndeterminate(true);
        mPDialog.setCancelable(false); // can not be cancelled by key BACK
        try
        {
            mPDialog.show();
        } catch (Exception e)
        {

        }
    }

    /**
     * Safe to call repeatedly; the reference is cleared even if dismiss throws.
     */
    private void dismissProgressDlg()
    {
        if (mPDialog != null)
        {
            try
            {
                mPDialog.dismiss();
                mPDialog = null;
            } catch (Exception e)
            {
                mPDialog = null;
            }
        }
    }

    /**
     * sso_credential is updated on every call, but the description text is set only when the
     * dialog is built. A reused cached dialog therefore keeps the text of the credential it was
     * built with.
     */
    private void presentSSOEditDialog(String credential, String credenID)
    {
        Log.e("presentSSOEditDialog");
        Log.e(credential);
        Log.e(credenID);
        sso_credential = credenID;
        if (ConfirmDialog == null)
        {
            View showView = android.view.View.inflate(this, R.layout.dialog_sso_confirm, null);
            TextView desc = (TextView) showView.findViewById(R.id.sso_dialog_desc);
            desc.setText(getResources().getString(R.string.sso_edit_alert_message, credential));
            ConfirmDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.sso_edit_alert_title)
                    .setView(showView)
                    .setCancelable(true)
                    .setNegativeButton(R.string.sso_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                            ConfirmDialog = null;
                        }
                    })
                    .setPositiveButton(R.string.sso_remove, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            Log.e("presentSSOEditDialog selectC: " + sso_credential);
                            // Queues deletion of the credential held in sso_credential; a failure
                            // shows the server-unavailable dialog.
                            JobIdManager.addJobId(SsoLoginPage.this, mJobManager.startDeleteCredentialByCredentialID(false, sso_credential));
                            dialog.dismiss();
                            ConfirmDialog = null;
                        }
                    })
                    .create();

            // The remove button is styled white on red and the cancel button white with red; both
            // lose padding and all-caps.
            ConfirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
            ConfirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.btn_red_5);
            ConfirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setPadding(0, 0, 0, 0);
            ConfirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);

            ConfirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.btn_white_red);
            ConfirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setPadding(0, 0, 0, 0);
            ConfirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        }
        ConfirmDialog.show();
    }

    /**
     * Caches a row's views in the view's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder
    {
        TextView txtTitle;
        TextView txtCredential;
        ImageView ssoDelete;

        public ViewHolder(TextView txtTitle, TextView txtCredential, ImageView ssoDelete)
        {
            this.txtTitle = txtTitle;
            this.txtCredential = txtCredential;
            this.ssoDelete = ssoDelete;
        }
    }

    /**
     * Common view of the two account sources, so the adapter can show and sign in with either
     * kind. Equality uses the concrete class and the CAID.
     */
    private abstract static class AccountItemWrapper
    {
        public static final int OIDC = 1;
        /**
         * Type flags 1 and 2; type() returns exactly one of them.
         */
        public static final int CLIENT_TOKEN = 1 << 1;

        public abstract int type();

        public boolean isOIDCToken()
        {
            return type() == OIDC;
        }

        public boolean isClientToken()
        {
            return type() == CLIENT_TOKEN;
        }

        /**
         * JP builds show only a non-blank last name. Other builds join trimmed first and last
         * names: "Ann" and "Lee" give "Ann Lee", and a last name alone gives " Lee".
         */
        public String getName()
        {
            String name = "";
            if (GlobalConstraints.isJPBuild())
            {
                if (getLastName() != null && !getLastName().trim().isEmpty())
                    name = getLastName();
            } else
            {
                if (!TextUtils.isEmpty(getFirstName()))
                    name += getFirstName().trim();
                if (!TextUtils.isEmpty(getLastName()))
                    name += " " + getLastName().trim();
            }
            return name;
        }

        /**
         * Phone wins when present; client-token accounts return a null phone, so they always show
         * email.
         */
        public String getEmailOrPhone()
        {
            if (!TextUtils.isEmpty(getPhone()))
                return getPhone();
            return getEmail();
        }

        abstract String getEmail();

        abstract String getPhone();

        public abstract String getCAID();

        public abstract String getFirstName();

        public abstract String getLastName();

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AccountItemWrapper that = (AccountItemWrapper) o;
            return Objects.equals(getCAID(), that.getCAID());
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(getCAID());
        }
    }

    /**
     * Wraps a token whose name, email and phone were filled in by the account-info reply in
     * mReceiver.
     */
    private static class OIDCAccountItem extends AccountItemWrapper
    {
        private final OIDCToken token;

        public OIDCAccountItem(OIDCToken token)
        {
            this.token = token;
        }

        @Override
        public String getFirstName()
        {
            return token.firstName;
        }

        @Override
        public String getLastName()
        {
            return token.lastName;
        }

        @Override
        public String getEmail()
        {
            return token.email;
        }

        @Override
        public String getCAID()
        {
            return token.getCAID();
        }

        @Override
        public String getPhone()
        {
            return token.phone;
        }

        @Override
        public int type()
        {
            return OIDC;
        }

        public String getAccessToken()
        {
            return token.accessToken;
        }
    }

    /**
     * Wraps a cached credential; the name and email come from its accountInfo, and the CAID and
     * credential id are used for sign-in.
     */
    private static class ClientTokenAccountItem extends AccountItemWrapper
    {
        private final CredentialAccount accountObject;

        public ClientTokenAccountItem(CredentialAccount accountObject)
        {
            super();
            this.accountObject = accountObject;
        }

        @Override
        public String getFirstName()
        {
            return accountObject.accountInfo.firstName;
        }

        @Override
        public String getLastName()
        {
            return accountObject.accountInfo.lastName;
        }

        @Override
        public String getEmail()
        {
            return accountObject.accountInfo.email;
        }

        @Override
        public String getCAID()
        {
            return accountObject.caid;
        }

        @Override
        public String getPhone()
        {
            return null;
        }

        @Override
        public int type()
        {
            return CLIENT_TOKEN;
        }
    }

    /**
     * Holds the merged account list and turns each tap on a row into a sign-in through
     * performLogin.
     */
    private class ssoAdapter extends BaseAdapter
    {
        private final List<AccountItemWrapper> accountList = new ArrayList<>();
        private LayoutInflater myInflater;

        public ssoAdapter(Context context)
        {
            myInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return accountList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return accountList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            final AccountItemWrapper wrapper = accountList.get(position);
            // Inflates a row only when no recycled view is given; otherwise it reuses the holder
            // stored in the tag.
            if (convertView == null)
            {
                convertView = myInflater.inflate(R.layout.sso_login_item, null);
                holder = new ViewHolder(
                        convertView.findViewById(androidx.loader.R.id.title),
                        (TextView) convertView.findViewById(R.id.credential_id),
                        (ImageView) convertView.findViewById(R.id.sso_delete_btn));
                convertView.setTag(holder);
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            if (Mode == EditMode)
            {
                holder.ssoDelete.setVisibility(View.VISIBLE);
            } else
            {
                holder.ssoDelete.setVisibility(View.GONE);
            }
            String name = wrapper.getName();
            // A row with an empty name hides the title line and shows only the email or phone.
            if (TextUtils.isEmpty(name))
            {
                holder.txtTitle.setVisibility(View.GONE);
            } else
            {
                holder.txtTitle.setVisibility(View.VISIBLE);
                holder.txtTitle.setText(name);
            }
            holder.txtCredential.setText(wrapper.getEmailOrPhone());

            // Reattached on every bind so a recycled row signs in with its current account, not
            // the one it showed before.
            convertView.setOnClickListener(view -> {
                if (Mode == SSOMode)
                {
                    performLogin(wrapper);
                }
            });
            return convertView;
        }

        /**
         * Replaces the whole list and redraws; callers pass a fresh list built from a set.
         */
        public void setAccountList(List<AccountItemWrapper> accounts)
        {
            accountList.clear();
            accountList.addAll(accounts);
            notifyDataSetChanged();
        }

        /**
         * Records the tap and stores the email for the trial-license reply. A client-token account
         * queues two jobs in a row: setting the credential id, then the trial-license sign-in
         * whose reply mReceiver handles.
         */
        private void performLogin(AccountItemWrapper wrapper)
        {
            //send GA
            Bundle bundle = new Bundle();
            bundle.putString("name", "action_tap_auto_signin");
            EventHelper.getInstanse().sendEvent("EV_SSO", bundle);
            SsoLoginPage.mAccount = wrapper.getEmail();
            if (wrapper.isClientToken())
            {
                ClientTokenAccountItem clientWrapper = (ClientTokenAccountItem) wrapper;
                Log.d(LOG_TAG, "credential_id:" + clientWrapper.accountObject.credentialId + ", email: " +
                        wrapper.getEmail());
                showProgressDlg();

                JobIdManager.addJobId(SsoLoginPage.this, mJobManager.startSetCredentialByApplicationID(false,
                        clientWrapper.accountObject.credentialId)); // set credential_id

                JobIdManager.addJobId(SsoLoginPage.this, mJobManager.SigninTrialLicense(false, clientWrapper.accountObject.caid));
            } else
            {   //OIDC mode
                OIDCAccountItem oidcAccountWrapper = (OIDCAccountItem) wrapper;
                // Tokens stored under OIDC_URI sign in directly with their access token; any other
                // token is exchanged first.
                if (oidcAccountWrapper.token.uri.equals(SsoTokenMetaData.OIDC_URI))
                {
                    oidc.loginWithToken(oidcAccountWrapper.getAccessToken());
                    oidc.sendStartSignInEvent();
                } else
                {
                    oidc.tokenExchange(oidcAccountWrapper.getAccessToken());
                }
            }
        }
    }
}
