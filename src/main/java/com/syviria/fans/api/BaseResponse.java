package com.syviria.fans.api;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the plain reply envelope: "Result", "Message" and the codes under "FF". The
 * replies that carry nothing more extend it and name their SubAction as ACTION.
 */
public class BaseResponse {

    @SerializedName("Result")
    private String result;

    /**
     * This is null when the reply has no "FF" object, so check it before reading the codes.
     */
    @SerializedName("FF")
    private BaseResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public BaseResponseData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Gson fills only the keys the reply sends, so either code may be null.
     */
    public static class BaseResponseData {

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
