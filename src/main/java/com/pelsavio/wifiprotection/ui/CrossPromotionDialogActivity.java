/*
 * Shows a promotion popup as a dialog-styled activity with three choices. On create it sends a
 * Show analytics event; each click sends a Click event suffixed with the button text, then updates
 * the popup schedule kept in SharedFileControl. Option 2 counts a skip and pushes the next popup
 * two days ahead, option 3 stops future popups, and the preferred option opens
 * CrossPromotionActivity with the promotion URL and also stops future popups.
 */
package com.pelsavio.wifiprotection.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

public class CrossPromotionDialogActivity extends Activity {

    private boolean m_isDismiss;

    private static final String TAG = "CrossPromotionDialogActivity";

    private static final String EVENT_NAME_BASE = "PromotionView";
    private static final String EVENT_NAME_FLOW_CLICK = "Click";
    private static final String EVENT_NAME_FLOW_SHOW = "Show";
    private static final int MAXLEN = 16;
    /**
     * 24 * 60 * 60 * 1000 * 2 = 172800000 ms, well under Integer.MAX_VALUE, so the int product
     * does not overflow.
     */
    private static final int PROMOTION_POPUP_INTERVAL = 24 * 60 * 60 * 1000 * 2; // 2 day

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cross_promotion_dialog);
        SharedFileControl.setContext(getApplicationContext());
        m_isDismiss = true;
        sendUBM(EVENT_NAME_FLOW_SHOW);
        initView();
    }

    // UBM
    private void sendUBM(String eventFlow) {
        Bundle bundle = new Bundle();
        // Joins three parts with no separator: "PromotionView", the promotion_event_id string,
        // then the flow, for example "Show".
        String eventName = String.format("%s%s%s", EVENT_NAME_BASE, getString(R.string.promotion_event_id), eventFlow);
        bundle.putString("name", eventName);
        EventHelper.getInstanse().sendEvent("EV_Promotion_Popup", bundle);
    }

    public void onClick(View view) {

        m_isDismiss = false;
        // A view that is not a TextView yields an empty text suffix, so the event name ends at
        // "Click".
        String buttontext = "";
        if (view instanceof TextView) {
            buttontext = ((TextView) view).getText().toString();
        }
        // The button text and MAXLEN are turned into the suffix by Utils.genEventNameBySentence,
        // and the event is sent before the id switch, so every click is logged.
        sendUBM(EVENT_NAME_FLOW_CLICK + Utils.genEventNameBySentence(buttontext, MAXLEN));

        switch (view.getId()) {
            case R.id.btn_option_2:
                SharedFileControl.setSkipCrossPromotionCount(SharedFileControl.getSkipCrossPromotionCount() + 1);
                // Stores an absolute time, the current epoch millis plus two days, not the
                // interval itself.
                SharedFileControl.setShowCrossPromotionTime(System.currentTimeMillis() + PROMOTION_POPUP_INTERVAL);
                finish();
                break;
            case R.id.btn_option_3:
                SharedFileControl.setShowCrossPromotionNeverPopup(true);
                finish();
                break;
            case R.id.btn_option_prefer:
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), CrossPromotionActivity.class);
                intent.putExtra(CrossPromotionActivity.GoToUrlKey, getString(R.string.promotion_url));
                startActivity(intent);
                // Set after startActivity, so accepting the offer also stops future popups.
                SharedFileControl.setShowCrossPromotionNeverPopup(true);
                finish();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // The activity finishes through super, and no SharedFileControl value changes, so a back
        // press is not counted as a skip.
        super.onBackPressed();
        m_isDismiss = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        TextView desc = (TextView) findViewById(R.id.tv_desc);
        ImageView productImage = (ImageView) findViewById(R.id.img_product);


        TextView button_prefer = (TextView) findViewById(R.id.btn_option_prefer);
        TextView button_2 = (TextView) findViewById(R.id.btn_option_2);
        TextView button_3 = (TextView) findViewById(R.id.btn_option_3);

        // The buttons are made clickable in code.
        button_prefer.setClickable(true);
        button_2.setClickable(true);
        button_3.setClickable(true);

        title.setText(R.string.cross_promotion_title_idp);
        desc.setText(R.string.cross_promotion_desc_idp);
        productImage.setImageResource(R.drawable.ic_promotion_idp);

        DisplayMetrics metric = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Same 80%-of-screen-width sizing as the other dialog activities; 1080 pixels gives 864.
        params.width = (int) (metric.widthPixels * 0.8);
        getWindow().setAttributes(params);
    }

}
