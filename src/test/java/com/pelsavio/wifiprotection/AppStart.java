package com.pelsavio.wifiprotection;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelsavio.service.JobHost;
import com.pelsavio.service.ServiceHost;
import com.pelsavio.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;

/**
 * The start command's harness (see README): Robolectric plays the host. It launches the manifest's
 * MAIN/LAUNCHER activity as Android would, lets the app go its own way, and for each screen it
 * reaches prints the activity's class and visible texts and saves a PNG under target/screens/.
 * The stand-in servers answer the app's requests, and JobHost plays the JobScheduler for its
 * network jobs. The services the app starts or binds run as Android would run them (ServiceHost).
 * -Dpress=id1,id2 presses those views, by id name, on the screens in turn (an options menu's item by its
 * id; notification:N taps the app's notification N). -Dwifi=SSID[:open|wep|wpa2|wpa3]
 * puts the phone on that Wi-Fi, with location allowed all the time so the app may see it. -Dlaunch=CLASS
 * launches that activity as the launcher of the app it belongs to (the VPN module's test apps), and
 * -Dgrant=PERMISSION,... lets the user allow those permissions first (vpn: the app's VPN connection). It creates no app
 * class and sets no app state. Its name keeps it out of the test suite: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {JobHost.class, ServiceHost.class})
public class AppStart {

    private static final long SETTLE_MS = Long.getLong("settle", 3000);
    private static int sToasts;

    @Test
    public void start() throws Exception {
        StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        // Android gives every device its ID (Robolectric's has none).
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c7e3b9d20f468");
        joinWiFi(app, System.getProperty("wifi", ""));
        for (String permission : System.getProperty("grant", "").split(",")) {
            if (permission.equals("vpn")) {
                // The user has allowed the app's VPN connection: VpnService.prepare asks no more.
                ShadowVpnService.setPrepareResult(null);
            } else if (!permission.isEmpty()) {
                shadowOf(app).grantPermissions(permission);
            }
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String launcher = System.getProperty("launch", "");
        if (launcher.isEmpty()) {
            launcher = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        }
        launch.setClassName(app, launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Deque<String> presses = new ArrayDeque<>(Arrays.asList(System.getProperty("press", "").split(",")));
        presses.removeIf(String::isEmpty);
        new File("target/screens").mkdirs();

        Intent next = launch;
        Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
        ActivityController<? extends Activity> controller = null;
        for (int screen = 1; screen <= 30; screen++) {
            if (next != null) {
                if (controller != null) {
                    below.push(controller);
                }
                controller = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                next = settle();
            } else if (controller.get().isFinishing() && !below.isEmpty()) {
                // The screen closed: the one it covered comes back to the front.
                controller.pause().stop().destroy();
                controller = below.pop().pause().resume();
                next = settle();
            }
            Activity activity = controller.get();
            show(screen, activity);
            if (next != null) {
                continue;
            }
            if (presses.isEmpty()) {
                break;
            }
            String id = presses.poll();
            if (id.startsWith("notification:")) {
                // The user taps the app's notification of that id.
                Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(Integer.parseInt(id.substring("notification:".length())));
                System.out.println("tap " + id + (notification == null ? ": no such notification" : ""));
                if (notification != null) {
                    notification.contentIntent.send();
                    next = settle();
                }
                continue;
            }
            int resId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
            View view = activity.findViewById(resId);
            // Without such a view, an item of the screen's options menu is pressed through the menu.
            boolean pressed = view != null || resId != 0 && shadowOf(activity).clickMenuItem(resId);
            System.out.println("press " + id + (pressed ? "" : ": no such view or menu item on this screen"));
            if (view != null && view.getParent() instanceof AdapterView) {
                // A row of a list, e.g. android:text1 (the first row of a plain list).
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else if (view != null) {
                view.performClick();
            }
            next = settle();
        }
    }

    /** Runs the main looper while the app works, and returns the next activity it starts, if any. */
    private static Intent settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + SETTLE_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            JobHost.deliver();
            runStartedServices(app);
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Android's part: it creates each started service once and hands it every start command. */
    private static void runStartedServices(Application app) {
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
             started = shadowOf(app).getNextStartedService()) {
            if (!ServiceHost.isCreated(started.getComponent().getClassName())) {
                System.out.println("-- service " + started.getComponent().getClassName());
            }
            ServiceHost.start(started);
        }
    }

    /** The phone on a Wi-Fi network of the given security, as Android reports it, before the app starts. */
    private static void joinWiFi(Application app, String wifi) {
        if (wifi.isEmpty()) {
            return;
        }
        String[] parts = wifi.split(":", 2);
        String security = parts.length > 1 ? parts[1] : "open";
        String capabilities = security.equals("wep") ? "[WEP][ESS]" : security.equals("wpa2") ? "[WPA2-PSK-CCMP][ESS]"
                : security.equals("wpa3") ? "[RSN-SAE-CCMP][ESS]" : "[ESS]";
        int securityType = security.equals("wep") ? WifiInfo.SECURITY_TYPE_WEP : security.equals("wpa2") ? WifiInfo.SECURITY_TYPE_PSK
                : security.equals("wpa3") ? WifiInfo.SECURITY_TYPE_SAE : WifiInfo.SECURITY_TYPE_OPEN;
        String bssid = "12:34:56:78:9a:bc";
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(parts[0]);
        shadowOf(info).setBSSID(bssid);
        ReflectionHelpers.callInstanceMethod(info, "setCurrentSecurityType", ClassParameter.from(int.class, securityType));
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(info);
        shadowOf(wifiManager).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance(parts[0], bssid, capabilities, -50, 2412)));
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        System.out.println("-- the phone is on Wi-Fi " + parts[0] + " (" + security + ")");
    }

    private static void show(int screen, Activity activity) throws Exception {
        System.out.println("== screen " + screen + ": " + activity.getClass().getName() + (activity.isFinishing() ? " (closed)" : ""));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("   notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (ShadowToast.shownToastCount() > sToasts) {
            sToasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens", screen + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png);
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : " [" + view.getResources().getResourceEntryName(view.getId()) + "]";
        } catch (RuntimeException noName) {
            return "";
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText() + idName(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
