package com.pelsavio.wifiprotection;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelsavio.service.CAStoreHost;
import com.pelsavio.service.JobHost;
import com.pelsavio.service.PreferenceHelper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The start command's harness (see README): Robolectric plays the host. It launches the manifest's
 * MAIN/LAUNCHER activity as Android would, lets the app go its own way, and for each screen it
 * reaches prints the activity's class and visible texts and saves a PNG under target/screens/.
 * The stand-in servers answer the app's requests, and JobHost plays the JobScheduler for its
 * network jobs. The services the app starts or binds run as Android would run them (ServiceHost).
 * -Dpress=id1,id2 presses those views, by id name (id=text: the one that shows the text; an options
 * menu's item by its id), on the screens in turn (notification:N taps the app's notification N;
 * vpn:TYPE sends the cloud VPN service its start command); a press that opens no screen shows
 * the same screen again. It keeps the started activities as Android's task does (results go back to
 * the activity below) and plays the device's web browser (a sign-in page's redirect comes back to the app)
 * and its credential installer and trusted CAs (CAStoreHost).
 * -Dwifi=SSID[:open|wep|wpa2|wpa3] puts the phone on that Wi-Fi, with location allowed all the time so
 * the app may see it. -Dlaunch=CLASS launches that activity as the launcher of the app it belongs to
 * (the VPN module's test apps), and -Dgrant=PERMISSION,... lets the user allow those permissions first
 * (vpn: the app's VPN connection). It creates no app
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
        installBrowser(app);
        CAStoreHost.register();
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

        // The live activities, the top first, as Android keeps them in the task.
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        Intent next = launch;
        Activity shown = null;
        Dialog shownDialog = null;
        for (int screen = 1; screen <= 40; screen++) {
            Activity activity;
            if (next != null) {
                activity = start(next, stack);
                next = settle(stack);
            } else if (!stack.isEmpty() && (stack.peek().get() != shown || openDialog() != shownDialog)) {
                // the app came back to this screen (the one above it finished), or opened a dialog
                activity = stack.peek().get();
            } else {
                break;
            }
            shown = activity;
            show(screen, activity);
            // after show, which may have closed a dialog (a page that loaded)
            shownDialog = openDialog();
            if (activity.isFinishing()) {
                // it closed by itself: the user acts on the screen below
                continue;
            }
            while (next == null && !presses.isEmpty() && presses.peek().startsWith("vpn:")) {
                next = vpnCommand(app, presses.poll().substring(4), stack);
                show(++screen, activity);
            }
            if (next == null && !presses.isEmpty()) {
                String id = presses.poll();
                if (id.startsWith("notification:")) {
                    // The user taps the app's notification of that id.
                    Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(Integer.parseInt(id.substring("notification:".length())));
                    System.out.println("tap " + id + (notification == null ? ": no such notification" : ""));
                    if (notification != null) {
                        notification.contentIntent.send();
                        next = settle(stack);
                    }
                    continue;
                }
                boolean pressed = press(activity, id);
                System.out.println("press " + id + (pressed ? "" : ": no such view or menu item on this screen"));
                if (pressed) {
                    next = settle(stack);
                    if (next == null) {
                        // The press opened no screen: show what it changed on this one.
                        shown = null;
                    }
                }
            }
        }
    }

    /**
     * The host sends the cloud VPN service its start command, as TMPWPWiFiService does once the
     * licence check lets it: SMART, OVPN, WG or IPSEC connects, stop ends it. Returns the screen the
     * app opens, if one.
     */
    private static Intent vpnCommand(Application app, String type,
            Deque<ActivityController<? extends Activity>> stack) throws Exception {
        Intent command = new Intent().setClassName(app, "com.pelsavio.vpn.cloud.service.YamatoCloudVpnService")
                .putExtra("com.pelsavio.cloud.vpn.command.INTENT", type.equals("stop") ? 3 : 2)
                .putExtra("KEY_VPN_CLOUD_TYPE", type.equals("stop") ? null : "VPN_CLOUD_TYPE_" + type)
                .putExtra("KEY_DEVICE_ID", PreferenceHelper.getInstance(app).uid());
        if (type.equals("IPSEC")) {
            // IPsec goes to the app's gateway, as TMPWPWiFiReceiver and TrustWiFiList send it.
            command.putExtra("KEY_VPN_GATEWAY", app.getString(app.getResources().getIdentifier("yamato_vpn", "string", app.getPackageName())));
        }
        System.out.println("start command vpn:" + type);
        app.startService(command);
        return settle(stack);
    }

    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Presses the view with this id name, on the open dialog first, else on the screen; on a
     * settings screen a row is pressed by its key.
     */
    private static boolean press(Activity activity, String id) {
        String[] idText = id.split("=", 2);
        int res = activity.getResources().getIdentifier(idText[0], "id", activity.getPackageName());
        View view = res == 0 ? null : openDialog() != null ? openDialog().findViewById(res) : null;
        if (view == null && res != 0) {
            view = idText.length > 1 ? find(activity.getWindow().getDecorView(), res, idText[1]) : activity.findViewById(res);
        }
        if (view != null) {
            press(view);
            return true;
        }
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                Preference row = fragment instanceof PreferenceFragmentCompat
                        ? ((PreferenceFragmentCompat) fragment).findPreference(id) : null;
                if (row != null) {
                    row.performClick();
                    return true;
                }
            }
        }
        // Without such a view or row, an item of the screen's options menu is pressed through the menu.
        return res != 0 && shadowOf(activity).clickMenuItem(res);
    }

    /**
     * Starts the activity as Android would: a clear-top launch of an activity that is live finishes
     * the ones above it, and a single-top one (or one to a singleTask activity) then goes to that
     * activity (onNewIntent); any other launch makes a new one.
     */
    private static Activity start(Intent intent, Deque<ActivityController<? extends Activity>> stack) throws Exception {
        String name = intent.getComponent().getClassName();
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        if (singleTop || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> live : stack) {
                if (live.get().getClass().getName().equals(name) && !live.get().isFinishing()) {
                    while (stack.peek() != live) {
                        end(stack.pop());
                    }
                    if (singleTop) {
                        live.pause().newIntent(intent).resume();
                        return live.get();
                    }
                    end(stack.pop());
                    break;
                }
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), intent);
        LAUNCHED.put(controller.get(), intent);
        stack.push(controller.setup());
        return controller.get();
    }

    /** The intent each activity was started with, by which a result finds its way back. */
    private static final Map<Activity, Intent> LAUNCHED = new HashMap<>();

    /**
     * Runs the main looper while the app works, and returns the next activity it starts, if any. A
     * web page the app opens goes to the device's browser (browse); finished activities leave the
     * stack and hand their result to the one below.
     */
    private static Intent settle(Deque<ActivityController<? extends Activity>> stack) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + SETTLE_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            JobHost.deliver();
            runStartedServices(app);
            while (dropFinished(stack)) {
                // one finished activity at a time, its result to the one below
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && !stack.isEmpty() && CAStoreHost.install(stack.peek().get(), started)) {
                continue;
            }
            if (started != null && started.getComponent() == null && Intent.ACTION_VIEW.equals(started.getAction())
                    && started.getData() != null && started.getData().getScheme().startsWith("http")) {
                started = browse(app, started);
            }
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

    private static void end(ActivityController<? extends Activity> controller) {
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    private static boolean dropFinished(Deque<ActivityController<? extends Activity>> stack) {
        for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            Activity finished = controller.get();
            if (!finished.isFinishing()) {
                continue;
            }
            it.remove();
            end(controller);
            Activity below = it.hasNext() ? it.next().get() : null;
            try {
                if (below != null && !below.isFinishing()) {
                    shadowOf(below).receiveResult(LAUNCHED.get(finished),
                            shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
            } catch (RuntimeException notForResult) {
                // started without a request for its result
            }
            return true;
        }
        return false;
    }

    /**
     * The device's browser (the host's part): it loads the page the app opens and, when the site
     * redirects to an app's address (as a sign-in page does when it is done), Android starts the
     * activity that takes that address.
     */
    public static Intent browse(Application app, Intent page) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        http.setInstanceFollowRedirects(false);
        int status = http.getResponseCode();
        String location = http.getHeaderField("Location");
        http.disconnect();
        System.out.println("   browser: " + page.getData().getHost() + page.getData().getPath() + " -> " + status);
        if (location == null) {
            return null;
        }
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(redirect, 0);
        return target == null ? null : redirect.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    /** A web browser on the device, as apps find one (http and https links). */
    public static void installBrowser(Application app) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("host.browser", "host.browser.Browser");
        pm.addActivityIfNotPresent(browser);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        links.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, links);
        pm.getInternalMutablePackageInfo("host.browser").signatures = new Signature[]{new Signature("00")};
    }

    /**
     * The device's WebView engine (the host's part): a page of the app's assets shows its text; a
     * web page is fetched, and one that can't be reached is reported to the app as Android's
     * WebView does (onReceivedError), so that the app may load another.
     */
    private static void showPage(WebView web) {
        for (int tries = 0; tries < 2 && shadowOf(web).getLastLoadedUrl() != null; tries++) {
            String url = shadowOf(web).getLastLoadedUrl();
            if (url.startsWith(ASSETS)) {
                try (InputStream in = web.getContext().getAssets().open(url.substring(ASSETS.length()))) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                            .replaceAll("(?s)<head>.*</head>|<[^>]*>", "");
                    System.out.println("   page " + url + ":");
                    for (String line : text.split("\n")) {
                        if (!line.isBlank()) {
                            System.out.println("     " + line.trim());
                        }
                    }
                } catch (IOException e) {
                    System.out.println("   page " + url + ": " + e);
                }
                return;
            }
            WebViewClient client = shadowOf(web).getWebViewClient();
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                System.out.println("   page " + url + " -> " + http.getResponseCode());
                http.disconnect();
                if (client != null) {
                    client.onPageFinished(web, url);
                }
                return;
            } catch (IOException e) {
                System.out.println("   page " + url + ": " + e.getClass().getSimpleName());
                if (client == null) {
                    return;
                }
                client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, e.toString(), url);
            }
        }
    }

    private static final String ASSETS = "file:///android_asset/";

    private static void show(int screen, Activity activity) throws Exception {
        System.out.println("== screen " + screen + ": " + activity.getClass().getName() + (activity.isFinishing() ? " (closed)" : ""));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("   notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (openDialog() != null) {
            System.out.println("   -- dialog:");
            printTexts(openDialog().getWindow().getDecorView());
            root = openDialog().getWindow().getDecorView();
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

    /** The shown view of that id and text. */
    private static View find(View view, int id, String text) {
        if (view.isShown() && view.getId() == id && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A tap on the view; on a list row's view that takes no tap itself, the list takes it for the row. */
    private static void press(View view) {
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (!view.hasOnClickListeners() && row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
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
        if (view instanceof WebView) {
            showPage((WebView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
