/*
 * Shows the networks stored in SSIDManager's always-on list and lets the user add the current
 * network or delete entries. onCreate and onResume work out the current SSID, the
 * location-permission state and whether the connection is mobile, then load the list into a
 * WiFiListAdapter. Edit mode collects selected row positions in mSelectedItems, and background
 * tasks delete those entries, stopping the VPN service when a deleted SSID is the current Wi-Fi.
 * updateListView is the shared refresh point: it decides whether to show the add-current-network
 * hint card and posts the visibility changes to a Handler.
 */
package com.pelsavio.SettingPage;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelsavio.billing.PurchaseSucceed;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.Permission;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.event.VPNStateEvent;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.ui.TMPWPPermissionActivity;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.WiFiHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UnTrustWiFiList extends ToolbarActivity {
    private static final String TAG = "UnTrustWiFiList";
    /**
     * loadDbData replaces this reference with a new list, but the adapter keeps the list it was
     * given, so after a reload the adapter must be rebuilt or its WiFiItemList reassigned, as the
     * add button and DeleteWiFiItemTask do.
     */
    ArrayList<String> WiFi_List = new ArrayList<String>();
    FrameLayout mPermissionHint;
    private TextView mHintTitle;
    private TextView mHintOperate;
    private TextView mCurrentSSID;
    private TextView mAddToList;
    private ImageButton closeBtn;
    /**
     * Holds row positions, not SSIDs, so it is only meaningful against the adapter's current list;
     * it is cleared after a deletion and when leaving edit mode for that reason.
     */
    private HashSet<Integer> mSelectedItems = null;
    private WiFiListAdapter mAdapter;
    /**
     * Edit mode flag; row taps are ignored unless it is true, and updateListView forces it off
     * when the list becomes empty.
     */
    private boolean mInActionMode = false;
    private FrameLayout mNoItemHint;
    private ListView listV;
    private TextView mEdit;
    private Button mDelete;
    private static final int MSG_DELETE_ALL = 261;
    private static final int MSG_WAITING = 263;
    private ConstraintLayout mHintCard;
    /**
     * Created with the activity, so it posts to the main thread; updateListView returns early if
     * it is null.
     */
    private Handler handler = new Handler();
    /**
     * Kept with any surrounding quotes and compared raw against stored SSIDs; it is set to an
     * empty string when location permission is missing.
     */
    String mCurSsid = null;
    String mCurBssid = null;
    /**
     * Set when the BSSID extra is "Mobile"; it suppresses the hint card that offers to add the
     * current network.
     */
    boolean mIsMobileMode = false;
    private boolean mIsPermissionReady = false;
    private String mDisplaySsid = "";
    /**
     * Replaces the SSID taken from the launching intent with the main activity's connected network
     * whenever that activity instance exists. It then rechecks permission on every return,
     * including from the permission screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Get current SSID from the main activity
        if (TMPWPMainActivity.getInstance() != null) {
            SSIDManager.WiFiInfoObject config = TMPWPMainActivity.getInstance().connectedWiFiObj;
            if (config != null) {
                mCurSsid = config.ssid;
                if (mCurSsid != null) {
                    mDisplaySsid = mCurSsid.replace("\"", "");
                }
            }
        }

        // Assigns and tests in one step, storing the result that updateListView reads. Without
        // permission mCurSsid becomes "", and because mIsPermissionReady is false the hint card
        // stays hidden.
        if (mIsPermissionReady = Permission.checkLocationServiceAndLocationPermission(this))
            mPermissionHint.setVisibility(View.GONE);
        else {
            mPermissionHint.setVisibility(View.VISIBLE);
            mCurSsid = "";
        }
        updateListView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventHelper.getInstanse().sendScreenName(this,"UntrustedList");

        Bundle params = new Bundle();
        EventHelper.getInstanse().sendEvent("EV_Screen_UntrustedList", params);

        setContentView(R.layout.wifi_list);
        initToolbar(R.id.toolbar);
        mPermissionHint = findViewById(R.id.main_hint_wifi_list);
        mHintTitle = mPermissionHint.findViewById(R.id.hint_title_wifi_list);
        mHintOperate = mPermissionHint.findViewById(R.id.hint_operate_wifi_list);
        // Opens the permission screen; onResume rechecks permission when the user comes back.
        mHintOperate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UnTrustWiFiList.this, TMPWPPermissionActivity.class);
                startActivityForResult(intent, 283);
            }
        });

        mCurrentSSID = findViewById(R.id.current_ssid);

        // Intent extras seed the current network; onResume may later overwrite mCurSsid.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCurSsid = extras.getString("SSID");
            mCurBssid = extras.getString("BSSID");
        }

        if (mCurSsid != null) {
            mDisplaySsid = mCurSsid.replace("\"", "");
        }

        if (mCurBssid != null && mCurBssid.equals("Mobile")) {
            mIsMobileMode = true;
        }

        mNoItemHint = (FrameLayout) findViewById(R.id.no_item);
        listV = (ListView) findViewById(R.id.WiFi_list);
        mEdit = (TextView) findViewById(R.id.edit);
        mEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                // The label's text tells which mode is active: if it currently reads the edit
                // string, the tap enters edit mode, otherwise it leaves it.
                boolean isOnEditMode = (mEdit.getText().equals(getString(R.string.edit_item)));
                setMode(isOnEditMode);
            }
        });

        mDelete = (Button) findViewById(R.id.delete_btn);
        mDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                // Does nothing with an empty selection; the waiting dialog shown here is dismissed
                // by the task's onPostExecute.
                if (mSelectedItems.size() > 0) {
                    showDialog(MSG_WAITING);
                    new DeleteWiFiItemTask().execute();
                }
            }
        });

        mHintCard = findViewById(R.id.protect_list_hint_card);
        mAddToList = findViewById(R.id.add_to_list);
        // Users without an unexpired full license are sent to a purchase or extend screen and
        // nothing is added. Otherwise mCurSsid is stored, the list is reloaded, and the adapter is
        // rebuilt because loadDbData replaced the list reference. setMode(false) then clears
        // selections and refreshes, which hides the hint card now that the SSID is in the list.
        mAddToList.setOnClickListener(v -> {

            if (!LicenseManager.isUnexpiredFullLicense(v.getContext())) {
                if (NetworkJobManager.getInstance(UnTrustWiFiList.this).blockShowIAP4ExpireUser()) {
                    startActivity(new Intent(UnTrustWiFiList.this, PurchaseSucceed.class));
                } else {
                    startActivity(new Intent(UnTrustWiFiList.this, ExtendProtection.class));
                }
                return;
            }

            SSIDManager ssidManager = new SSIDManager(getApplicationContext());
            ssidManager.addAlwaysOnSSID(mCurSsid);

            /** Update WiFi Item list. */
            loadDbData();

            mAdapter = new WiFiListAdapter(UnTrustWiFiList.this, WiFi_List);
            listV.setAdapter(mAdapter);
            setMode(false);
        });

        // Lock portrait orientation on phones
        Utils.requestPortraitForPhoneOnly(this);

        // Must exist before the adapter is attached, since getView checks it for every row.
        mSelectedItems = new HashSet<Integer>();
        loadDbData();
        mAdapter = new WiFiListAdapter(this, WiFi_List);
        listV.setAdapter(mAdapter);
        // Returning true consumes the long press, so it triggers nothing else.
        listV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }
        });

        listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Taps toggle selection only in edit mode; tapping position 2 twice adds 2 and
                // then removes it.
                if (!mInActionMode)
                    return;

                if (mSelectedItems.contains(position)) {
                    // HashSet has no index-based remove, so position is boxed and the matching
                    // element is removed.
                    mSelectedItems.remove(position);
                    updateListView();
                } else {
                    mSelectedItems.add(position);
                    updateListView();
                }
            }
        });
    }

    /**
     * Runs in two passes. The first copies each selected row's SSID into an array and sends an
     * analytics event per item. The second deletes them from SSIDManager, so every lookup by
     * position happens before anything changes.
     */
    private class DeleteWiFiItemTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params0) {
            if (mAdapter.WiFiItemList == null)
                return null;

            // toArray fills the array in set iteration order, for example selection {0, 3} yields
            // the SSIDs at rows 0 and 3 in whatever order the set returns.
            Integer[] arraySelectedItems = new Integer[mSelectedItems.size()];
            String[] deleteSSIDs = new String[mSelectedItems.size()];
            String deleteSSID = null;

            SSIDManager ssidManager = new SSIDManager(getApplicationContext());

            arraySelectedItems = mSelectedItems.toArray(arraySelectedItems);
            for (int i = 0; i < mSelectedItems.size(); i++) {
                deleteSSID = mAdapter.WiFiItemList.get(arraySelectedItems[i]);
                deleteSSIDs[i] = deleteSSID;
                Log.d("TMPWP", " position:" + arraySelectedItems[i]);
                Bundle params = new Bundle();
                params.putString("name", "deleteFromNonTrustList");
                if (deleteSSID != null) {
                    params.putString("ssid", deleteSSID);
                }
                params.putString("isSecure", "1");
                EventHelper.getInstanse().sendEvent("EV_WiFi_LIST_UI", params);
            }


            SSIDManager.WiFiInfoObject config = null;
            // Reads the current Wi-Fi once; each deleted SSID is compared raw against its ssid,
            // and a match stops the VPN.
            config = WiFiHelper.getCurrentWiFi(UnTrustWiFiList.this);
            for (int i = 0; i < mSelectedItems.size(); i++) {
                deleteSSID = deleteSSIDs[i];
                ssidManager.deleteAlwaysOnSSID(deleteSSID);
                if (config != null) {
                    if (deleteSSID.equals(config.ssid)) {
                        stopVPN();
                    }
                }
            }

            return null;
        }

        /**
         * Reloads the stored list, points the adapter at the new reference, and clears the
         * selection, because the old positions do not apply to the reloaded list.
         */
        @Override
        protected void onPostExecute(Void res) {

            /** Update WiFi Item list*/
            loadDbData();
            mAdapter.WiFiItemList = WiFi_List;
            dismissDialog(MSG_WAITING);
            mSelectedItems.clear();
            updateListView();
            Toast.makeText(UnTrustWiFiList.this, R.string.deleted_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes every entry in the adapter's list from storage, stopping the VPN when one matches
     * the current Wi-Fi. It then clears that list in place instead of reloading it, so the adapter
     * only needs a notify afterwards.
     */
    private class DeleteAllWiFitemsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params0) {
            SSIDManager ManageSSID;
            SSIDManager.WiFiInfoObject config = null;
            if (mAdapter.WiFiItemList == null)
                return null;

            ManageSSID = new SSIDManager(getApplicationContext());
            config = WiFiHelper.getCurrentWiFi(UnTrustWiFiList.this);
            for (int i = 0; i < mAdapter.WiFiItemList.size(); i++) {
                ManageSSID.deleteAlwaysOnSSID(mAdapter.WiFiItemList.get(i));
                if (config != null) {
                    if (mAdapter.WiFiItemList.get(i).equals(config.ssid)) {
                        stopVPN();
                    }
                }
            }
            mAdapter.WiFiItemList.clear();
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            dismissDialog(MSG_WAITING);
            mAdapter.notifyDataSetChanged();
            invalidateOptionsMenu();
            Toast.makeText(UnTrustWiFiList.this, R.string.deleted_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the activity's managed dialogs: showDialog builds a dialog once per id through this
     * method and dismissDialog hides it. The delete-all confirmation starts the delete-all task
     * behind the waiting dialog, and the negative button only closes it. Unknown ids get null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case MSG_DELETE_ALL: {
                return new AlertDialog.Builder(this)
                        .setMessage(R.string.confirm_delete_all_unknown_WiFi)
                        .setPositiveButton(R.string.confirm_delete_all_remove,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showDialog(MSG_WAITING);
                                        new DeleteAllWiFitemsTask().execute();
                                    }
                                })
                        .setNegativeButton(R.string.confirm_delete_all_no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).create();
            }
            case MSG_WAITING: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.wait_deleting));
                dialog.setIndeterminate(true);
                // Not cancelable, so the dialog stays up until the task's onPostExecute dismisses
                // it.
                dialog.setCancelable(false);
                return dialog;
            }
        }
        return null;
    }

    /**
     * Only swaps the WiFi_List reference; callers must hand the new list to the adapter
     * themselves.
     */
    public void loadDbData() {
        /** Get WiFi List. */
        SSIDManager ManageSSID = new SSIDManager(getApplicationContext());
        WiFi_List = ManageSSID.getAllAlwaysOnSSIDWifiObjList();
    }

    /**
     * Renders SSID strings; the positions it reports are what mSelectedItems stores.
     */
    public class WiFiListAdapter extends BaseAdapter {
        protected List<String> WiFiItemList;
        protected LayoutInflater myInflater;

        public WiFiListAdapter(Context context, ArrayList<String> list) {
            myInflater = LayoutInflater.from(context);
            WiFiItemList = list;
        }

        @Override
        public int getCount() {
            return WiFiItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return WiFiItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the index of the first equal string, so for ["A","B","A"] position 2 gets id
            // 0.
            return WiFiItemList.indexOf(getItem(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is available and caches its child views in
            // a ViewHolder tag.
            if (convertView == null) {
                convertView = (View) myInflater.inflate(R.layout.wifi_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String SSID = WiFiItemList.get(position);
            // The current label is compared against the raw SSID, while the displayed text below
            // has its quotes stripped.
            if (mCurSsid != null) {
                if (SSID.equals(mCurSsid)) {
                    holder.current.setVisibility(View.VISIBLE);
                } else {
                    holder.current.setVisibility(View.GONE);
                }
            }

            holder.SSID.setText(SSID.replace("\"", ""));

            // INVISIBLE rather than GONE keeps the checkbox's space, so row layout does not shift
            // between modes.
            if (mInActionMode) {
                holder.Checkbox.setVisibility(View.VISIBLE);
            }
            else {
                holder.Checkbox.setVisibility(View.INVISIBLE);
            }

            // An analytics event is sent every time a row is bound, including on scroll and
            // refresh.
            Bundle params = new Bundle();
            params.putString("ssid", SSID);
            params.putString("isSecure", "1");
            EventHelper.getInstanse().sendEvent("EV_WiFi_NON_Trust_LIST_UI", params);
            
            // Checked state comes from the position set, so a recycled row shows the correct
            // selection for its new position.
            holder.Checkbox.setChecked(mSelectedItems.contains(position));

            return convertView;
        }

        private class ViewHolder {
            CheckBox Checkbox;
            TextView SSID;
            TextView current;

            public ViewHolder(View convertView) {
                SSID = (TextView) convertView.findViewById(R.id.SSID);
                Checkbox = (CheckBox) convertView.findViewById(com.airbnb.lottie.R.id.checkbox);
                current = (TextView) convertView.findViewById(R.id.label_current);
            }
        }
    }

    /**
     * Switches the button label and the delete button together. Leaving edit mode drops all
     * selections before the refresh.
     */
    private void setMode(boolean isOnEditMode) {
        mInActionMode = isOnEditMode;
        mEdit.setText(isOnEditMode ? R.string.intro_intro_done : R.string.edit_item);
        mDelete.setVisibility(isOnEditMode ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
        if (!isOnEditMode)
            mSelectedItems.clear();
        updateListView();
    }

    /**
     * Works out the hint-card decision on the calling thread by querying SSIDManager, then posts
     * the view changes to the handler. The card is shown only when permission is ready, the
     * connection is not mobile, mCurSsid is non-null and not in the list, and edit mode is off.
     */
    private void updateListView() {
        if (handler == null)
            return;

        SSIDManager mManageSSID = new SSIDManager(getApplicationContext());
        boolean isSSIDMarkedTrust = true;

        if (mIsPermissionReady && !mIsMobileMode && mCurSsid != null && !mManageSSID.isSSIDExistInAlwaysOnList((mCurSsid))) {
            isSSIDMarkedTrust = false;
        }

        // Copied to an effectively final local so the Runnable can capture it.
        boolean finalIsSSIDMarkedTrust = isSSIDMarkedTrust;
        handler.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();

                // An empty list hides the edit controls and leaves edit mode, but mSelectedItems
                // is not cleared here.
                if (listV.getCount() == 0) {
                    mEdit.setText(R.string.edit_item);
                    mEdit.setVisibility(View.INVISIBLE);
                    listV.setVisibility(View.INVISIBLE);
                    mDelete.setVisibility(View.INVISIBLE);
                    mNoItemHint.setVisibility(View.VISIBLE);
                    mInActionMode = false;
                } else {
                    listV.setVisibility(View.VISIBLE);
                    mEdit.setVisibility(View.VISIBLE);
                    mNoItemHint.setVisibility(View.INVISIBLE);
                }

                if (finalIsSSIDMarkedTrust) {
                    mHintCard.setVisibility(View.GONE);
                } else {
                    if (!mInActionMode) {
                        mHintCard.setVisibility(View.VISIBLE);
                        if (mCurSsid != null) {
                            mDisplaySsid = mCurSsid.replace("\"", "");
                            // Looks the view up again before setting the quote-stripped SSID on
                            // the card.
                            mCurrentSSID = findViewById(R.id.current_ssid);
                            mCurrentSSID.setText(mDisplaySsid);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends a command extra to the VPN service through Utils.startServiceWrapper. It then posts a
     * VPNStateEvent on the default EventBus so the home screen updates, and both delete tasks call
     * it from their background thread.
     */
    private void stopVPN()
    {
        Intent intent =  new Intent(UnTrustWiFiList.this, YamatoCloudVpnService.class);
        Bundle extra = new Bundle();
        // Command 3 stops the VPN service
        extra.putInt("com.pelsavio.cloud.vpn.command.INTENT", 3);
        intent.putExtras(extra);

        Utils.startServiceWrapper(this, intent);
        Log.d(TAG, "STOP VPN SERVICE");

        //update vpn home ui
        VPNStateEvent vpne = new VPNStateEvent().setVpnState(18);
        EventBus.getDefault().post(vpne);

    }
}
