package com.syviria.fans.api.membership;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the registration reply; only the envelope and the codes under "FF" are read.
 */
public class RegistrationResponse {

    public static final String ACTION = "NewMemberAccount2";

    @SerializedName("Result")
    private String result;

    @SerializedName("FF")
    private RegistrationResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public RegistrationResponseData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class RegistrationResponseData {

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
