/*
 * Sends the Wi-Fi entries waiting in the temp list to the scan endpoint, then trims that list once
 * the server answers. genRequestString reads two JSON objects from SharedFileControl: the temp
 * list of pending entries and the posted list. It copies each pending entry into the posted list
 * and records its key in postedKeys. It then builds a body of a "wifi" array plus a persistent
 * "uuid". processResponseBody relies on postedKeys from the same instance, so the body must be
 * generated before the response is handled.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.us.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostWiFiInformationRequest extends HTTPPostJob
{
	public final static String TAG = ServiceConfig.makeLogTag( PostWiFiInformationRequest.class );
	
	/**
	 * Keys sent in the latest body. processResponseBody removes exactly these from the temp list,
	 * so entries added to the temp list after the body was built stay pending.
	 */
	private final List<String> postedKeys = new ArrayList<String>();
	
	public PostWiFiInformationRequest ( Boolean isPopupNewPage , 
			String caller)
	{
		
		super(isPopupNewPage, !isPopupNewPage, true, "com.pelsavio.start.PostWiFiInformationRequest"
				, "com.pelsavio.PostWiFiInformationRequest.succ"
				, null, ServiceConfig.HTTP_MAVEN_SERVER + "/api/v1/scan/wifi",  caller);
		
		
		
	}
	  
	@Override
	protected String genRequestString() throws JSONException,
			ServiceErrorException
	{
		requestBuilder.addHeader("Authorization", "Bearer " + Global.get(AppKeys.KeyAppContext).getString(R.string.maven_api_key));
		JSONArray  wifiJsonArray = new JSONArray();
		JSONObject postedWiFiObject = new JSONObject();
		
		// An empty string means nothing is stored; new JSONObject("") would throw, so the check
		// keeps an empty object instead.
		if(!SharedFileControl.getWiFiPostedList().equals(""))
			postedWiFiObject = new JSONObject(SharedFileControl.getWiFiPostedList());
		
		// Each value must hold ssid, IsPassword, AuthType, IsSSLbump and a meta object; getString
		// and getJSONObject throw JSONException when one is missing, which fails the whole body.
		JSONObject WiFiWillPostObject = new JSONObject();	//hash map
		if(!SharedFileControl.getWiFiTempSavePostList().equals(""))
			WiFiWillPostObject = new JSONObject(SharedFileControl.getWiFiTempSavePostList());
		
		Iterator <String> it = WiFiWillPostObject.keys();
		String keyString;
		// Cleared so a rebuilt body does not carry keys from an earlier build of this job.
		postedKeys.clear();
		while(it.hasNext())
		{
			keyString = (String) it.next();
			JSONObject WiFiObject = WiFiWillPostObject.getJSONObject(keyString);
			String ssid = WiFiObject.getString("ssid");
			String IsPassword = WiFiObject.getString("IsPassword");
			String AuthType = WiFiObject.getString("AuthType");
			String IsSSLbump = WiFiObject.getString("IsSSLbump");
			JSONObject gpsJsonObject = WiFiObject.getJSONObject("meta");
			// The entry joins the posted list here, before the server has answered.
			postedWiFiObject.put(keyString,  WiFiObject);
			postedKeys.add(keyString);
			
			JSONObject jsonObject = new JSONObject();
			JSONObject scanJsonObject = new JSONObject();
			// Empty flags are left out of the scan object rather than sent as "".
			if(!IsPassword.equals(""))
				scanJsonObject.put("IsPassword",  IsPassword);
			
			if(!AuthType.equals(""))
				scanJsonObject.put("AuthType",  AuthType);
			
			if(!IsSSLbump.equals(""))
				scanJsonObject.put("IsSSLbump",  IsSSLbump);
			
			jsonObject.put("ssid",  ssid);
			// Built from the ssid and the entry key; for example ssid "Cafe" and key "01" give
			// "Cafe01".
			jsonObject.put("bssid",  ssid + keyString);
			jsonObject.put("scan",  scanJsonObject);
			jsonObject.put("meta",  gpsJsonObject);
			
			wifiJsonArray.put(jsonObject);
		}
		
		SharedFileControl.setWiFiPostedList(postedWiFiObject.toString());	//save the posted list
		// The id is created once and persisted, so later posts reuse it. A random UUID without its
		// four hyphens and uppercased is 32 hex characters.
		if(SharedFileControl.getWiFiPostUID().equals(""))
		{
			UUID uniqueKey = UUID.randomUUID();
			String uUIDKey = uniqueKey.toString().replaceAll("-", "").toUpperCase();
			SharedFileControl.setWiFiPostUID(uUIDKey);
		}
		String uUIDKey = SharedFileControl.getWiFiPostUID();
		
		JSONObject requestJsonObject = new JSONObject();
		requestJsonObject.put("wifi",  wifiJsonArray);
		requestJsonObject.put("uuid",  uUIDKey);
		Log.d("PostWiFiInformationRequest", requestJsonObject.toString());
		return requestJsonObject.toString();
	}
	  
	@Override
	  protected String processResponseBody(String responseBody) throws ResponseDecodingException, ServiceErrorException
	  { 
		Log.d("PostWiFiInformationResponse", responseBody);
		// Any body containing "OK" counts as success. Only then are the posted entries removed
		// from the temp list, so otherwise its entries are sent again on the next post.
		if(responseBody.contains("OK"))
		{
			Log.d("PostWiFiInformationResponse ok, erase temp");
			try
			{
				JSONObject tempObject = new JSONObject();
				if(!SharedFileControl.getWiFiTempSavePostList().equals(""))
					tempObject = new JSONObject(SharedFileControl.getWiFiTempSavePostList());
				for(String key : postedKeys)
					tempObject.remove(key);
				//after post , remove the posted entries from this json object
				SharedFileControl.setWiFiTempSavePostList(tempObject.length() == 0 ? "" : tempObject.toString());
			}
			catch(JSONException e)
			{
				Log.d("PostWiFiInformationResponse", e.toString());
			}
		}
		// The job is removed whether or not the body contained "OK"; pending entries are sent by a
		// later job.
		serviceDelegate.jobStore.deleteJob(jobID);
		return "";
	  }
	  
}
