package com.syviria.fans.api.membership;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the resend verification SMS reply; only the envelope and the codes under "FF" are read.
 */
public class ResendSmsResponse {

    public static final String ACTION = "VerifyMemberMobile";

    @SerializedName("Result")
    private String result;

    @SerializedName("FF")
    private ResendSmsResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public ResendSmsResponseData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class ResendSmsResponseData {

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
