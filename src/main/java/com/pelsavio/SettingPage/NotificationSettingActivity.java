/*
 * Settings screen with two checkboxes that turn two kinds of notification on or off. It is a
 * framework PreferenceActivity that borrows an AppCompat action bar through a lazily created
 * AppCompatDelegate to show a centered custom title with a back arrow. onCreate loads the
 * preference XML, sets up the bar, seeds both checkboxes from values stored by SharedFileControl,
 * attaches listeners that write changes back and cancel posted notifications when a box is
 * cleared, and reports the screen to analytics.
 */
package com.pelsavio.SettingPage;

import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

@Deprecated
public class NotificationSettingActivity extends PreferenceActivity
{
    private static final String LOG_TAG = LogInformation.makeLogTag(NotificationSettingActivity.class);

    /**
     * Preference keys; they must match the keys in notification_settings_preferences.
     */
    private static final String gdpr_notify_expire_preference = "gdpr_notify_expire_preference";
    private static final String gdpr_notify_survey_preference = "gdpr_notify_survey_preference";

    private AppCompatDelegate mDelegate;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Utils.requestPortraitForPhoneOnly(this);

        getListView().setBackgroundColor(Color.TRANSPARENT);
        getListView().setCacheColorHint(Color.TRANSPARENT);
        getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_common_bg));
        // Preferences must be inflated before initValues and initListeners look them up by key.
        addPreferencesFromResource(R.xml.notification_settings_preferences);


        setActionBar();
        // The context is handed to SharedFileControl before initValues and the listeners read or
        // write its stored flags.
        SharedFileControl.setContext(this);
        initValues();

        initListeners();
        EventHelper.getInstanse().sendScreenName(this, "NotificationSetting");
        Bundle params = new Bundle();
        EventHelper.getInstanse().sendEvent("EV_Screen_NotificationSetting", params);    }
    
    private void setActionBar()
    {
        LayoutInflater inflater = getLayoutInflater();

        View customActionBarView = inflater.inflate(R.layout.abs_layout, null);

        // Wrap-content width with CENTER gravity places the title in the middle of the bar.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView textView = customActionBarView.findViewById(R.id.actionbar_text);
        textView.setText(getString(R.string.preference_notification_title));
        getSupportActionBar().setCustomView(customActionBarView, lp);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(com.pelsavio.vpn.dryamatotest.R.drawable.btn_action_back);
        // The custom view's parent is cast to Toolbar and its content insets and padding set to
        // zero, so the title is centered across the full bar width without the default start
        // inset.
        Toolbar parent =(Toolbar)customActionBarView.getParent();
        parent.setContentInsetsAbsolute(0,0);
        parent.setPadding(0, 0, 0, 0);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }
    /**
     * Created on first use with no callback; getSupportActionBar always goes through it, so every
     * caller shares one delegate.
     */
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any menu item, not only home, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
    
    private void initValues() {
        // findPreference returns null for an unknown key and the cast expects a
        // CheckBoxPreference, so the XML entries must exist with that type.
        CheckBoxPreference preference = (CheckBoxPreference) findPreference(gdpr_notify_expire_preference);
        preference.setChecked(SharedFileControl.isGDPRNotifyExpireNeedShow());

        CheckBoxPreference preference_survey = (CheckBoxPreference) findPreference(gdpr_notify_survey_preference);
        preference_survey.setChecked(SharedFileControl.iskGDPRNotifySurveyNeedShow());
    }
    
    private void initListeners()
    {
        findPreference(gdpr_notify_expire_preference).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                boolean gdpr_notify_expire_pre = (Boolean) newValue;
                if(gdpr_notify_expire_pre){
                    Log.d(LOG_TAG,"gdpr_notify_expire_preference :" + newValue);
                    SharedFileControl.setGDPRNotifyExpireNeedShow(true);
                }else{
                    Log.d(LOG_TAG,"gdpr_notify_expire_preference :" + newValue);
                    SharedFileControl.setGDPRNotifyExpireNeedShow(false);
                    NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    // Turning the option off also removes notifications already posted under ids
                    // 783 and 32223; cancelling an id that is not shown does nothing.
                    notificationManager.cancel(783);
                    notificationManager.cancel(32223);
                }
                // Returning true accepts the change, so the checkbox keeps its new state.
                return true;
            }
        });

        findPreference(gdpr_notify_survey_preference).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                boolean gdpr_notify_survey_pre = (Boolean) newValue;
                if(gdpr_notify_survey_pre){
                    Log.d(LOG_TAG,"gdpr_notify_survey_preference :" + newValue);
                    SharedFileControl.setkGDPRNotifySurveyNeedShow(true);
                }else{
                    Log.d(LOG_TAG,"gdpr_notify_survey_preference :" + newValue);
                    SharedFileControl.setkGDPRNotifySurveyNeedShow(false);
                    NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    // Clearing the survey option removes any posted notification with id 34952.
                    manager.cancel(34952);
                }
                // Accepted the same way as the first option.
                return true;
            }
        });
    }

}
