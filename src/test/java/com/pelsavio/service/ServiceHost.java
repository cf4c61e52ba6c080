package com.pelsavio.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part of the app's services, played as Android plays it: each service is created once,
 * on the main thread; binding it hands its binder to the connection (Robolectric's own bindService
 * hands over none), and start() hands it a start command. Add it with
 * @Config(shadows = ServiceHost.class).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ServiceHost extends ShadowContextImpl {
    private static final Map<String, ServiceController<? extends Service>> sServices = new ConcurrentHashMap<>();
    private static Application sApp;
    private static int sStarts;

    @Override
    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = intent == null ? null : app.getPackageManager().resolveService(intent, 0);
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            return super.bindService(intent, connection, flags);
        }
        // Android tells a connection of a disconnect only when the service's process dies, not on unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ComponentName name = new ComponentName(app, info.serviceInfo.name);
        new Handler(Looper.getMainLooper()).post(() -> {
            IBinder binder = service(name.getClassName()).get().onBind(intent);
            if (binder != null) {
                connection.onServiceConnected(name, binder);
            } else {
                connection.onNullBinding(name);
            }
        });
        return true;
    }

    /** Whether the service of that class has been created. */
    public static boolean isCreated(String className) {
        return sApp == RuntimeEnvironment.getApplication() && sServices.containsKey(className);
    }

    /** Hands a started service its start command, creating it first if need be. */
    public static void start(Intent intent) {
        service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++sStarts);
    }

    /**
     * Android's part while the app works: runs the main looper and hands the started services their
     * commands until done holds, for at most timeoutMs; returns whether it came to hold.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (long end = System.currentTimeMillis() + timeoutMs; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                 started = shadowOf(app).getNextStartedService()) {
                start(started);
            }
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }

    private static ServiceController<? extends Service> service(String className) {
        if (sApp != RuntimeEnvironment.getApplication()) {
            // A new test's app: its services are yet to be created.
            sApp = RuntimeEnvironment.getApplication();
            sServices.clear();
        }
        ServiceController<? extends Service> service = sServices.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sServices.put(className, service);
            service.create();
        }
        return service;
    }
}
