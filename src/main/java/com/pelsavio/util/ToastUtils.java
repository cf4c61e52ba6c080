package com.pelsavio.util;

import android.content.Context;

/**
 * Holds the application context for toasts, so they can be shown from any thread or component
 * without keeping an Activity alive. The application calls init once at start.
 */
public class ToastUtils {
    private static Context sAppContext;

    public static void init(Context context) {
        sAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
