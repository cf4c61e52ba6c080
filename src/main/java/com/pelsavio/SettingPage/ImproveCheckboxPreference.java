/*
 * Checkbox preference for the AndroidX preference library whose summary can hold clickable links
 * and whose checkbox toggles the value itself on click. setText keeps a summary resource id in
 * m_resId so each bind reapplies it to the summary view, and the bind also styles the title and
 * swaps the checkbox drawable.
 */
package com.pelsavio.SettingPage;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.pelsavio.wifiprotection.us.R;

public class ImproveCheckboxPreference extends CheckBoxPreference {

    /**
     * -1 means the summary came from plain text; only positive ids are reapplied at bind time.
     */
    private int m_resId = -1;


    public ImproveCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImproveCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public void setText(int resId)
    {
        m_resId = resId;
        super.setSummary(resId);
    }

    public void setText(CharSequence sequence)
    {
        m_resId = -1;
        super.setSummary(sequence);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {

        super.onBindViewHolder(holder);
        TextView tv = (TextView) holder.findViewById(android.R.id.title);

        tv.setSingleLine(false);
        tv.setEllipsize(null);
        tv.setTextColor(Color.parseColor("#222222"));
        tv.setTextSize(16);

        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);

        if (m_resId > 0) {
            // TextView.setText with a resource id loads it as styled text, so link spans in the
            // resource stay and LinkMovementMethod makes them clickable.
            summaryView.setText(m_resId);
        }
        summaryView.setMovementMethod(LinkMovementMethod.getInstance());
        summaryView.setClickable(true);
        // The empty listener makes the summary clickable, so a tap on it is handled by the summary
        // view rather than the row.
        summaryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Any exception while setting up the checkbox, such as a missing view, is printed and the
        // rest of the bind is unaffected.
        try
        {
            CheckBox cb=(CheckBox) holder.findViewById(android.R.id.checkbox);
            cb.setButtonDrawable(R.drawable.cb_common_5);
            cb.setClickable(true);

            // Toggles on every click, and the new state is applied before the change listener, if
            // set, runs. The listener's return value is not used, so it cannot veto the
            // change.
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Preference.OnPreferenceChangeListener onPreferenceChangeListener = getOnPreferenceChangeListener();
                    boolean targetCheckedStatus = !isChecked();
                    setChecked(targetCheckedStatus);
                    if (onPreferenceChangeListener != null) {
                        onPreferenceChangeListener.onPreferenceChange(ImproveCheckboxPreference.this, targetCheckedStatus);
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
