/*
 * Untitled activity that shows a message and an icon taken from its launching intent, and closes
 * through its OK handler. Nothing is filled in unless the intent carries a "content" extra; the
 * "type" extra then picks which of three icons is shown. The lifecycle overrides only pass through
 * to the superclass.
 */
package com.pelsavio.vpn.demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.vpn.dryamatotest.R;

public class AlertActivity extends Activity {

	private TextView txtViewContent;
	private ImageView imgView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vpn_alert_layout);
		txtViewContent = (TextView) findViewById(R.id.txtContent);
		imgView = (ImageView) findViewById(R.id.imgIcon);
		if (getIntent() != null) {
			String strContent = getIntent().getStringExtra("content");
			if (strContent != null) {
				// 0 = wifi, 1 = app, 2 = data
				int iType = getIntent().getIntExtra("type", 0);
				txtViewContent.setText(strContent);
				// A missing "type" extra falls back to 0 and shows the wifi icon; any other value
				// leaves the layout's own image in place.
				switch (iType) {
				case 0:
					imgView.setImageResource(R.drawable.img_wifi);
					break;
				case 1:
					imgView.setImageResource(R.drawable.img_app);
					break;
				case 2:
					imgView.setImageResource(R.drawable.img_data);
					break;
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The public void method(View) signature is the form Android requires for handlers named in a
	 * layout's onClick attribute; finish() dismisses the alert.
	 */
	public void onOkClick(View v) {
		finish();
	}

}
