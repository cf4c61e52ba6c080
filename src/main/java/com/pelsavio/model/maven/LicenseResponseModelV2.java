/*
 * Holds the license service's reply, a job id plus a nested yamato_response object whose Message
 * text decides success.
 */
package com.pelsavio.model.maven;

import com.google.gson.annotations.SerializedName;

public class LicenseResponseModelV2 {
    @SerializedName("yamato_response")
    private YamatoResponse yamatoResponse = null;

    @SerializedName ("job_id")
    private String jobId = null;

    public YamatoResponse getYamatoResponse() {
        return yamatoResponse;
    }

    public void setYamatoResponse(YamatoResponse yamatoResponse) {
        this.yamatoResponse = yamatoResponse;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }


    public static class YamatoResponse {
        @SerializedName("Message")
        private String Message = null;

        public String getMessage() {
            return Message;
        }

        public void setMessage(String message) {
            Message = message;
        }

        public boolean isOk() {
            // True only for "created" or "ok", ignoring case, so "OK" passes; Message must be
            // non-null here, because a missing key leaves it null and equalsIgnoreCase is called
            // on it.
            return Message.equalsIgnoreCase("created") || Message.equalsIgnoreCase("ok");
        }
    }
}
