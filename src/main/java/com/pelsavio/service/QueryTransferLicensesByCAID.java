/*
 * Asks the server for the used-seat records of a consumer account's licenses that have status V,
 * license type F and an expiry after the current moment. It then turns the answer into three
 * preference flags (transferable, auto-find-seat, available-seat) and a license count. The
 * constructor fixes the URL and every header, including an HMAC over the same query, so the
 * request is ready before it is run. processResponseBody writes the flags, reports the array as
 * the job result and deletes the stored job. Any other status clears two of the flags and throws
 * ServiceErrorException.
 */
package com.pelsavio.service;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryTransferLicensesByCAID extends HTTPOmegaGetJob{
	public static final String TAG = ServiceConfig.makeLogTag(QueryTransferLicensesByCAID.class);

	public QueryTransferLicensesByCAID(Boolean urgency, String caid, String jobid) {
		// The empty URL argument is later replaced through setRequest with the query URL built
		// below.
		super(urgency, !urgency, true, "com.pelsavio.start.QueryTransferLicensesByCAID", "com.pelsavio.QueryTransferLicensesByCAID.succ", "com.pelsavio.QueryTransferLicensesByCAID.erro", "", jobid );
		
		long currentTimeMillis = System.currentTimeMillis();
		// The filter value is the current time in epoch milliseconds. It is computed once and
		// reused in both the URL and the signed message, so the two always carry the same number.
		String expirydate = String.valueOf(currentTimeMillis);
		String url = ServiceConfig.HTTP_OMEGA_URL + ServiceConfig.OMEGA_URL_BUILD + ".licenses.used_seats" + "?consumer_account_id=" + caid + "&status=V&sku.license_type=F&expiry_date=gt(" + expirydate + ")";
		Log.e(TAG, "QueryTransferLicensesByCAID Request");
		Log.e(TAG, url);
		setRequest(url);
		
		// "ssss" zero-pads the seconds to four digits, so 12:34:05 yields "12340005" after the
		// underscore.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date());
		requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
		// This request id is sent as a header and is also appended to the secret key at the HMAC
		// step, so both must use this one value.
		String reqIdChecksum = timeStamp + "-" + GUIDGenerate.guidGenerate(Global.get(AppKeys.KeyAppContext));
		requestBuilder.addHeader("omega-request-id", reqIdChecksum);	
		// HMAC signature for the OMEGA authorization header
		String access_token = ServiceUtil.access_token;
		String seckey = ServiceUtil.token_secret_key;
		// Mirrors the query in the URL, but starts with URL_OMEGA_PATH instead of HTTP_OMEGA_URL
		// and ends with OMEGA_SERVER. Any change to the query string must be made here as well, or
		// the signature will not match the request.
		String message = ServiceConfig.URL_OMEGA_PATH + ServiceConfig.OMEGA_URL_BUILD + ".licenses.used_seats" + "?consumer_account_id=" + caid + "&status=V&sku.license_type=F&expiry_date=gt(" + expirydate + ")" + ServiceConfig.OMEGA_SERVER;
		String key = seckey + reqIdChecksum;
		// The HMAC is appended directly after the access token, with no separator.
		String xxx = "omega_auth2 " + access_token + Utils.calculateRFC2104HMAC(key, message);
		requestBuilder.addHeader("authorization", xxx);
	}
	
	@Override
	protected String processResponseBody(int statusCode, String result) throws JSONException, ResponseDecodingException, ServiceErrorException, IOException 
	{
        JobResult jobresult = null;
		String subsur="error"; 
		Log.d(TAG, "responseBody is "+ result);
        Log.d(TAG, "statusCode is "+ statusCode);

		// Both 200 and 201 count as success; every other code throws below.
		if (statusCode == 201 || statusCode == 200) {

			// The body must be a JSON array; anything else raises JSONException out of this
			// method.
			JSONArray licenseArray = new JSONArray(result);
			Log.d(TAG, "licenseArray length is " + String.valueOf(licenseArray.length()));
			// With no matching license, all three flags are cleared.
			if (licenseArray.length() == 0) {
				// can't transfer
				serviceDelegate.prefHelper.setIsTranserable(false);
				serviceDelegate.prefHelper.setIsAutoFindSeat(false);
				serviceDelegate.prefHelper.setHaveAvalibleSeat(false);
				Log.d(TAG, "TransferResult: can't Transfer"); 
				
			} else if(licenseArray.length() == 1)
			{
				JSONObject licenses = licenseArray.getJSONObject(0);
				NetworkJobManager.LicenseObject lobj = new NetworkJobManager.LicenseObject(licenses);
				// If sku is null, no flag is written, so earlier values stay. The license count
				// below is still updated.
				if (lobj.sku != null) {
					// A seat is free when max_seats exceeds the used_seats count. For example, max
					// 3 with 2 used sets auto-find; max 2 with 2 used only marks the license
					// transferable.
					if (lobj.sku.max_seats > lobj.used_seats.length()){
						serviceDelegate.prefHelper.setIsTranserable(true);
						serviceDelegate.prefHelper.setIsAutoFindSeat(true);
						serviceDelegate.prefHelper.setHaveAvalibleSeat(true);
						Log.d(TAG, "TransferResult: auto find seat");
					}else{
						serviceDelegate.prefHelper.setIsTranserable(true);
						serviceDelegate.prefHelper.setIsAutoFindSeat(false);
						serviceDelegate.prefHelper.setHaveAvalibleSeat(false);
						Log.d(TAG, "TransferResult: Transfer");
					}
				}
			} else if(licenseArray.length() > 1)
			{
				// With several licenses, auto-find is always false. The SSS check needs both the
				// platform flag and at least one entry with a listed channel_sku_id.
				if(GlobalConstraints.isSupportSSS() && hasSSSLicense(licenseArray)){
					if(isExistedAvailableSeat(licenseArray)){
						serviceDelegate.prefHelper.setIsTranserable(true);
						serviceDelegate.prefHelper.setIsAutoFindSeat(false);
						serviceDelegate.prefHelper.setHaveAvalibleSeat(true);
						Log.d(TAG, "Multiple SSS license, and has available seats");
					}else{
						serviceDelegate.prefHelper.setIsTranserable(true);
						serviceDelegate.prefHelper.setIsAutoFindSeat(false);
						serviceDelegate.prefHelper.setHaveAvalibleSeat(false);
						Log.d(TAG, "Multiple SSS license, no available seat");
					}
				}else{
					// The scan stops at the first license with a free seat; entries with a null
					// sku are passed over.
					boolean available_seat = false;
					for(int i=0; i< licenseArray.length(); i++)
					{
						JSONObject licenses = licenseArray.getJSONObject(i);
						NetworkJobManager.LicenseObject lobj = new NetworkJobManager.LicenseObject(licenses);
						if (lobj.sku != null && lobj.sku.max_seats > lobj.used_seats.length()){
							available_seat = true;
							Log.d(TAG, "TransferResult: have available seat");
							break;
						}
					}
					serviceDelegate.prefHelper.setIsTranserable(true);
					serviceDelegate.prefHelper.setIsAutoFindSeat(false);
					serviceDelegate.prefHelper.setHaveAvalibleSeat(available_seat);
					Log.d(TAG, "TransferResult: Transfer");
				}
			}
			// Stored for every success case, including 0.
			serviceDelegate.prefHelper.setTransferLicenseCount(licenseArray.length());
				
			// Only this status string is ever returned, because every non-success path throws.
			subsur = String.valueOf(statusCode);
			jobresult = new JobResult();
			jobresult.result = licenseArray.toString();
			onSuccess(jobresult);
			// The stored job is deleted only after onSuccess has run.
			serviceDelegate.jobStore.deleteJob(jobID);

		}else if(statusCode == 403){
			Log.e(TAG, "error! " + statusCode);
			serviceDelegate.prefHelper.setIsTranserable(false);
			serviceDelegate.prefHelper.setIsAutoFindSeat(false);
			throw new ServiceErrorException(statusCode);

		}else{
			Log.e(TAG, "error! " + statusCode);
			serviceDelegate.prefHelper.setIsTranserable(false);
			serviceDelegate.prefHelper.setIsAutoFindSeat(false);
			throw new ServiceErrorException(statusCode);
		}
		return subsur;
		
	}

	// If maxseats > used seats, it means has available seat
	private boolean isExistedAvailableSeat(JSONArray array){
		boolean isExist = false;
		for(int i=0;i<array.length();i++){
			try {
				JSONObject licenses = array.getJSONObject(i);
				JSONArray usedSeats = licenses.getJSONArray("used_seats");
				int maxSeats = licenses.getJSONObject("sku").getInt("max_seats");
				if(usedSeats.length() < maxSeats){
					isExist = true;
					Log.d(TAG, "isExistedAvailableSeat: true, " + usedSeats.length() + " < " + maxSeats);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (! isExist)
			Log.d(TAG, "isExistedAvailableSeat: false");
		return isExist;
	}

	/**
	 * Returns true as soon as any entry's sku.channel_sku_id equals one of the two listed ids.
	 * Malformed entries are skipped in the same way as in isExistedAvailableSeat.
	 */
	private boolean hasSSSLicense(JSONArray array){
		boolean has = false;
		for(int i=0; i<array.length(); i++){
			try {
				JSONObject licenses = array.getJSONObject(i);
				String channel_sku_id = licenses.getJSONObject("sku").getString("channel_sku_id");
				if(channel_sku_id.equals("JP-SSSP") || channel_sku_id.equals("JP-SSS")) {
					has = true;
					Log.d(TAG, "hasSSSLicense: true, " + channel_sku_id);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (! has)
			Log.d(TAG, "hasSSSLicense: false");
		return has;
	}
}
