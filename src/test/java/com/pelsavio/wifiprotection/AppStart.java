package com.pelsavio.wifiprotection;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.TypedArray;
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
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelsavio.service.CAStoreHost;
import com.pelsavio.service.DialogHost;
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
import org.robolectric.shadow.api.Shadow;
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
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command's harness (see README): Robolectric plays the host. It launches the manifest's
 * MAIN/LAUNCHER activity as Android would, lets the app go its own way, and for each screen it
 * reaches prints the activity's class and visible texts and saves a PNG under target/screens/.
 * The stand-in servers answer the app's requests, and JobHost plays the JobScheduler for its
 * network jobs. The services the app starts or binds run as Android would run them (ServiceHost).
 * -Dpress=id1,id2 presses those views, by id name (id=text: the one that shows the text, or a WebView
 * page's link; an options menu's item by its id), on the screens in turn (notification:N taps the
 * app's notification N; vpn:TYPE sends the cloud VPN service its start command); a press that opens
 * no screen shows the same screen again. It keeps the started activities as Android's task does (the
 * screen left is paused and stopped; the one below comes back, with a result its start asked for),
 * shows managed dialogs as Android does (DialogHost) and plays the device's web browser (a sign-in
 * page's redirect comes back to the app), its WebView engine, and its credential installer and
 * trusted CAs (CAStoreHost).
 * -Dwifi=SSID[:open|wep|wpa2|wpa3] puts the phone on that Wi-Fi, with location allowed all the time so
 * the app may see it. -Dlaunch=CLASS launches that activity as the launcher of the app it belongs to
 * (the VPN module's test apps), and -Dgrant=PERMISSION,... lets the user allow those permissions first
 * (vpn: the app's VPN connection). -Dapps=NAME[:system],... installs those other apps first. It creates no app
 * class and sets no app state. Its name keeps it out of the test suite: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {JobHost.class, ServiceHost.class, DialogHost.class})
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
        installApps(app, System.getProperty("apps", ""));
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
            } else if (!stack.isEmpty() && (stack.peek().get() != shown || openDialog(shown) != shownDialog)) {
                // the app came back to this screen (the one above it finished), or opened a dialog
                activity = stack.peek().get();
            } else {
                break;
            }
            shown = activity;
            show(screen, activity);
            // after show, which may have closed a dialog (a page that loaded)
            shownDialog = openDialog(activity);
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

    /** The dialog open on the activity's window (one of another activity's window is not on this screen). */
    private static Dialog openDialog(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        return dialog != null && dialog.isShowing() && (owner == activity || !(owner instanceof Activity)) ? dialog : null;
    }

    /**
     * Presses the view with this id name, on the open dialog first, else on the screen; on a
     * settings screen a row is pressed by its key.
     */
    private static boolean press(Activity activity, String id) {
        String[] idText = id.split("=", 2);
        int res = activity.getResources().getIdentifier(idText[0], "id", activity.getPackageName());
        Dialog dialog = openDialog(activity);
        View view = res == 0 || dialog == null ? null : dialog.findViewById(res);
        if (view == null && idText.length > 1 && activity.findViewById(res) instanceof WebView) {
            // a link of the page by its text
            return follow((WebView) activity.findViewById(res), idText[1]);
        }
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
        // Android pauses the screen the user leaves, and stops it once the new one covers it.
        ActivityController<? extends Activity> left = stack.peek();
        if (left != null && left.get().isResumed()) {
            left.pause();
        }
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
                        if (STOPPED.remove(live.get())) {
                            live.restart();
                        }
                        live.newIntent(intent).resume();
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
        if (left != null && !left.get().isDestroyed() && !STOPPED.contains(left.get()) && covers(controller.get())) {
            left.stop();
            STOPPED.add(left.get());
        }
        return controller.get();
    }

    /** Whether the activity's window covers the one below (neither translucent nor floating, as a dialog's is). */
    private static boolean covers(Activity activity) {
        TypedArray window = activity.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        boolean covers = !window.getBoolean(0, false) && !window.getBoolean(1, false);
        window.recycle();
        return covers;
    }

    /** The activities that a screen above them covers, which Android has stopped. */
    private static final Set<Activity> STOPPED = new HashSet<>();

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
            Intent started = shadowOf(app).getNextStartedActivity();
            while (dropFinished(stack, started == null)) {
                // one finished activity at a time, its result to the one below
            }
            if (started == null && !stack.isEmpty()) {
                // the user is back on the top screen (from a screen that finished, or the browser)
                bringBack(stack.peek());
                loadPages(stack.peek().get());
            }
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
        STOPPED.remove(controller.get());
        controller.close();
    }

    /** The activity comes back to the top: onRestart and onStart when it was stopped, then onResume. */
    private static void bringBack(ActivityController<? extends Activity> controller) {
        if (STOPPED.remove(controller.get())) {
            controller.restart();
        }
        if (!controller.get().isResumed()) {
            controller.resume();
        }
    }

    /**
     * Takes the first finished activity off the stack. When it was on top, Android pauses it and
     * (back: no other screen is on its way) brings the one below back, which gets the finished one's
     * result before onResume, when its start asked for one; then the finished one stops and ends.
     */
    private static boolean dropFinished(Deque<ActivityController<? extends Activity>> stack, boolean back) {
        for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            Activity finished = controller.get();
            if (!finished.isFinishing()) {
                continue;
            }
            back &= controller == stack.peek();
            it.remove();
            if (finished.isResumed()) {
                controller.pause();
            }
            ActivityController<? extends Activity> below = it.hasNext() ? it.next() : null;
            if (below != null && !below.get().isFinishing()) {
                if (back && STOPPED.remove(below.get())) {
                    below.restart();
                }
                if (requestCode(LAUNCHED.get(finished)) >= 0) {
                    shadowOf(below.get()).receiveResult(LAUNCHED.get(finished),
                            shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                if (back) {
                    bringBack(below);
                }
            }
            end(controller);
            return true;
        }
        return false;
    }

    /**
     * The request code the activity was started with: a start that asks for a result has one of 0
     * or more (startActivityForResult, an ActivityResultLauncher); a plain startActivity has -1.
     */
    private static int requestCode(Intent started) {
        try {
            Object start = ReflectionHelpers.callInstanceMethod(Shadow.extract(
                    ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()),
                    "getTargetAndRequestCodeForIntent", ClassParameter.from(Intent.class, started));
            return ReflectionHelpers.getField(start, "requestCode");
        } catch (RuntimeException notStartedByTheApp) {
            // the launch
            return -1;
        }
    }

    /**
     * The device's browser (the host's part): it loads the page the app opens and, when the site
     * redirects to an app's address (as a sign-in page does when it is done), Android starts the
     * activity that takes that address.
     */
    public static Intent browse(Application app, Intent page) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        http.setInstanceFollowRedirects(false);
        int status;
        try {
            status = http.getResponseCode();
        } catch (IOException e) {
            // the browser shows its error page, and the user goes back to the app
            System.out.println("   browser: " + page.getData().getHost() + page.getData().getPath()
                    + ": the page can't be reached (" + e.getClass().getSimpleName() + ")");
            return null;
        }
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
     * The device's other apps, NAME[:system],...: each with Internet access granted, and a launcher
     * activity unless it is a system app.
     */
    public static void installApps(Application app, String apps) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String entry : apps.split(",")) {
            if (entry.isEmpty()) {
                continue;
            }
            String[] parts = entry.split(":", 2);
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example." + parts[0].toLowerCase().replaceAll("[^a-z0-9]", "");
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = parts[0];
            info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
            boolean system = parts.length > 1 && parts[1].equals("system");
            if (system) {
                info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
            }
            pm.installPackage(info);
            if (!system) {
                ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
                pm.addActivityIfNotPresent(main);
                IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                pm.addIntentFilterForActivity(main, launcher);
            }
            System.out.println("-- app " + parts[0] + " (" + info.packageName + (system ? ", system" : "") + ")");
        }
    }

    /** The page each WebView shows: the address it loaded and the page's HTML. */
    private static final Map<WebView, String[]> PAGES = new HashMap<>();

    /** The device's WebView engine (the host's part): each WebView of the screen loads the address the app gave it last. */
    private static void loadPages(Activity activity) {
        Deque<View> views = new ArrayDeque<>(Collections.singleton(activity.getWindow().getDecorView()));
        for (View view = views.poll(); view != null; view = views.poll()) {
            String url = view instanceof WebView ? shadowOf((WebView) view).getLastLoadedUrl() : null;
            if (url != null && !(PAGES.containsKey(view) && url.equals(PAGES.get(view)[0]))) {
                load((WebView) view, url);
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.add(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Loads the page as Android's WebView does: its WebViewClient sees the request first
     * (shouldInterceptRequest, whose answer stands in for the page), then the page is read from the
     * app's assets or the web and onPageFinished follows; a page that can't be reached goes to
     * onReceivedError instead, so that the app may load another.
     */
    private static void load(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        PAGES.put(web, new String[]{url, ""});
        WebResourceResponse intercepted = client == null ? null : client.shouldInterceptRequest(web, request(url, false));
        try {
            InputStream in;
            if (intercepted != null) {
                in = intercepted.getData();
            } else if (url.startsWith(ASSETS)) {
                in = web.getContext().getAssets().open(url.substring(ASSETS.length()));
            } else {
                HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                System.out.println("   page " + url + " -> " + http.getResponseCode());
                in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
            }
            try (InputStream page = in) {
                PAGES.get(web)[1] = page == null ? "" : new String(page.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            System.out.println("   page " + url + ": " + e.getClass().getSimpleName());
            if (client != null) {
                client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, e.toString(), url);
            }
            return;
        }
        if (client != null) {
            client.onPageFinished(web, url);
        }
    }

    /** A request of the page's address (gesture: the user's tap on a link). */
    public static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return gesture;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** The page's links, by their text, to the address each names. */
    private static Map<String, String> links(String[] page) {
        Map<String, String> links = new LinkedHashMap<>();
        Matcher link = Pattern.compile("(?is)<a\\s[^>]*href=[\"']([^\"']*)[\"'][^>]*>(.*?)</a>").matcher(page[1]);
        while (link.find()) {
            links.put(link.group(2).replaceAll("<[^>]*>", "").trim(), URI.create(page[0]).resolve(link.group(1)).toString());
        }
        return links;
    }

    /**
     * The user taps the page's link that shows the text: the WebViewClient may take the address
     * (shouldOverrideUrlLoading), else the WebView loads it.
     */
    private static boolean follow(WebView web, String text) {
        String url = PAGES.containsKey(web) ? links(PAGES.get(web)).get(text) : null;
        if (url == null) {
            return false;
        }
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(web, request(url, true))) {
            web.loadUrl(url);
        }
        return true;
    }

    /** The page's text and links, as the WebView shows them. */
    private static void printPage(String[] page) {
        System.out.println("   page " + page[0] + ":");
        for (String line : page[1].replaceAll("(?s)<head>.*</head>|<[^>]*>", "").split("\n")) {
            if (!line.isBlank()) {
                System.out.println("     " + line.trim());
            }
        }
        links(page).forEach((text, url) -> System.out.println("     link " + text + ": " + url));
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
        Dialog dialog = openDialog(activity);
        if (dialog != null) {
            System.out.println("   -- dialog:");
            printTexts(dialog.getWindow().getDecorView());
            root = dialog.getWindow().getDecorView();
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

    /**
     * A tap on the view; a view that takes no tap itself hands it to the nearest parent that does,
     * and on a list row the list takes it for the row.
     */
    private static void press(View view) {
        View row = view;
        while (!row.isClickable() && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (!row.isClickable() && row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            (row.isClickable() ? row : view).performClick();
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
        if (view instanceof WebView && PAGES.containsKey(view)) {
            printPage(PAGES.get(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
