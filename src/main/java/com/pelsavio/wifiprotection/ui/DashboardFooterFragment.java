/*
 * Shows the license state in a footer on TMPWPMainActivity: an expiry or status line, an optional
 * warning icon and a purchase or renew button. A static StartFooter flag lets only one footer
 * create its view; initViews sets it and onDestroy clears it. onActivityCreated binds the
 * activity, context and NetworkJobManager and looks up the views. onResume calls refreshViews,
 * which hides the whole footer for auto-renew licenses and otherwise has setNonCESSPLicenseInfo
 * pick the button text, colors and date text from trial state, expiry window and expired state.
 */
package com.pelsavio.wifiprotection.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.license.LicenseManager;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.us.R;

import java.util.Date;

public class DashboardFooterFragment extends Fragment {
    private static final String LOG_TAG = LogInformation.makeLogTag(DashboardFooterFragment.class);
    /**
     * Public and static, so it is shared across instances; a footer created while another is live
     * inflates no view.
     */
    public static boolean StartFooter = false;

    private TMPWPMainActivity mParentActivity = null;
    private Context mContext = null;
    private TextView mtvExpireDate = null;
    private Button mbtnExtendLicense = null;
    private ImageView expireStatusIcon = null;

    private NetworkJobManager mnjm = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first footer is retained across activity recreation; later instances are not.
        if (!StartFooter) {
            setRetainInstance(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView()");


        // Returning null gives this fragment no view, so getView() in refreshViews is null for
        // such an instance.
        if (!StartFooter) {
            return inflater.inflate(R.layout.dashboard_footer, container, false);
        } else {
            return null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(LOG_TAG, "onActivityCreated()");

        mParentActivity = (TMPWPMainActivity) getActivity();
        mContext = mParentActivity.getApplicationContext();
        mnjm = NetworkJobManager.getInstance(mContext);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy()");

        StartFooter = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume()");
        refreshViews();
    }


    private void initViews() {

        StartFooter = true;


        // Views are looked up through the parent activity rather than this fragment's own view, so
        // any view with these ids anywhere in the activity is found.
        expireStatusIcon = (ImageView) mParentActivity.findViewById(R.id.expire_status_icon);
        mbtnExtendLicense = (Button) mParentActivity.findViewById(R.id.btn_extend_license);
        mtvExpireDate = (TextView) mParentActivity.findViewById(R.id.tv_expire_date);
        mbtnExtendLicense.setText(R.string.activate);


        mbtnExtendLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bb = new Bundle();
                bb.putString("name", "TapPurchasePageBtn");
                EventHelper.getInstanse().sendEvent("EV_Main_UI", bb);
                // MyOnClickListener is an inner class of the activity, so it is built on the
                // current parent instance. The same index 1 is passed here and in the listener set
                // in setNonCESSPLicenseInfo.
                mParentActivity.new MyOnClickListener(1)
                        .onClick(v);
            }
        });


    }

    void refreshViews() {

        // Skips work when the fragment is not added or is detached, because getView() and
        // getResources() below need an attached fragment.
        if (!isAdded() || isDetached()) {
            return;
        }


        if (NetworkJobManager.getInstance(mContext).isCESSP() == true) {
            // Auto-renew hides the footer in both branches, so CESSP only changes behaviour inside
            // setNonCESSPLicenseInfo.
            if (NetworkJobManager.getInstance(mContext).isAutoRenew() == true) {
                getView().setVisibility(View.GONE);

                Log.d(LOG_TAG, "remove the footer fragment");

                return;

            } else {
                setNonCESSPLicenseInfo();
            }

            setNonCESSPLicenseInfo();
        } else {
            if (NetworkJobManager.getInstance(mContext).isAutoRenew() == true) {
                getView().setVisibility(View.GONE);
                Log.d(LOG_TAG, "remove the footer fragment");

                return;
            } else {
                setNonCESSPLicenseInfo();
            }
        }
    }

    /**
     * Shows and pads the icon first, so the fade-in and text-move animations run on visible views.
     */
    void setExpireAnimation() {
        showExpireStatusIcon();
        Animation expire_status_icon_fadein = AnimationUtils.loadAnimation(mContext.getApplicationContext(), R.anim.expire_status_icon_fadein);
        expireStatusIcon.startAnimation(expire_status_icon_fadein);
        Animation expire_status_text_in = AnimationUtils.loadAnimation(mContext.getApplicationContext(), R.anim.expire_status_text_move);
        mtvExpireDate.startAnimation(expire_status_text_in);
    }

    void showExpireStatusIcon() {
        expireStatusIcon.setVisibility(View.VISIBLE);

        // Padding converts dp to pixels with rounding: at density 2.0, 10*2+0.5 gives 20 px left
        // and 4*2+0.5=8.5 gives 8 px bottom.
        final float scale = getResources().getDisplayMetrics().density;

        int padding_l = (int) (10 * scale + 0.5f);
        int padding_b = (int) (4 * scale + 0.5f);

        mtvExpireDate.setPadding(padding_l, 0, 0, padding_b);
    }

    private void setNonCESSPLicenseInfo() {
        // Computed once per call before the branches; the warning test below uses the 3-day result
        // for trial licenses and the 30-day result for paid ones.
        boolean bExpireSoon = TMPWPMainActivity.ExpireDateCaluculator.expireWithin3Days(mContext);
        boolean bExpire30 = TMPWPMainActivity.ExpireDateCaluculator.expireWithin30Days(mContext);
        if (mtvExpireDate != null) {

            Log.d(LOG_TAG, String.valueOf(mnjm.isTrial()));
            Log.d(LOG_TAG, String.valueOf(bExpire30));
            Log.d(LOG_TAG, String.valueOf(bExpireSoon));
            NetworkJobManager.LicenseInformation licenseInfo = (NetworkJobManager.LicenseInformation) LicenseManager.getLicenseStatus(mContext);
            Log.d(LOG_TAG, "licenseStatus.bizType: " + (licenseInfo != null ? licenseInfo.bizType : null));

            // A missing license object or an empty business type is shown as the server being
            // unavailable: grey text and no button, with nothing else set.
            if (licenseInfo == null || licenseInfo.bizType == null ||
                    "".equals(licenseInfo.bizType)) {

                mtvExpireDate.setTextColor(getResources().getColor(R.color.dashboard_txt_grey));
                mtvExpireDate.setText(getResources().getString(R.string.server_unavailable_title));
                mbtnExtendLicense.setVisibility(View.GONE);
            } else {
                mbtnExtendLicense.setVisibility(View.VISIBLE);
                mbtnExtendLicense.setBackgroundResource(R.drawable.btn_extend_license);
                mbtnExtendLicense.setTextColor(getResources().getColor(R.color.dashboard_txt_white));
                if (mnjm.isTrial() == true) {
                    Log.d(LOG_TAG, "isTrial, btnEntend.setText(buy_now_l)");
                    mbtnExtendLicense.setText(R.string.buy_now_l);
                } else {
                    Log.d(LOG_TAG, "is not Trial, btnEntend.setText(renew_now_l)");

                    mbtnExtendLicense.setText(R.string.renew_now_l);
                }
                // The button is hidden for CESSP licenses until they expire, and for paid
                // non-CESSP licenses until they are expired or within 30 days; trial licenses keep
                // it.
                if (NetworkJobManager.getInstance(mContext).isCESSP() == true) {
                    if (LicenseManager.isExpired(mContext) == false) {
                        mbtnExtendLicense.setVisibility(View.GONE);
                    }
                } else if (mnjm.isTrial() == false) {
                    if (bExpire30 == false && LicenseManager.isExpired(mContext) == false) {
                        mbtnExtendLicense.setVisibility(View.GONE);
                    }
                }

                // Warning window: a trial within 3 days or a paid license within 30. The text set
                // here can be replaced below; e.g. a paid license 20 days out, not expired and not
                // auto-renew, ends with the plain expire_date text but keeps this orange color,
                // since that branch sets no color.
                if ((mnjm.isTrial() == true && bExpireSoon == true)
                        || (mnjm.isTrial() == false && bExpire30 == true)) {

                    // The icon is shown here only while getNeedShowExpireSoon is false; otherwise
                    // its earlier visibility stands.
                    if (SharedFileControl.getNeedShowExpireSoon() == false) {
                        showExpireStatusIcon();
                    }

                    Log.d(LOG_TAG, "showExpireStatusIcon");
                    mtvExpireDate.setTextColor(getResources().getColor(R.color.dashboard_txt_ar_orange));
                    Date expire_date = (LicenseManager.getExpireDate(mContext, mnjm));
                    String myString = DateFormat.getMediumDateFormat(mContext).format(expire_date);
                    mtvExpireDate.setText(String.format(getResources().getString(R.string.expire_soon), myString));

                    // Replaces the listener from initViews with one that sends the same event and
                    // makes the same click call.
                    mbtnExtendLicense.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bb = new Bundle();
                            bb.putString("name", "TapPurchasePageBtn");
                            EventHelper.getInstanse().sendEvent("EV_Main_UI", bb);
                            mParentActivity.new MyOnClickListener(1).onClick(v);
                        }
                    });


                } else {
                    mtvExpireDate.setTextColor(getResources()
                            .getColor(R.color.dashboard_txt_grey));
                }
                // The expired state overrides any text set above and uses the warning color.
                if (LicenseManager.isExpired(mContext) == true) {
                    Log.d(LOG_TAG, "is Expired, show Expired");
                    Date expire_date = (LicenseManager.getExpireDate(mContext, mnjm));
                    String myString = DateFormat.getMediumDateFormat(mContext).format(expire_date);
                    mtvExpireDate.setText(String.format(getResources()
                            .getString(R.string.premium_features_expired_dashboard),
                            myString));
                    mtvExpireDate.setTextColor(getResources().getColor(R.color.text_warning));
                } else {
                    if (mnjm.isAutoRenew() == true) {
                        Log.d(LOG_TAG, "is not Expired && isAutoRenew, show Activated");
                        mtvExpireDate.setText(R.string.activated);
                        mtvExpireDate.setTextColor(getResources().getColor(R.color.dashboard_txt_grey));
                    } else {
                        Log.d(LOG_TAG,
                                "is not Expired && is not AutoRenew, show Expire_date:xx-xx-xxxx");
                        Date expire_date = (LicenseManager.getExpireDate(mContext, mnjm));
                        String myString = DateFormat.getMediumDateFormat(mContext).format(expire_date);
                        mtvExpireDate.setText(String.format(getResources()
                                .getString(R.string.expire_date), myString));
                    }

                    // Outside the warning window the icon is hidden; inside it, the visibility set
                    // above is kept.
                    if ((mnjm.isTrial() == true && bExpireSoon == true)
                            || (mnjm.isTrial() == false && bExpire30 == true)) {
                        ;
                    } else {
                        expireStatusIcon.setVisibility(View.GONE);
                    }

                }

            }

        }
    }


    @Override
    public void onDetach() {
        mParentActivity = null;
        super.onDetach();
    }
}
