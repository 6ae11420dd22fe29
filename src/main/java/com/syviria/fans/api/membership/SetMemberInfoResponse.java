package com.syviria.fans.api.membership;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the member info update reply; only the envelope and the codes under "FF" are read.
 */
public class SetMemberInfoResponse {

    public static final String ACTION = "SetMemberInfo";

    @SerializedName("Result")
    private String result;

    @SerializedName("FF")
    private SetMemberInfoResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public SetMemberInfoResponseData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class SetMemberInfoResponseData {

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
