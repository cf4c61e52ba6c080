/*
 * Shows the stored list of trusted Wi-Fi networks and lets the user delete some or all of them.
 * Rows come from SSIDManager into WiFi_List, which WiFiListAdapter renders. Tapping rows builds a
 * set of selected positions and opens an action mode whose delete item runs DeleteWiFiItemTask,
 * while the options menu's delete-all item confirms through a dialog and runs
 * DeleteAllWiFitemsTask. Both tasks remove entries from the store on a background thread behind a
 * non-cancelable progress dialog, start the VPN service if the current network was among them,
 * then refresh the list and menus on the UI thread.
 */
package com.pelsavio.SettingPage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.mainui.CustomActionBar;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.vpn.cloud.utils.SSIDManager.WiFiInfoObject;
import com.pelsavio.vpn.cloud.utils.YamatoVpnTaskImpl;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.WiFiHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TrustWiFiList extends CustomActionBar {

    /**
     * Filled by loadDbData. In onCreate the adapter receives this same list object, but each later
     * loadDbData call replaces the reference, so the adapter only sees a reload when its
     * WiFiItemList is reassigned.
     */
    ArrayList<WiFiInfoObject> WiFi_List = new ArrayList<WiFiInfoObject>();
    private ListView listV;
    private WiFiListAdapter mAdapter = null;
    private ActionMode mActionMode = null;
    /**
     * Positions, not ids, of the rows currently selected; read by getView for highlighting and by
     * DeleteWiFiItemTask to pick rows, and emptied when the action mode is destroyed.
     */
    private HashSet<Integer> mSelectedItems = null;
    /* delete menu option: */
    private static final int CANCEL = 12;
    /**
     * Menu item ids: DELETE appears only in the action-mode menu, DELETE_ALL only in the options
     * menu, and CANCEL in both.
     */
    private static final int DELETE = 10;
    private static final int DELETE_ALL = 11;
    private static final int MSG_DELETE = 260;
    /**
     * Dialog ids handed to showDialog and built by onCreateDialog.
     */
    private static final int MSG_DELETE_ALL = 261;
    private static final int MSG_WAITING = 263;
    /**
     * True from startActionModeView until onDestroyActionMode; chooses which branch of the item
     * click handler runs.
     */
    private boolean mInActionMode = false;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted by
     * updateListView run on that thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventHelper.getInstanse().sendScreenName(this, "TrustedList");
        textviewTitle.setText(getString(R.string.preference_trustWiFi_title));
        setContentView(R.layout.wifi_list);

        listV = (ListView) findViewById(R.id.WiFi_list);
        TextView wifi_list_des = (TextView) findViewById(R.id.wifi_list_des);
        wifi_list_des.setText(getResources().getString(R.string.trust_wifi_page_description));
        Utils.requestPortraitForPhoneOnly(this);
        mSelectedItems = new HashSet<Integer>();
        // Must run before the adapter is built so the adapter wraps the freshly loaded list.
        loadDbData();
        mAdapter = new WiFiListAdapter(this, WiFi_List);
        listV.setAdapter(mAdapter);
        listV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            // Returning true consumes the long press, so it neither selects a row nor triggers the
            // click handler.
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                return true;
            }
        });
        listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // Outside action mode a tap on an unselected row selects it; the first selection
                // starts the action mode before the title and menu are refreshed, which also makes
                // mActionMode non-null for the invalidate call.
                if (mInActionMode == false) {
                    if (!mSelectedItems.contains(arg2)) {
                        mSelectedItems.add(arg2);
                        if (1 == mSelectedItems.size()) {
                            // enter action, click start action
                            startActionModeView();
                        }
                        updateActionTitle();
                        updateListView();
                        mActionMode.invalidate();
                    }
                } else {
                    // Inside action mode a tap toggles the row; removing the last selected row
                    // finishes the action mode, whose callback clears the selection and the flag.
                    if (mSelectedItems.contains(arg2)) {
                        mSelectedItems.remove(arg2);
                        if (mSelectedItems.size() <= 0) {
                            // no selected item left
                            cancelActionModeView();
                        } else {
                            if (null != mActionMode) {
                                updateActionTitle();
                                mActionMode.invalidate();
                            }
                        }
                        updateListView();
                    } else {
                        if (mActionMode != null) {
                            mSelectedItems.add(arg2);
                            mActionMode.invalidate();
                            updateActionTitle();
                            updateListView();
                        }
                    }

                }
            }
        });

    }

    /**
     * Posts the refresh through the handler so the adapter is notified from the UI thread's queue
     * rather than inside the current call.
     */
    private void updateListView() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void startActionModeView() {
        ActionMode.Callback mActionModeCallback = new ActionModeCallBack();
        mActionMode = startSupportActionMode(mActionModeCallback);
        mInActionMode = true;
        updateActionTitle();
    }

    /**
     * Puts the selection count into the R.string.selected format; for example, three selected rows
     * pass "3" as the argument.
     */
    private void updateActionTitle() {
        if (null != mActionMode) {
            int recordNum = mSelectedItems.size();
            String title = String.format(getString(R.string.selected),
                    String.valueOf(recordNum));
            mActionMode.setTitle(title);
        }
    }

    /**
     * Only finishes the mode; the selection and mInActionMode are reset by
     * ActionModeCallBack.onDestroyActionMode, which finishing triggers.
     */
    private void cancelActionModeView() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // With rows present, adds a delete submenu always shown as an icon; with none, adds a
        // disabled item with an empty title, so nothing can be deleted. The invalidateOptionsMenu
        // call after each delete rebuilds this choice.
        if (mAdapter.getCount() > 0) {
            SubMenu sub = menu.addSubMenu(R.string.delete_all);
            sub.add(0, DELETE_ALL, 0, R.string.delete_all);
            sub.add(0, CANCEL, 0, R.string.cancel);

            sub.getItem().setIcon(android.R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem item = menu.add("");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Both the home button and the submenu's CANCEL close the page; DELETE_ALL only asks for
        // confirmation, and the deletion itself starts from the dialog.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == DELETE_ALL) {
            TrustWiFiList.this.showDialog(MSG_DELETE_ALL);

        } else if (item.getItemId() == CANCEL) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        // The confirmation shows the waiting dialog before starting the delete-all task, and that
        // task's onPostExecute dismisses it. The waiting dialog cannot be cancelled, so the user
        // waits for the task. Any other id returns null.
        switch (id) {

            case MSG_DELETE_ALL:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.confirm)
                        .setMessage(R.string.confirm_delete_all_trusted_WiFi)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        TrustWiFiList.this.showDialog(MSG_WAITING);
                                        new DeleteAllWiFitemsTask()
                                                .execute();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // -- Do nothing.
                                    }
                                }).create();
                break;

            case MSG_WAITING:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.wait_deleting));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setCancelable(false);
                break;

        }
        return dialog;
    }

    /**
     * Assigns the list returned by SSIDManager to WiFi_List instead of refilling the existing one,
     * so callers that need the adapter updated must reassign its WiFiItemList, as
     * DeleteWiFiItemTask does.
     */
    public void loadDbData() {
        SSIDManager s = new SSIDManager(this.getApplicationContext());
        WiFi_List = s.getAllTrustWifiObjList();
    }

    /**
     * Binds the trusted network list to rows showing SSID and BSSID; its list field is swapped
     * from outside after deletes.
     */
    public class WiFiListAdapter extends BaseAdapter {

        protected LayoutInflater myInflater;
        protected List<WiFiInfoObject> WiFiItemList;

        public WiFiListAdapter(Context context,
                               ArrayList<WiFiInfoObject> WiFiItems) {
            myInflater = LayoutInflater.from(context);
            WiFiItemList = WiFiItems;
        }

        @Override
        public int getCount() {
            return WiFiItemList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return WiFiItemList.get(arg0);
        }

        @Override
        public long getItemId(int position) {
            // List.indexOf returns the first element equal to the item, so the id equals the
            // position unless an earlier element compares equal.
            return WiFiItemList.indexOf(getItem(position));
        }

        private class ViewHolder {
            TextView SSID;
            TextView BSSID;

            public ViewHolder(TextView SSID, TextView BSSID) {
                this.SSID = SSID;
                this.BSSID = BSSID;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is offered, and caches its two text views
            // in a ViewHolder tag so recycled rows skip findViewById.
            if (convertView == null) {

                convertView = myInflater.inflate(R.layout.wifi_list_item, null);
                holder = new ViewHolder(
                        (TextView) convertView.findViewById(R.id.SSID),
                        (TextView) convertView.findViewById(R.id.BSSID));
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WiFiInfoObject wifiObject = WiFiItemList.get(position);
            // Strips double quotes from the stored SSID for display, so a stored "Home" with
            // quotes shows as Home; the event below sends the unstripped value.
            holder.SSID.setText(wifiObject.ssid.replace("\"", ""));
            holder.BSSID.setText(wifiObject.bssid);
            Bundle eventBundle = new Bundle();
            eventBundle.putString("ssid", wifiObject.ssid);
            eventBundle.putString("bssid", wifiObject.bssid);
            eventBundle.putString("isSecure", "0");
            // The event is sent on every bind, so scrolling back over a row reports it again.
            EventHelper.getInstanse().sendEvent("EV_WiFi_Trust_LIST_UI", eventBundle);
            // Highlighting follows the selected positions, which is why selection changes call
            // notifyDataSetChanged.
            if (mSelectedItems.contains(position)) {
                convertView.setBackgroundResource(R.drawable.list_selector_background);
            } else {
                convertView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
            return convertView;
        }

    }


    private class DeleteWiFiItemTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs off the UI thread against the list the adapter currently shows; the selected
            // positions index into that list.
            List<WiFiInfoObject> WiFiItems = TrustWiFiList.this.mAdapter.WiFiItemList;
            if (WiFiItems != null) {
                Integer[] p = new Integer[mSelectedItems.size()];
                WiFiInfoObject[] removeWiFi = new WiFiInfoObject[mSelectedItems.size()];
                SSIDManager s = new SSIDManager(TrustWiFiList.this.getApplicationContext());
                // Snapshots the selected positions into an array and resolves them to objects
                // before any deletion, so the positions still match the list being shown.
                Integer[] pp = mSelectedItems.toArray(p);
                for (int i = 0; i < mSelectedItems.size(); i++) {
                    removeWiFi[i] = mAdapter.WiFiItemList.get(pp[i]);
                    Log.d("TMPWP", " position:" + pp[i]);
                    Bundle eventBundle = new Bundle();
                    eventBundle.putString("name", "deleteFromTrustList");
                    if (removeWiFi[i].ssid != null)
                    {
                        eventBundle.putString("ssid", removeWiFi[i].ssid);
                    }
                    if (removeWiFi[i].bssid != null)
                    {
                        eventBundle.putString("bssid", removeWiFi[i].bssid);
                    }
                    eventBundle.putString("isSecure", "0");
                    EventHelper.getInstanse().sendEvent("EV_WiFi_LIST_UI", eventBundle);
                }
                WiFiInfoObject wiFiInfoObject = WiFiHelper.getCurrentWiFi(
                        TrustWiFiList.this);
                // Each removed entry is deleted from the trusted store by BSSID; when it matches
                // the BSSID of the current Wi-Fi and that network's authType is 50, the VPN
                // service is started.
                for (int i = 0; i < mSelectedItems.size(); i++) {
                    s.deleteTrustWifiObj(removeWiFi[i].bssid);
                    if (wiFiInfoObject != null && removeWiFi[i].bssid.equals(wiFiInfoObject.bssid) && wiFiInfoObject.authType == 50) {
                        startVPN(TrustWiFiList.this);
                    }
                }

                // A second pass deletes the same BSSIDs from the untrusted store as well.
                for (int i = 0; i < mSelectedItems.size(); i++) {
                    s.deleteUntrustWifiObj(removeWiFi[i].bssid);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void arg0) {
            // Reloads, then reassigns, since loadDbData replaces WiFi_List and the adapter would
            // otherwise keep the old list. Ending the action mode clears the selection, and
            // invalidateOptionsMenu may switch to the empty menu.
            loadDbData();
            mAdapter.WiFiItemList = WiFi_List;
            dismissDialog(MSG_WAITING);
            mAdapter.notifyDataSetChanged();
            cancelActionModeView();
            invalidateOptionsMenu();
            Toast.makeText(TrustWiFiList.this, R.string.deleted_item, Toast.LENGTH_LONG).show();
        }
    }

    private class DeleteAllWiFitemsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // Deletes every shown entry from the trusted store with the same current-network VPN
            // check as DeleteWiFiItemTask, but leaves the untrusted store untouched and the
            // in-memory list unchanged until onPostExecute.
            if (mAdapter.WiFiItemList != null) {
                SSIDManager s = new SSIDManager(TrustWiFiList.this.getApplicationContext());
                WiFiInfoObject wiFiInfoObject = WiFiHelper.getCurrentWiFi(
                        TrustWiFiList.this);
                for (int i = 0; i < mAdapter.WiFiItemList.size(); ++i) {
                    s.deleteTrustWifiObj(mAdapter.WiFiItemList.get(i).bssid);
                    if (wiFiInfoObject != null && mAdapter.WiFiItemList.get(i).bssid.equals(wiFiInfoObject.bssid) && wiFiInfoObject.authType == 50) {
                        startVPN(TrustWiFiList.this);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void arg0) {
            // Cleared here on the UI thread, as the list view reads it. The adapter list is the
            // same object as WiFi_List here, so clearing it empties both without a reload.
            if (mAdapter.WiFiItemList != null) {
                mAdapter.WiFiItemList.clear();
            }
            dismissDialog(MSG_WAITING);
            mAdapter.notifyDataSetChanged();
            invalidateOptionsMenu();
            Toast.makeText(TrustWiFiList.this, R.string.deleted_item, Toast.LENGTH_LONG).show();
        }
    }

    protected class ActionModeCallBack implements ActionMode.Callback {

        /**
         * Builds the action-mode menu: a delete submenu always shown as an icon, holding DELETE
         * and CANCEL.
         */
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            SubMenu sub = menu.addSubMenu(R.string.delete);
            sub.add(0, DELETE, 0, R.string.delete);
            sub.add(0, CANCEL, 0, R.string.cancel);

            sub.getItem().setIcon(android.R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;

        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        /**
         * DELETE shows the waiting dialog and starts DeleteWiFiItemTask, whose onPostExecute
         * dismisses it and ends this mode.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case DELETE:
                    TrustWiFiList.this.showDialog(MSG_WAITING);
                    new DeleteWiFiItemTask().execute();
                    break;
            }
            return true;
        }

        /**
         * Runs whenever the mode ends, whether the user dismisses it or cancelActionModeView
         * finishes it, so selection state is reset in one place.
         */
        public void onDestroyActionMode(ActionMode mode) {
            mSelectedItems.clear();
            mInActionMode = false;
            TrustWiFiList.this.mAdapter.notifyDataSetChanged();
        }
    }

    //Start or restart Wi-Fi protection service when delete trusted WiFi
    private void startVPN(Context ctx)
    {
        Log.d("TrustWiFiList","startVPN");
        // The gateway defaults to R.string.yamato_vpn; when getConsumerReleaseType is 0 and the
        // uppercased locale string contains NZ or AU (for example en_AU becomes EN_AU), the ANZ
        // gateway string is used instead.
        String vpn_path= this.getApplicationContext().getResources().getString(R.string.yamato_vpn);;
        if(GlobalConstraints.getConsumerReleaseType() == 0)
        {
            String countryCode = this.getApplicationContext().getResources().getConfiguration().locale.toString();
            if (countryCode.toUpperCase().contains("NZ") || countryCode.toUpperCase().contains("AU")) {
                vpn_path = this.getApplicationContext().getResources().getString(R.string.yamato_vpn_anz);
                Log.e("TrustWiFiList","go ANZ VPN");
            }
        }

        // The intent carries command 2, the chosen gateway, the p12 password from
        // YamatoVpnTaskImpl and the name VPN as extras for YamatoCloudVpnService.
        Intent vpnIntent = new Intent(ctx,  YamatoCloudVpnService.class);
        Bundle mProfileInfo = new Bundle();
        mProfileInfo.putInt("com.pelsavio.cloud.vpn.command.INTENT", 2);
        mProfileInfo.putString("KEY_VPN_GATEWAY",vpn_path);
        mProfileInfo.putString("KEY_VPN_CERT_P12_PWD", YamatoVpnTaskImpl.p12Pwd);
        mProfileInfo.putString("KEY_VPN_NAME", "VPN");

        vpnIntent.putExtras(mProfileInfo);
        ctx.startService(vpnIntent);
    }
}
