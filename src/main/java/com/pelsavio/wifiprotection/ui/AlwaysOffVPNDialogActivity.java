/*
 * Shows a title-less dialog asking whether to stop VPN protection on one Wi-Fi network, identified
 * by the SSID, BSSID and auth type passed in the launching intent. onCreate reads those extras
 * into fields before initView runs, because both the title text and the yes handler use them.
 * Choosing yes updates SSIDManager's lists: the network leaves the always-on and automatic lists
 * and joins the trust list. It then restarts the main activity with extras that ask it to turn the
 * VPN off. Choosing no only closes the dialog.
 */
package com.pelsavio.wifiprotection.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.us.R;

@Deprecated
public class AlwaysOffVPNDialogActivity extends Activity {
    private static final String LOG_TAG = LogInformation.makeLogTag(AlwaysOffVPNDialogActivity.class);
    private String   bssid;
    private String   ssid;
    private int      auth;
    private TextView tvTtile;
    private TextView tvDesc;
    private Button   btnYes;
    private Button   btnNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.always_off_vpn_dialog);

        Intent intent = getIntent();
        bssid = intent.getStringExtra("WIFI_DETAIL_STATE_BSSID");
        ssid = intent.getStringExtra("WIFI_DETAIL_STATE_SSID");
        // The auth type falls back to -1 when the extra is absent, while the two string extras are
        // simply null in that case.
        auth = getIntent().getIntExtra("WIFI_DETAIL_AUTH_TYPE", -1);

        // This runs before initView, so it happens before any click handler that reads or changes
        // the stored network lists.
        SharedFileControl.setContext(getApplicationContext());
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        tvTtile = (TextView) findViewById(com.pelsavio.vpn.dryamatotest.R.id.tv_title);
        tvDesc = (TextView) findViewById(R.id.tv_desc);
        btnYes = (Button) findViewById(R.id.btn_yes);
        btnNo = (Button) findViewById(R.id.btn_no);

        tvTtile.setText(getString(R.string.wifi_detect_always_off_dialog_title, ssid));
        tvDesc.setText(getDecoratedString());

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores an empty string as the last first-connect SSID before any list is
                // changed.
                PreferenceHelper.getInstance(getApplicationContext()).setLastFirstConnectSSIDForNotification("");

                SSIDManager.WiFiInfoObject info = new SSIDManager.WiFiInfoObject();
                info.ssid = ssid;
                info.bssid = bssid;
                info.authType = auth;

                SSIDManager m = new SSIDManager(getApplicationContext());
                // Each change is guarded by an existence check, so a network already missing from
                // a list, or already trusted, is left as it is. Always-on is keyed by SSID, while
                // trust is checked by the whole info object and added by it.
                if (m.isSSIDExistInAlwaysOnList(info.ssid)) {
                    m.deleteAlwaysOnSSID(info.ssid);
                }

                if (m.isSSIDExistInAutomaticList(info)) {
                    m.deleteAutomaticSSIDWifiObj(info.ssid);
                }

                if (!m.isBSSIDExistInTrustList(info)) {
                    m.addTrustBSSID(info);
                }

                // The main activity is started before finish(), so the turn-off request is already
                // sent when this dialog closes.
                turnOffVPN();
                finish();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds the description with two highlighted substrings in bold. Each span starts at the
     * first indexOf match inside the description, so only that first occurrence is bolded. The
     * description resource must contain both highlight strings word for word.
     */
    private SpannableStringBuilder getDecoratedString() {
        String desc = getString(R.string.wifi_detect_always_off_dialog_desc);
        String bold1 = getString(R.string.wifi_detect_always_off_dialog_desc_high_light1);
        SpannableStringBuilder style = new SpannableStringBuilder(desc);
        int b1 = desc.indexOf(bold1);
        style.setSpan(new StyleSpan(Typeface.BOLD),
                b1, b1 + bold1.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String bold2 = getString(R.string.wifi_detect_always_off_dialog_desc_high_light2);
        // b1 is reused here to hold the start of the second highlight.
        b1 = desc.indexOf(bold2);
        style.setSpan(new StyleSpan(Typeface.BOLD),
                b1, b1 + bold2.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return style;
    }

    /**
     * The VPN is not stopped here; TMPWPMainActivity is asked to do it. REORDER_TO_FRONT brings a
     * running instance forward instead of creating a new one. NEW_TASK is required because the
     * start is made from the application context rather than from an activity.
     */
    private void turnOffVPN() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, TMPWPMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A false IS_TURN_ON_VPN plus a true IS_ADD_BSSID, together with the network identity
        // below, tells the receiver which network to act on.
        intent.putExtra("IS_TURN_ON_VPN", false);
        intent.putExtra("IS_ADD_BSSID", true);                  //wifi detect integrate
        intent.putExtra("WIFI_DETAIL_STATE_BSSID", bssid);
        intent.putExtra("WIFI_DETAIL_STATE_SSID", ssid);
        intent.putExtra("WIFI_DETAIL_AUTH_TYPE", auth);
        context.startActivity(intent);
    }
}
