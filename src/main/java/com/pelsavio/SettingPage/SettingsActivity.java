/*
 * Hosts the app settings screen. The activity sets up the toolbar, records a screen view and
 * places SettingFragment in the fragment container. The fragment inflates the preference tree,
 * then in onViewCreated loads the helper, adjusts the promotion entry, seeds checkbox states and
 * wires listeners. Each onStart re-reads stored values, so edits made in child screens show on
 * return. The fragment snapshots the ad-block flag when its view is created and, on destroy, marks
 * the flag as changed if it differs. The send-log entry shows a dialog that the activity builds in
 * onCreateDialog.
 */
package com.pelsavio.SettingPage;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelsavio.Permission.NewPermissionTutorialActivity;
import com.pelsavio.SettingPage.tunneling.ExcludedAppsActivity;
import com.pelsavio.autofeedback.AutoFeedbackModule;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.uicomponent.NormalClickableSpan;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.Permission;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import com.pelsavio.wifiprotection.ui.CrossPromotionActivity;
import com.pelsavio.wifiprotection.ui.RateDialogActivity;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.ServerListHelper;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SettingsActivity extends ToolbarActivity {

    private static final String TAG = "SettingActivity";

    /**
     * These keys must match the keys declared in settings_preferences, since findPreference looks
     * each entry up by key.
     */
    private static final String NOTIFICATION_PREFERENCE = "notification_preference";
    private static final String WIFI_AUTO_PROTECTION_PREFERENCE = "wifi_auto_protection_preference";
    private static final String PROTOCOL_PREFERENCE = "protocol_preference";
    private static final String SPLIT_TUNNELING_PREFERENCE = "tunneling_preference";
    private static final String RATE_PREFERENCE = "rate_preference";
    private static final String HELP_IMPROVE_TMMS_PREFERENCE = "help_improve_tmms_preference";
    private static final String HELP_CENTER_PREFERENCE = "help_center_preference";
    private static final String PROMOTION_PREFERENCE = "promotion_preference";
    private static final String SEND_LOG_PREFERENCE = "send_log_preference";
    private static final String gdpr_notify_expire_preference = "gdpr_notify_expire_preference";
    private static final String gdpr_notify_survey_preference = "gdpr_notify_survey_preference";

    /**
     * Dialog id passed to showDialog by the send-log click handler and matched in onCreateDialog.
     */
    private static final int DIALOG_AUTOFEEDBAK_LOG_SNED = 1013;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.requestPortraitForPhoneOnly(this);
        SharedFileControl.setContext(this);
        setContentView(R.layout.activity_preference);
        initToolbar(R.id.toolbar);
        setTitle(R.string.menu_settings);
        // replace, rather than add, swaps out any fragment already in R.id.fragment, for example
        // one restored after the activity is recreated, so the fragments do not stack.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, new SettingFragment()).commitAllowingStateLoss();
        EventHelper.getInstanse().sendScreenName(this, "Settings");
        Bundle eventBundle = new Bundle();
        EventHelper.getInstanse().sendEvent("EV_Screen_Settings", eventBundle);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case DIALOG_AUTOFEEDBAK_LOG_SNED:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.send_autofeedback_debug_log_alert_dialog_title)
                        .setMessage(String.format(
                                getString(R.string.send_autofeedback_debug_log_alert_dialog_message),
                                PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).uid().substring(0, 8)))
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                        .create();
            default:
                return null;
        }
    }

    public static class SettingFragment extends PreferenceFragmentCompat {

        /**
         * Set in onViewCreated and read when the send-log summary is built, so it must be assigned
         * before initListeners runs.
         */
        private PreferenceHelper prefHelper;

        MultiLineCheckboxPreference preferenceAdBlocking;
        MultiLineCheckboxPreference preferenceNotification;
        MultiLineCheckboxPreference preferenceWiFiProtect;
        MultiLineTitlePreference preferenceProtocol;
        MultiLineTitlePreference preferenceSplitTunneling;
        /**
         * Ad-block state captured when the view is created, compared in onDestroy to detect a
         * change made on this screen.
         */
        private boolean adBlockSetting;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.settings_preferences);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            prefHelper = PreferenceHelper.getInstance(getContext());
            initPrefernce();
            initValues();
            initListeners();

        }

        @Override
        public void onStart() {
            super.onStart();
            refreshWiFiProtect();
            refreshProtocol();
            refreshTunnelingSummary();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Only raises the changed flag; it never clears it. Toggling the setting on and then
            // back off leaves no mark.
            if (adBlockSetting != PreferenceUtils.isAdBlockEnabled(requireContext())) {
                PreferenceUtils.setAdBlockChanged(requireContext(),true);
            }
        }

        private void initValues() {
            ((CheckBoxPreference) findPreference(HELP_IMPROVE_TMMS_PREFERENCE)).setChecked(SharedFileControl.getHelpImproveTMPWP());
            ((CheckBoxPreference) findPreference(gdpr_notify_expire_preference)).setChecked(SharedFileControl.isGDPRNotifyExpireNeedShow());
            ((CheckBoxPreference) findPreference(gdpr_notify_survey_preference)).setChecked(SharedFileControl.iskGDPRNotifySurveyNeedShow());
            adBlockSetting = PreferenceUtils.isAdBlockEnabled(requireContext());
        }

        /**
         * Shows the promotion entry only for supported locales. For a default locale of en_US, the
         * check looks for "en_us" as a substring of the supported-locale string, so any substring
         * match counts.
         */
        private void initPrefernce() {
            Preference promotionPreference = findPreference(PROMOTION_PREFERENCE);
            if (promotionPreference != null) {
                String locales = getString(R.string.promotion_support_locale);
                Locale locale = Locale.getDefault();
                Log.d(TAG, "current locale: " + locale.toString() + ", valid locales: " + locales);
                if (locales.contains(locale.toString().toLowerCase())) {
                    promotionPreference.setTitle(Utils.getStringResourceByKey(getContext(), getString(R.string.promotion_title_key)));
                    promotionPreference.setVisible(true);
                } else {
                    promotionPreference.setVisible(false);
                }
            }
        }

        private void initListeners() {
            findPreference(RATE_PREFERENCE).setOnPreferenceClickListener(preference -> {
                Bundle eventBundle = new Bundle();
                eventBundle.putString("item", "online_feedback_btn");
                EventHelper.getInstanse().sendEvent("EV_Settings_TapItem", eventBundle);
                Log.d(TAG, "rate page");

                Intent intent = new Intent(getActivity(), RateDialogActivity.class);
                intent.putExtra("rate_extra_from", "auto");
                startActivity(intent);
                // Returning true marks the click as handled by this listener.
                return true;
            });

            ((MultiLineCheckboxPreference) findPreference(HELP_IMPROVE_TMMS_PREFERENCE)).setOnPreferenceChangeListener((preference, newValue) -> {
                // Stores the new value directly; returning true lets the checkbox take it.
                SharedFileControl.setHelpImproveTMPWP((Boolean) newValue);
                return true;
            });

            findPreference(HELP_CENTER_PREFERENCE).setOnPreferenceClickListener(preference -> {
                Bundle eventBundle = new Bundle();
                eventBundle.putString("item", "help_btn");
                EventHelper.getInstanse().sendEvent("EV_Settings_TapItem", eventBundle);
                startActivity(new Intent(getActivity(), HelpActivity.class));
                // The help screen is launched before the return, so returning false does not stop
                // navigation.
                return false;
            });

            findPreference(PROMOTION_PREFERENCE).setOnPreferenceClickListener(preference -> {
                Bundle eventBundle = new Bundle();
                eventBundle.putString("item", "promotion_btn");
                EventHelper.getInstanse().sendEvent("EV_Settings_TapItem", eventBundle);

                Intent intent1 = new Intent();
                intent1.setClass(getActivity().getApplicationContext(), CrossPromotionActivity.class);
                intent1.putExtra("go_to_url", getString(R.string.promotion_url));
                startActivity(intent1);
                return false;
            });

            final Preference sendLog = findPreference(SEND_LOG_PREFERENCE);
            // The summary shows the first 8 characters of the uid, the same prefix the send-log
            // dialog displays.
            sendLog.setSummary(String.format(getString(R.string.preference_send_log_discription), prefHelper.uid()
                    .substring(0, 8)));
            sendLog.setOnPreferenceClickListener(preference -> {
                Bundle eventBundle = new Bundle();
                eventBundle.putString("item", "collect_log_btn");
                EventHelper.getInstanse().sendEvent("EV_Settings_TapItem", eventBundle);

                if (getActivity() != null) {
                    // The dialog is skipped when the fragment is detached, but the manual feedback
                    // is still sent below.
                    getActivity().showDialog(DIALOG_AUTOFEEDBAK_LOG_SNED, null);
                }
                AutoFeedbackModule.getInstance().sendFeedbackWithType("Manual");
                return true;
            });

            preferenceWiFiProtect = (MultiLineCheckboxPreference) findPreference(WIFI_AUTO_PROTECTION_PREFERENCE);
            // Without location service and permission, this opens the tutorial and saves nothing.
            // It still returns true, so the box flips visually until updateProtectionUI resets it
            // to unchecked on the next onStart.
            preferenceWiFiProtect.setOnPreferenceChangeListener((preference, newValue) -> {

                if (!Permission.checkLocationServiceAndLocationPermission(getActivity())) {
                    startActivity(new Intent(getActivity(), NewPermissionTutorialActivity.class));
                } else {
                    Boolean autoProtectionEnable = (Boolean) newValue;
                    Log.d(TAG, "WIFI_PROTECTION_PREFERENCE :" + autoProtectionEnable);

                    Bundle eventBundle = new Bundle();
                    eventBundle.putString("AUTO_VPN", "enable:" + (autoProtectionEnable ? "1" : "0"));
                    EventHelper.getInstanse().sendEvent("EV_Settings_Switch", eventBundle);

                    TMPWPPrefUtils.saveSettingAutoWiFiProtection(preference.getContext(), autoProtectionEnable);
                }
                return true;
            });

            preferenceNotification = (MultiLineCheckboxPreference) findPreference(NOTIFICATION_PREFERENCE);
            // Persists the new notification setting and reports the switch event. Whether the box
            // can be used is controlled in updateProtectionUI.
            preferenceNotification.setOnPreferenceChangeListener((preference, newValue) -> {
                Boolean isPrivateWifiNotificationEnable = (Boolean) newValue;
                Log.d(TAG, "NOTIFICATION_PREFERENCE :" + isPrivateWifiNotificationEnable);

                Bundle eventBundle = new Bundle();
                eventBundle.putString("notification", "enable:" + (isPrivateWifiNotificationEnable ? "1" : "0"));
                EventHelper.getInstanse().sendEvent("EV_Settings_Switch", eventBundle);

                TMPWPPrefUtils.saveSettingPrivateWifiNotification(preference.getContext(), isPrivateWifiNotificationEnable);

                return true;
            });
           	
           	Preference notifyExpire = (Preference)findPreference(gdpr_notify_expire_preference);
            // Turning this on only sets the stored flag. Turning it off also cancels the posted
            // notifications with ids 783 and 32223.
            notifyExpire.setOnPreferenceChangeListener((preference, newValue) -> {
                if((Boolean)newValue){
                    Log.d(TAG, "gdpr_notify_expire_preference :"+newValue );
                    SharedFileControl.setGDPRNotifyExpireNeedShow(true);
                }else{
                    Log.d(TAG, "gdpr_notify_expire_preference :"+newValue );
                    SharedFileControl.setGDPRNotifyExpireNeedShow(false);
                    NotificationManager notificationManager = (NotificationManager) preference.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(783);
                    notificationManager.cancel(32223);
                }
                
                return true;
            });
            
            Preference notifySurvey = (Preference) findPreference(gdpr_notify_survey_preference);
            // Turning this off clears the stored flag and cancels the posted notification with id
            // 34952. Turning it on only sets the flag.
            notifySurvey.setOnPreferenceChangeListener((preference, newValue) -> {
                if((Boolean)newValue){
                    Log.d(TAG, "gdpr_notify_survey_preference :"+newValue );
                    SharedFileControl.setkGDPRNotifySurveyNeedShow(true);
                }else{
                    Log.d(TAG, "gdpr_notify_survey_preference :"+newValue );
                    SharedFileControl.setkGDPRNotifySurveyNeedShow(false);
                    NotificationManager notificationManager = (NotificationManager) preference.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(34952);
                }
                return true;
            });

            preferenceProtocol = (MultiLineTitlePreference) findPreference(PROTOCOL_PREFERENCE);
            // Opens the protocol screen. The summary it affects is refreshed by refreshProtocol in
            // onStart.
            preferenceProtocol.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getContext(), ProtocolSettingActivity.class));
                return true;
            });

            preferenceSplitTunneling = (MultiLineTitlePreference) findPreference(SPLIT_TUNNELING_PREFERENCE);
            // Opens the excluded-apps screen. refreshTunnelingSummary rebuilds the summary in
            // onStart.
            preferenceSplitTunneling.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getContext(), ExcludedAppsActivity.class));
                return true;
            });

            preferenceAdBlocking = (MultiLineCheckboxPreference)findPreference("ad_block");
            // On JP builds the ad-block entry is hidden. Otherwise it gets a linked summary and a
            // listener that stores the new value and reports the switch event.
            if (preferenceAdBlocking != null && GlobalConstraints.isJPBuild()) {
                preferenceAdBlocking.setVisible(false);
            } else {
                preferenceAdBlocking.setSummary(getAdBlockSummary());
                preferenceAdBlocking.setOnPreferenceChangeListener((preference, newValue) -> {
                    PreferenceUtils.setAdBlock(requireContext(), (Boolean) newValue);

                    Bundle eventBundle = new Bundle();
                    eventBundle.putString("AD_BLOCK", "enable:" + ((Boolean) newValue ? "1" : "0"));
                    EventHelper.getInstanse().sendEvent("EV_Settings_Switch", eventBundle);
                    return true;
                });
            }
        }

        /**
         * When split tunneling is on, the summary lists the excluded apps; otherwise it shows the
         * generic description.
         */
        private void refreshTunnelingSummary() {
            if (PreferenceUtils.isSplitTunnelingEnabled(requireContext())) {
                preferenceSplitTunneling.setSummary(getTunnelingAppNames());
            } else {
                preferenceSplitTunneling.setSummary(R.string.setting_split_tunneling_desc);
            }
        }

        private void refreshWiFiProtect() {
            final boolean autoProtection = TMPWPPrefUtils.getSettingsAutoWiFiProtection(requireContext());
            updateProtectionUI(autoProtection);
        }

        private void refreshProtocol() {
            // Only the three known protocol types change the summary. Any other value leaves the
            // existing summary unchanged.
            String protocol = TMPWPPrefUtils.getProtocolType(requireContext());
            switch (protocol){
                case "VPN_CLOUD_TYPE_WG":
                    preferenceProtocol.setSummary(R.string.protocol_wg);
                    break;
                case "VPN_CLOUD_TYPE_OVPN":
                    preferenceProtocol.setSummary(R.string.protocol_ovpn);
                    break;
                case "VPN_CLOUD_TYPE_SMART":
                    preferenceProtocol.setSummary(R.string.protocol_automatic);
                    break;
                default:
                    break;
            }
        }

        /**
         * The autoProtectionEnable parameter is applied only when location checks pass. Otherwise
         * the box shows a warning and is unchecked but left enabled, so a tap still reaches the
         * tutorial through the change listener. The notification entry is disabled until location
         * access is granted.
         */
        private void updateProtectionUI(boolean autoProtectionEnable) {

            final boolean notificationEnable = TMPWPPrefUtils.getSettingPrivateWifiNotification(requireContext());
            preferenceNotification.setChecked(notificationEnable);

            preferenceAdBlocking.setChecked(PreferenceUtils.isAdBlockEnabled(requireContext()));

            if (!Permission.checkLocationServiceAndLocationPermission(getContext())) {
                preferenceWiFiProtect.showWarningView(true);
                preferenceWiFiProtect.setChecked(false);
                preferenceWiFiProtect.setEnabled(true);
                preferenceNotification.setEnabled(false);
            } else {
                preferenceWiFiProtect.showWarningView(false);
                preferenceWiFiProtect.setChecked(autoProtectionEnable);
                preferenceNotification.setEnabled(true);
            }
        }

        /**
         * Builds a preview of at most three excluded-app labels, sorted with the default locale's
         * Collator. For packages a, b, c, d the result is "A, B, C...". Packages that are no
         * longer installed are dropped. If every package is dropped, the result is an empty
         * string, not the description.
         */
        private String getTunnelingAppNames() {
            Set<String> allowedApps = PreferenceUtils.getExcludedApps(requireContext());
            if (allowedApps.isEmpty()) {
                return getString(R.string.setting_split_tunneling_desc);
            }
            final PackageManager pm = requireContext().getPackageManager();
            List<String> appNames = new ArrayList<>(allowedApps.size());
            for (String packageName : allowedApps) {
            	try {
                    // A NameNotFoundException from either lookup is swallowed, so a missing
                    // package simply contributes no label.
                    if(pm.getPackageInfo(packageName, 0) != null){
                        appNames.add(pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString());
                    }
            	} catch (final PackageManager.NameNotFoundException ignored) {
                }
            }
            Collections.sort(appNames, Collator.getInstance(Locale.getDefault()));

            StringBuilder sb = new StringBuilder();
            // Caps the preview at three names. The ellipsis below is added only when more than
            // three labels resolved.
            int appNamesSize = Math.min(3, appNames.size());
            for (int i = 0; i < appNamesSize; i++) {
                sb.append(appNames.get(i));
                if (i < appNamesSize - 1) {
                    sb.append(", ");
                }
            }

            if (appNames.size() > 3) {
                sb.append("...");
            }
            return sb.toString();

        }

        private CharSequence getAdBlockSummary() {
            // Parses the description as HTML, then replaces each URLSpan with a clickable span in
            // the link color. Tapping a link opens the supported-server dialog instead of
            // following a URL.
            String summary = getString(R.string.ad_blocker_description);
            SpannableString spannableString = new SpannableString(Html.fromHtml(summary));
            URLSpan[] spans = spannableString.getSpans(0, spannableString.length(), URLSpan.class);
            for (URLSpan span : spans) {
                int start = spannableString.getSpanStart(span);
                int end = spannableString.getSpanEnd(span);
                spannableString.setSpan(new NormalClickableSpan(ContextCompat.getColor(requireActivity(), R.color.uniform_link)) {
                    @Override
                    public void onClick(View widget) {
                        showSupportedServerDialog();
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Removing the original URLSpan leaves only the new span on that range, so a tap
                // triggers just the dialog.
                spannableString.removeSpan(span);
            }
            return spannableString;
        }

        private void showSupportedServerDialog() {
            // LinkedHashSet keeps region order and drops duplicate names, so two codes that map to
            // the same name are listed once.
            Set<String> names = new LinkedHashSet<>();
            for (String code: TMPWPApplication.supportRegionCode) {
                names.add(ServerListHelper.convertCode2Name(code));
            }
            String message = getString(R.string.ad_blocker_support_content, listSupportedServers(names));
            new AlertDialog.Builder(getActivity())
                    .setMessage(Html.fromHtml(message))
                    .setPositiveButton(R.string.ok, ((dialog, which) -> dialog.dismiss()))
                    .create().show();
        }

        private String listSupportedServers(Set<String> names) {
            // Builds one bold HTML line per name, each prefixed with a bullet. Html.fromHtml in
            // showSupportedServerDialog renders the tags.
            StringBuilder builder = new StringBuilder();
            for (String name: names) {
                builder.append(" • ").append("<b>").append(name).append("</b><br/>");
            }
            return builder.toString();
        }

    }
}
