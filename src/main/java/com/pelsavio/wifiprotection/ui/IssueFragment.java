/*
 * Displays the Wi-Fi issue report panel inside TMPWPMainActivity: a list of detected issues, a
 * count summary, and controls for getting always-on protection. The list adapter and issue count
 * come from a ListViewProxy. The host must supply it through setListViewProxy before the fragment
 * resumes, because refreshFragment dereferences mProxy first. onCreateView inflates the layout and
 * wires listeners through findViews. Every onResume then calls refreshFragment with the fragment
 * arguments, which picks the visible views from the host's connection, mobile-mode and VPN state
 * plus location permission.
 */
package com.pelsavio.wifiprotection.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelsavio.SettingPage.UnTrustWiFiList;
import com.pelsavio.billing.PurchaseSucceed;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.uicomponent.NormalClickableSpan;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Permission;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.event.SetAlwaysOnEvent;
import com.pelsavio.wifiprotection.us.R;

import org.greenrobot.eventbus.EventBus;

public class IssueFragment extends Fragment {

    private ImageButton mBtnClose = null;
    private TextView mIssueFoundText = null;
    private TMPWPMainActivity.ListViewProxy mProxy = null;
    private ListView mWifiDetectList = null;
    private Button mAddToUntrustList = null;
    private TextView mAlreadyAdd = null;
    private TextView mMobileTextHint = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reports the screen name for analytics each time the view is created.
        EventHelper.getInstanse().sendScreenName(this, "Issue Report");
        View root = inflater.inflate(R.layout.issue_fragment, container, false);
        findViews(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getArguments();
        // The same arguments bundle is read again on every resume, so the panel is rebuilt from
        // current host state each time instead of from saved view state.
        refreshFragment(bundle);
    }

    private void findViews(View root) {
        mBtnClose = (ImageButton) root.findViewById(R.id.close_btn);
        // A tap within FAST_CLICK_DELAY_TIME of the previous one is ignored. getActivity can
        // return null once the fragment is detached, hence the null check before hiding.
        mBtnClose.setOnClickListener((View view) -> {
                if (!isFastClick()) {
                    TMPWPMainActivity tmpwpMainActivity = (TMPWPMainActivity) getActivity();
                    if (null != tmpwpMainActivity) {
                        tmpwpMainActivity.hideIssueFragment();
                    }
                }
        });
        mHintTop = (ViewGroup) root.findViewById(R.id.main_hint);
        mHintTitle = (TextView) root.findViewById(R.id.hint_title);
        mHintOperate = (TextView) root.findViewById(R.id.hint_operate);
        mHintOperate.setOnClickListener((v) -> {
            // Starts the permission screen for a result. When the user returns, onResume runs
            // again and refreshFragment re-checks the permission.
            startActivityForResult(new Intent(getActivity(), TMPWPPermissionActivity.class), 0x11B);
        });

        mWifiDetectList = (ListView) root.findViewById(R.id.wifi_detect_list);

        mIssueFoundText = (TextView) root.findViewById(R.id.issue_founds);

        mAddToUntrustList = (Button) root.findViewById(R.id.add_untrust_list);
        // The analytics bundle records trial status and whether the user was sent to the extend
        // screen. An expired licence opens PurchaseSucceed when blockShowIAP4ExpireUser is true
        // (logged as expired false), otherwise ExtendProtection (logged as expired true). An
        // unexpired licence posts a SetAlwaysOnEvent set to true on the default EventBus.
        mAddToUntrustList.setOnClickListener(v -> {
            Bundle intentParam = new Bundle();
            intentParam.putBoolean("trial", NetworkJobManager.
                    getInstance(v.getContext()).isTrial());
            if (LicenseManager.isExpired(getActivity())) {
                if (NetworkJobManager.getInstance(getActivity()).blockShowIAP4ExpireUser()) {
                    startActivity(new Intent(getActivity(), PurchaseSucceed.class));
                    intentParam.putBoolean("expired", false);
                } else {
                    startActivity(new Intent(getActivity(), ExtendProtection.class));
                    intentParam.putBoolean("expired", true);
                }
            } else {
                EventBus.getDefault().post(new SetAlwaysOnEvent().setIsAlwaysOn(true));
                intentParam.putBoolean("expired", false);
            }
            EventHelper.getInstanse().sendEvent("EV_Issue_GetProtection", intentParam);
        });

        mAlreadyAdd = (TextView) root.findViewById(R.id.already_added);
        // LinkMovementMethod lets the clickable span from getAddString receive taps, and the
        // transparent highlight colour hides the tap highlight.
        mAlreadyAdd.setMovementMethod(LinkMovementMethod.getInstance());
        mAlreadyAdd.setHighlightColor(Color.TRANSPARENT);

        mMobileTextHint = (TextView) root.findViewById(R.id.text_mobile_hint);
    }

    public void setListViewProxy(TMPWPMainActivity.ListViewProxy proxy) {
        mProxy = proxy;
    }

