/*
 * Shows a blocking page whose title, body, link and action button are picked by the
 * VersionControlType passed in the launching intent. initCommonErrorDesc reads the type once into
 * VC, compares its type string against five known values in separate if blocks, and fills the
 * views to match. The button's click listener reads VC again, so one type string decides both what
 * is shown and what the button does. The up arrow is hidden and back presses are ignored.
 */
package com.pelsavio.mainui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.service.VersionControl;
import com.pelsavio.util.LangMapping;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

public class VersionControlBlockActivity extends CustomActionBar {
    TextView mErrorTitle, mErrorLink;
    TextView mErrorBody;
    Button mButton;
    /**
     * Set in initCommonErrorDesc before the click listeners are attached, and read again inside
     * them when the user taps.
     */
    VersionControl.VersionControlType VC;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.block_page);
        // textviewTitle is not declared here, so it comes from CustomActionBar; it must exist once
        // the layout is set.
        textviewTitle.setText(getString(com.pelsavio.vpn.dryamatotest.R.string.app_name));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        initCommonErrorDesc();
    }


    private void initCommonErrorDesc() {

        // Precondition: the intent must carry a "VersionControlType" extra, because VC.type is
        // dereferenced right after with no null check.
        VC = (VersionControl.VersionControlType) this.getIntent().getSerializableExtra("VersionControlType");
        mButton = findViewById(R.id.actionBtn);
        mErrorBody = (TextView) findViewById(R.id.block_body);
        mErrorLink = (TextView) findViewById(R.id.block_link);
        // Without a movement method, clickable spans inside the link text do not react to taps.
        mErrorLink.setMovementMethod(LinkMovementMethod.getInstance());
        mErrorTitle = findViewById(R.id.block_title);

        // The mapped language code is captured by the app_eos link listener and placed into the
        // learn-more URL template.
        String mapLocal = LangMapping.getMapLang(
                getApplicationContext().getResources().getConfiguration().locale.toString()
        );

        // Shows the button and hides the link; a tap opens VC.url, or the Play Store page when
        // that URL is empty.
        if (VC.type.equals("force_upgrade")) {
            mErrorTitle.setText(R.string.force_upgrade_title);
            mErrorBody.setText(R.string.force_upgrade_body);
            mButton.setVisibility(View.VISIBLE);
            mButton.setText(R.string.force_upgrade_btn_name);
            mErrorLink.setVisibility(View.GONE);
        }

        if (VC.type.equals("app_eos_with_alternative_app")) {
            mErrorTitle.setText(R.string.app_eos_with_alternative_app_title);
            mErrorBody.setText(getString(R.string.app_eos_with_alternative_app_body, getString(R.string.product_name)));
            mButton.setVisibility(View.VISIBLE);
            mButton.setText(R.string.app_eos_with_alternative_app_btn_name);
            mErrorLink.setVisibility(View.GONE);
        }

        // Here a tap on the button closes this page and reopens the main screen instead of opening
        // a URL.
        if (VC.type.equals("server_in_maintenance")) {
            mErrorTitle.setText(getString(R.string.server_in_maintenance_title, getString(R.string.product_name)));
            mErrorBody.setText(R.string.server_in_maintenance_body);
            mErrorLink.setVisibility(View.GONE);
            mButton.setVisibility(View.VISIBLE);
            mButton.setText(R.string.server_in_maintenance_btn_name);
        }


        // Button visibility and text are left as the layout defines them, and the click listener
        // handles no action for this type.
        if (VC.type.equals("cannot_support_new_os_upgraded")) {
            mErrorTitle.setText(getString(R.string.cannot_support_new_os_upgraded_title, getString(R.string.product_name)));
            mErrorBody.setText(getString(R.string.cannot_support_new_os_upgraded_body, getString(R.string.product_name)));
            mErrorLink.setVisibility(View.GONE);
        }


        // Only this type keeps the link visible and gives it a click handler; the button gets no
        // action for it.
        if (VC.type.equals("app_eos")) {
            mErrorTitle.setText(getString(R.string.app_eos_title, getString(R.string.product_name)));
            mErrorBody.setText(getString(R.string.app_eos_body, getString(R.string.product_name)));
            mErrorLink.setText(R.string.app_eos_link_name);

            mErrorLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // String.format fills the URL template's placeholder with mapLocal, so each
                    // language gets its own learn-more page.
                    startActivity(new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(String.format(getString(R.string.version_control_learn_more_url)
                                            ,
                                            mapLocal
                                    )
                            )));

                }
            });
        }

        mButton.setOnClickListener(
                v -> {
                    if (VC.type.equals("server_in_maintenance")) {

                        // Finishing first takes the block page off the back stack, so back from
                        // the main screen does not return here.
                        finish();

                        startActivity(new Intent(this, TMPWPMainActivity.class));
                    }

                    if (VC.type.equals("force_upgrade") || VC.type.equals("app_eos_with_alternative_app")) {

                        // A non-empty server URL wins; with a null or empty URL the store listing
                        // for this app's own package is used.
                        if (!TextUtils.isEmpty(VC.url)) {
                            startActivity(new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse((VC.url))));

                        } else {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                                    + getApplicationContext().getPackageName()));
                            // BROWSABLE limits the choice to apps that can open a link from a
                            // browser context.
                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                            startActivity(i);
                        }
                    }
                });
    }

    // Back navigation is disabled on the block page.
    @Override
    public void onBackPressed() {
    }


}
