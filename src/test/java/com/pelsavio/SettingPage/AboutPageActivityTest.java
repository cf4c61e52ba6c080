/*
 * Opens AboutPageActivity and checks its version text and logo, then taps each legal link and
 * reads the intent that tap started. The EULA link opens a fixed address, and the privacy link
 * carries the pid from PreferenceHelper and the EN-US locale. The third-party link opens
 * ThirdPartyLicenseActivity, whose WebView must load the bundled 3plinfo.txt.
 */
package com.pelsavio.SettingPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.wifiprotection.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutPageActivityTest {

    /**
     * Clicks the view with the given id and returns the activity intent that click started, or
     * null if it started none.
     */
    private Intent tap(AboutPageActivity about, int id) {
        about.findViewById(id).performClick();
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void aboutShowsTheVersionAndLogoAndOpensTheLegalPagesAndTheLicences() {
        AboutPageActivity about = Robolectric.setupActivity(AboutPageActivity.class);
        assertEquals("Version 1.6.9999", ((TextView) about.findViewById(R.id.tv_product_version)).getText().toString());
        assertNotNull(about.findViewById(R.id.ico_tm_logo).getBackground());

        assertEquals("https://legal.example/eula.pdf", tap(about, R.id.tv_open_eula).getDataString());
        String pid = PreferenceHelper.getInstance(about).pid();
        assertEquals("https://legal.example/privacy?pid=" + pid + "&locale=EN-US", tap(about, R.id.tv_open_privacy).getDataString());

        Intent licences = tap(about, R.id.tv_open_ssl);
        assertEquals(ThirdPartyLicenseActivity.class.getName(), licences.getComponent().getClassName());
        WebView text = Robolectric.buildActivity(ThirdPartyLicenseActivity.class, licences).setup().get().findViewById(R.id.wv_license);
        assertEquals("file:///android_asset/3plinfo.txt", shadowOf(text).getLastLoadedUrl());
    }
}
