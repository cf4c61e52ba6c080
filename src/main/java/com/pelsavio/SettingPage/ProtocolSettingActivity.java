/*
 * Hosts, under a toolbar, a preference fragment whose three check boxes work as one choice of VPN
 * protocol type. Checking a box saves its type string through TMPWPPrefUtils, and updateProtocolUI
 * then checks that box and clears the other two. Unchecking a box directly is refused. When the
 * view is created, the boxes are set from the stored type.
 */
package com.pelsavio.SettingPage;

import android.os.Bundle;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

/**
 * Protocol settings activity to configure VPN protocol preferences.
 */
public class ProtocolSettingActivity extends ToolbarActivity {
    /**
     * Sets up the toolbar and title, then places the fragment in the R.id.fragment container.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);

        initToolbar(R.id.toolbar);
        setTitle(R.string.setting_protocol);

        // Add the Protocol settings fragment to display the preferences
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment, new ProtocolSettingFragment())
                .commitAllowingStateLoss();
    }

    /**
     * Preference fragment to manage protocol selection settings.
     */
    public static class ProtocolSettingFragment extends PreferenceFragmentCompat {
        /**
         * These are bound in onViewCreated, not onCreatePreferences, and stay null until then, so
         * updateProtocolUI must not run any earlier.
         */
        CheckBoxPreference mPreferenceAuto;
        CheckBoxPreference mPreferenceOvpn;
        CheckBoxPreference mPreferenceWG;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.settings_protocol);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // These keys must match the ones in the settings_protocol XML, or the casts and
            // listeners below get null.
            mPreferenceAuto = (CheckBoxPreference) findPreference("preference_auto");
            mPreferenceOvpn = (CheckBoxPreference) findPreference("preference_ovpn");
            mPreferenceWG = (CheckBoxPreference) findPreference("preference_wg");

            // Returning false on an uncheck vetoes it, so tapping the selected box leaves it
            // checked; on a check, the type is saved and the UI synced before returning true.
            mPreferenceAuto.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((boolean) newValue) {
                    TMPWPPrefUtils.setProtocolType(preference.getContext(), "VPN_CLOUD_TYPE_SMART");
                    updateProtocolUI("VPN_CLOUD_TYPE_SMART");
                    return true;
                }
                return false;
            });
            mPreferenceOvpn.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((boolean) newValue) {
                    TMPWPPrefUtils.setProtocolType(preference.getContext(), "VPN_CLOUD_TYPE_OVPN");
                    updateProtocolUI("VPN_CLOUD_TYPE_OVPN");
                    return true;
                }
                return false;
            });
            mPreferenceWG.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((boolean) newValue) {
                    TMPWPPrefUtils.setProtocolType(preference.getContext(), "VPN_CLOUD_TYPE_WG");
                    updateProtocolUI("VPN_CLOUD_TYPE_WG");
                    return true;
                }
                return false;
            });

            // Initial sync: the stored protocol type decides which box starts checked.
            updateProtocolUI(TMPWPPrefUtils.getProtocolType(view.getContext()));
        }

        /**
         * Radio-style update: for example, "VPN_CLOUD_TYPE_WG" clears auto and ovpn and checks wg.
         * A string that matches no case leaves all three boxes as they were.
         */
        private void updateProtocolUI(String vpnType) {
            switch (vpnType) {
                case "VPN_CLOUD_TYPE_SMART":
                    mPreferenceAuto.setChecked(true);
                    mPreferenceOvpn.setChecked(false);
                    mPreferenceWG.setChecked(false);
                    break;
                case "VPN_CLOUD_TYPE_OVPN":
                    mPreferenceAuto.setChecked(false);
                    mPreferenceOvpn.setChecked(true);
                    mPreferenceWG.setChecked(false);
                    break;
                case "VPN_CLOUD_TYPE_WG":
                    mPreferenceAuto.setChecked(false);
                    mPreferenceOvpn.setChecked(false);
                    mPreferenceWG.setChecked(true);
                    break;
            }
        }
    }
}
