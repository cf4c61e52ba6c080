/*
 * Shows the rating layout and reports each step (shown, rate now, later) as an EV_Rating_Popup
 * event tagged with where it was opened from; either button closes the screen.
 */
package com.pelsavio.wifiprotection.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.us.R;

/**
 * Rating pop-up, started from the main screen, PopupManager and Settings with the extra
 * "rate_extra_from". "Rate now" opens the app's store page and stops the automatic pop-up until
 * the next version resets SharedFileControl's rating flag; "Not now" only closes it.
 */
public class RateDialogActivity extends AppCompatActivity {
    private static final String TAG = "RateDialogActivity";

    private String mFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_dialog);
        // Read before the first event so that even the show event carries the source; it is null
        // when the launcher set no extra.
        mFrom = getIntent().getStringExtra("rate_extra_from");
        sendEvent("RatingPopupShow");

        findViewById(R.id.btn_rate_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("RatingPopupGoRating");
                // Cleared before the store is tried, so the automatic pop-up stays off even when
                // no store page opens.
                SharedFileControl.setShowRatingDialog(false);
                // Without an app that handles market: links, startActivity throws
                // ActivityNotFoundException; it is only logged and the dialog still closes.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, "no store app to rate in");
                }
                finish();
            }
        });
        findViewById(R.id.btn_rate_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("RatingPopupLater");
                finish();
            }
        });
    }

    private void sendEvent(String name) {
        Bundle bundle = new Bundle();
        // Every event pairs its step name with the same mFrom.
        bundle.putString("name", name);
        bundle.putString("from", mFrom);
        EventHelper.getInstanse().sendEvent("EV_Rating_Popup", bundle);
    }
}
