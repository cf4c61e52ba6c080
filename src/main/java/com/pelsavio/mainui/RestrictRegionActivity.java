/*
 * Shows a fixed blocked-region screen and reports the block once per creation, forwarding the
 * launching intent's "ExtraInfo" bundle as event data after turning on edge-to-edge drawing.
 */
package com.pelsavio.mainui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.util.EdgeToEdgeHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.wifiprotection.us.R;

public class RestrictRegionActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restrict_region);
        final View contentView = findViewById(android.R.id.content);
        EdgeToEdgeHelper.enableEdgeToEdge(getWindow(), contentView);
        // getBundleExtra returns null when the intent has no "ExtraInfo" extra, and that null is
        // passed on to the event unchanged.
        Bundle bundle = getIntent().getBundleExtra("ExtraInfo");
        EventHelper.getInstanse().sendEvent("EV_Block_Country", bundle);
    }
}