    /**
     * Returns early, changing nothing, when the fragment has no host activity, the proxy has no
     * adapter, or onDetach has cleared the list view.
     */
    public void refreshFragment(Bundle bundle) {
        TMPWPMainActivity host = getMainActivity();
        TMPWPMainActivity.WiFiDetectListAdapter adapter = mProxy.getAdapter();
        if(null == host || null == adapter || null == mWifiDetectList) {
            return;
        }
        
        mWifiDetectList.setAdapter(adapter);
        boolean isVPNOn = host.getIsVPNViewState();
        int issueCount = mProxy.getDetectCount();
        // Example: with 3 issues, "Protecting against 3 issues" shows when the VPN view is on, and
        // "3 issues detected" when it is off. A count of 1 drops the plural. 0 or any negative
        // count gives "No issues detected".
        if (issueCount > 1) {
            if(isVPNOn) {
                mIssueFoundText.setText("Protecting against " + issueCount + " issues");
            } else {
                mIssueFoundText.setText(issueCount + " issues detected");
            }
        } else if (issueCount == 1) {
            if(isVPNOn) {
                mIssueFoundText.setText("Protecting against " + issueCount + " issue");
            } else {
                mIssueFoundText.setText(issueCount + " issue detected");
            }
        } else {
            mIssueFoundText.setText("No issues detected");
        }

        boolean hasPermission = Permission.checkLocationServiceAndLocationPermission(getActivity());
        // A missing Wi-Fi connection or missing location permission hides the whole report and
        // shows the hint. No connection is checked first, so it wins when both apply. Only the
        // permission case shows the action that opens the permission screen.
        if (!host.getIsConnected() || !hasPermission) {
            mIssueFoundText.setVisibility(View.INVISIBLE);
            mAlreadyAdd.setVisibility(View.INVISIBLE);
            mAddToUntrustList.setVisibility(View.INVISIBLE);
            mWifiDetectList.setVisibility(View.INVISIBLE);
            mMobileTextHint.setVisibility(View.INVISIBLE);
            mHintTop.setVisibility(View.VISIBLE);
            if (!host.getIsConnected()) {
                mHintTitle.setText(R.string.no_wifi_title);
                mHintOperate.setVisibility(View.GONE);
            } else if (!hasPermission) {
                mHintTitle.setText(R.string.permissions_required);
                mHintOperate.setVisibility(View.VISIBLE);
            }
        } else {
            // In mobile mode only the mobile hint stays visible, and the report views are hidden.
            if (host.getIsMobileMode()) {
                mIssueFoundText.setVisibility(View.INVISIBLE);
                mAlreadyAdd.setVisibility(View.INVISIBLE);
                mAddToUntrustList.setVisibility(View.INVISIBLE);
                mWifiDetectList.setVisibility(View.INVISIBLE);
                mMobileTextHint.setVisibility(View.VISIBLE);
            } else {
                mIssueFoundText.setVisibility(View.VISIBLE);
                mWifiDetectList.setVisibility(View.VISIBLE);
                mMobileTextHint.setVisibility(View.INVISIBLE);
                // isInAlwaysOnList chooses between the added and will-add link text, and hides the
                // add button when the network is already always-on. A missing key reads as false.
                // With no arguments at all, both the link text and the button are hidden.
                if (null != bundle) {
                    if (bundle.getBoolean("isInAlwaysOnList")) {
                        mAlreadyAdd.setVisibility(View.VISIBLE);
                        mAlreadyAdd.setText(getAddString(true));
                        mAddToUntrustList.setVisibility(View.INVISIBLE);
                    } else {
                        mAlreadyAdd.setVisibility(View.VISIBLE);
                        mAlreadyAdd.setText(getAddString(false));
                        mAddToUntrustList.setVisibility(View.VISIBLE);
                    }
                } else {
                    mAlreadyAdd.setVisibility(View.INVISIBLE);
                    mAddToUntrustList.setVisibility(View.INVISIBLE);
                }
            }
            mHintTop.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so that a later refreshFragment call returns early instead of touching
        // the old list view.
        mWifiDetectList = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Static, so one debounce timestamp is shared by every instance of this fragment.
     */
    private static long lastClickTime = 0L;

    private static final int FAST_CLICK_DELAY_TIME = 1000;

    /**
     * Returns true when under 1000 ms have passed since the previous call. The timestamp is
     * updated on every call, even a rejected one. Example: calls at 5000, 5600 and 6700 ms return
     * false, then true (600 ms gap), then false (1100 ms gap).
     */
    public static boolean isFastClick() {
        long curClickTime = System.currentTimeMillis();
        boolean isFastClick = curClickTime - lastClickTime < FAST_CLICK_DELAY_TIME;
        lastClickTime = curClickTime;
        return isFastClick;
    }

    private TextView mHintTitle;
    private TextView mHintOperate;
    private ViewGroup mHintTop;

    private TMPWPMainActivity getMainActivity() {
        return (TMPWPMainActivity) getActivity();
    }

    /**
     * Colours the last 10 characters of the added or will-add string and makes them a link that
     * opens UnTrustWiFiList. Both spans start at length minus 10, so the resource must be at least
     * 10 characters long.
     */
    private SpannableString getAddString(boolean added) {
        String addStr = getString(added ? R.string.wifi_detect_added_to_always_on :
                R.string.wifi_detect_will_add_to_always_on);
        SpannableString retStr = Utils.makeColorSpan(addStr,
                ContextCompat.getColor(getActivity(), R.color.uniform_link), addStr.length() - 10, addStr.length());
        retStr.setSpan(new NormalClickableSpan(ContextCompat.getColor(getActivity(), R.color.uniform_link)) {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(getActivity(), UnTrustWiFiList.class);
                startActivity(intent);
            }

        }, retStr.length() - 10, retStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return retStr;
    }
}
