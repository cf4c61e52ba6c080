/*
 * Fetches the VPN server list over HTTP with Volley and stores a list of VpnServer on external
 * storage with Java serialization. It reads that file back while allowing only certain class
 * names, and builds a strongSwan VpnProfile from the server selected by an index saved in
 * preferences. The static vpnServerList is set by each write and returned when the file cannot be
 * read. updateVpnServerList passes the raw response text to the listener, and turning it into a
 * list for writeVpnServerkList2File is the caller's job. getVpnProfile calls getCurrenVpnServer,
 * which calls getVpnServerListFromFile.
 */
package com.pelsavio.vpn.dryamato.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelsavio.vpn.dryamato.OnResponseListener;
import com.pelsavio.vpn.dryamato.data.EndPoint;
import com.pelsavio.vpn.dryamato.data.VpnServer;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.util.ArrayList;

import org.strongswan.android.data.VpnProfile;

public class VpnServerListUtils {
    private static final String TAG = "DrYamatoGlobal";

    /**
     * This is the in-memory copy that writeVpnServerkList2File replaces and
     * getVpnServerListFromFile falls back to when the file read fails.
     */
    public static ArrayList<VpnServer> vpnServerList;

    /**
     * The path is computed once, when the class loads.
     */
    private final static String serverListfilePath = Environment.getExternalStorageDirectory()
            + File.separator+"yamato"+File.separator+"server_list";

    /**
     * async get vpnServerList form url
     * after get the list successfully, will call onResponseListener.onResponse(String response).
     * @param context
     * @param onResponseListener
     */
    public static void updateVpnServerList(Context context, final OnResponseListener onResponseListener) {
        String url = "http://10.1.201.152:5000/api/v1.0/servers";
        Log.d(TAG, "[updateVpnServerList] start updateVpnServerList()");
        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(context);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "[updateVpnServerList][onResponse]: response" + response);
                        // With Volley's default delivery this callback runs on the main thread, so
                        // the listener must not block.
                        onResponseListener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // -1 is passed on when the error carries no HTTP response, for example a timeout
                // or no connection.
                int statusCode = -1;
                Log.e(TAG,"[updateVpnServerList][onErrorResponse] response: "+error.getMessage());
                if (response != null) {
                    Log.e(TAG,"[updateVpnServerList][onErrorResponse] status code: "+ response.statusCode);
                    statusCode = response.statusCode;
                }
                onResponseListener.onError(statusCode, error.getMessage());
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * writeVpnServerkList2File()
     * persist the serverList to file and update the serverList in memory.
     * @param serverList
     */
    public static void writeVpnServerkList2File(Object serverList) {
        Log.d(TAG, "[writeVpnServerkList2File] start writeVpnServerkList2File()");

        // The write can fail with an IOException, for instance when the yamato directory does not
        // exist. That exception is only printed, and the in-memory list is still replaced
        // afterwards. An argument that is not an ArrayList throws ClassCastException after the
        // write.
        try{
            FileOutputStream fos = new FileOutputStream(serverListfilePath);
            try {
            ObjectOutputStream oos=new ObjectOutputStream(fos);
            // Every element must be Serializable; otherwise NotSerializableException is thrown,
            // caught below, and the file is left incomplete.
            oos.writeObject ( serverList);
            fos.close();
            oos.close();
            } finally {
                fos.close();
            }
        }catch(IOException e){
            e.printStackTrace();
        }

        //update List
        vpnServerList = (ArrayList<VpnServer>) serverList;
    }

