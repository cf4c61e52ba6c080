/*
 * Runs a five-page swipeable tutorial. onCreate builds the per-page title, subtitle and image
 * tables before the layout is set. initView then wires the skip, next and previous buttons, builds
 * the page-indicator dots and prefills viewList with one inflated view per page. A page-change
 * listener sets button visibility, swiping, the next button's label and the dots from the selected
 * position, while the pager adapter fills each cached view from the tables and getDescription.
 * gotoMain opens the main screen, while the toolbar home item and permission or activity results
 * finish this activity.
 */
package com.pelsavio.Tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.uicomponent.CustomViewPager;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

public class TutorialActivity extends ToolbarActivity {
    private Button mButtonSkip, mButtonNext, mButtonPrev;
    /**
     * One slot per page, but initIndicator fills only slots 1 to PAGE_COUNT-1. Slot 0, the cover
     * page, stays null, and both loops over the array start at 1.
     */
    private ImageView[] mIndicators;
    /**
     * Drawable ids by page position. A value of -1 marks a page with no image, and instantiateItem
     * skips it by testing for a positive id.
     */
    private int[] mImgTutor;
    private int[] mTxtTutorTitle;
    /**
     * String ids by page. Only position 0 reads its entry; the -1 values fill the other positions.
     */
    private int[] mTxtTutorSubTitle;
    private LinearLayout mPageIndicator;
    private CustomViewPager pager;
    /**
     * Page views keyed by position. initView fills it and instantiateItem reuses it, so a page is
     * normally inflated once and the same view is handed back each time.
     */
    private SparseArray<View> viewList = new SparseArray<>();
    /**
     * The resource tables, getDescription, the indicator and the button bounds all assume the five
     * positions 0 to 4.
     */
    private static final int PAGE_COUNT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tables are built before initView installs the adapter, which indexes them by page
        // position.
        mImgTutor = initializeImageResources();
        mTxtTutorTitle = initializeTutorTitle();
        mTxtTutorSubTitle = initializeTutorSubTitle();
        setContentView(R.layout.activity_tutorial);
        initView();
    }

    private void initView() {
        initToolbar(R.id.toolbar);
        mButtonSkip = (Button) findViewById(R.id.btn_skip);
        mButtonNext = (Button) findViewById(R.id.btn_next);
        mButtonPrev = (Button) findViewById(R.id.btn_previous);

        // Skip opens the main screen from whatever page is shown. The page-change listener hides
        // this button whenever position 0 is selected.
        mButtonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoMain();
            }
        });
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last position, 4, the same button opens the main screen instead of
                // advancing. The listener relabels it with the start text there.
                if (pager.getCurrentItem() < PAGE_COUNT -1){
                    nextPage();
                }else{
                    gotoMain();
                }
            }
        });
        mButtonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a position above 1, so at position 1 a click does nothing and there is no
                // button path back to the cover. The listener also hides this button at positions
                // 0 and 1.
                if (pager.getCurrentItem() > 1) {
                    previousPage();
                }
            }
        });

        //  Initialize bottom indicators
        initIndicator(PAGE_COUNT , 0);

        // Prefills the cache with the same layouts that instantiateItem's fallback would inflate:
        // the cover layout for position 0 and the shared page layout for positions 1 to 4.
        for (int i = 0; i < PAGE_COUNT; i++) {
            if (0 == i) {
                viewList.put(i, getLayoutInflater().inflate(R.layout.item_tutorial_cover, null));
            } else {
                viewList.put(i, getLayoutInflater().inflate(R.layout.item_tutorial, null));
            }
        }

        // The button listeners above read pager only when clicked, and by then this assignment has
        // run.
        pager = (CustomViewPager) findViewById(R.id.view_pager_tutorial);
        // With five pages, a limit of 4 on each side keeps every page attached from any position.
        // Ordinary paging therefore does not reach destroyItem.
        pager.setOffscreenPageLimit(4);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Moving off the cover marks the new tutorial as seen, writing the preference only
                // the first time, and shows skip and the dots. Returning to position 0 hides them
                // again.
                if (position != 0) {
                    if (!PreferenceHelper.getInstance(getApplicationContext()).getHasSeenNewTutorial()) {
                        PreferenceHelper.getInstance(getApplicationContext()).setHasSeenNewTutorial();
                    }
                    mButtonSkip.setVisibility(View.VISIBLE);
                    mPageIndicator.setVisibility(View.VISIBLE);
                } else {
                    mButtonSkip.setVisibility(View.GONE);
                    mPageIndicator.setVisibility(View.GONE);
                }

                // CustomViewPager's left-swipe flag is enabled together with the previous button,
                // only at position 2 and above.
                if (position > 1) {
                    mButtonPrev.setVisibility(View.VISIBLE);
                    pager.setSwipeLeftEnabled(true);
                } else {
                    mButtonPrev.setVisibility(View.GONE);
                    pager.setSwipeLeftEnabled(false);
                }

                if (position == PAGE_COUNT - 1) {
                    mButtonNext.setText(getString(R.string.tutorial_start_button));
                } else {
                    mButtonNext.setText(getString(R.string.tutorial_next_button));
                }
                // At position 0 every dot is set inactive, because no dot exists for the cover.
                updateIndicators(position);
            }
        });
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The count comes from the cache, which initView fills with PAGE_COUNT entries
                // before setting this adapter.
                return viewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // instantiateItem returns the page view itself as the key object, so identity
                // comparison is enough.
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view;
                // Null for every position except 0 and 4.
                String[] ItmDesc = getDescription(position);
                // Fallback for a position missing from the cache. The new view is stored so that
                // later calls reuse it.
                if (viewList.get(position) == null) {
                    if (0 == position) {
                        view = getLayoutInflater().inflate(R.layout.item_tutorial_cover, null);
                    } else {
                        view = getLayoutInflater().inflate(R.layout.item_tutorial, null);
                    }
                    viewList.put(position, view);
                } else {
                    view = viewList.get(position);
                }
                TextView txtTitle = (TextView) view.findViewById(R.id.text_tutor_title);
                TextView txtDesTitle = (TextView) view.findViewById(R.id.text_tutor_sub_title);
                LinearLayout descLayout = (LinearLayout) view.findViewById(R.id.tutor_container);
                ImageView imgTutorial = (ImageView) view.findViewById(R.id.img_tutor);

                txtTitle.setText(getString(mTxtTutorTitle[position]));
                // Only the cover gets a subtitle, formatted with the app name as its argument. The
                // null check allows a page layout that lacks the subtitle view.
                if (null != txtDesTitle && 0 == position && mTxtTutorSubTitle[position] >= 0) {
                    txtDesTitle.setVisibility(View.VISIBLE);
                    txtDesTitle.setText(getString(mTxtTutorSubTitle[position],
                            getString(com.pelsavio.vpn.dryamatotest.R.string.app_name)));
                }
                // Position 0 holds -1, so the cover keeps whatever image its own layout sets.
                if (mImgTutor[position] > 0) {
                    imgTutorial.setImageResource(mImgTutor[position]);
                }
                // Positions 0 and 4 each get three bullet rows, and position 4, being past the
                // cover, also gets its title aligned to the start. Other positions have the
                // description container emptied and hidden.
                if (null != ItmDesc && null != descLayout) {
                    for (int i = 0;i < ItmDesc.length; i++) {
                        descLayout.addView(createDescItem(getApplicationContext(), ItmDesc[i]));
                        descLayout.setVisibility(View.VISIBLE);
                    }
                    if (position > 0) {
                        txtTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    }
                } else {
                    descLayout.removeAllViews();
                    descLayout.setVisibility(View.GONE);
                }
                // The view is attached here and returned as the key that isViewFromObject and
                // destroyItem later receive.
                container.addView(view);
                return view;
            }

            // Builds one bullet row: a 16x16 point image followed by HTML-rendered text. The
            // margins and point size are raw pixels given to LayoutParams, while setTextSize(14)
            // is in sp by TextView's default unit.
            public LinearLayout createDescItem(Context context, String desc) {
                LinearLayout ll = new LinearLayout(context);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(10, 10, 10 , 30);
                ll.setLayoutParams(llp);
                ll.setOrientation(LinearLayout.HORIZONTAL);

                ImageView point = new ImageView(context);
                LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(16, 16);
                pp.setMargins(30, 24, 24, 24);
                point.setLayoutParams(pp);
                point.setImageResource(R.drawable.black_point);

                TextView txt = new TextView(context);
                txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                txt.setText(Html.fromHtml(desc));
                txt.setTextSize(14);
                txt.setLetterSpacing(0.03f);
                // applyDimension converts 6 sp to pixels for this display; for example, a scaled
                // density of 3 gives 18 px. setLineSpacing adds that amount to each line, with a
                // multiplier of 1.
                float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6,
                        getResources().getDisplayMetrics());
                txt.setLineSpacing(spacing, 1);
                ll.addView(point);
                ll.addView(txt);
                return ll;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the view; it stays in viewList for reuse.
                container.removeView((View) object);
            }
        });
    }

    // Toolbar back button
    @Override
    public boolean onOptionsItemSelected(MenuItem m) {
        int itemId = m.getItemId();
        // The toolbar home arrow closes the tutorial without opening the main screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(m);
    }

    /**
     * When isJPBuild() is true, positions 2 to 4 use the _ja drawables. Position 0 is -1 and
     * position 1 shares img_tutor1 in both sets.
     */
    private static int[] initializeImageResources() {
        if (GlobalConstraints.isJPBuild()) {
            return new int[]{
                    -1,
                    R.drawable.img_tutor1,
                    R.drawable.img_tutor2_ja,
                    R.drawable.img_tutor3_ja,
                    R.drawable.img_tutor4_ja
            };
        } else {
            return new int[]{
                    -1,
                    R.drawable.img_tutor1,
                    R.drawable.img_tutor2,
                    R.drawable.img_tutor3,
                    R.drawable.img_tutor4
            };
        }
    }

    private static int[] initializeTutorTitle() {
        return new int[]{
                R.string.tutorial_firstpage_title,
                R.string.tutorial_secondpage_title,
                R.string.tutorial_thirdpage_title,
                R.string.tutorial_fourthpage_title,
                R.string.tutorial_fifthpage_title
        };
    }

    private static int[] initializeTutorSubTitle() {
        return new int[]{
                R.string.tutorial_firstpage_sub_title,
                -1,
                -1,
                -1,
                -1
        };
    }

    /**
     * Returns three resolved strings for positions 0 and 4 and null for any other position.
     * instantiateItem treats null as a page without bullets.
     */
    private String[] getDescription(int position) {
        String[] itemDescription = null;
        switch (position) {
            case 0:
                itemDescription = new String[]{
                        getString(R.string.tutorial_firstpage_desc1),
                        getString(R.string.tutorial_firstpage_desc2),
                        getString(R.string.tutorial_firstpage_desc3)
                };
                break;
            case 4:
                itemDescription = new String[]{
                        getString(R.string.tutorial_fifthpage_desc1),
                        getString(R.string.tutorial_fifthpage_desc2),
                        getString(R.string.tutorial_fifthpage_desc3)
                };
                break;
        }
        return itemDescription;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any permission result, granted or not, clears this SharedFileControl flag and closes the
        // tutorial.
        SharedFileControl.setTMMSEnterSysSetting(false);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 clears the flag and finishes; other results are left to the
        // superclass.
        if (100 == requestCode) {
            SharedFileControl.setTMMSEnterSysSetting(false);
            finish();
        }
    }

    /**
     * Creates one dot for each index from 1 up: with num 5 there are four dots, for positions 1 to
     * 4. A currpage of 0 matches no dot, so all start inactive. The side margins are 8 px.
     */
    private void initIndicator(int num, int currpage) {
        mPageIndicator = (LinearLayout) findViewById(R.id.page_indicator);
        mIndicators = new ImageView[num];
        for (int i = 1; i < num; i++) {
            mIndicators[i] = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 0, 8, 0);
            mIndicators[i].setLayoutParams(params);
            mIndicators[i].setImageResource(currpage == i ? R.drawable.indicator_active : R.drawable.indicator_inactive);
            mPageIndicator.addView(mIndicators[i]);
        }
    }

    /**
     * Walks the same 1-based range as initIndicator, so the null slot 0 is never touched.
     */
    private void updateIndicators(int position) {
        for (int i = 1; i < mIndicators.length; i++) {
            if (i == position) {
                mIndicators[i].setImageResource(R.drawable.indicator_active);
            } else {
                mIndicators[i].setImageResource(R.drawable.indicator_inactive);
            }
        }
    }

    /**
     * Bounds-checked step used by the next button; at position 4 it changes nothing.
     */
    public void nextPage() {
        int currentPage = pager.getCurrentItem();
        if (currentPage < PAGE_COUNT - 1) {
            pager.setCurrentItem(currentPage + 1);
        }
    }

    /**
     * Would step down to position 0, but the previous button calls it only above position 1.
     */
    public void previousPage() {
        int currentPage = pager.getCurrentItem();
        if (currentPage > 0) {
            pager.setCurrentItem(currentPage - 1);
        }
    }

    /**
     * If the main activity already exists in this task, FLAG_ACTIVITY_CLEAR_TOP finishes the
     * activities above it, this one included. Otherwise a new instance starts on top of this
     * activity.
     */
    public void gotoMain() {
        Intent intent = new Intent(getApplicationContext(), TMPWPMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
