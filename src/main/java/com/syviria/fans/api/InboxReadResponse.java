package com.syviria.fans.api;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the inbox read and delete reply (one SubAction); the app never reads it, it only
 * has to parse.
 */
public class InboxReadResponse {

    public static final String ACTION = "UpdateMemberMessageObject";

    @SerializedName("Result")
    private String result;

    @SerializedName("FF")
    private InboxReadResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public InboxReadResponseData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class InboxReadResponseData {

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
