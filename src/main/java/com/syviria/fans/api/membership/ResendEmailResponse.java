package com.syviria.fans.api.membership;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the resend verification e-mail reply; only the envelope and the codes under "FF" are read.
 */
public class ResendEmailResponse {

    public static final String ACTION = "GenVerifyMessageStr";

    @SerializedName("Result")
    private String result;

    @SerializedName("FF")
    private ResendEmailResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public ResendEmailResponseData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class ResendEmailResponseData {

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
