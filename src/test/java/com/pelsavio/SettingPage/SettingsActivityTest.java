/*
 * Exercises the settings screen row by row. row() builds SettingsActivity at most once per test
 * and looks up preferences by key in its fragment. tap() clicks a row and reports which activity
 * it started, checking the activity first and then the application. The tests cover the main
 * screen's drawer links, the location-permission gate on auto protection, notification rows that
 * cancel posted notifications, and rows that open screens or flip stored flags. DialogHost is
 * installed as a shadow for the run.
 */
package com.pelsavio.SettingPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelsavio.Permission.NewPermissionTutorialActivity;
import com.pelsavio.service.DialogHost;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.SettingPage.tunneling.ExcludedAppsActivity;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.wifiprotection.ui.CrossPromotionActivity;
import com.pelsavio.wifiprotection.ui.RateDialogActivity;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogHost.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both this and settings stay null until a test first calls row(), so a test that never asks
     * for a row never starts SettingsActivity.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    private Preference row(String key) {
        if (settings == null) {
            controller = Robolectric.buildActivity(SettingsActivity.class).setup();
            settings = controller.get();
            // Runs the work the activity posted during setup, so the fragment's preferences exist
            // before they are looked up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment);
        return fragment.findPreference(key);
    }

    /** Taps the row and returns the screen it opens, if any. */
    private Intent tap(String key) {
        row(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Starts made with the activity as context are recorded on the activity, and starts made
        // with the application context on the application. The result is null when neither has
        // one.
        Intent next = shadowOf(settings).getNextStartedActivity();
        return next != null ? next : shadowOf(app).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        // Null-safe, so a tap that started nothing can be compared with assertNull.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void theMainScreensDrawerOpensSettingsTrustedWiFiAndAbout() {
        // The drawer is checked on the main screen itself, a separate activity from the one row()
        // builds.
        ActivityController<TMPWPMainActivity> main = Robolectric.buildActivity(TMPWPMainActivity.class).setup();
        main.get().findViewById(R.id.drawer_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), screen(shadowOf(main.get()).getNextStartedActivity()));
        main.get().findViewById(R.id.drawer_trust_wifi).performClick();
        assertEquals(TrustWiFiList.class.getName(), screen(shadowOf(main.get()).getNextStartedActivity()));
        main.get().findViewById(R.id.drawer_about).performClick();
        assertEquals(AboutPageActivity.class.getName(), screen(shadowOf(main.get()).getNextStartedActivity()));
        main.pause().stop().destroy();
    }

    @Test
    public void autoProtectionNeedsTheLocationPermissionFirst() {
        // Without location permission the box is unticked, and tapping it opens the permission
        // tutorial instead of storing the setting. The notification row stays disabled meanwhile.
        CheckBoxPreference auto = (CheckBoxPreference) row("wifi_auto_protection_preference");
        assertFalse(auto.isChecked());
        assertEquals(NewPermissionTutorialActivity.class.getName(), screen(tap("wifi_auto_protection_preference")));
        assertFalse(TMPWPPrefUtils.getSettingsAutoWiFiProtection(app));
        assertFalse(row("notification_preference").isEnabled());

        // Grants all three location permissions and turns on the GPS provider, the state in which
        // the tap below stores the setting.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Back from the tutorial and the system settings, the row shows the stored state again.
        controller.pause().stop().restart().start().resume();
        // Granting access alone does not tick the box; only the tap below stores true.
        assertFalse(auto.isChecked());
        assertTrue(row("notification_preference").isEnabled());
        assertNull(tap("wifi_auto_protection_preference"));
        assertTrue(TMPWPPrefUtils.getSettingsAutoWiFiProtection(app));
    }

    @Test
    public void turningANotificationOffCancelsWhatItPosted() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification posted = new Notification.Builder(app, "test").setSmallIcon(R.drawable.ico_notifi_5).build();
        // Posts under three IDs so the test can see which ones each notification row cancels.
        for (int id : new int[] {783, 32223, 34952}) {
            notifications.notify(id, posted);
        }

        // Switching off the expire row clears its show flag and cancels 783 and 32223. It leaves
        // 34952, which only the survey row cancels.
        tap("gdpr_notify_expire_preference");
        assertFalse(SharedFileControl.isGDPRNotifyExpireNeedShow());
        assertNull(shadowOf(notifications).getNotification(783));
        assertNull(shadowOf(notifications).getNotification(32223));
        assertNotNull(shadowOf(notifications).getNotification(34952));

        tap("gdpr_notify_survey_preference");
        assertFalse(SharedFileControl.iskGDPRNotifySurveyNeedShow());
        assertNull(shadowOf(notifications).getNotification(34952));
    }

    @Test
    public void eachRowOpensOrChangesWhatItNames() {
        assertEquals(ProtocolSettingActivity.class.getName(), screen(tap("protocol_preference")));
        assertEquals(ExcludedAppsActivity.class.getName(), screen(tap("tunneling_preference")));
        assertEquals(HelpActivity.class.getName(), screen(tap("help_center_preference")));
        Intent rate = tap("rate_preference");
        assertEquals(RateDialogActivity.class.getName(), screen(rate));
        Intent promotion = tap("promotion_preference");
        assertEquals(CrossPromotionActivity.class.getName(), screen(promotion));
        // The promotion screen gets its address in the go_to_url extra, taken from the
        // promotion_url string.
        assertEquals(app.getString(R.string.promotion_url), promotion.getStringExtra("go_to_url"));

        // The send-log row starts no screen and shows a dialog instead.
        assertNull(tap("send_log_preference"));
        // The dialog names the ID to quote: the start of the device's ID.
        Dialog sent = shadowOf(settings).getDialogById(1013);
        assertTrue(sent.isShowing());
        assertTrue(((TextView) sent.findViewById(R.id.message)).getText().toString()
                .contains(PreferenceHelper.getInstance(app).uid().substring(0, 8)));

        // Each toggle is checked against the value read just before the tap, so the test holds
        // whatever default is stored.
        boolean adBlock = PreferenceUtils.isAdBlockEnabled(app);
        tap("ad_block");
        assertEquals(!adBlock, PreferenceUtils.isAdBlockEnabled(app));
        boolean improve = SharedFileControl.getHelpImproveTMPWP();
        tap("help_improve_tmms_preference");
        assertEquals(!improve, SharedFileControl.getHelpImproveTMPWP());
    }
}
