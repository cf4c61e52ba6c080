/*
 * A preference row whose title wraps over as many lines as it needs instead of being cut to one
 * line with an ellipsis, and which can show or hide a highlight image. setHighlight stores the
 * flag and calls notifyChanged so that the row is bound again. onBindViewHolder applies the flag
 * on each bind.
 */
package com.pelsavio.SettingPage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.pelsavio.wifiprotection.us.R;

public class MultiLineTitlePreference extends Preference {
    private static final int PREFERENCE_SUMMARY_PADDING_RIGHT = 12;
    private boolean highlight;

    public MultiLineTitlePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MultiLineTitlePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        titleView.setSingleLine(false);
        titleView.setEllipsize(null);

        // The highlight image is optional in the row layout; when it is absent, the flag simply
        // has no visible effect.
        ImageView img_highlight = (ImageView) holder.findViewById(R.id.img_highlight);
        if (img_highlight != null)
            img_highlight.setVisibility(highlight ? View.VISIBLE : View.GONE);
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
        notifyChanged();
    }
}
