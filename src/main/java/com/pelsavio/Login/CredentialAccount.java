package com.pelsavio.Login;

import com.google.gson.annotations.SerializedName;

/**
 * One account of the client token's credential list (account.credentials, the JSON array
 * GetCredentialByClienToken returns and SharedFileControl caches), read with Gson.
 */
public class CredentialAccount {
    @SerializedName("credential_id")
    public String credentialId;
    @SerializedName("consumer_account_id")
    public String caid;
    @SerializedName("account_info")
    public AccountInfo accountInfo;

    public static class AccountInfo {
        public String email;
        @SerializedName("first_name")
        public String firstName;
        @SerializedName("last_name")
        public String lastName;
    }
}
