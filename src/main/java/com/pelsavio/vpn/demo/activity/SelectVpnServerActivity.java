/*
 * Lists the available VPN profiles and saves the one tapped as the selected server. The tapped
 * position is stored as the selected index, with that profile's gateway saved under it, and then
 * the activity closes.
 */
package com.pelsavio.vpn.demo.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelsavio.vpn.dryamato.data.YamatoVPNProfileManager;
import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.utils.PreferenceUtils;

public class SelectVpnServerActivity extends ListActivity {
	private final static String TAG = "SelectVpnServerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_vpn_server_layout);
		final ArrayAdapter<?> myAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_1, YamatoVPNProfileManager.getVPNProfileList());
		setListAdapter(myAdapter);

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(TAG, "[onListItemClick] click position: " + position);

		// The position indexes vpnList directly, so it must hold profiles in the same order as the
		// list given to the adapter.
		String selectedGateway = YamatoVPNProfileManager.vpnList.get(position).getGateway();
		PreferenceUtils.setVpnServerKey(getApplicationContext(), position, selectedGateway);
		PreferenceUtils.setVpnServer(getApplicationContext(), position);

		finish();
	}

}
