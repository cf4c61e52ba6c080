/*
 * Shows an alert screen whose title comes from the TYPE extra of the launching intent, with
 * buttons that log or broadcast a watchdog action. onAskLater and onNeverAsk each broadcast their
 * own action and then finish the activity. Only the ask-later broadcast carries this app's package
 * name; onReconnect just logs.
 */
package com.pelsavio.vpn.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.vpn.dryamatotest.R;

public class AlertActivity extends Activity {

    private static final String TAG="AlertActivity";
    private TextView txtviewTitle;
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_layout);

        txtviewTitle=(TextView)findViewById(R.id.txtviewTitle);

        // With no extras the title keeps its layout text; with extras but no TYPE key, getString
        // returns null and the title is cleared.
        if(getIntent()!=null){
            if(getIntent().getExtras()!=null) {
              String type = "";
              type = getIntent().getExtras().getString("TYPE");
              txtviewTitle.setText(type);
            }
        }
    }

    protected void onPasue(){
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    public void onReconnect(View view){
        Log.e(TAG,"onReconnect");
    }

    public void onAskLater(View view){
        Log.e(TAG,"onAskLater");
        Intent askLaterIntent=new Intent();
        askLaterIntent.setAction("com.pelsavio.vpn.watchdog.ASK_LATER");
        // KEY_PRODUCT_PKG lets the receiver tell which product asked to be reminded later.
        askLaterIntent.putExtra("KEY_PRODUCT_PKG",getApplicationContext().getPackageName());
        sendBroadcast(askLaterIntent);
        // Finishing right after the broadcast closes the alert whatever the receiver does.
        finish();
    }


    public void onNeverAsk(View view){
        Log.e(TAG,"onNeverAsk");
        Intent neverAskIntent=new Intent();
        neverAskIntent.setAction("com.pelsavio.vpn.watchdog.NEVER_ASK");
        sendBroadcast(neverAskIntent);
        finish();
    }


}
