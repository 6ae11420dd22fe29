package com.syviria.fans.api.membership;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the forgotten password reply; only the envelope and the codes under "FF" are read.
 */
public class ForgetPasswordResponse {

    public static final String ACTION = "ForgetMemberPassword";

    @SerializedName("Result")
    private String result;

    @SerializedName("FF")
    private ForgetPasswordResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public ForgetPasswordResponseData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class ForgetPasswordResponseData {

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
