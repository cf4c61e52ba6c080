/*
 * Toolbar that inflates its own layout into itself and copies every title set through setTitle
 * into the inflated text_title view. It also sets a close icon as the navigation icon.
 */
package com.pelsavio.uicomponent;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelsavio.wifiprotection.us.R;

public class PWPToolbar extends Toolbar {

    private TextView mTitleText;

    public PWPToolbar(Context context) {
        this(context, null);
    }

    public PWPToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PWPToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        LayoutInflater.from(context)
                .inflate(R.layout.widget_toolbar, this);

        mTitleText = findViewById(R.id.text_title);
        // Copies a title the Toolbar already holds, such as one from layout attributes, because
        // that title was set before mTitleText existed.
        if(!TextUtils.isEmpty(getTitle())) {
            mTitleText.setText(getTitle());
        }
        setNavigationIcon(R.drawable.btn_navi_close);
    }

    @Override
    public void setTitle(CharSequence title){
        super.setTitle(title);
        // mTitleText is null until init runs, so calls made during the superclass constructor
        // reach only the Toolbar itself.
        if(mTitleText != null) {
            mTitleText.setText(title);
        }
    }

    @Override
    public void setTitle(int resId) {
        super.setTitle(resId);
        if(mTitleText != null) {
            mTitleText.setText(resId);
        }
    }

}
