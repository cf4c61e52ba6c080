package com.pelsavio.mainui;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the screens whose layout holds their own Toolbar (a PWPToolbar) instead of the window's
 * action bar, so these activities run with a theme that has no action bar (AppTheme.NoActionBar).
 * Once initToolbar has run, Activity.setTitle reaches the toolbar's title and the toolbar's
 * navigation button arrives in onOptionsItemSelected as android.R.id.home.
 */
public class ToolbarActivity extends AppCompatActivity {

    /**
     * Makes the toolbar with the given view id this screen's action bar. Call it after
     * setContentView, before setTitle.
     */
    protected void initToolbar(int toolbarId) {
        Toolbar toolbar = findViewById(toolbarId);
        // A layout shared with a screen that has the window's action bar (wifi_list) keeps its
        // toolbar hidden until here.
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The toolbar keeps the navigation icon it set itself; this only makes a tap on it
            // reach onOptionsItemSelected as Home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Screens that do not handle Home themselves close as with Back, so a screen that overrides
     * onBackPressed (e.g. to open the main screen) does the same for the toolbar button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
