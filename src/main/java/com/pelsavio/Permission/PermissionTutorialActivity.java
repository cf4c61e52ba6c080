/*
 * Walks the user through a short series of fragment pages that lead to enabling a permission or
 * system setting. The static show methods put a tutorial type and a permission bitmask into the
 * Intent; onCreate reads them, shows the first page of the chain TutorialInfo returns for that
 * type and picks a UIState for it. nextPage and back presses move along the chain. The enable
 * button raises a shared flag through SharedFileControl, and a permission result, or an activity
 * result with code 100, clears it and closes the screen.
 */
package com.pelsavio.Permission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.pelsavio.mainui.CustomActionBar;
import com.pelsavio.util.Log;
import com.pelsavio.util.Permission;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.us.R;

@Deprecated
public class PermissionTutorialActivity extends CustomActionBar {
    private final static int REQUEST_CODE_PERM = 1;

    /**
     * Extra key for the permission bitmask; a missing extra reads as 0.
     */
    public final static String REQUIRED_PERM = "REQUIRED_PERMISSION";

    /**
     * UI state for the permission tutorial.
     */
    class PermissionUIState extends UIState {
        public void setUI() {
            AvtionBarTitle.setText(getString(R.string.enable_permission_title));
        }

        @Override
        void goToEnable() {
            // The base call records mGotoEnable before the app settings page opens.
            super.goToEnable();

            // Goto the application settings page.
            Permission.gotoAppSettings(PermissionTutorialActivity.this);
        }
    }

    /**
     * Per-type hooks; the activity forwards lifecycle, click and permission callbacks to mUiState
     * and skips them when it is null.
     */
    abstract class UIState {

        protected boolean mGotoEnable = false;

        /* Setup UI content. */
        abstract void setUI();

        void goToEnable() {
            // User click the "Turn on now" button.
            mGotoEnable = true;
        }

        void onResume() {
        }

        void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        }
    }

    private TextView AvtionBarTitle;
    private UIState mUiState = null;
    private Button mBtnEnable = null;

    private int mUiType = 0;

    /**
     * Current page; stays null when TutorialInfo has no chain for the type, and then no fragment
     * is shown and paging does nothing.
     */
    private TutorialSpec mTutorialSpec = null;

    /**
     * allPermissionGranted tests bit 2 for storage and bit 4 for location.
     */
    private int mPermissionRequird = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("iiiiiii");
        setContentView(R.layout.permission_tutorial);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AvtionBarTitle = textviewTitle;
        mBtnEnable = (Button) findViewById(R.id.go_to_enable);

        mBtnEnable.setText(R.string.turn_on_now);

        Intent intent = getIntent();

        if (intent != null) {
            mUiType = intent.getIntExtra(TutorialInfo.TUTORIAL_TYPE, TutorialInfo.ENABLE_PERMISSION);
            mPermissionRequird = intent.getIntExtra(REQUIRED_PERM, 0);
        }

        TutorialSpec[] tutorialSpec = TutorialInfo.getInstance().getTutorialInfoByType(mUiType);

        // Only the first spec is kept; later pages are reached through its links.
        if (tutorialSpec != null && tutorialSpec[0] != null) {
            mTutorialSpec = tutorialSpec[0];
        }

        if (mTutorialSpec != null && mTutorialSpec.fragment != null) {
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frag_container, mTutorialSpec.fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
        }

        // Only ENABLE_PERMISSION gets a state; for other types the title is left unset and the
        // button only raises the shared flag.
        mUiState = getUiState(mUiType);
        // Setup UI content.
        if (null != mUiState) {
            mUiState.setUI();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != mUiState) {
            mUiState.onResume();
        }
    }

    /**
     * Returns true for every item; only the home arrow finishes.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Steps back a page when one is shown; otherwise, for example on the first page whose prev
        // is null, the activity closes as usual.
        if (!previousPage()) {
            super.onBackPressed();
        }
    }

    /**
     * Button click for turn on now.
     *
     * @param view view
     */
    public void onClick(View view) {
        if (view.getId() == R.id.go_to_enable) {
            // Raised before the state leaves for settings; onRequestPermissionsResult and
            // onActivityResult clear it.
            SharedFileControl.setTMMSEnterSysSetting(true);
            if (null != mUiState) {
                mUiState.goToEnable();
            }
        }
    }

    /**
     * With the two-page chain from TutorialInfo, page 1's next is page 0, so repeated calls
     * alternate between the pages.
     */
    public void nextPage() {
        if (mTutorialSpec != null && mTutorialSpec.next != null) {
            mTutorialSpec = mTutorialSpec.next;

            if (mTutorialSpec.fragment != null) {
                getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frag_container, mTutorialSpec.fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
            }
        }
    }

    /**
     * True only when it moved back and swapped in a fragment; a prev page without a fragment still
     * becomes current but yields false.
     */
    private boolean previousPage() {
        if (mTutorialSpec != null && mTutorialSpec.prev != null) {
            mTutorialSpec = mTutorialSpec.prev;

            if (mTutorialSpec.fragment != null) {
                getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frag_container, mTutorialSpec.fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
                return true;
            }
        }

        return false;
    }

    public int getTutorialType() {
        return mUiType;
    }

    /**
     * Only bits 2 and 4 are tested. Example: mask 6 with storage granted and location denied
     * returns false; mask 0 returns true.
     */
    private boolean allPermissionGranted() {
        if ((mPermissionRequird & 2) != 0) {
            if (!Permission.check(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                return false;
            }
        }

        if ((mPermissionRequird & 4) != 0) {
            if (!Permission.check(this, "android.permission.ACCESS_FINE_LOCATION")) {
                return false;
            }
        }

        return true;
    }

    //****************
    // permission related functions.
    //****************

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The screen closes whatever the user granted.
        if (null != mUiState) {
            mUiState.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        SharedFileControl.setTMMSEnterSysSetting(false);
        finish();
    }

    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are left to super.
        if (100 == requestCode) {
            SharedFileControl.setTMMSEnterSysSetting(false);
            finish();
        }
    }

    /**
     * Show the tutorial for a permission request.
     *
     * @param ctx     Context object.
     * @param permReq Permission request.
     */
    public static void showForPermission(Context ctx, int permReq) {
        start(ctx, TutorialInfo.ENABLE_PERMISSION, permReq);
    }

    public static void showForAccessibility(Context ctx) {
        start(ctx, TutorialInfo.ENABLE_ACCESSIBILITY, 16);
    }

    public static void showForUsageAccess(Context ctx) {
        start(ctx, TutorialInfo.ENABLE_USAGE_ACCESS, 32);
    }

    public static void showForAlertWindow(Context ctx) {
        start(ctx, TutorialInfo.ENABLE_ALERT_WINDOW, 64);
    }

    public static void showForAlertWindowAndOthers(Context ctx) {
        // 79 is 64 + 8 + 4 + 2 + 1, so both bits allPermissionGranted tests are set.
        start(ctx, TutorialInfo.ENABLE_ALERT_WINDOW_AND_OTHERS, 79);
    }

    private static void start(Context ctx, int uiType, int perm) {
        Log.e("iiiiiii1111");
        Intent intent = new Intent(ctx, PermissionTutorialActivity.class);
        intent.putExtra(TutorialInfo.TUTORIAL_TYPE, uiType);
        intent.putExtra(REQUIRED_PERM, perm);
        ctx.startActivity(intent);
    }

    private final UIState getUiState(int uiType){
        switch (uiType) {
        case TutorialInfo.ENABLE_PERMISSION:
            return new PermissionUIState();
        default:
            return null;
        }
    }
}
