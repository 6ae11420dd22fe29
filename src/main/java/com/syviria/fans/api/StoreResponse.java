package com.syviria.fans.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the store list reply; the rows sit in the "List" array under "FF".
 */
public class StoreResponse {

    /**
     * This is the SubAction name sent for this reply; it must match the server's.
     */
    public static final String ACTION = "GetStoreList";

    @SerializedName("Result")
    private String result;

    @SerializedName("FF")
    private StoreResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public StoreResponseData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class StoreResponseData {

        @SerializedName("ResponseCode")
        private String responseCode;

        @SerializedName("Action")
        private String action;

        /**
         * Callers iterate it unchecked and then remove from it, so the server must always send the
         * array (Gson fills an ArrayList).
         */
        @SerializedName("List")
        private List<StoreInfo> list;

        public String getResponseCode() {
            return responseCode;
        }

        public String getAction() {
            return action;
        }

        /**
         * This returns the list as parsed, which is null when "List" is missing.
         */
        public List<StoreInfo> getStoreInfos() {
            return list;
        }
    }
}
