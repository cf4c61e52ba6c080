/*
 * Runs a background poll of per-product traffic statistics and rebroadcasts each product's
 * numbers. A start command with CONTINUE_RUN stores the gateway and credential extras and calls
 * runTrafficThread. That posts a CONTINUE_RUN message to a handler on a dedicated HandlerThread,
 * whose handleMessage requests stats and re-posts itself every 50 seconds. The request passes
 * statsCb as the callback, and statsCb hands each product result to notifyProducts, which sends an
 * ACTION_TRAFFIC_STATS broadcast. The gateway and p12Pwd fields are shared by the start command
 * and every poll, and onDestroy ends the loop.
 */
package com.pelsavio.vpn.dryamato.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.pelsavio.vpn.dryamato.helper.ProductsGatherer;
import com.pelsavio.vpn.dryamato.helper.StatAPIHelper;
import com.pelsavio.vpn.utils.PreferenceUtils;

public class TrafficDataService extends Service {
	private static final String TAG = TrafficDataService.class.getSimpleName();
	/**
	 * Serves both as the command value read from the start intent and as the Message.what code of
	 * the polling loop.
	 */
	static final int CONTINUE_RUN = 1;
	private HandlerThread handlerThread = null;
	private Handler handler = null;
	private String gateway;
	private String p12Pwd;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Pending polls are removed before the looper quits, so no queued CONTINUE_RUN is left
		// behind.
		if (handler != null) {
			handler.removeMessages(CONTINUE_RUN);
		}
		if (handlerThread != null) {
			handlerThread.quit();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A missing extra gives -1, which matches no case, so the intent is ignored.
			final int command = intent.getIntExtra(
					"KEY_YAMATO_TRAFFIC_SERV_COMMAND", -1);
			Log.d(TAG, "command:" + command);
			switch (command) {
			case CONTINUE_RUN:
				// Both fields are overwritten on every CONTINUE_RUN start, and become null when an
				// extra is absent, so the next poll falls back to the stored preference values.
				gateway = intent
						.getStringExtra("KEY_YAMATO_TRAFFIC_SERV_GATEWAY");
				p12Pwd = intent
						.getStringExtra("KEY_YAMATO_TRAFFIC_SERV_P12CRENDENTIAL");
				runTrafficThread();
				break;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The stats API needs gateway and p12Pwd. When they were not passed in
	 * with the start command, the stored values are used instead.
	 */
	private void updateTwoWayRequiredParams() {
		// Only null triggers the fallback; a non-null value from the intent is kept for every
		// later poll.
		if (gateway == null) {
			gateway = PreferenceUtils.getCurrentVPNGateway(getApplicationContext());
		}
		if (p12Pwd == null) {
			p12Pwd = PreferenceUtils.getCertPwd(getApplicationContext());
		}
	}

	private void runTrafficThread() {
		// The thread is created once and reused by later starts; only the handler is replaced.
		if (handlerThread == null) {
			handlerThread = new HandlerThread("TrafficMonitor");
			handlerThread.start();
		}
		// Both the old and the new handler share the same looper, so the old handler's pending
		// message is removed to keep a second polling loop from running.
		if (handler != null) {
			handler.removeMessages(CONTINUE_RUN);
		}
		handler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == CONTINUE_RUN) {
					getEnabledProductStats();
					// Run again after 50 seconds
					TrafficDataService.this.handler.removeMessages(CONTINUE_RUN);
					TrafficDataService.this.handler.sendEmptyMessageDelayed(
							CONTINUE_RUN, 50000);
				}
			}
		};
		// The first poll runs at once on the TrafficMonitor thread, and the following ones run
		// 50000 ms apart.
		handler.sendEmptyMessage(CONTINUE_RUN);
	}

	private void notifyProducts(StatAPIHelper.ProductStatsResult productStats, String imageBlockCount) {
		// A null count object throws inside the try and is only printed, so one bad product skips
		// its broadcast without stopping the others.
		try {
			Log.d(TAG, "notifyProduct: " + productStats.productType);
			Log.d(TAG, "#####################################");
			Intent intent = new Intent("ACTION_TRAFFIC_STATS");
			intent.putExtra("KEY_YAMATO_PRODUCT_TYPE",
					productStats.productType);
			intent.putExtra("KEY_YAMATO_TRAFFIC_WTP_BLOCKED",
					imageBlockCount);
			intent.putExtra("KEY_YAMATO_TRAFFIC_BYTES_SAVED",
					productStats.bytesSavedThisMonth.count);
			intent.putExtra("KEY_YAMATO_TRAFFIC_BYTES_USED",
					productStats.bytesUsagedThisMonth.count);
			Log.d(TAG,
					"byte saved: " + productStats.bytesSavedThisMonth.count
							+ " , byte used: "
							+ productStats.bytesUsagedThisMonth.count);
			sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getEnabledProductStats() {
		Log.d(TAG, "getEnabledProductStats");
		updateTwoWayRequiredParams();
		ProductsGatherer gatherer = new ProductsGatherer(
				getApplicationContext());
		new StatAPIHelper(getApplicationContext()).getAsyncProductStats(StatAPIHelper.INTERESTED_PRODUCT_TYPE.ALL_ENABLED,
				gatherer.getProductCodeList(), p12Pwd, gateway,
				statsCb);
	}

	public StatAPIHelper.ProductStateCallback statsCb = new StatAPIHelper.ProductStateCallback() {
		@Override
		public void productResult(StatAPIHelper.ProductStatsResultObject resultObj) {
			try {
				if (resultObj == null
						|| resultObj.productResultList == null
						|| resultObj.productResultList.size() <= 0) {
					Log.d(TAG, "productResult is null or length < 0");
				} else {
					for (StatAPIHelper.ProductStatsResult productResult : resultObj.productResultList) {
						// Every product in one result gets the same blocked count, taken from the
						// shared wtpBlocked field, or "0" when it is null.
						String imageBlockCount = "0";
						if (resultObj != null && resultObj.wtpBlocked != null) {
							imageBlockCount = resultObj.wtpBlocked.count;
						}
						notifyProducts(productResult, imageBlockCount);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
