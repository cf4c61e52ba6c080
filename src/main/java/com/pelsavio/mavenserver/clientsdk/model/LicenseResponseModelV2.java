/*
 * Models the reply to a license request: a nested response object carrying a Message string, plus
 * a job id read from the job_id key.
 */
package com.pelsavio.mavenserver.clientsdk.model;

import com.google.gson.annotations.SerializedName;

public class LicenseResponseModelV2 {

    @SerializedName("yamato_response")
    private YamatoResponse yamatoResponse = null;
    @SerializedName("job_id")
    private String job_id = null;

    /**
     * Get yamatoResponse
     * @return yamatoResponse
     **/
    public YamatoResponse getYamatoResponse() {
        return yamatoResponse;
    }

    public void setYamatoResponse(YamatoResponse yamatoResponse) {
        this.yamatoResponse = yamatoResponse;
    }

    public String getJobId() {
        return job_id;
    }

    public void setJobId(String job_id) {
        this.job_id = job_id;
    }


    public static class YamatoResponse {
        @SerializedName("Message")
        private String Message = null;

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


        /**
         * The comparison ignores case, so "Created" or "OK" both count as success. Message must be
         * non-null here, because a reply without the Message key leaves it null and
         * equalsIgnoreCase is then called on null.
         */
        public boolean isOk() {
            return Message.equalsIgnoreCase("created") || Message.equalsIgnoreCase("ok");
        }
    }

}
