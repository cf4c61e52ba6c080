/*
 * Shows a three-page swipeable tutorial on granting a permission, with a button that opens this
 * app's page in system settings. initView pre-inflates the page views into viewList, and the
 * PagerAdapter fills each one on demand from four parallel resource arrays indexed by page
 * position. A page-change listener swaps the indicator image and the button label as the user
 * swipes. Coming back from settings with request code 100, or receiving any permission result,
 * clears the SharedFileControl enter-settings flag and closes the activity.
 */
package com.pelsavio.Permission;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.us.R;

public class NewPermissionTutorialActivity extends ToolbarActivity {
    private ViewPager pager;
    private ImageView mImagePageIndicator;
    private Button TurnOnNowButton;
    private SparseArray<View> viewList = new SparseArray<>();
    /**
     * All four step arrays must hold one entry per page, because instantiateItem indexes them by
     * position while getCount comes from viewList; a fourth page would index past their end.
     */
    private static final int[] STEP_ITEM_TEXT = {
            R.string.permission_tutorial_step_1_item,
            R.string.permission_tutorial_step_2_item,
            R.string.permission_tutorial_step_3_item
    };
    /**
     * -1 marks a step with no icon; instantiateItem shows an icon only for positive entries, so
     * step 1 has none.
     */
    private static final int[] STEP_ITEM_ICON = {
            -1,
            R.drawable.ico_location,
            R.drawable.ico_radio_button
    };
    /**
     * Same -1 convention for hints: only step 1 shows a hint line.
     */
    private static final int[] STEP_ITEM_HINT = {
            R.string.permission_tutorial_step_1_item_hint,
            -1,
            -1
    };
    private static final int[] STEP_CONTENTS = {
            R.string.permission_tutorial_step_1,
            R.string.permission_tutorial_step_2,
            R.string.permission_tutorial_step_3
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teach_permission);
        initView();
    }

    private void initView() {
        initToolbar(R.id.toolbar);
        TurnOnNowButton =  (Button) findViewById(R.id.turn_on_now);
        TurnOnNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package:" URI carrying this app's package name targets this app's own
                // details screen in system settings.
                intent.setData(Uri.parse("package:"+getApplicationContext().getPackageName()));

                // Request code 100 is the one onActivityResult waits for before closing the
                // tutorial.
                startActivityForResult(intent,100);
            }
        });
        mImagePageIndicator =  findViewById(R.id.img_page_indicator);

        // Three views keyed 0 to 2 are inflated up front, so getCount returns 3 as soon as the
        // adapter is set.
        for ( int i = 0; i < 3; i++ ) {
            // Inflated with no parent, because instantiateItem attaches each view to the pager
            // container later.
            View v = getLayoutInflater().inflate( R.layout.item_permission_guide, null );
            viewList.put(i, v);
        }

        pager = (ViewPager) findViewById(R.id.view_pager_tutorial);
        // With three pages, a limit of 2 keeps every page attached whichever page is shown.
        pager.setOffscreenPageLimit(2);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
                int res;
                if(position==0){
                    res = R.drawable.img_permission_tutorial_indicator_1;
                    TurnOnNowButton.setText(R.string.permission_tutorial_skip);
                }else if(position==1){
                    res = R.drawable.img_permission_tutorial_indicator_2;
                    TurnOnNowButton.setText(R.string.permission_tutorial_skip);
                }else{
                    res = R.drawable.img_permission_tutorial_indicator_3;
                    TurnOnNowButton.setText(R.string.go_to_setting);
                }

                mImagePageIndicator.setImageResource(res);
            }
        });
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view;
                // Only reached when no view is cached at this position; the fresh view is stored
                // so later calls reuse it.
                if(viewList.get(position)==null){
                    view = getLayoutInflater().inflate(R.layout.item_permission_guide, null);
                    viewList.put(position, view);
                }else{
                    view = viewList.get(position);
                }
                // item content
                TextView tvStepItem = view.findViewById(R.id.text_step_item);
                tvStepItem.setText(getString(STEP_ITEM_TEXT[position]));
                ((TextView)view.findViewById(R.id.text_step)).setText(getString(R.string.permission_tutorial_step_x, String.valueOf(position + 1)));

                // Icons and hints are only ever made visible here, so hidden is left to the
                // layout's default.
                if (STEP_ITEM_ICON[position] > 0) {
                    ((ImageView)view.findViewById(R.id.icon_step_item)).setImageResource(STEP_ITEM_ICON[position]);
                    view.findViewById(R.id.icon_step_item).setVisibility(View.VISIBLE);
                }
                if (STEP_ITEM_HINT[position] > 0) {
                    ((TextView)view.findViewById(R.id.text_step_hint)).setText(getString(STEP_ITEM_HINT[position]));
                    view.findViewById(R.id.text_step_hint).setVisibility(View.VISIBLE);
                }
                ((TextView)view.findViewById(R.id.text_step_content)).setText(Html.fromHtml(getString(STEP_CONTENTS[position])));
                container.addView( view );
                // The view itself serves as the page key, which is why isViewFromObject compares
                // by identity.
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the cached view from the container lets instantiateItem add the same
                // instance again later.
                container.removeView( (View) object );
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

        };
        pager.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any permission result, whatever its request code or outcome, clears the flag and ends
        // the tutorial.
        SharedFileControl.setTMMSEnterSysSetting(false);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check if this is the result we were looking for
        if (100 == requestCode) {
            SharedFileControl.setTMMSEnterSysSetting(false);
            finish();
        }
    }
}
