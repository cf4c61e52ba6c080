package com.pelsavio.Login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.Log;
import com.pelsavio.wifiprotection.us.R;

/**
 * Licence agreement page. LandingPage opens it on every launch that does not say otherwise; it
 * shows itself only until the agreement has been accepted. Acceptance is kept in
 * PreferenceHelper's EULA flag, and the launch goes on through LandingPage with the launch's
 * extras and NEED_SHOW_EULA false, so LandingPage picks the next page as it always does.
 */
public class EulaAgreementActivity extends AppCompatActivity {
    private static final String TAG = "EulaAgreementActivity";
    /**
     * SsoLoginPage closes itself on this action (sent with the package name as category).
     */
    private static final String EULA_FINISH_ACTION = "com.pelsavio.wifiprotection.EULA_FINISH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PreferenceHelper.getInstance(this).getEulaAccepted()) {
            Log.d(TAG, "EULA accepted before, go on");
            goOn();
            return;
        }
        setContentView(R.layout.activity_eula_agreement);
        findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "EULA accepted");
                PreferenceHelper.getInstance(EulaAgreementActivity.this).setEulaAccepted(true);
                Intent finishIntent = new Intent(EULA_FINISH_ACTION);
                finishIntent.addCategory(getPackageName());
                finishIntent.setPackage(getPackageName());
                sendBroadcast(finishIntent);
                goOn();
            }
        });
    }

    private void goOn() {
        Intent intent = new Intent(this, LandingPage.class).putExtras(getIntent());
        intent.putExtra(LoginConsts.NEED_SHOW_EULA, false);
        startActivity(intent);
        finish();
    }
}
