package com.syviria.fans.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the point or wallet history reply; the rows sit in the "List" array under "FF".
 */
public class CardHistoryResponse {

    /**
     * This is the SubAction name sent for this reply; it must match the server's.
     */
    public static final String ACTION = "GetMemberCardMovementList";

    @SerializedName("Result")
    private String result;

    @SerializedName("FF")
    private CardHistoryResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public CardHistoryResponseData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class CardHistoryResponseData {

        @SerializedName("ResponseCode")
        private String responseCode;

        @SerializedName("Action")
        private String action;

        /**
         * Callers iterate it unchecked, so the server must always send the array.
         */
        @SerializedName("List")
        private List<CardHistory> list;

        public String getResponseCode() {
            return responseCode;
        }

        public String getAction() {
            return action;
        }

        /**
         * This returns the list as parsed, which is null when "List" is missing.
         */
        public List<CardHistory> getHistory() {
            return list;
        }
    }
}
