package com.pelsavio.wifiprotection.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.pelsavio.util.Log;
import com.pelsavio.util.Permission;
import com.pelsavio.wifiprotection.us.R;

import java.util.ArrayList;

/**
 * Asks for what the Wi-Fi check needs to see the connected network, the same pair that
 * Permission.checkLocationServiceAndLocationPermission tests: location services on, and location
 * allowed all the time. IssueFragment and UnTrustWiFiList start it for a result without extras and
 * check again in their onResume. It closes with RESULT_OK as soon as both are granted.
 */
public class TMPWPPermissionActivity extends AppCompatActivity {
    private static final String TAG = "TMPWPPermissionActivity";

    private static final int REQUEST_FOREGROUND_LOCATION = 1;
    private static final int REQUEST_BACKGROUND_LOCATION = 2;
    private static final int REQUEST_LOCATION_SETTINGS = 3;

    private TextView mLocationServiceState;
    private Button mLocationServiceButton;
    private TextView mLocationPermissionState;
    private Button mLocationPermissionButton;
    /**
     * Set when the system refused a request without showing its dialog ("don't ask again"); the
     * button then opens this app's settings page, the only place left to grant it.
     */
    private boolean mAskInAppSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tmpwp_permission);

        mLocationServiceState = findViewById(R.id.permission_location_service_state);
        mLocationServiceButton = findViewById(R.id.btn_location_service);
        mLocationPermissionState = findViewById(R.id.permission_location_state);
        mLocationPermissionButton = findViewById(R.id.btn_location_permission);

        mLocationServiceButton.setOnClickListener((View v) ->
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTINGS));
        mLocationPermissionButton.setOnClickListener((View v) -> requestLocationPermission());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again after the system dialogs and the settings pages, which pause this screen.
        if (Permission.checkLocationServiceAndLocationPermission(this)) {
            Log.d(TAG, "location service and permission granted");
            setResult(RESULT_OK);
            finish();
            return;
        }
        updateViews();
    }

    private void updateViews() {
        boolean serviceOn = Permission.checkLocationServicePermission(this);
        mLocationServiceState.setText(serviceOn ? R.string.permission_state_on : R.string.permission_state_off);
        mLocationServiceButton.setVisibility(serviceOn ? View.GONE : View.VISIBLE);

        boolean allowed = Permission.checkLocationAllowAllTheTimePermission(this);
        mLocationPermissionState.setText(allowed ? R.string.permission_state_allowed : R.string.permission_state_not_allowed);
        mLocationPermissionButton.setVisibility(allowed ? View.GONE : View.VISIBLE);
    }

    /**
     * Foreground location first (fine location as well above API 30, as
     * checkLocationAllowAllTheTimePermission requires), background location afterwards: from API
     * 30 on the system ignores a request that asks for both at once.
     */
    private void requestLocationPermission() {
        if (mAskInAppSettings) {
            Permission.gotoAppSettings(this);
            return;
        }

        ArrayList<String> foreground = new ArrayList<>();
        if (!Permission.check(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                || (Build.VERSION.SDK_INT > 30 && !Permission.check(this, Manifest.permission.ACCESS_FINE_LOCATION))) {
            foreground.add(Manifest.permission.ACCESS_FINE_LOCATION);
            foreground.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (!foreground.isEmpty()) {
            Permission.request(this, foreground.toArray(new String[0]), REQUEST_FOREGROUND_LOCATION);
        } else if (Build.VERSION.SDK_INT > 28 && !Permission.check(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            Permission.request(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    REQUEST_BACKGROUND_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                Log.d(TAG, permissions[i] + " refused for good, ask in app settings");
                mAskInAppSettings = true;
            }
        }
        // onResume follows and shows the new state.
    }
}
