/*
 * Shows the account management page. The activity hosts AccountMgmtFragment, which offers a
 * sign-out row and a delete-account row. Sign-out first asks for confirmation. Deletion runs
 * DeleteAccountActivity for a result, and only RESULT_OK leads to the same sign-out call. Sign-out
 * is carried out by a LoginOIDC flow attached to the fragment's parent FragmentManager. As on the
 * account page, a broadcast receiver lives from onCreate to onDestroy, closing the page on login
 * success and relaunching the app on logout success.
 */
package com.pelsavio.SettingPage;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelsavio.Login.LoginOIDC;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

public class AccountMgmtActivity extends ToolbarActivity {


    private static final String TAG = "AccountMgmtActivity";
    /**
     * These keys must match R.xml.account_mgmt_preferences; both rows are used without a null
     * check.
     */
    private static final String ACCOUNT_PREFERENCE = "account_preference";
    private static final String DEL_ACCOUNT_PREFERENCE = "del_account_preference";

    private static final int LOCAL_INTENT_UNAVAILABLE = 1016;

    /**
     * Closes the page on login success, and restarts the app on logout.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "receive action " + intent.getAction());

            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            int from_page = 0;
            if (bundle != null) {
                from_page = bundle.getInt("from_page", 0);
            }

            if (action.equals("com.tmmssuite.consumer.login.success") && from_page != 114) {
                finish();
                return;
            }

            if(action.equals("com.pelsavio.wifiprotection.logout.success")) {
                finish();
                PackageManager pm = getPackageManager();
                Intent wpaIntent = pm.getLaunchIntentForPackage(getPackageName());
                wpaIntent.putExtra("restart", true);
                wpaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(wpaIntent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        Utils.requestPortraitForPhoneOnly (this);
        SharedFileControl.setContext(this);
        setContentView(R.layout.activity_preference);
        initToolbar(R.id.toolbar);
        setTitle(R.string.preference_account_title);

        // commitAllowingStateLoss lets the fragment be placed even after state was saved,
        // accepting possible loss on restore.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, new AccountMgmtFragment())
                .commitAllowingStateLoss();
        registerReceiver();
        EventHelper.getInstanse().sendScreenName(this, "Account Management");
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;

        if (id == LOCAL_INTENT_UNAVAILABLE) {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.unable_contact_tm)
                    .setMessage(R.string.unable_connect_internet)
                    .setPositiveButton(R.string.ok,
                            (dialog12, which) -> dialog12.dismiss())
                    .create();
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    private void registerReceiver() {

        IntentFilter intentFilter = new IntentFilter(
                "com.tmmssuite.consumer.login.success");
        intentFilter.addAction("com.pelsavio.wifiprotection.logout.success");
        intentFilter.addCategory(getPackageName());

        // Registered on the application context, so unregisterReceiver must use the same context.
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), mReceiver, intentFilter, true);

    }

    private void unregisterReceiver() {
        // Exceptions are swallowed so onDestroy completes even if the receiver was never
        // registered.
        try {
            BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), mReceiver);
        } catch (Exception e) {
            // Receiver was not registered.
        }
    }

    public static class AccountMgmtFragment extends PreferenceFragmentCompat {

        /**
         * Set in onCreate because registerForActivityResult must be called before the fragment is
         * started.
         */
        private ActivityResultLauncher<Intent> deleteAccountLauncher;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.account_mgmt_preferences);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // initListeners runs before the launcher is assigned, which works because the delete
            // row reads deleteAccountLauncher only when tapped.
            initListeners();
            deleteAccountLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                Log.d(TAG, "deleteAccountLauncher " + result.getResultCode());
                // Any other result code, including a cancelled deletion, leaves the user signed
                // in.
                if(result.getResultCode() == Activity.RESULT_OK) {
                    Log.d(TAG, "delete account is completed, force to sign out");
                    signOut();
                } else {
                    Log.d(TAG, "delete account is NOT completed");
                }
            });
        }

        private void initListeners() {
            Preference prefDeleteAccount = findPreference(DEL_ACCOUNT_PREFERENCE);
            Preference prefAccount = findPreference(ACCOUNT_PREFERENCE);

            prefDeleteAccount.setOnPreferenceClickListener(preference -> {
                Log.d(TAG, "prefDeleteAccount onClick");
                Bundle data = new Bundle();
                data.putString("name", "DeleteAccount");
                EventHelper.getInstanse().sendEvent("EV_Account_TapItem", data);

                Intent intent = new Intent(getContext(), DeleteAccountActivity.class);
                deleteAccountLauncher.launch(intent);
                return true;
            });
            prefAccount.setOnPreferenceClickListener(preference -> {
                Log.d(TAG, "prefAccount onClick");

                // Signing out happens only from the dialog's positive button; the tap itself just
                // shows the dialog and logs the event.
                showConfirmSignOutDialog();

                Bundle data = new Bundle();
                data.putString("name", "SignOut");
                EventHelper.getInstanse().sendEvent("EV_Account_TapItem", data);
                return true;
            });
        }

        private void showConfirmSignOutDialog() {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.confirm_sign_out_title)
                    .setMessage(R.string.confirm_sign_out_content)
                    .setPositiveButton(R.string.sign_out, (dialog1, which) -> {
                        // Sign-out is started before the dialog is dismissed; cancel only
                        // dismisses.
                        signOut();
                        dialog1.dismiss();
                    })
                    .setNegativeButton(R.string.cancel, (dialog1, which) -> dialog1.dismiss())
                    .create()
                    .show();
        }

        /**
         * Shared by confirmed sign-out and completed deletion. It builds a LoginOIDC flow with
         * automatic action and attaches it through the parent FragmentManager, so it needs the
         * fragment to be attached.
         */
        private void signOut() {
            new LoginOIDC.Builder(105)
                    .setAction(1)
                    .setAutoAction(true)
                    .build(getParentFragmentManager());
        }
    }
}
