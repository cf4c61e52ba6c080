package com.pelsavio.SettingPage;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.cobranding.CoBrandingManager;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.wifiprotection.us.R;

import java.time.Year;

public class AboutPageActivity extends ToolbarActivity {
    private boolean isBeta = false;
    private TextView tv_open_ssl;
    private TextView tv_product_version;
    private TextView tv_copyright;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventHelper.getInstanse().sendScreenName(this, "About");
        Bundle params = new Bundle();
        EventHelper.getInstanse().sendEvent("EV_Screen_About", params);
        setContentView(R.layout.about_page);
        initToolbar(R.id.toolbar);
        ImageView drawableImage = findViewById(R.id.ico_tm_logo);
        CoBrandingManager manager = CoBrandingManager.getInstance(this.getApplicationContext());
        // The logo is fetched from the co-branding manager by file name, so its image can vary
        // with branding rather than coming from the app's own drawables.
        Drawable drawable=manager.getDrawable("ico_tm_logo_1.png");
        drawableImage.setBackgroundDrawable(drawable);
        tv_product_version = findViewById(R.id.tv_product_version);
        // display the product full version
        tv_product_version.setText(getString(R.string.product_version)
                + VersionInfo.getFullVerString()
                + (TextUtils.isEmpty(getString(R.string.tc_environment)) ? "" : ".b"));

        tv_copyright = findViewById(R.id.tv_copyright);
        tv_copyright.setText(String.format(getString(R.string.copyright_text_dynamic), String.valueOf(Year.now().getValue())));
        // LangMapping.getMapLang() maps the locale to the language used in the content URLs
        String mapLang = LangMapping.getMapLang(getResources().getConfiguration().locale.toString());
        String pid = PreferenceHelper.getInstance(this).pid();
        // The format arguments go in order: product id first, then the mapped language.
        String urlGdpr = getString(R.string.url_gdpr_data_collection_about_page, pid, mapLang);
        String url;
        final TextView tv_data_collection = (TextView) findViewById(R.id.tv_data_collection);
        // Taps are handled by the click listener, which opens urlGdpr through Utils.openURL.
        tv_data_collection.setMovementMethod(LinkMovementMethod.getInstance());
        tv_data_collection.setOnClickListener(v -> {
            Utils.openURL(this, urlGdpr);
        });
        final TextView tv_open_eula = (TextView) findViewById(R.id.tv_open_eula);
        final TextView tv_open_privacy = (TextView) findViewById(R.id.tv_open_privacy);
        tv_open_eula.setMovementMethod(LinkMovementMethod.getInstance());
        tv_open_privacy.setMovementMethod(LinkMovementMethod.getInstance());

        // JP builds use a EULA URL filled with pid and language; other builds use a fixed PDF URL
        // that takes no arguments.
        if (GlobalConstraints.isJPBuild()) {
            url = getString(R.string.url_eula, pid, mapLang);
        }else{
            url = getString(R.string.eula_pdf_url);
        }
        String urlPrivacy = getString(R.string.url_eula_privacy, pid, mapLang);

        tv_open_eula.setOnClickListener(v -> {
            // url is assigned exactly once in each branch above, which keeps it effectively final
            // so this lambda can capture it.
            Utils.openURL(this, url);
        });
        tv_open_privacy.setOnClickListener(v -> {
            Utils.openURL(this, urlPrivacy);
        });

        tv_open_ssl = (TextView) findViewById(R.id.tv_open_ssl);
        tv_open_ssl.setMovementMethod(LinkMovementMethod.getInstance());
        tv_open_ssl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = AboutPageActivity.this;
                Intent intent = new Intent(AboutPageActivity.this, ThirdPartyLicenseActivity.class);
                // The app's package name is added as an intent category alongside the explicit
                // target class.
                intent.addCategory(context.getPackageName());
                context.startActivity(intent);
            }
        });

        ImageView about_page_pwp_logo_iv = (ImageView) findViewById(R.id.iv_tm_logo);
        // This second logo is a fixed app drawable, unlike the co-branded logo set at the top of
        // onCreate.
        about_page_pwp_logo_iv.setBackgroundResource(R.drawable.img_about_pwp_android);
    }
}
