package com.pelsavio.service;

/**
 * Note: This class adds nothing to C2DMBroadcastReceiver.
 *
 */
public class C2DMBroadcastReceiverInternal extends C2DMBroadcastReceiver {

}
