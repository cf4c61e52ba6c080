/*
 * Models a job-status reply that holds only the yamato_response object. That object is typed as
 * LicenseResponseModelV2.YamatoResponse, so callers can use its isOk check.
 */
package com.pelsavio.mavenserver.clientsdk.model;

import com.google.gson.annotations.SerializedName;

public class LicensejobResponseModelV2 {

    @SerializedName("yamato_response")
    private LicenseResponseModelV2.YamatoResponse yamatoResponse = null;

    /**
     * Get yamatoResponse
     * @return yamatoResponse
     **/
    public LicenseResponseModelV2.YamatoResponse getYamatoResponse() {
        return yamatoResponse;
    }

    public void setYamatoResponse(LicenseResponseModelV2.YamatoResponse yamatoResponse) {
        this.yamatoResponse = yamatoResponse;
    }

    /**
     * A separate package-private type carrying only the Message key, without isOk. The
     * yamatoResponse field is declared with the other class's nested type instead.
     */
    static class YamatoResponse {
        @SerializedName("Message")
        private String Message = null;

        public YamatoResponse(){
        }

        /**
         * Get Message
         * @return Message
         **/
        public String getMessage() {
            return Message;
        }

        public void setMessage(String Message) {
            this.Message = Message;
        }
    }

}
