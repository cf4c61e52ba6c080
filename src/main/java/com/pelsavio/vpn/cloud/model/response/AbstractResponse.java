/*
 * Base for responses with a Message field read by Gson, where success means the message equals OK
 * exactly.
 */
package com.pelsavio.vpn.cloud.model.response;

import com.google.gson.annotations.SerializedName;

public class AbstractResponse {
    @SerializedName("Message")
    public String message;

    public boolean isSuccessful() {
        // Calling equals on the literal returns false, rather than throwing, when message is null.
        return "OK".equals(message);
    }
}
