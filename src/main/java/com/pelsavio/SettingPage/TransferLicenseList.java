/*
 * Each request goes out as a NetworkJobManager job, and its answer comes back as a broadcast that
 * mReceiver sorts by action. onCreate sets up the list, registers the receiver, then starts the
 * list request. showList fills the adapter and mTransfers side by side, so a row's position also
 * picks its transfer arguments. A tap starts the transfer under a progress dialog; success closes
 * the page, and any failure puts its message in the empty view.
 */
package com.pelsavio.SettingPage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.ExtTMMSDeviceInfoItem;
import com.pelsavio.service.ExtTiDeviceInfoItem;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.ProtocolJsonParser;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.ProgressDialogUtil;
import com.pelsavio.wifiprotection.us.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's licences that can move to this device, as ExtGetTransferLicenseList answers them;
 * a tap moves that licence here with ExtTransferLicense. Opened after a sign-in (SsoLoginPage,
 * LoginOIDC) and from the account page. A failed request is shown with its error code.
 */
public class TransferLicenseList extends ToolbarActivity {
    /**
     * The four actions below are how the receiver tells the list answer from the transfer answer,
     * and success from error.
     */
    private static final String TAG = "TransferLicenseList";
    private static final String LIST_SUCC = "com.pelsavio.start.ExtGetTransferLicenseListRequest.succ";
    private static final String LIST_ERRO = "com.pelsavio.start.ExtGetTransferLicenseListRequest.erro";
    private static final String TRANSFER_SUCC = "com.pelsavio.start.ExtTransferLicenseRequest.succ";
    private static final String TRANSFER_ERRO = "com.pelsavio.start.ExtTransferLicenseRequest.erro";

    private ArrayAdapter<String> mAdapter;
    /**
     * Holds the list's status text: the layout's own text first, then the empty message after a
     * load, or a failure message with its code.
     */
    private TextView mEmptyView;
    /**
     * ExtTransferLicense's transferee arguments of each row: UniqueID, SN, LicenseGUID, PID, VID,
     * TransferType, SalesItemSubID.
     */
    private final List<String[]> mTransfers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_license_list);
        initToolbar(R.id.toolbar);
        setTitle(R.string.transfer_license_title);
        ListView listView = findViewById(R.id.transfer_license_list);
        mEmptyView = findViewById(R.id.transfer_license_empty);
        listView.setEmptyView(mEmptyView);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(mAdapter);
        // The position is valid for mTransfers because add appends to it and to the adapter
        // together; t[6] is SalesItemSubID, which TMMS rows send as "".
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String[] t = mTransfers.get(position);
            // The dialog stays up until a transfer result broadcast dismisses it, or until
            // onDestroy does.
            ProgressDialogUtil.showProgressDlg(this);
            NetworkJobManager.getInstance(this).startExtTransferLicense(false, t[0], t[1], t[2], t[3], t[4], t[5], t[6]);
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(LIST_SUCC);
        filter.addAction(LIST_ERRO);
        filter.addAction(TRANSFER_SUCC);
        filter.addAction(TRANSFER_ERRO);
        filter.addCategory(getPackageName());
        // The receiver is registered before the list request starts, so an answer that comes back
        // at once still finds it; it is registered on the application context, so onDestroy must
        // unregister it there.
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), mReceiver, filter, false);
        NetworkJobManager.getInstance(this).startExtGetTransferLicenseList(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), mReceiver);
        // A transfer still running when the page closes would otherwise leave its dialog up.
        ProgressDialogUtil.dismissProgressDlg();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            JobResult<?> result = JobResult.getJobResult(intent.getExtras());
            Log.d(TAG, "receive action " + action);
            // A success broadcast without a result is ignored, and the empty view keeps its
            // current text.
            if (LIST_SUCC.equals(action) && result != null) {
                showList((ProtocolJsonParser.ExtGetTransferLicenseListResponse) result.result);
            } else if (LIST_ERRO.equals(action)) {
                // The failure text takes result.result as its argument; with no result the
                // argument is null.
                mEmptyView.setText(getString(R.string.transfer_license_failed, result == null ? null : result.result));
            } else if (TRANSFER_SUCC.equals(action)) {
                ProgressDialogUtil.dismissProgressDlg();
                // On a successful transfer the page closes, because the licence now belongs to
                // this device.
                finish();
            } else if (TRANSFER_ERRO.equals(action)) {
                ProgressDialogUtil.dismissProgressDlg();
                mEmptyView.setText(getString(R.string.transfer_license_failed, result == null ? null : result.result));
            }
        }
    };

    private void showList(ProtocolJsonParser.ExtGetTransferLicenseListResponse response) {
        // Both lists are cleared together, so a new answer never leaves stale rows out of step
        // with their arguments.
        mAdapter.clear();
        mTransfers.clear();
        if (response.TMMSDeviceInfoList != null) {
            for (ExtTMMSDeviceInfoItem item : response.TMMSDeviceInfoList) {
                // TMMS items carry no SalesItemSubID, so an empty string fills the seventh
                // argument.
                add(item.ProductName, item.DisplayName, item.ExpirationDate, new String[]{item.UniqueID, item.Serial,
                        item.LicenseGUID, item.PID, item.VID, item.TransferType, ""});
            }
        }
        if (response.TiDeviceInfoList != null) {
            for (ExtTiDeviceInfoItem item : response.TiDeviceInfoList) {
                add(item.ProductName, item.DisplayName, item.ExpirationDate, new String[]{item.UniqueID, item.Serial,
                        item.LicenseGUID, item.PID, item.VID, item.TransferType, item.SalesItemSubID});
            }
        }
        // This message is only visible when neither list added a row, because the ListView hides
        // its empty view otherwise.
        mEmptyView.setText(R.string.transfer_license_empty);
    }

    /**
     * Appends the row's label and its transfer arguments at the same index, which keeps the tap
     * handler's lookup right.
     */
    private void add(String product, String device, String expiry, String[] transfer) {
        mAdapter.add(getString(R.string.transfer_license_item, product, device, expiry));
        mTransfers.add(transfer);
    }
}
