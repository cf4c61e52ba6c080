/*
 * Framework checkbox preference whose row is restyled on every bind: the title wraps and is dark,
 * the summary gets fixed right padding, an empty summary centers the title, and IconText decides
 * how the checkbox is shown. setIconText stores the text and asks for a rebind so onBindView
 * applies it.
 */
package com.pelsavio.SettingPage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.wifiprotection.us.R;

/*
    This is the preference for dynamic check settings.
 */
@Deprecated
public class DynamicCheckboxPreference extends CheckBoxPreference {

    private String IconText;
    private Bitmap NumberIcon;

    /**
     * Right padding for the summary, in pixels, since setPadding takes raw pixels.
     */
    private static final int PREFERENCE_SUMMARY_PADDING_RIGHT = 12;

    public DynamicCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DynamicCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {

        super.onBindView(view);

        RelativeLayout preference_layout = (RelativeLayout)view.findViewById(R.id.dynamic_perference);

        // reset preference layout margin on older platforms
        if (Build.VERSION.SDK_INT < 21) {
            // Below API 21 the margins are reset with raw pixel values 15, 6, 6 and 0, and
            // LinearLayout params are used, so the parent of dynamic_perference is taken to be a
            // LinearLayout there.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) (15), (int) (6), (int) (6), 0);
            preference_layout.setLayoutParams(params);
        }

        TextView tv = (TextView) view.findViewById(android.R.id.title);
        // The title may wrap to several lines instead of being cut with an ellipsis.
        tv.setSingleLine(false);
        tv.setEllipsize(null);
        tv.setTextColor(Color.parseColor("#222222"));

        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        if(summaryView != null) {
            summaryView.setPadding(summaryView.getPaddingLeft(),summaryView.getPaddingTop(),
                PREFERENCE_SUMMARY_PADDING_RIGHT,summaryView.getPaddingBottom());

            // With no summary text the title is centered vertically in the row; this casts the
            // title's params to RelativeLayout params.
            if (summaryView.getText().equals("")) {
                RelativeLayout.LayoutParams paramsTitle = (RelativeLayout.LayoutParams)tv.getLayoutParams();
                paramsTitle.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                tv.setLayoutParams(paramsTitle);
            }
        }

        // A non-null IconText shows the checkbox with the icon (its own box while there is none),
        // the text and a gray background. Null hides the checkbox with GONE, so it takes no space.
        if(IconText != null) {
            CheckBox cb=(CheckBox) view.findViewById(android.R.id.checkbox);
            if (NumberIcon != null) {
                cb.setButtonDrawable(new BitmapDrawable(getContext().getResources(), NumberIcon));
            }
            cb.setText(IconText);
            cb.setBackgroundColor(getContext().getResources().getColor(R.color.light_gray));
            cb.setVisibility(View.VISIBLE);
        }
        else {
            view.findViewById(android.R.id.checkbox).setVisibility(View.GONE);
        }
    }

    /**
     * notifyChanged makes the list rebind the row, so the new text or the hidden checkbox shows at
     * once.
     */
    public void setIconText(String text)
    {
        IconText = text;
        notifyChanged();
    }

}
