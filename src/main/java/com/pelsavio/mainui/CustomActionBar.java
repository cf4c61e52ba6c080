package com.pelsavio.mainui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.wifiprotection.us.R;

/**
 * Base of the screens whose title sits in a custom view of the window's action bar, so these
 * activities run with a theme that has an action bar (AppTheme). textviewTitle exists once
 * onCreate has run, before the subclass calls setContentView.
 */
public class CustomActionBar extends AppCompatActivity {

    protected TextView textviewTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.custom_action_bar);
        // Subclasses close on Home; a screen without a way back turns this off again.
        actionBar.setDisplayHomeAsUpEnabled(true);
        textviewTitle = (TextView) actionBar.getCustomView().findViewById(R.id.textview_title);
    }
}
