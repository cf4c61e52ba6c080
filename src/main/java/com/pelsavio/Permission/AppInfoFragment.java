/*
 * Tutorial page that shows an app-info screenshot and places a BlinkingPointView over a spot on
 * it; tapping the point moves the PermissionTutorialActivity host to its next page. The spot's
 * position comes from two string resources parsed as fractions of the image, and is applied once
 * the image has been measured.
 */
package com.pelsavio.Permission;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

@Deprecated
public class AppInfoFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tutorial_app_info, container,
				false);
		final BlinkingPointView mBpv = (BlinkingPointView) view
				.findViewById(R.id.blinking_anim);
		mBpv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((PermissionTutorialActivity) getActivity()).nextPage();
			}
		});
		final ImageView ivSetting = (ImageView) view
				.findViewById(R.id.setting_image);

		ivSetting.setImageDrawable(getResources().getDrawable(
				R.drawable.app_info));

		// Position the blinking point once the image has been measured
		ivSetting.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						// Removed first so that the margins are computed only once; returning true
						// lets this frame draw.
						ivSetting.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						int imageViewHeight = ivSetting.getMeasuredHeight();
						int imageViewWidth = ivSetting.getMeasuredWidth();
						// The second element of the pair from Utils.getDrawableSize is used as the
						// drawable's width, so the image can be centered inside a wider view.
						int drawableWidth = (Integer) Utils.getDrawableSize(ivSetting).second;
						int top = ivSetting.getTop();
						int left = ivSetting.getLeft();
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBpv
								.getLayoutParams();
						int anmHeight = mBpv.getHeight();
						int anmWidth = mBpv.getWidth();
						float y = Float.parseFloat(getString(R.string.app_info_top));
						float x = Float.parseFloat(getString(R.string.app_info_left));

						// The left margin centers the point on x across the drawable: with view
						// width 1000, drawable width 800, left 20, x 0.5 and a 60 px point, the
						// result is 100 + 20 + 400 - 30 = 490. The top margin is y across the view
						// height, minus half the point's height, plus the view's top.
						layoutParams.setMargins(
								(imageViewWidth - drawableWidth) / 2
										+ left + (int) (drawableWidth * x)
										- (int) (anmWidth * 0.5f),
								(int) (imageViewHeight * y)
										- (int) (anmHeight * 0.5f) + top, 0, 0);
						mBpv.setLayoutParams(layoutParams);
						mBpv.requestLayout();
						return true;
					}
				});
		return view;
	}
}
