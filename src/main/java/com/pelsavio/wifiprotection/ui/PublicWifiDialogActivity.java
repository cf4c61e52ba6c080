/*
 * Shows a title-less dialog, sized to 80% of the screen width, that offers always-on VPN
 * protection for a public Wi-Fi network named by the SSID, BSSID and auth type in the launching
 * intent. Choosing yes takes the BSSID off SSIDManager's trust list, puts the SSID on the
 * always-on list, and restarts the main activity with a request to turn the VPN on. Choosing no
 * only closes the dialog. A learn-more section toggles between collapsed and expanded wrappers,
 * and its texts are styled with a semibold span and bullet spans.
 */
package com.pelsavio.wifiprotection.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.us.R;

@Deprecated
public class PublicWifiDialogActivity extends Activity {
    private static final String TAG = LogInformation.makeLogTag(PublicWifiDialogActivity.class);
    private String   bssid;
    private String   ssid;
    private int      auth;
    private TextView tvTtile;
    private Button   btnYes;
    private Button   btnNo;
    private RelativeLayout rlLearnMoreWrapper;
    private RelativeLayout rlLearnMoreExpandedWrapper;
    private ImageView      ivExpand;
    private ImageView      ivCollapse;
    private TextView tvLearnMore;
    private TextView tvLearnMoreTitle;
    private TextView tvLearnMoreDesc1;
    private TextView tvLearnMoreDesc2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.public_wifi_dialog);

        Intent intent = getIntent();
        bssid = intent.getStringExtra("WIFI_DETAIL_STATE_BSSID");
        ssid = intent.getStringExtra("WIFI_DETAIL_STATE_SSID");
        // The auth type falls back to -1 when the extra is absent; missing string extras stay
        // null.
        auth = getIntent().getIntExtra("WIFI_DETAIL_AUTH_TYPE", -1);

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
        btnYes = (Button) findViewById(R.id.btn_yes);
        btnNo = (Button) findViewById(R.id.btn_no);

        tvLearnMore = (TextView) findViewById(R.id.tv_learn_more);
        rlLearnMoreWrapper = (RelativeLayout) findViewById(R.id.rl_learn_more_wrapper);
        rlLearnMoreExpandedWrapper = (RelativeLayout) findViewById(R.id.rl_learn_more_expanded_wrapper);
        tvLearnMoreTitle = (TextView) findViewById(R.id.tv_learn_more_title);
        tvLearnMoreDesc1 = (TextView) findViewById(R.id.tv_learn_more_desc1);
        tvLearnMoreDesc2 = (TextView) findViewById(R.id.tv_learn_more_desc2);

        // The SSID fills the format argument of the description resource, which is shown as the
        // title.
        tvTtile.setText(getString(R.string.wifi_detect_public_wifi_dialog_desc, ssid));

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores an empty string as the last first-connect SSID before the lists are
                // changed.
                PreferenceHelper.getInstance(getApplicationContext()).setLastFirstConnectSSIDForNotification("");

                SSIDManager.WiFiInfoObject info = new SSIDManager.WiFiInfoObject();
                info.ssid = ssid;
                info.bssid = bssid;
                info.authType = auth;

                SSIDManager m = new SSIDManager(getApplicationContext());
                // The trust list and the always-on list are handled as opposites. The BSSID is
                // removed from trust before the SSID is added to always-on, and each step is
                // skipped when it is already in that state.
                if (m.isBSSIDExistInTrustList(info)) {
                    m.deleteTrustWifiObj(info.bssid);
                }

                if (!m.isSSIDExistInAlwaysOnList(info.ssid)) {
                    m.addAlwaysOnSSID(info.ssid);
                }

                // The main activity is started before finish(), so the turn-on request is already
                // sent when this dialog closes.
                turnOnVPN();
                finish();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The same resource is passed as both the text and the highlight, so the whole learn-more
        // label gets the semibold style.
        tvLearnMore.setText(getSemiboldString(R.string.wifi_detect_public_wifi_dialog_learn_more,
                R.string.wifi_detect_public_wifi_dialog_learn_more));
        ivExpand = (ImageView) findViewById(R.id.iv_expand);
        // Each toggle hides one wrapper and shows the other, so after either tap exactly one of
        // the two is visible.
        ivExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlLearnMoreWrapper.setVisibility(View.GONE);
                rlLearnMoreExpandedWrapper.setVisibility(View.VISIBLE);
            }
        });
        ivCollapse = (ImageView) findViewById(R.id.iv_collapse);
        ivCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlLearnMoreWrapper.setVisibility(View.VISIBLE);
                rlLearnMoreExpandedWrapper.setVisibility(View.GONE);
            }
        });
        tvLearnMoreDesc1.setText(getBulletString(R.string.wifi_detect_public_wifi_dialog_learn_more_desc1));
        tvLearnMoreDesc2.setText(getBulletString(R.string.wifi_detect_public_wifi_dialog_learn_more_desc2));

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Dialog takes 80% of the screen width
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Example: a 1080-pixel-wide display gives an 864-pixel dialog; the int cast drops any
        // fraction.
        layoutParams.width = (int) (dm.widthPixels * 0.8);
        getWindow().setAttributes(layoutParams);
    }

    private void turnOnVPN() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, TMPWPMainActivity.class);
        // REORDER_TO_FRONT reuses a running main activity instead of creating a new one. NEW_TASK
        // is needed because the start comes from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("IS_TURN_ON_VPN", true);
        intent.putExtra("WIFI_DETAIL_STATE_BSSID", bssid);
        intent.putExtra("WIFI_DETAIL_STATE_SSID", ssid);
        intent.putExtra("WIFI_DETAIL_AUTH_TYPE", auth);
        context.startActivity(intent);
    }

    /**
     * Styles the first occurrence of the decorated string inside the origin string. On Android P
     * and later it uses a TypefaceSpan of the default typeface at weight 600, through the
     * weight-taking Typeface.create overload added in that API level. Earlier versions fall back
     * to plain bold. The origin text must contain the decorated text.
     */
    private SpannableStringBuilder getSemiboldString(int origin, int decorated) {
        String learnMore = getString(origin);
        String bold = getString(decorated);
        SpannableStringBuilder style = new SpannableStringBuilder(learnMore);
        int b = learnMore.indexOf(bold);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            style.setSpan(new TypefaceSpan(Typeface.create(Typeface.DEFAULT, 600, false)),
                    b, b + bold.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            style.setSpan(new StyleSpan(Typeface.BOLD),
                    b, b + bold.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return style;
    }

    /**
     * Both strings come from the same resource, so indexOf returns 0 and the bullet span covers
     * the whole text. The 32 passed to BulletSpan is the gap width in pixels between the bullet
     * and the text.
     */
    private SpannableStringBuilder getBulletString(int origin) {
        String desc = getString(origin);
        String bold = getString(origin);
        SpannableStringBuilder style = new SpannableStringBuilder(desc);
        int b = desc.indexOf(bold);
        style.setSpan(new BulletSpan(32),
                b, b + bold.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return style;
    }
}
