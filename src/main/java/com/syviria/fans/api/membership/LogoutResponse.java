package com.syviria.fans.api.membership;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the logout reply; the app never reads it, it only has to parse.
 */
public class LogoutResponse {

    public static final String ACTION = "Logout";

    @SerializedName("Result")
    private String result;

    @SerializedName("FF")
    private LogoutResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public LogoutResponseData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class LogoutResponseData {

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
