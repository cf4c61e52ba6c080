/*
 * Final tutorial page, reusing the app-info layout with a permissions screenshot and a blinking
 * tap target. Tapping the target shows a "touched" image, then reveals a hint overlay two seconds
 * later; its text depends on the host activity's tutorial type. The repeat button asks the
 * PermissionTutorialActivity host to advance. Sizes of the overlay and the target position are set
 * once, on the image's first pre-draw.
 */
package com.pelsavio.Permission;

import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

@Deprecated
public class AppPermissionOffFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.tutorial_app_info, container,
				false);
		final RelativeLayout ll_hint = (RelativeLayout) view
				.findViewById(R.id.setting_hint);

		Button nextBtn = (Button) view.findViewById(R.id.btn_repeat);
		TextView tvThank = (TextView) view.findViewById(R.id.tv_thank);
		TextView tvDes1 = (TextView) view.findViewById(R.id.tv_des_1);
		TextView tvDes2 = (TextView) view.findViewById(R.id.tv_des_2);
		// The hint text is built as HTML, so markup in the formatted string renders as styled
		// text.
		tvDes2.setText(Html.fromHtml(getString(R.string.hint_desc_2,
				getString(R.string.turn_on_now))));

		// Tutorial type 4 selects the permission-setting wording; every other type uses the
		// app-info wording.
		if (((PermissionTutorialActivity) getActivity()).getTutorialType() == 4) {
			tvThank.setText(getString(R.string.hint_thank,
					getString(R.string.key_app_permission_setting)));
			tvDes1.setText(getString(R.string.hint_desc_1,
					getString(R.string.key_turn_on_permission)));
		} else {
			tvThank.setText(getString(R.string.hint_thank,
					getString(R.string.key_app_info)));
			tvDes1.setText(getString(R.string.hint_desc_1,
					getString(R.string.key_allow_app_info)));
		}

		nextBtn.setClickable(true);
		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((PermissionTutorialActivity) getActivity()).nextPage();
			}
		});

		final ImageView ivSetting = (ImageView) view
				.findViewById(R.id.setting_image);
		ivSetting.setImageDrawable(getResources().getDrawable(
				R.drawable.app_permissions_normal));

		final ImageView ivTouched = (ImageView) view
				.findViewById(R.id.setting_touch);
		final BlinkingPointView mBpv = (BlinkingPointView) view
				.findViewById(R.id.blinking_anim);
		mBpv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Runs after BlinkingPointView's 500 ms fade, so the hint appears about 2.5
				// seconds after the tap.
				ivTouched.setImageDrawable(getResources().getDrawable(
						R.drawable.app_permission_touched));
				ivTouched.setVisibility(View.VISIBLE);
				v.postDelayed(new Runnable() {

					@Override
					public void run() {
						ll_hint.setVisibility(View.VISIBLE);
					}
				}, 2000);
			}
		});

		ivSetting.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// One-shot: removed immediately so the layout changes below do not trigger it
				// again.
				ivSetting.getViewTreeObserver().removeOnPreDrawListener(this);
				Pair<Integer, Integer> imageSize = Utils.getDrawableSize(ivSetting);
				int imageViewHeight = imageSize.first;
				// The pair's first element is used as the height and its second as the width.
				int imageViewWidth = imageSize.second;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ll_hint.getLayoutParams();

				// The overlay starts 10% down and fills the remaining height at 92% of the width:
				// for 1000 by 800, topMargin is 100, height 900 and width 736.
				int topMargin = (int) (imageViewHeight * 0.1f);
				layoutParams.height = imageViewHeight - topMargin;
				layoutParams.topMargin = topMargin;
				layoutParams.width = (int) (imageViewWidth * 0.92f);
				ll_hint.setLayoutParams(layoutParams);
				ll_hint.requestLayout();

				int imageHeight = ivSetting.getMeasuredHeight();
				int imageWidth = ivSetting.getMeasuredWidth();
				int left = ivSetting.getLeft();
				int top = ivSetting.getTop();
				RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) mBpv
						.getLayoutParams();
				int anmHeight = mBpv.getHeight();
				int anmWidth = mBpv.getWidth();
				float y = Float.parseFloat(getString(R.string.app_per_on_top));
				float x = Float.parseFloat(getString(R.string.app_per_on_left));
				// Same centering formula as in AppInfoFragment, with the drawable size from
				// imageSize and fractions from the app_per_on resources.
				layoutParams1.setMargins(
						(imageWidth - imageViewWidth) / 2
								+ left + (int) (imageViewWidth * x)
								- (int) (anmWidth * 0.5f),
						(int) (imageHeight * y)
								- (int) (anmHeight * 0.5f) + top, 0, 0);
				mBpv.setLayoutParams(layoutParams1);
				mBpv.requestLayout();
				return true;
			}
		});
		return view;
	}
}
