/*
 * Shows a full-screen, portrait-on-phones intro layout with one button. Tapping the button turns
 * the intro flag off in preferences, opens the main screen and closes this activity.
 */
package com.pelsavio.Login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

public class IntroActivity extends Activity {
    private static final String TAG = "IntroActivity";
    private static final String[] KEEP_LOCALES = {"en_au", "en_my", "en_nz", "en_sg"};

    private Button btnOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Utils.requestPortraitForPhoneOnly(this);
        setContentView(R.layout.activity_intro_5);
        btnOK = (Button) findViewById(R.id.intro_admit);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before navigating, so it is stored even though this activity
                // finishes right after.
                PreferenceHelper.getInstance(IntroActivity.this).setIntroEnable(false);
                gotoNextPage();
            }
        });
    }

    private void gotoNextPage() {
        Intent intent = new Intent(this, TMPWPMainActivity.class);
        this.startActivity(intent);
        // Finishing removes the intro from the back stack, so Back on the main screen does not
        // return here.
        finish();
    }
}
