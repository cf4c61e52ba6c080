/*
 * Stores the policy version and the device block list as serialized Java objects in the app's
 * files folder, with static fields as in-memory copies that readers fall back on.
 * updateBlockDeviceList fetches the policy document on a background thread from the URL picked by
 * PackageChecker.isProduction, keeps the items of type Device, and writes the version and then the
 * list. PackageChecker reads the list through getDeviceBlockListFromFile. Reads go through
 * openPolicyInputStream, which accepts only the classes the stored data needs.
 */
package com.pelsavio.vpn.global;

import android.content.Context;
import android.util.Log;

import com.pelsavio.util.Utils;
import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.error.PackageChecker;
import com.pelsavio.vpn.providers.policy.PolicyParser;
import com.pelsavio.vpn.utils.TMHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.HashMap;

public class YamatoGlobal {

    private static final String TAG = "YamatoGlobal";
    
    // Kept in the app's files folder, where other apps can't change them.
    private static final String filePath = "device";
    private static final String policyfilePath = "policy_ver";

    /**
     * Replaced on every block-list write and cleared by initialized; returned only when the file
     * cannot be read and this copy has entries.
     */
    public static ArrayList<PolicyItem> blockedDeviceList = new ArrayList<PolicyItem>();
    /**
     * Set on every version write, even when writing the file fails.
     */
    public static String policyVersion = "";
    /**
     * Holds the Last-Modified header of the previous policy response, sent back as
     * If-Modified-Since on the next request; empty before the first response.
     */
    private static String httpReqHeaderifModifySince = "";
    
    public static void initialized(){
        blockedDeviceList.clear();
    }
    
    public static void writePolicyListVersion(Context context, String version) {
        Log.d(TAG, "writePolicyVersion2File");
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        // A null version is stored as an empty string, which getPolicyVersionFromFile treats as no
        // version.
        if(version==null){
            version = "";
        }
        try {            
            fos = new FileOutputStream(new File(context.getFilesDir(), policyfilePath));
            oos = new ObjectOutputStream(fos);
            oos.writeObject(version);
            fos.close();
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        policyVersion = version;
    }
    
    public static String getPolicyVersionFromFile(Context context){
        String version = "";
        FileInputStream fis = null;
        ObjectInputStream ois;
        try {
            fis = new FileInputStream(new File(context.getFilesDir(), policyfilePath));
            ois = openPolicyInputStream(fis);
            version = ois.readObject().toString();
            fis.close();
            ois.close();
        } catch (OptionalDataException e){
            e.printStackTrace();
        }  catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(fis);
        }

        // Answers in order: the stored version if non-empty, then the in-memory one if non-empty,
        // else null; a missing or unreadable file counts as empty.
        if (version.length() > 0) {
            return version;
        } else if (policyVersion.length() > 0) {
            return policyVersion;
        } else {
            return null;
        }
    }
    
    public static void writeDeviceBlockList2File(Context context, Object obj) {
        Log.d(TAG, "writeDeviceBlockList2File");
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {            
            fos = new FileOutputStream(new File(context.getFilesDir(), filePath));
            oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
            fos.close();
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Unchecked cast: obj must be an ArrayList of PolicyItem, as the fetch thread passes. The
        // in-memory copy is set even when writing the file failed.
        blockedDeviceList = (ArrayList<PolicyItem>) obj;
    }
    
    public static ArrayList<PolicyItem> getDeviceBlockListFromFile(Context context){
        ArrayList<PolicyItem> blockList = null;
        FileInputStream fis = null;
        ObjectInputStream ois;
        try {
            fis = new FileInputStream(new File(context.getFilesDir(), filePath));
            ois = openPolicyInputStream(fis);
            blockList = (ArrayList<PolicyItem>)ois.readObject();
            fis.close();
            ois.close();
        } catch (OptionalDataException e){
            e.printStackTrace();
        }  catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(fis);
        }
        
        // A readable file wins even when it holds an empty list; null means neither the file nor
        // the in-memory copy has data, which PackageChecker handles by keeping its list.
        if(blockList!=null){
            return blockList;
        }else if(blockedDeviceList.size()>0){
            return blockedDeviceList;
        }else{
            return null;
        }
    }
    
    public static void updateBlockDeviceList(Context context) {
        // Returns at once; the new list reaches readers only after the background thread has
        // written it.
        updateBlockDeviceList(getPolicyUrl(), context);
    }

    /**
     * Any class other than ArrayList, PolicyItem and java.lang types is rejected with
     * InvalidClassException, which the readers catch and turn into their fallback. A PolicyItem
     * field whose type lies outside these would have to be allowed here, or every stored list
     * would fail to load.
     */
    private static ObjectInputStream openPolicyInputStream(FileInputStream fis) throws IOException {
        return new ObjectInputStream(fis) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.equals(ArrayList.class.getName())
                        && !name.equals(PolicyItem.class.getName())
                        && !name.startsWith("java.lang.")) {
                    throw new InvalidClassException(name, "unexpected class in stored policy data");
                }
                return super.resolveClass(desc);
            }
        };
    }
    
    private static void updateBlockDeviceList(final String url, final Context context) {
        Log.d("PolicyManager", "updateBlockDeviceList");
        new Thread(new Runnable() {
            @Override
            public void run() {
                TMHttpClient.ResponseData rsData = getBlockDeviceList(url);
                // A failed fetch writes nothing, so the stored version and list stay as they were.
                if (rsData == null) {
                    return;
                }
                PolicyParser parser = new PolicyParser();
                ArrayList<PolicyItem> policyList = parser.parsePolicyList(context, rsData.message, true);
                String policyVersion = parser.parsePolicyVersion(rsData.message);
                ArrayList<PolicyItem> deviceList = new ArrayList<PolicyItem>();
                for(PolicyItem item :policyList){
                    // Only items whose type is exactly Device are kept; the rest of the policy is
                    // dropped.
                    if(item.getType().equals("Device")){
                        deviceList.add(item);
                    }
                }
                // The version is written before the list, so a reader in between can see the new
                // version with the old list.
                writePolicyListVersion(context, policyVersion);
                writeDeviceBlockList2File(context, deviceList);
            }
        }).start();
    }
    
    private static TMHttpClient.ResponseData getBlockDeviceList(String url) {
        TMHttpClient.ResponseData response = null;
        try {
            HashMap<String, String> httpHeaders = new HashMap<String, String>();
            httpHeaders.put("If-Modified-Since", httpReqHeaderifModifySince);
            // Timeout argument is 30 * 1000 = 30000; any exception, including from the request,
            // makes the result null.
            response = TMHttpClient.httpGet(url, httpHeaders, 30 * 1000);
            httpReqHeaderifModifySince = response.responseHeaders.get("Last-Modified");
            Log.i(TAG, "Http Response Header [Last-Modified:" + httpReqHeaderifModifySince+"]");
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }        
        return response;
    }
    
    public static String getPolicyUrl() {
        String url = "";
        // The beta endpoint is used only when PackageChecker.isProduction finds the local
        // charon.lvl file.
        if (PackageChecker.isProduction()) {
            
            url = "https://policy.service.example/1.0/android.json";
        } else {
            url = "https://policy.beta.service.example/1.0/android.json";
        }
        return url;
    }
}
