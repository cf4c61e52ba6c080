/*
 * Stand-in for com.pelsavio.androidmup.ResultListener (see MupAgent): the agent's answer, with
 * ReturnCode, AuthKey, AccountID and PID.
 */
package com.pelsavio.androidmup;

import java.util.HashMap;

public interface ResultListener {
    void onResult(HashMap<String, String> result);
}
