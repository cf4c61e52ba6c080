/*
 * Shows the bundled third-party license text from the app assets in a scrollable WebView, with
 * wide-viewport layout, below the toolbar. The home button closes the screen.
 */
package com.pelsavio.SettingPage;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.wifiprotection.us.R;

public class ThirdPartyLicenseActivity extends ToolbarActivity {
    private final static String LICENSE_FILE_PATH = "file:///android_asset/3plinfo.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.third_party_license);
        initToolbar(R.id.toolbar);

        WebView wvLicense = (WebView) findViewById(R.id.wv_license);
        wvLicense.setVerticalScrollBarEnabled(true);
        wvLicense.setHorizontalScrollBarEnabled(true);
        wvLicense.getSettings().setUseWideViewPort(true);
        wvLicense.loadUrl(LICENSE_FILE_PATH);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int rId = item.getItemId();

        switch (rId) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so all menu selections are consumed here.
        return true;
    }
}
