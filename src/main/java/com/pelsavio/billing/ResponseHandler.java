/*
 * Relays billing status events to one registered Handler as messages with fixed what codes and no
 * arguments. Registering replaces any earlier handler, and with none registered each call does
 * nothing.
 */
package com.pelsavio.billing;

import android.os.Handler;

import com.pelsavio.util.Log;

/**
 * Forwards billing responses to the registered handler.
 */
public class ResponseHandler {

    /**
     * Shared by every static method; registerObserver and releaseObserver write it under the class
     * lock.
     */
    private static Handler mHandler = null;

    public final static int RESPONSE_BILLING_SUPPORTED = 10000;
    public final static int RESPONSE_BILLING_UNSUPPORT = 10111;
    public final static int RESPONSE_BILLING_NOSERVICE = 10222;
    public final static int RESPONSE_BILLING_SERVICE_UNREACH = 10333;
    public final static int RESPONSE_BILLING_SKU_DETAILED = 10444;

    public synchronized static void registerObserver(Handler handler) {
        mHandler = handler;
    }

    public static synchronized void releaseObserver(){
        mHandler = null;
    }


    public static void noService2Bind() {
        // Reading the field once into a local means a release between the null check and the send
        // cannot cause a null dereference; the notifiers below repeat this pattern.
        Handler handler = mHandler;
        if (handler != null) {
            handler.obtainMessage(RESPONSE_BILLING_NOSERVICE).sendToTarget();
        }
    }

    public static void serviceUnreach() {
        Handler handler = mHandler;
        if (handler != null) {
            handler.obtainMessage(RESPONSE_BILLING_SERVICE_UNREACH).sendToTarget();
        }
    }

    public static void unSupportBilling() {
        Handler handler = mHandler;
        if (handler != null) {
            handler.obtainMessage(RESPONSE_BILLING_UNSUPPORT).sendToTarget();
        }
    }

    public static void supportBilling() {
        Handler handler = mHandler;
        if (handler != null) {
            handler.obtainMessage(RESPONSE_BILLING_SUPPORTED).sendToTarget();
        }
    }

    public static void finishedDetailedSkus() {
        Handler handler = mHandler;
        if (handler != null) {
            handler.obtainMessage(RESPONSE_BILLING_SKU_DETAILED).sendToTarget();
        }
    }

    /**
     * The task runs after the delay on the registered handler's thread; it is dropped when no
     * handler is registered.
     */
    public static void postRun(Runnable r, long time) {
        if (mHandler != null) {
            Log.e("Run task after: "+time);
            mHandler.postDelayed(r, time);
        }
    }
}
