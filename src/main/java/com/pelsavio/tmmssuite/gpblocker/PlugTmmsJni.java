/*
 * Decides whether a request is permitted or blocked. It pulls a package name and a version code
 * out of the URL path and asks a bound IGpBlockerService. enablePlug stores the Context that every
 * other step needs; until it is called, inspectUrl permits everything. The first check binds the
 * service by resolving an action to exactly one component, then blocks the calling thread on the
 * class monitor until onServiceConnected delivers the binder or the timeout runs out. Parse, bind
 * and remote-call failures return ACTION_PERMIT, and disablePlug unbinds and clears the shared
 * static state.
 */
package com.pelsavio.tmmssuite.gpblocker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class PlugTmmsJni {

  private static final String TAG = "PLUG_TMMS";
  private static final String ACTION_START_GP_BLCOKER_SERVICE = "com.pelsavio.tmmssuite.consumer.action.START_GP_BLCOKER_SERVICE";
  private static IGpBlockerService sRemoteService;
  private static Context sContext;
  private static boolean sBound;

  public final static int ACTION_PERMIT = 1;
  public final static int ACTION_BLOCK = 2;

  public static Handler handler = new Handler(Looper.getMainLooper());

  /**
   * The context is kept until disablePlug and is used for binding, package lookup and
   * notifications.
   */
  public static void enablePlug(Context ctx) {
    sContext = ctx;
    Log.i(TAG, "PLUG TMMS enabled.");
  }

  public static void disablePlug() {
    if (sContext != null) {
      if (sBound) {
        // Unbinds only after a bind succeeded, because unbinding a connection that was never bound
        // throws IllegalArgumentException.
        sContext.unbindService(sConnection);
        sBound = false;
      }
      sRemoteService = null;
      sContext = null;
    }
    Log.i(TAG, "PLUG TMMS disabled.");
  }

  public static int inspectUrl(String host, String path, String ip) {
    Log.e("PlugTmmsJni", "host:" + host + " path:" + path + " ip:" + ip);
    if (sContext == null) {
      Log.e("PlugTmmsJni", "[ERROR] TMMS PLUG not enabled");
      return ACTION_PERMIT; // not enabled...
    }
    String pkgName = null;
    String versionStr = null;
    try {
      // Query parameters are tried first; for example "/x?packageName=a.b&versionCode=7" gives
      // "a.b" and "7".
      Uri uri = Uri.parse(path);
      if (uri != null && uri.isHierarchical()) {
        pkgName = uri.getQueryParameter("packageName");
        versionStr = uri.getQueryParameter("versionCode");
      }
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    Log.d("PlugTmmsJni", "inspectUrl method1, pkgname : " + pkgName + ", version : " + versionStr);
    if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(versionStr)) {
      // Fallback by position: "/a/b/c/com.app/42?x=1" splits into "", "a", "b", "c", "com.app" and
      // "42?x=1", so index 4 is the package and index 5 is the version.
      String[] sArrayy = path.split("/");
      if (sArrayy.length < 6) {
        Log.e("PlugTmmsJni", "[ERROR]  length < 5");
        return ACTION_PERMIT;
      }
      pkgName = sArrayy[4];
      versionStr = sArrayy[5];
      int pos = versionStr.indexOf("?");
      // Keeps only the text before '?', so "42?x=1" becomes "42".
      if (pos > 0) {
        versionStr = versionStr.substring(0, versionStr.indexOf("?"));
      }
      Log.d("PlugTmmsJni", "inspectUrl method2, pkgname : " + pkgName + ", version : " + versionStr);
    }
    // Runs before the emptiness check, so the notification also fires for requests that are then
    // ignored.
    sendTestingAPPNotification(pkgName, versionStr, ip);

    if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(versionStr)) {
      Log.e("PlugTmmsJni", "[ERROR] abnormal request, just ignore");
      return ACTION_PERMIT;
    }
    // The first call can block for up to 120000 ms, that is two minutes, while the service
    // connects.
    if (!connectRemoteServiceSync(120 * 1000)) {
      Log.e("PlugTmmsJni", "cannot connect remote service");
      return ACTION_PERMIT;
    }
    try {
      Log.e("PlugTmmsJni", "checkPkgName:" + pkgName + " versionStr:" + versionStr);
      // A non-numeric version makes Integer.valueOf throw NumberFormatException; that, a
      // RemoteException, or a service cleared after connecting all reach the catch, and the
      // request is permitted.
      return sRemoteService.checkApp(pkgName, Integer.valueOf(versionStr));
    } catch (Exception e) {
    }
    return ACTION_PERMIT;
  }

  /*
   *  return true, when connection established
   */
  private static boolean connectRemoteServiceSync(long milliSeconds) {
    // The null check and the bind share the class lock, so concurrent callers do not each start a
    // bind.
    synchronized (PlugTmmsJni.class) {
      if (sRemoteService == null) {
        try {
          Intent serviceIntent = createExplicitFromImplicitIntent(sContext, new Intent(ACTION_START_GP_BLCOKER_SERVICE));
          if (serviceIntent == null) return false;
          boolean bound = sContext.bindService(serviceIntent, sConnection, Context.BIND_AUTO_CREATE);
          if (!bound) return false;
          sBound = true;
        } catch (SecurityException e) {
          Log.e(TAG, "[ERROR] application must request TMMS PLUG permission");
          return false;
        }

        synchronized (PlugTmmsJni.class) {
          try {
            // wait releases the monitor, which lets onServiceConnected take it and call notifyAll;
            // the return value only says whether the binder arrived in time.
            PlugTmmsJni.class.wait(milliSeconds);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          return sRemoteService != null;
        }
      }
    }
    return true;
  }

  /**
   * Returns null unless exactly one service matches, so both zero and several matches fail.
   */
  public static Intent createExplicitFromImplicitIntent(Context context,
                                                        Intent implicitIntent) {
    PackageManager pm = context.getPackageManager();
    List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

    if (resolveInfo == null || resolveInfo.size() != 1) {
      return null;
    }
    ResolveInfo serviceInfo = resolveInfo.get(0);
    String packageName = serviceInfo.serviceInfo.packageName;
    String className = serviceInfo.serviceInfo.name;
    ComponentName component = new ComponentName(packageName, className);

    // The copy keeps the action of the implicit intent and adds only the explicit component.
    Intent explicitIntent = new Intent(implicitIntent);

    explicitIntent.setComponent(component);
    return explicitIntent;
  }

  private static final ServiceConnection sConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName component, IBinder binder) {
      // The field is set before notifyAll, so a waiter that wakes up sees the new service.
      sRemoteService = IGpBlockerService.Stub.asInterface(binder);
      synchronized (PlugTmmsJni.class) {
        PlugTmmsJni.class.notifyAll();
      }
    }

    public void onServiceDisconnected(ComponentName component) {
      // With the field null, the next inspectUrl binds again through connectRemoteServiceSync.
      sRemoteService = null;
    }
  };

  private static void sendTestingAPPNotification(final String dstPackageName, final String versionCode, final String ip) {
    String pkgTmmsxxx = sContext.getPackageName();
    // Notifications appear only when the host app's package is one of these three names.
    if (pkgTmmsxxx.equals("com.pelsavio.vpn.tmms") || pkgTmmsxxx.equals("com.pelsavio.vpn.directpass") || pkgTmmsxxx.equals("com.pelsavio.vpn.module")) {
      Log.i("Start", "sending notification");
      final NotificationManager myNM = (NotificationManager)
              sContext.getSystemService(Context.NOTIFICATION_SERVICE);
      // The fixed id 0 means each new notification replaces the previous one.
      myNM.notify(0, new Notification.Builder(sContext)
              .setContentTitle("pkg:" + dstPackageName)
              .setContentText("ip:" + ip + "," + "ver:" + versionCode)
              .setSmallIcon(android.R.drawable.ic_dialog_info)
              .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).build());
    }
  }
}
