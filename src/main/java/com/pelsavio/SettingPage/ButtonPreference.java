package com.pelsavio.SettingPage;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.pelsavio.wifiprotection.us.R;

/**
 * A row with a button label at its end (e.g. "Buy Now" on the account page's licence row). The
 * label shows only while it has text; a tap anywhere on the row is the preference's click.
 */
public class ButtonPreference extends Preference {
    private CharSequence mButtonText;

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_button);
    }

    public void setButtonText(int resId) {
        setButtonText(getContext().getText(resId));
    }

    public void setButtonText(CharSequence text) {
        mButtonText = text;
        notifyChanged();
    }

    public CharSequence getButtonText() {
        return mButtonText;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView button = (TextView) holder.findViewById(R.id.preference_button);
        button.setText(mButtonText);
        button.setVisibility(TextUtils.isEmpty(mButtonText) ? View.GONE : View.VISIBLE);
    }
}
