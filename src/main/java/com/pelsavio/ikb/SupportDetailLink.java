/*
 * Shows a tappable link in a TextView: setSupportURL wraps a string resource's text in an HTML
 * anchor, and the LinkMovementMethod set in the constructor makes the link respond to taps.
 */
package com.pelsavio.ikb;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelsavio.wifiprotection.us.R;

public class SupportDetailLink extends TextView {
	private Context context = null;
	
	public SupportDetailLink(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setMovementMethod(LinkMovementMethod.getInstance());
		this.context = context;
	}
	
	
	public void setSupportURL(int stringId, String url)
	{
		  setText(Html.fromHtml("<a href='" + url + "'>"
			+ context.getString(stringId) + "</a>"));
	}

	public void setSupportURL(String url)
	{
		this.setSupportURL(R.string.privacyscan_more_info, url);
	}
	
    /**
     * GONE also frees the view's layout space.
     */
    public void setHide(boolean hide) {
    	this.setVisibility(hide? TextView.GONE : TextView.VISIBLE);
    }
}
