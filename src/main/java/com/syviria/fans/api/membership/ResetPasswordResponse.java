package com.syviria.fans.api.membership;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the password change reply; only the envelope and the codes under "FF" are read.
 */
public class ResetPasswordResponse {

    public static final String ACTION = "ResetMemberPassword_New2";

    @SerializedName("Result")
    private String result;

    @SerializedName("FF")
    private ResetPasswordResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public ResetPasswordResponseData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class ResetPasswordResponseData {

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