    /**
     * getVpnServerListFromFile()
     * try to read vpnServerList from persist file first,
     * if fail, get the vpnServerList in memory and return it.
     * @return ArrayList<VpnServer>
     */
    public static ArrayList<VpnServer> getVpnServerListFromFile() {
        Log.d(TAG, "[getVpnServerListFromFile] start getVpnServerListFromFile()");
        ArrayList<VpnServer> vpnServerList = null;
        try {
            FileInputStream fis = new FileInputStream(serverListfilePath);
            try {
            // The subclass checks each class name in the stream before it is loaded. A rejected
            // name throws InvalidClassException, an IOException, which ends in the cache fallback
            // below.
            ObjectInputStream ois = new ObjectInputStream (fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isServerListClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "unexpected class in server list");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    // A dynamic proxy is accepted only if each of its interfaces passes the same
                    // name check.
                    for (String name : interfaces) {
                        if (!isServerListClass(name)) {
                            throw new InvalidClassException(name, "unexpected class in server list");
                        }
                    }
                    return super.resolveProxyClass(interfaces);
                }
            };
            // The cast checks only for ArrayList. The element types were limited by the class
            // filter during reading.
            vpnServerList = (ArrayList<VpnServer>) ois.readObject() ;
            fis.close();
            ois.close();
            } finally {
                fis.close();
            }
        } catch (OptionalDataException e) {
            e.printStackTrace();
        }catch (ClassNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }
        // The memory cache is used only when it is non-empty; an empty or unset cache leads to
        // null.
        if(vpnServerList != null){
            return vpnServerList;
        }else{
            if(VpnServerListUtils.vpnServerList!= null && VpnServerListUtils.vpnServerList.size()>0){
                Log.w(TAG, "[getVpnServerListFromFile] get serverList from file failed! use the list in memory cache instead.");
                return VpnServerListUtils.vpnServerList;
            }
            Log.w(TAG, "[getVpnServerListFromFile] return null!");
            return null;
        }
    }

    /**
     * First strips array brackets and the "L...;" wrapper, then checks the package.
     * "[Ljava.lang.String;" becomes "java.lang.String" and passes. "[I" leaves the one-character
     * "I", a primitive array, and passes. "java.util.ArrayList" passes.
     * "java.util.concurrent.ConcurrentHashMap" fails, because its package is not exactly
     * java.util.
     */
    private static boolean isServerListClass(String name) {
        String type = name.replaceFirst("^\\[+", "");
        if (type.length() != name.length()) {
            if (type.length() == 1) {
                return true;
            }
            if (type.startsWith("L") && type.endsWith(";")) {
                type = type.substring(1, type.length() - 1);
            }
        }
        int dot = type.lastIndexOf('.');
        String pkg = dot < 0 ? "" : type.substring(0, dot);
        // java.lang and java.util must match exactly, so their subpackages are rejected. Any name
        // starting with com.pelsavio.vpn. passes, subpackages included. A class with no package
        // yields "" and fails.
        return pkg.equals("java.lang") || pkg.equals("java.util") || type.startsWith("com.pelsavio.vpn.");
    }

    /**
     * getCurrenVpnServer()
     * @param context
     * @return VpnServer
     */
    public static VpnServer getCurrenVpnServer(Context context) {
        Log.d(TAG, "[getCurrenVpnServer] start getCurrenVpnServer()");
        ArrayList<VpnServer> vpnServerList = getVpnServerListFromFile();
        VpnServer currentVpnServer = null;
        if (vpnServerList == null || vpnServerList.isEmpty()) {
            return null;
        }

        try {
            // The saved index is used directly. A negative index or one past the end is caught and
            // gives null instead of a server.
            int position = PreferenceUtils.getVpnServer(context);
            currentVpnServer = vpnServerList.get(position);
            return currentVpnServer;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when no server can be selected. If the server has no usable endpoint, the
     * profile is still returned with only the certificate alias and VPN type set, and its name and
     * gateway unset.
     */
    public static VpnProfile getVpnProfile(Context context) {
        Log.d(TAG, "[getVpnProfile] start getVpnProfile()");
        VpnServer vpnServer = getCurrenVpnServer(context);
        if(vpnServer==null){
            Log.e(TAG,"[getVpnProfile] vpnServerList is null!");
            return null;
        }

        VpnProfile profile = new VpnProfile();
        profile.setCertificateAlias("dev-cert");
        profile.setVpnType(vpnServer.getVpnType());

        ArrayList<EndPoint> endPointList =  vpnServer.end_point;
        if(endPointList==null || endPointList.isEmpty()){
            Log.e(TAG,"[getVpnProfile] endPointList is null!");
        } else {
            // The endpoint comes from getEndpoint, not straight from the list checked above, so it
            // can still be null here.
            EndPoint endPoint =  vpnServer.getEndpoint();
            if(endPoint==null){
                Log.e(TAG, "[getVpnProfile] endPoint is null!");
            } else {
                profile.setName(endPoint.name);
                profile.setGateway(endPoint.gateway);
            }
        }
        Log.d(TAG,"[getVpnProfile] profile information : "
                +profile.getName() + " "
                + profile.getCertificateAlias() + " "
                +profile.getGateway() + " "
                +profile.getVpnType());

        return profile;
    }
}
