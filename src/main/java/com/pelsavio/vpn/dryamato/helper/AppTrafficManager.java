/*
 * Tracks received-traffic totals for installed apps that can be launched, keeping them in static
 * maps and persisting them with Java serialization in private files. getInstance must run first,
 * because every path reads the static context it stores. appInit builds the baseline snapshot and
 * updateAppData refreshes it; both start a LoadApplications task that lists apps in the background
 * and then, on the UI thread, fills the maps, writes the onGoingAppData file (the init run also
 * writes initAppData) and calls the registered dataReady callback.
 */
package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Log;

import com.pelsavio.vpn.dryamato.data.AppTrafficInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppTrafficManager {
	private static AppTrafficManager appTrafficMgmt;

	private static HashMap<String, AppTrafficInfo> appTrafficDataMap = new HashMap<String, AppTrafficInfo>();
	/**
	 * Baseline taken by the init run; appTrafficDataMap starts as a shallow clone of it, so when
	 * an update changes fields of an existing entry, the same object held here changes too.
	 */
	private static HashMap<String, AppTrafficInfo> launchYamatoDataMap = new HashMap<String, AppTrafficInfo>(); 
	private static List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
	public static String initAppData = "initAppData";
	public   static String onGoingAppData = "onGoingAppData";
	/**
	 * Replaced on every getInstance call, so the Context of the most recent caller is the one used
	 * for package queries and file access.
	 */
	private static Context context;

	
	
	public static AppTrafficManager getInstance(  Context ctx) {
		if (appTrafficMgmt == null) {
			appTrafficMgmt = new AppTrafficManager();
		}
		context = ctx;
		return appTrafficMgmt;
	}
	
	
	public interface AppTrafficDataInfoCallback{
		public void dataReady();
	}
	public AppTrafficDataInfoCallback dataCb;
	
	
	public HashMap<String, AppTrafficInfo> getAppTrafficDataMap() {
		// Falls back to the onGoingAppData file only when the in-memory map is null, and that read
		// itself returns null on any failure.
		if(appTrafficDataMap == null){
			appTrafficDataMap = getAppTrafficData(onGoingAppData);
		}
		return appTrafficDataMap;
	}
    
	
	public void appInit(){
		LoadApplications laa = new LoadApplications(0);
		laa.execute();
	}
	
	public void updateAppData(){
		
		LoadApplications laa = new LoadApplications(1);
		laa.execute();
		
	}
	
	/**
	 * Keeps only the apps that have a launch intent
	 * 
	 * @param list
	 * @return
	 */
	public static List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
        ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo info : list) {
            try {
                // Relies on the static context set by getInstance; an app whose lookup throws is
                // skipped rather than ending the scan.
                if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                    applist.add(info);
                    
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return applist;
    }
	
	public ArrayList<ApplicationInfo> getAppList(){
		return (ArrayList<ApplicationInfo>) this.appList;
	}
	
	/**
	 * TrafficStats counts bytes received by the uid since device boot, so totals restart after a
	 * reboot and apps sharing a uid report the same figure.
	 */
	private long getAppTraffic(int uid){
		
		return TrafficStats.getUidRxBytes(uid);
	}
	
	
	
	/**
	 * Load the initial data
	 * Load the latest data
	 */
	private class LoadApplications extends AsyncTask<Void, Void, List<ApplicationInfo>>{
		int type = 0;  // 0 init 1 update
		public LoadApplications( int type) {
			super();
			this.type = type;
		}

		@Override
		protected List<ApplicationInfo> doInBackground(Void... params) {
			
			// Runs off the UI thread and replaces the static appList wholesale, so getAppList
			// returns the newest list once this step has finished.
			appList = checkForLaunchIntent(context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA));

			return appList;
			
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(List<ApplicationInfo> result) {
			super.onPostExecute(result);
			if(type ==0){  // init
				for (ApplicationInfo info : result) {
					AppTrafficInfo item = new AppTrafficInfo();
					item.uid = info.uid;
					item.dataUsage = getAppTraffic(info.uid);
					item.appName = info.loadLabel(context.getPackageManager()).toString();
					item.appInfo = info;
					launchYamatoDataMap.put(info.packageName, item);

					// Cloned again on each pass, so only the clone taken after the last app
					// survives; with an empty result the loop never runs and appTrafficDataMap
					// keeps its earlier contents.
					appTrafficDataMap = (HashMap<String, AppTrafficInfo>) launchYamatoDataMap.clone();
				}
				Log.e("APP", "execute size :" + appTrafficDataMap.size());
				writeAppTrafficData(launchYamatoDataMap, initAppData);
			}else{ // update case
				
				// An update only extends a map that already has entries: existing entries are
				// changed in place, newly installed apps get a new entry, and apps no longer
				// installed stay in the map.
				if((appTrafficDataMap != null) && (appTrafficDataMap.size() >0)){
					
					AppTrafficInfo item = null;
					for(ApplicationInfo aInfo : result){
						if(appTrafficDataMap.containsKey(aInfo.packageName)){
							item = appTrafficDataMap.get(aInfo.packageName);
						}else{  // add new app 
							item = new AppTrafficInfo();
							item.uid = aInfo.uid;
						}
						
						item.appInfo = aInfo;
						item.appName = aInfo.loadLabel(context.getPackageManager()).toString();
						item.dataUsage = getAppTraffic(aInfo.uid);
						appTrafficDataMap.put(aInfo.packageName, item);
					}
				}
				
				
			}
			
			// File names resolve against the app's private files directory,
			// Context.getFilesDir().
			writeAppTrafficData(appTrafficDataMap, onGoingAppData);
			
			// Listeners are told only after the file write, so dataReady can read either the maps
			// or the file.
			if(dataCb != null){
				dataCb.dataReady();
			}

		}

		@Override
		protected void onPreExecute() {
		
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
		
	}

   
	// write app traffic info to local file
	public  static void writeAppTrafficData(HashMap<String , AppTrafficInfo> appDataMap, String filename ) {
		try {
			// Without MODE_APPEND each successful call replaces the file with the entire map
			// rather than adding to it; an IOException is only printed.
			FileOutputStream fileOut =  context.openFileOutput(filename, Context.MODE_PRIVATE);
		  
		  ObjectOutputStream out = new ObjectOutputStream(fileOut);
	      out.writeObject(appDataMap);
	      fileOut.close();
	      out.close();
	      
	      
	    } catch (IOException i) {
	      i.printStackTrace();
	    }
	  }

	// get app traffic info from local file
	public static HashMap<String, AppTrafficInfo> getAppTrafficData(String filename) {	   
		HashMap<String, AppTrafficInfo> appTds = null;
		try {		 
			// Returns null when the file is missing or unreadable or holds an unknown class,
			// because each exception is only printed.
			FileInputStream fileIn = context.openFileInput(filename);
			ObjectInputStream objectIn = new ObjectInputStream(fileIn);
			appTds = (HashMap<String, AppTrafficInfo>) objectIn.readObject();
			fileIn.close();
			objectIn.close();
			
		}catch(OptionalDataException e){
		     e.printStackTrace();
		}
		catch (ClassNotFoundException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		   e.printStackTrace();
		}
		return appTds;
	  }
	
	
	 /**
	  * Only one callback is kept; registering another replaces it.
	  */
	 public void registerCallback( AppTrafficDataInfoCallback cb) {
	 	dataCb = cb;
	 }
}
