/*
 * Shows the purchase result screen and picks its content from the license state held by the
 * network job manager and the license manager. With no business type, the expiry line is hidden.
 * An expired license shows either the expired illustration with an unable-to-renew message or the
 * success image. A valid license shows its expiry date only when it does not auto-renew, and Back
 * goes to the main activity instead of the previous screen.
 */
package com.pelsavio.billing;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.license.LicenseManager;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

public class PurchaseSucceed extends ToolbarActivity {
    private static final String TAG = "PurchaseSucceed";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_purchase_succeed);

        initToolbar(R.id.toolbar);
        EventHelper.getInstanse().sendScreenName(this, "IAP Success");

        TextView expireDate = (TextView) findViewById(R.id.expire_date);
        ImageView licenseStatusImage = (ImageView) findViewById(R.id.license_status_image);
        TextView purchaseSucceedText = (TextView) findViewById(R.id.purchase_succeed_text);


        NetworkJobManager jobManager = NetworkJobManager.getInstance(this);
        boolean isAutoRecurring = jobManager.isAutoRenew();
        boolean isExpired = LicenseManager.isExpired(this);
        String subsID = jobManager.getBizType();

        // A null or empty business type skips every image and text change below, leaving the
        // layout's defaults apart from the hidden date.
        if (TextUtils.isEmpty(subsID)) {
            expireDate.setVisibility(View.GONE);
        } else {
            if (isExpired) {
                Log.d(TAG, "is Expired, show Expired");
                expireDate.setVisibility(View.GONE);
                // The background is cleared to transparent before either image is chosen on the
                // expired path.
                licenseStatusImage.setBackgroundColor(getResources().getColor(R.color.transparent));
                if (NetworkJobManager.getInstance(this).blockShowIAP4ExpireUser()) {
                    licenseStatusImage.setImageResource(R.drawable.license_expired_illustration);
                    purchaseSucceedText.setText(R.string.unable_to_renew);
                } else {
                    licenseStatusImage.setImageResource(R.drawable.purchase_succeed);
                }
            } else {
                if (isAutoRecurring) {
                    Log.d(TAG, "is not Expired && isAutoRenew, show Activated");
                    expireDate.setVisibility(View.GONE);
                } else {
                    Log.d(TAG, "is not Expired && is not AutoRenew, show Expire_date:xx-xx-xxxx");
                    // The date comes from the license manager, is formatted with the full month
                    // name, and is inserted into the expire_date format string.
                    String date = Utils.formatDateWithFullMonth(LicenseManager.getExpireDate(this, jobManager));
                    expireDate.setText(String.format(getResources().getString(R.string.expire_date), date));
                    expireDate.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, TMPWPMainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing main activity in the task,
        // and finish() removes this screen as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

}
