/*
 * Checks which page HelpActivity's WebView loads. With a network, it loads the online help address
 * built with the app's parameters and the EN-US language. It switches to the bundled asset page
 * when that load reports an error, and shows the asset page at once when no network is active.
 */
package com.pelsavio.SettingPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.pelsavio.wifiprotection.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Bundled help page that both tests expect as the fallback.
     */
    private static final String OFFLINE_HELP = "file:///android_asset/TMMS_Help.htm";

    private WebView help() {
        return Robolectric.setupActivity(HelpActivity.class).findViewById(R.id.inAppWebView);
    }

    @Test
    public void onlineHelpFallsBackToTheOfflinePageWhenItCannotLoad() {
        WebView web = help();
        String online = shadowOf(web).getLastLoadedUrl();
        assertTrue(online, online.startsWith("https://help.example/support?type=OLH&ver=60&pid=PW01&vid="));
        assertTrue(online, online.endsWith("&lang=EN-US"));

        // -2 is WebViewClient.ERROR_HOST_LOOKUP. Reporting it for the online URL makes the client
        // load the offline page in its place.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", online);
        assertEquals(OFFLINE_HELP, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withoutANetworkTheOfflineHelpShowsAtOnce() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the activity loads the offline page without trying the
        // online URL.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(OFFLINE_HELP, shadowOf(help()).getLastLoadedUrl());
    }
}
