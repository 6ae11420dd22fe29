package com.syviria.fans.api;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the news read mark reply; the app never reads it, it only has to parse.
 */
public class NewsReadResponse {

    public static final String ACTION = "SetMemberPromotionMsgRead";

    @SerializedName("Result")
    private String result;

    @SerializedName("FF")
    private NewsReadResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public NewsReadResponseData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class NewsReadResponseData {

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
