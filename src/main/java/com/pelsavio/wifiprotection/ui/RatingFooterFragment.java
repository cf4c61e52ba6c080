/*
 * Shows a rating prompt footer on TMPWPMainActivity with rate, comment and close actions.
 * onCreateView inflates a Japanese or default layout only when the static StartRatingFooter flag
 * is clear and SharedFileControl says to show the bar. onActivityCreated records a show event and
 * calls initViews, which sets the flag, fills the texts and wires each action to an analytics
 * event followed by MyOnClickListener with 3, 4 or 5. onDestroy clears both this flag and
 * TMPWPApplication.isRatingBarShowAlready.
 */
package com.pelsavio.wifiprotection.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.util.EventHelper;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import com.pelsavio.wifiprotection.us.R;

public class RatingFooterFragment extends Fragment{
	
	private static final String LOG_TAG = LogInformation.makeLogTag(RatingFooterFragment.class);
	
	/**
	 * Public and static, so it is shared by every instance; it is set in initViews and cleared in
	 * onDestroy.
	 */
	public static boolean StartRatingFooter = false;
	
	private TMPWPMainActivity mParentActivity = null;
	private Context mContext = null;
    private TextView ratingTitle = null;
    private TextView goRating = null;
    private TextView goComment = null;
    private ImageView goClose = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!StartRatingFooter){
			setRetainInstance(true);
		}
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreateView()");
		 
		 // Shown once a version: the first showing clears SharedFileControl's flag (initViews).
		 if (!StartRatingFooter && SharedFileControl.getShowRatingBar()) {
			 
			 String str_lang = getResources().getConfiguration().locale.toString();
			 
			 // The layout choice depends on the mapped language string, not the raw locale; only
			 // an exact "JA-JP" picks the Japanese layout.
			 if(LangMapping.getMapLang(str_lang).equals("JA-JP")){
				return inflater.inflate(R.layout.rating_footer_jp, container, false);  
			 }else{
				return inflater.inflate(R.layout.rating_footer, container, false);  
			 }
			 
		 }else{
			return null;
		 }
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(LOG_TAG, "onActivityCreated()");
        mParentActivity = (TMPWPMainActivity) getActivity();
        mContext = mParentActivity.getApplicationContext();
        
        // The show event is sent whenever onActivityCreated runs with a view from onCreateView.
        if (getView() != null) {
            Bundle bb = new Bundle();
            bb.putString("name", "RatingBarShow");
            EventHelper.getInstanse().sendEvent("EV_Rating_Bar", bb);
        }

		initViews();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy()");
		TMPWPApplication.isRatingBarShowAlready = false;
		StartRatingFooter = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Log.d(LOG_TAG, "onResume()");
		
	}
	
	private void initViews() {
		
		
		// Set before the lookups; if they fail, the onDestroy call below clears it again.
		StartRatingFooter =  true;
		
		
		// Looked up in the whole activity, so these ids are found in this fragment's layout or
		// anywhere else in the activity.
		ratingTitle = (TextView) mParentActivity.findViewById(R.id.ratingbar_title);
        goRating = (TextView) mParentActivity.findViewById(R.id.ratingbar_go_rating);
        goComment = (TextView) mParentActivity.findViewById(R.id.ratingbar_go_comment);
        goClose = (ImageView) mParentActivity.findViewById(R.id.ratingbar_go_close_img);


    	
    	// goClose is not part of this check. Clearing the show flag here is what makes later
    	// onCreateView calls return null.
    	if(ratingTitle != null && goRating != null && goComment != null){
	    	ratingTitle.setText(R.string.rate_bar_title);
	    	goRating.setText(R.string.rate_bar_rating);
	    	goComment.setText(R.string.rate_bar_comment);
	    	SharedFileControl.setShowRatingBar(false);
	    	

            goRating.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Bundle bb = new Bundle();
                	bb.putString("name", "RatingBarGoRating");
                	EventHelper.getInstanse().sendEvent("EV_Rating_Bar", bb);
                	mParentActivity.new MyOnClickListener(3).onClick(v);
                }
            });
            
            goComment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle bb = new Bundle();
					bb.putString("name", "RatingBarGoComment");
					EventHelper.getInstanse().sendEvent("EV_Rating_Bar", bb);
					mParentActivity.new MyOnClickListener(4).onClick(v);
				}
			});
            
            goClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle bb = new Bundle();
					bb.putString("name", "RatingBarGoClose");
					EventHelper.getInstanse().sendEvent("EV_Rating_Bar", bb);
					mParentActivity.new MyOnClickListener(5).onClick(v);
				}
			});
        } else {
        	// Calling onDestroy directly resets StartRatingFooter and isRatingBarShowAlready
        	// without removing the fragment, e.g. when onCreateView returned null and the activity
        	// has no rating views.
        	onDestroy();
        }
	}
	
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	
	
}
