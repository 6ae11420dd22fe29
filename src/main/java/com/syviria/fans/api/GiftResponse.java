/*
 * Holds the parsed reply to the Transaction action that a gift request gets back. Gson fills the
 * top-level Result and Message as text and reads the payload under the key FF into
 * GiftResponseData. Keys missing from the reply leave their fields null, and a value of the wrong
 * JSON type makes Gson fail the whole parse, not only that field.
 */
package com.syviria.fans.api;

import com.google.gson.annotations.SerializedName;

public class GiftResponse {

    public static final String TAG = GiftResponse.class.getSimpleName();
    public static final String ACTION = "Transaction";

    /**
     * Payload of the reply; null when the reply has no FF key.
     */
    @SerializedName("FF")
    private GiftResponseData data;
    @SerializedName("Message")
    private String message;
    @SerializedName("Result")
    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public GiftResponseData getData() {
        return data;
    }

    public void setData(GiftResponseData data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Payload under "FF". CardNumber is read as text, as the other replies read it, so a card
     * number of any length parses.
     */
    public static class GiftResponseData {

        @SerializedName("ResponseCode")
        private String responseCode;
        @SerializedName("Action")
        private String action;
        @SerializedName("CardNumber")
        private String cardId;
        /**
         * Boxed so an absent ReturnPoints stays null; a fractional value such as 1.5 makes Gson
         * throw, since it cannot fit an Integer.
         */
        @SerializedName("ReturnPoints")
        private Integer returnPoint;
        @SerializedName("CouponNumber")
        private String couponNumber;
        /**
         * ReturnAmount is kept as raw text and never converted here, so whatever form the server
         * sends, number or string, is kept as is.
         */
        @SerializedName("ReturnAmount")
        private String returnAmountStr;
        /**
         * Read as text, as CardNumber is, so it parses at any length.
         */
        @SerializedName("ReceiveCardNumber")
        private String receiveCardNumber;
        /**
         * Boxed like ReturnPoints: null when absent, and only whole numbers parse.
         */
        @SerializedName("RemainCouponCount")
        private Integer remainCouponCount;

        public String getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(String responseCode) {
            this.responseCode = responseCode;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getCardId() {
            return cardId;
        }

        public void setCardId(String cardId) {
            this.cardId = cardId;
        }

        public Integer getReturnPoint() {
            return returnPoint;
        }

        public void setReturnPoint(Integer returnPoint) {
            this.returnPoint = returnPoint;
        }

        public String getCouponNumber() {
            return couponNumber;
        }

        public void setCouponNumber(String couponNumber) {
            this.couponNumber = couponNumber;
        }

        public String getReturnAmountStr() {
            return returnAmountStr;
        }

        public void setReturnAmountStr(String returnAmountStr) {
            this.returnAmountStr = returnAmountStr;
        }

        public String getReceiveCardNumber() {
            return receiveCardNumber;
        }

        public void setReceiveCardNumber(String receiveCardNumber) {
            this.receiveCardNumber = receiveCardNumber;
        }

        public Integer getRemainCouponCount() {
            return remainCouponCount;
        }

        public void setRemainCouponCount(Integer remainCouponCount) {
            this.remainCouponCount = remainCouponCount;
        }
    }
}
