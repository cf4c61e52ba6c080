/*
 * Stand-in for com.pelsavio.androidmup.MupInterface (see MupAgent): what the agent app asks of a
 * product that signs in through it.
 */
package com.pelsavio.androidmup;

import java.util.HashMap;

public interface MupInterface {
    void handleCommand(String command);

    boolean syncAccountInfo(HashMap<String, String> response);

    void syncHashedPassowrd(String passWord, String passWordHashed);

    void syncAuthkey(String accountID, String authKey);
}
