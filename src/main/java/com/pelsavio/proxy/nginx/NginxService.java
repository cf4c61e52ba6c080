/*
 * Owns one Nginx process wrapper and the NginxConfigureTask that builds its configuration folder.
 * The two-argument constructor picks the configuration directory, creates the task and at once
 * starts folder and file creation. After that, startNginx or reloadNginx register a listener, let
 * the task check enabled products, and then start or reload the process. The configuration getters
 * delegate to the task.
 */
package com.pelsavio.proxy.nginx;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class NginxService {
    private static final String TAG = "NginxService";

    private Nginx mNginx;
    private NginxConfigureTask mNginxConfigureTask;
    private Context mContext;

    private boolean isNginxConfLocateInPackage = false;

    /**
     * Leaves every field null, so the start, reload and stop paths only log or do nothing.
     * isNginxAlive and the delegating getters need the other constructor, since they dereference
     * the fields without a null check.
     */
    public NginxService() {
    }

    public NginxService(String hydraPkgPath, Context ctx) {
        mContext = ctx;
        mNginx = Nginx.create();
        mNginx.getPrefix();
        File parent = null;
        // The package path is used only when it is non-null and the flag is true. The flag starts
        // false, so otherwise the directory is yamato/nginx under external storage.
        if (hydraPkgPath != null && isNginxConfLocateInPackage) {
            String nginxConfigPath = hydraPkgPath + File.separator + "nginx";
            parent = new File(nginxConfigPath);
        } else {
            String nginxConfigPath = Environment.getExternalStorageDirectory() +
                    File.separator + "yamato" + File.separator + "nginx";
            parent = new File(nginxConfigPath);
        }
        Log.d(TAG, "Nginx location : " + parent.getAbsolutePath());
        mNginxConfigureTask = new NginxConfigureTask(parent);
        createNgxFiles();
    }

    private void createNgxFiles() {
        Log.e(TAG, "createNgxFiles ......");
        mNginxConfigureTask.startCreateFolder();
        mNginxConfigureTask.execute();
    }

    public void reloadNginx(NginxEventListener nginxListener) {
        updateNginxState(nginxListener,true);
    }

    public void startNginx(NginxEventListener nginxListener) {
        updateNginxState(nginxListener,false);
    }

    public void updateNginxState(NginxEventListener nginxListener, boolean reloadNginx) {
        if (mNginx != null) {
            mNginx.registerListener(nginxListener);
            mNginxConfigureTask.checkEnableProduct(mContext);
            if (reloadNginx) {
                Log.d(TAG, "reload Nginx ...");
                // A reload needs a running process; if it has terminated, nothing is started here
                // and only a log line is written.
                if (isNginxAlive()) mNginx.reload();
                else
                    Log.d(TAG, "Nginx is not alive");
            } else {
                Log.d(TAG, "start Nginx ...");
                mNginx.start(mNginxConfigureTask.getNginxConfLocation(),mNginxConfigureTask.getNginxPrefix());
            }
        } else {
            Log.d(TAG, "nginx is not ready ...");
        }
    }

    public void stopNginx() {
        if (mNginx != null) {
            mNginx.stop(1);
        }
    }

    public boolean isNginxAlive() {
        return !mNginx.isTerminated();
    }

    public String getRootCA() {
        return mNginxConfigureTask.getCACert();
    }

    public boolean generateNginxConfig(boolean reloadNotifyNginx) {
        return mNginxConfigureTask.generateNginxConfig(reloadNotifyNginx);
    }

    public String getProxyPorts() {
        return mNginxConfigureTask.getProxyPorts();
    }

}
