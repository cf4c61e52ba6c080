/*
 * Checks that the protocol screen's check boxes act as a single choice. The auto box is ticked
 * before anything is chosen. Ticking the wg box unticks auto and stores VPN_CLOUD_TYPE_WG through
 * TMPWPPrefUtils. Clicking the ticked box again changes neither the box nor the stored type.
 */
package com.pelsavio.SettingPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolSettingTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theBoxesActAsOneChoiceThatIsStored() {
        ProtocolSettingActivity activity = Robolectric.buildActivity(ProtocolSettingActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        CheckBoxPreference auto = fragment.findPreference("preference_auto");
        CheckBoxPreference wg = fragment.findPreference("preference_wg");
        // Auto is the default while no protocol type has been stored.
        assertTrue(auto.isChecked());

        wg.performClick();
        // The choice is read back from preferences, so this checks the stored value rather than
        // the box's own state.
        assertEquals("VPN_CLOUD_TYPE_WG", TMPWPPrefUtils.getProtocolType(app));
        assertTrue(wg.isChecked());
        assertFalse(auto.isChecked());

        // The chosen box can't be unticked: one protocol stays chosen.
        wg.performClick();
        assertTrue(wg.isChecked());
        assertEquals("VPN_CLOUD_TYPE_WG", TMPWPPrefUtils.getProtocolType(app));
    }
}
