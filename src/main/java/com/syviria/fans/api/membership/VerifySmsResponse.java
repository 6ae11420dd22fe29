package com.syviria.fans.api.membership;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the SMS code verification reply; only the envelope and the codes under "FF" are read.
 */
public class VerifySmsResponse {

    public static final String ACTION = "VerifyMemberAccount";

    @SerializedName("Result")
    private String result;

    @SerializedName("FF")
    private VerifySmsResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public VerifySmsResponseData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class VerifySmsResponseData {

        @SerializedName("ResponseCode")
        private String responseCode;

        @SerializedName("Action")
        private String action;

        public String getResponseCode() {
            return responseCode;
        }

        public String getAction() {
            return action;
        }
    }
}
