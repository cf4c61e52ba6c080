/*
 * Shows a dialog-styled activity asking whether automatic Wi-Fi protection should turn on. Each
 * button sends an EV_Settings_Switch analytics event with AUTO_VPN set to "enable:1" or
 * "enable:0", saves the matching preference, then finishes. Leaving with Back finishes the
 * activity without saving anything.
 */
package com.pelsavio.wifiprotection.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

public class AutomaticVPNFirstAsk extends Activity {

    private static final String TAG = "AutomaticVPNFirstAsk";
    private Button btnYes;
    private Button btnNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.automatic_vpn_first_ask_dialog);
        // Passed the application context, not the activity, so SharedFileControl does not hold on
        // to this short-lived screen.
        SharedFileControl.setContext(getApplicationContext());
        initView();
    }

    private void initView() {
        TextView content = (TextView) this.findViewById(R.id.tv_content);
        content.setText(Utils.getStringWithProductName(this, R.string.ask_auto_turn_on));
        btnYes = (Button) this.findViewById(R.id.btn_yes);
        btnNo = (Button) this.findViewById(R.id.btn_no);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "AutomaticVPNFirstAsk : set to yes");
                Bundle bundle = new Bundle();
                bundle.putString("AUTO_VPN", "enable:1");
                EventHelper.getInstanse().sendEvent("EV_Settings_Switch", bundle);
                // The analytics event is sent before the preference is written, and finish comes
                // last, so both happen even though the screen then closes.
                TMPWPPrefUtils.saveSettingAutoWiFiProtection(AutomaticVPNFirstAsk.this, true);
                finish();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "AutomaticVPNFirstAsk : set to no");
                Bundle bundle = new Bundle();
                bundle.putString("AUTO_VPN", "enable:0");
                EventHelper.getInstanse().sendEvent("EV_Settings_Switch", bundle);
                TMPWPPrefUtils.saveSettingAutoWiFiProtection(AutomaticVPNFirstAsk.this, false);
                finish();
            }
        });

        // Sizes the window to 80% of screen width; a 1080-pixel-wide display gives 864 pixels,
        // truncated toward zero by the int cast.
        DisplayMetrics metric = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = (int) (metric.widthPixels * 0.8);
        getWindow().setAttributes(params);
    }
}
