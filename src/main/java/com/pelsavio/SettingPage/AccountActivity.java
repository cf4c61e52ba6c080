/*
 * Shows the account settings page. The activity hosts AccountFragment, which inflates a preference
 * list and fills or removes rows once its view exists. Those rows depend on login state, license
 * status and the stored SKU, read through NetworkJobManager and PreferenceHelper. The activity
 * listens for login-success and logout-success broadcasts from onCreate until onDestroy, then
 * closes itself or relaunches the app. Rows lead to account management, license transfer, the web
 * account portal, purchase, trial start and the Play subscriptions page. The fragment shows its
 * no-network dialog through the activity's onCreateDialog, using the id LOCAL_INTENT_UNAVAILABLE.
 */
package com.pelsavio.SettingPage;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.pelsavio.license.LicenseManager;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends ToolbarActivity {

    private static final String LOG_TAG = "AccountActivity";
    /**
     * These keys must match the keys declared in R.xml.account_preferences, because every row
     * lookup in the fragment goes by these strings.
     */
    private static final String CATEGORY_ACCOUNT = "category_account";
    private static final String ACCOUNT_PREFERENCE = "account_preference";
    private static final String LICENSE_TRANSFER_PREFERENCE = "license_transfer_preference";
    private static final String ACCOUNT_LINK_PREFERENCE = "myaccount_preference";
    private static final String PACKAGE_PREFERENCE = "license_package_preference";
    private static final String AK_PREFERENCE = "ak_preference";
    private static final String SUBSCRIPTION_PREFERENCE = "subscription_preference";
    private static final String GOOGLE_PREFERENCE = "google_preference";


    /**
     * Dialog id that the fragment passes to the host's showDialog and that onCreateDialog checks;
     * AccountMgmtActivity uses the same value.
     */
    private static final int LOCAL_INTENT_UNAVAILABLE = 1016;

    /**
     * Closes the page on login success, and restarts the app on logout.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // On login success the page closes unless the from_page extra is 114; missing extras count
        // as 0, so for example a plain broadcast with no bundle closes it. On logout success the
        // page closes and the app's launch intent is started with a restart extra and
        // FLAG_ACTIVITY_CLEAR_TOP.
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(LOG_TAG, "receive action " + intent.getAction());

            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            int from_page = 0;
            if (bundle != null) {
                from_page = bundle.getInt("from_page", 0);
            }

            if (action.equals("com.tmmssuite.consumer.login.success") && from_page != 114) {
                finish();
                // Returning keeps a login broadcast from also reaching the logout check below.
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
        // setContentView must run before initToolbar and before the fragment is placed into
        // R.id.fragment, since both need views from that layout.
        super.onCreate(savedInstanceState);
        Utils.requestPortraitForPhoneOnly (this);
        SharedFileControl.setContext(this);
        setContentView(R.layout.activity_preference);
        initToolbar(R.id.toolbar);
        setTitle(R.string.account_information);

        // commitAllowingStateLoss lets the transaction go through even after state was saved,
        // accepting that it may be lost if the activity is later restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, new AccountFragment())
                .commitAllowingStateLoss();
        // Paired with unregisterReceiver in onDestroy, so broadcasts are handled for the whole
        // life of the activity, including while it is stopped.
        registerReceiver();
        EventHelper.getInstanse().sendScreenName(this, "Account");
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
        // With this category added, a broadcast must carry the package name as a category for the
        // filter to match it.
        intentFilter.addCategory(getPackageName());

        // Registered on the application context, so unregistering must use the application context
        // too, as unregisterReceiver does.
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), mReceiver, intentFilter, true);

    }

    private void unregisterReceiver() {
        // Any exception from unregistering is swallowed so onDestroy finishes even if registration
        // never happened.
        try {
            BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), mReceiver);
        } catch (Exception e) {
            // Receiver was not registered.
        }
    }

    /**
     * Rows are found and listeners attached in onCreate, and row contents are refreshed in
     * onViewCreated after the license status is read; the refresh methods need njm and licenseInfo
     * to be set first.
     */
    public static class AccountFragment extends PreferenceFragmentCompat {

        private ButtonPreference expireTimePreference;
        private ButtonPreference subscriptionPreference;
        private ButtonPreference googleSubsPreference;
        private Preference akPreference;
        private PreferenceScreen accountCategory;
        private Preference licenseTransferPreference;
        private NetworkJobManager njm;

        /**
         * Key shown in the ak row; only refreshAKAccount assigns it.
         */
        String ak;
        /**
         * License status cached in onViewCreated; refreshPkgExpireInfo, refreshAKAccount and
         * refreshUI4TransferLicense(false) read its fields directly, so it must be non-null by
         * then.
         */
        private NetworkJobManager.LicenseInformation licenseInfo = null;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.account_preferences);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // super.onCreate runs onCreatePreferences, so the preference tree exists before
            // initValues looks up rows.
            super.onCreate(savedInstanceState);
            initValues();
            initListeners();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            licenseInfo = njm.getLicenseStatus();
            // Expiry is computed once and passed to each refresh, so every row agrees on the same
            // state.
            boolean expired = LicenseManager.isExpired(getContext(), false);
            refreshAccountPreference();
            refreshUI4TransferLicense(false);
            refreshPkgExpireInfo(expired);
            refreshBuyRenewPreference(expired);

            initAccountPreferenceLisenter();
            refreshAKAccount(expired);
        }

        private void initValues() {
            njm = NetworkJobManager.getInstance(getContext());
            // Rows are looked up under the screen keyed CATEGORY_ACCOUNT. The ButtonPreference
            // casts require those rows to have that type in the XML. The references are kept so
            // rows removed later can still be re-added or removed.
            accountCategory = (PreferenceScreen) findPreference(CATEGORY_ACCOUNT);
            licenseTransferPreference = accountCategory.findPreference(LICENSE_TRANSFER_PREFERENCE);
            expireTimePreference = (ButtonPreference) accountCategory.findPreference(PACKAGE_PREFERENCE);
            akPreference = accountCategory.findPreference(AK_PREFERENCE);
            subscriptionPreference = (ButtonPreference) accountCategory.findPreference(SUBSCRIPTION_PREFERENCE);
            googleSubsPreference = (ButtonPreference) accountCategory.findPreference(GOOGLE_PREFERENCE);
        }

        private void initListeners() {

            initAccountPreferenceLisenter();

            if (licenseTransferPreference != null)
                licenseTransferPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preferenc) {
                        // The active network is checked before opening the transfer list. With no
                        // network, or one that is neither connected nor connecting, the host's
                        // LOCAL_INTENT_UNAVAILABLE dialog is shown instead.
                        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        boolean isConnected = activeNetwork != null &&
                                activeNetwork.isConnectedOrConnecting();
                        if (isConnected) {

                            Bundle data = new Bundle();
                            data.putString("name", "TransferLicense");
                            EventHelper.getInstanse().sendEvent("EV_Account_TapItem", data);

                            Intent intent = new Intent(getContext(), TransferLicenseList.class);
                            startActivity(intent);
                        } else {
                            showDialog(LOCAL_INTENT_UNAVAILABLE);

                        }
                        return true;
                    }
                });


            // The portal URL is built once, here: the locale string is mapped through LangMapping
            // and formatted with the pid into R.string.url_myaccount. A later locale change only
            // takes effect when the fragment is recreated.
            final String mylang_tmp = getResources().getConfiguration().locale.toString();
            final String mylang = LangMapping.getMapLang(mylang_tmp);
            final String url = getString(R.string.url_myaccount, PreferenceHelper.getInstance(getContext()).pid(), mylang);
            Preference accountLinkPreference = findPreference(ACCOUNT_LINK_PREFERENCE);
            if (accountLinkPreference != null) {
                accountLinkPreference.setOnPreferenceClickListener(preference -> {

                    Bundle data = new Bundle();
                    data.putString("name", "VisitPortal");
                    EventHelper.getInstanse().sendEvent("EV_Account_TapItem", data);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Html.fromHtml decodes entities in the string resource, e.g. "&amp;" becomes
                    // "&", before the text is parsed as a URI.
                    Spanned s = Html.fromHtml(url);
                    intent.setData(Uri.parse(s.toString()));
                    // BROWSABLE restricts the handlers to activities that declare they can be
                    // opened from a link.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(intent);
                    return true;
                });
            }
        }

        private void initAccountPreferenceLisenter() {
            // Opens AccountMgmtActivity on tap; if the row is missing, it is only logged.
            Preference prefAccount = findPreference(ACCOUNT_PREFERENCE);
            if (prefAccount == null)
                Log.d(LOG_TAG, "prefAccount == null");
            if (prefAccount != null) {
                prefAccount.setOnPreferenceClickListener(preference -> {

                    startActivity(new Intent(getContext(), AccountMgmtActivity.class));

                    return true;
                });
            }
        }

        /**
         * refresh account infomation
         */
        private void refreshAccountPreference() {

            Log.d(LOG_TAG, "refreshAccountPreference");

            // The row is looked up again rather than cached. Logged in, it shows the account name
            // from njm; otherwise it offers account setup. A missing row leaves the method with
            // nothing done.
            Preference accountPreference = accountCategory.findPreference(ACCOUNT_PREFERENCE);

            if(accountPreference == null)
                return;


            if (njm.isLogin()) {
                accountPreference.setTitle(R.string.preference_account_title);
                accountPreference.setSummary(njm.getAccount());
                Log.d(LOG_TAG, "has login, refresh signPreference");
            } else {
                accountPreference.setTitle(R.string.setup_account);
                accountPreference.setSummary(R.string.setup_account_desc);
                Log.d(LOG_TAG, "no login or has signed out, refresh signPreference");
            }
        }

        /**
         * refresh buy now/renew now button
         *
         * @param expired
         */
        private void refreshBuyRenewPreference(boolean expired) {
            Log.d(LOG_TAG, "refreshBuyRenewPreference");

            if (expireTimePreference != null) {
                // A trial gets Buy now. An expired paid license gets Renew now only when
                // isShowRenew allows it. Any other case clears the button text.
                if (njm.isTrial()) {
                    expireTimePreference.setButtonText(R.string.buy_now_l);
                } else if (expired) {
                    if(njm.isShowRenew(njm.isAutoRenew(), true)) {
                        expireTimePreference.setButtonText(R.string.renew_now_l);
                    } else {
                        expireTimePreference.setButtonText(null);
                    }
                }else {
                    expireTimePreference.setButtonText(null);
                }

                // The listener acts only while button text is present. Example: expired true, not
                // trial, isShowRenew false gives null text, so a tap returns true without opening
                // ExtendProtection.
                expireTimePreference.setOnPreferenceClickListener(preference -> {
                    if (!TextUtils.isEmpty(expireTimePreference.getButtonText())) {
                        Bundle data = new Bundle();
                        data.putBoolean("expired", expired);
                        data.putBoolean("trial", njm.isTrial());
                        EventHelper.getInstanse().sendEvent("EV_Account_Purchase", data);
                        startActivity(new Intent(getContext(), ExtendProtection.class));
                        // Closes the host activity after starting the purchase screen, so going
                        // back does not return to this page.
                        finish();
                    }
                    return true;
                });
            }
        }

        /**
         * show or hide transfer license
         */
        private void refreshUI4TransferLicense(boolean useHttpsForInitLicense) {
            Log.d(LOG_TAG, "refreshUI4TransferLicense");

            int licenseCount = PreferenceHelper.getInstance(getContext()).getTransferLicenseCount();
            // With true, the status is fetched again from LicenseManager and cast; onViewCreated
            // passes false and uses the cached licenseInfo.
            final NetworkJobManager.LicenseInformation licenseInfo =
                    useHttpsForInitLicense ? (NetworkJobManager.LicenseInformation) LicenseManager.getLicenseStatus(getContext()) : this.licenseInfo;
            // A full license ("F") needs login, transferability, autoRenew other than "Y", and
            // more than one transfer license; for example, a count of 1 removes the row. Any other
            // bizType needs only login and transferability.
            if (licenseInfo.bizType.equals("F")) {//full version
                if (njm.isLogin()
                        && njm.isTranserable()
                        && !licenseInfo.autoRenew.equals("Y")
                        && licenseCount > 1) {
                    Log.d(LOG_TAG, "license update, add licenseTransferPreference");
                    // Re-adds the row held by initValues, so a row removed on an earlier refresh
                    // can return.
                    accountCategory.addPreference(licenseTransferPreference);
                } else {
                    Log.d(LOG_TAG, "license update, remove licenseTransferPreference");
                    if (licenseTransferPreference != null) {
                        accountCategory.removePreference(licenseTransferPreference);
                    }
                }
            } else {
                if (njm.isLogin()
                        && njm.isTranserable()) {
                    Log.d(LOG_TAG, "license update, add licenseTransferPreference");
                    accountCategory.addPreference(licenseTransferPreference);
                } else {
                    Log.d(LOG_TAG, "license update, remove licenseTransferPreference");
                    if (licenseTransferPreference != null) {
                        accountCategory.removePreference(licenseTransferPreference);
                    }
                }
            }
        }

        /**
         * show expire date and subscription information
         *
         * @param expired
         */
        private void refreshPkgExpireInfo(boolean expired) {
            Log.d(LOG_TAG, "refreshPkgExpireInfo");

            // All of the expiry and subscription logic runs only when isLoginWithFakeAccount is
            // true; otherwise both rows keep their XML contents.
            if(njm.isLoginWithFakeAccount()) {
                String expiredDateStr = Utils.formatDateWithFullMonth(LicenseManager.getExpireDate(getContext(), njm));
                // A null or empty autoRenew counts as not auto-renewing.
                boolean isAutoRenew = !TextUtils.isEmpty(licenseInfo.autoRenew) ? licenseInfo.autoRenew.equals("Y"): false;
                // for auto-renew subscriptions the expire date is only kept when expired
                boolean displayExpireDate = expired;
                expireTimePreference.setSummary(expiredDateStr);
                Log.d(LOG_TAG, "expiredate is " + expiredDateStr);
                boolean hasSubs = false;

                if (isAutoRenew) {
                    NetworkJobManager.SubscriptionType subsType = njm.getSubscription();

                    if (subsType == NetworkJobManager.SubscriptionType.MONTH) {
                        Log.d(LOG_TAG, "is monthly subscription");
                        subscriptionPreference.setSummary(getString(R.string.preference_monthly_subscription));
                    }
                    if (subsType == NetworkJobManager.SubscriptionType.YEAR) {
                        Log.d(LOG_TAG, "is yearly subscription");
                        subscriptionPreference.setSummary(getString(R.string.preference_yearly_subscription));
                    }
                    if (subsType == NetworkJobManager.SubscriptionType.WEEK) {
                        Log.d(LOG_TAG, "is weekly subscription");
                        subscriptionPreference.setSummary(getString(R.string.preference_weekly_subscription));
                    }

                    // Checked after the SubscriptionType cases, so for CESSP the title and
                    // "activated" summary replace any period summary set above.
                    if(njm.isCESSP()) {
                        subscriptionPreference.setTitle(R.string.preference_status);
                        subscriptionPreference.setSummary(getString(R.string.activated));
                    }

                    hasSubs = true;
                } else if (licenseInfo.bizType.equals("T")) {
                    displayExpireDate = false;

                    subscriptionPreference.setSummary(R.string.first_7_days_free);
                    subscriptionPreference.setButtonText(R.string.start_trial);
                    subscriptionPreference.setOnPreferenceClickListener(pf -> {
                        Intent intentO = new Intent(pf.getContext(), ExtendProtection.class);
                        intentO.putExtra("oot", true);
                        startActivity(intentO);
                        return true;
                    });
                    hasSubs = true;
                } else {
                    // Any other license shows the expiry date, and because hasSubs stays false the
                    // subscription row is removed.
                    displayExpireDate = true;
                }

                // Example: auto-renew with expired false keeps displayExpireDate false, so the
                // expiry row is removed while the subscription row stays.
                if (!displayExpireDate)
                    accountCategory.removePreference(expireTimePreference);

                if (!hasSubs) {
                    accountCategory.removePreference(subscriptionPreference);
                }
            }
        }

        /**
         * refresh account key information
         *
         * @param expired
         */
        private void refreshAKAccount(boolean expired) {

            Log.d(LOG_TAG, "refreshAKAccount");

            NetworkJobManager.LicenseInformation licenseInfo = this.licenseInfo;

            // The SKU is stored as a JSON string and parsed into skuObject; a JSONException
            // removes the ak row.
            String product = PreferenceHelper.getInstance(getContext()).getSku();
            try {
                JSONObject jsonObject = new JSONObject(product);
                NetworkJobManager.skuObject sku = new NetworkJobManager.skuObject(jsonObject);
                boolean arbelt = false;
                // Channels R, X, POSA_EPAY, DR and CONNEXT, or key type BK, show the key under the
                // titanium title, and CESSP shows it under the plain title. In either case an
                // empty key leaves arbelt false, so the row is removed.
                if (sku.channel_id.equals("R") ||
                        sku.channel_id.equals("X") ||
                        sku.channel_id.equals("POSA_EPAY") ||
                        sku.channel_id.equals("DR") ||
                        sku.channel_id.equals("CONNEXT") ||
                        sku.key_type.equals("BK")) {
                    if (!TextUtils.isEmpty(licenseInfo.key)) {
                        arbelt = true;
                        ak = licenseInfo.key;
                        Log.d(LOG_TAG, "SN is set");
                        akPreference.setTitle(getString(R.string.preference_ak_titanium_title));
                        akPreference.setSummary(ak);
                    }
                }else if(njm.isCESSP()){
                    if (!TextUtils.isEmpty(licenseInfo.key)) {
                        arbelt = true;
                        ak = licenseInfo.key;
                        Log.d(LOG_TAG, "AK is set");
                        akPreference.setTitle(getString(R.string.preference_ak_title));
                        akPreference.setSummary(ak);
                    }
                } else if(TextUtils.equals(sku.channel_id, "G")) {
                    // Channel G never sets arbelt, so the ak row is removed and the Google
                    // subscriptions row is made visible instead.
                    googleSubsPreference.setVisible(true);
                    googleSubsPreference.setOnPreferenceClickListener(preference -> {
                        Intent browserIntent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/account/subscriptions"));
                        // The Play subscriptions page opens only if some activity resolves the
                        // intent; otherwise the tap is consumed with no effect.
                        if(Utils.isIntentResolved(requireContext(), browserIntent)) {
                            startActivity(browserIntent);
                        }
                        return true;
                    });
                }

                if (!arbelt) {
                    accountCategory.removePreference(akPreference);
                }
            } catch (JSONException jsonException) {
                accountCategory.removePreference(akPreference);
            }
        }

        /**
         * Forwards to the host activity, whose onCreateDialog builds the dialog; does nothing
         * while the fragment is detached.
         */
        private void showDialog(int id) {

            if (getActivity() != null) {
                getActivity().showDialog(id);
            }
        }

        /**
         * Closes the host activity, and does nothing while the fragment is detached.
         */
        private void finish() {

            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}
