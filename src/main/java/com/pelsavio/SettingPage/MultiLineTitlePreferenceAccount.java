/*
 * Plain preference whose title may wrap over several lines and can carry a warning icon at its
 * right end, and whose summary can be turned to the expired-feature color. Two flags hold the
 * state; their setters store a flag and call notifyChanged so the row rebinds and onBindViewHolder
 * applies it.
 */
package com.pelsavio.SettingPage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.pelsavio.wifiprotection.us.R;

/*
    This is the preference for select title area.
    To make the title area multi-line support and function.
 */
public class MultiLineTitlePreferenceAccount extends Preference {

    private static final int PREFERENCE_SUMMARY_PADDING_RIGHT = 12;
    private boolean isNeedShowWarningView = false ;
    private boolean isNeedUnderlineAndRed = false ;

    public MultiLineTitlePreferenceAccount(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MultiLineTitlePreferenceAccount(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {

        super.onBindViewHolder(holder);

        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        tv.setSingleLine(false);
        tv.setEllipsize(null);

        if (isNeedShowWarningView) {
            Drawable exclamationMarkDrawable = getContext().getResources().getDrawable(R.drawable.img_status_warning);
            // setCompoundDrawables draws nothing unless bounds are set, so the bounds are taken
            // from the drawable's minimum size.
            exclamationMarkDrawable.setBounds(0, 0, exclamationMarkDrawable.getMinimumWidth(), exclamationMarkDrawable.getMinimumHeight());
            tv.setCompoundDrawables(null, null, exclamationMarkDrawable, null);
        } else {
            // Cleared explicitly because a recycled row may still carry the icon from an earlier
            // bind.
            tv.setCompoundDrawables(null, null, null, null);
        }

       TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);

       // Only the true case sets a color; with the flag false the summary keeps whatever color the
       // base bind gave it.
       if(summaryView != null && isNeedUnderlineAndRed) {
           summaryView.setTextColor(getContext().getResources().getColor(R.color.dashboard_txt_feature_desc_expired));
       }
    }

    public void showWarningView(boolean status) {
        isNeedShowWarningView = status;
        notifyChanged();
    }

    public void summaryUnderlineRed(boolean status) {
        isNeedUnderlineAndRed = status ;
        notifyChanged();
    }
}
