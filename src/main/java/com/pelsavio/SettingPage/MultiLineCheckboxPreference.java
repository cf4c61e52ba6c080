package com.pelsavio.SettingPage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import com.pelsavio.wifiprotection.us.R;

/**
 * Checkbox preference whose title wraps over several lines and can carry a warning icon, as
 * MultiLineTitlePreferenceAccount does for plain rows.
 */
public class MultiLineCheckboxPreference extends CheckBoxPreference {

    private boolean isNeedShowWarningView = false;

    public MultiLineCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MultiLineCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        tv.setSingleLine(false);
        tv.setEllipsize(null);

        // Rows are recycled, so the icon is cleared as well as set.
        Drawable warning = null;
        if (isNeedShowWarningView) {
            warning = ContextCompat.getDrawable(getContext(), R.drawable.img_status_warning);
            warning.setBounds(0, 0, warning.getMinimumWidth(), warning.getMinimumHeight());
        }
        tv.setCompoundDrawables(null, null, warning, null);
    }

    public void showWarningView(boolean status) {
        isNeedShowWarningView = status;
        notifyChanged();
    }
}
