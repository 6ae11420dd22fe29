/*
 * Models the Gson-parsed reply to a coupon redemption. It holds a result string, a message string
 * and, under the JSON key "FF", a data block with the card number, returned points, coupon number
 * and returned amount.
 */
package com.syviria.fans.api;

import com.google.gson.annotations.SerializedName;

public class RedeemResponse {

    public static final String ACTION = "MemberCardEarnCoupon";

    public static final String TAG = RedeemResponse.class.getSimpleName();

    @SerializedName("Result")
    private String result;

    /**
     * Null when the reply has no "FF" key, so callers check getData before reading its fields.
     */
    @SerializedName("FF")
    private RedeemResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public RedeemResponseData getData() {
        return data;
    }

    public void setData(RedeemResponseData data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Every field is an object type, so a value the server omits stays null rather than 0 or 0.0.
     * Unboxing getReturnPoint or getReturnAmount into int or double then throws
     * NullPointerException.
     */
    public static class RedeemResponseData {
        @SerializedName("ResponseCode")
        private String responseCode;

        @SerializedName("Action")
        private String action;

        /**
         * Kept as text, as the other replies keep it, so a card number of any length parses.
         */
        @SerializedName("CardNumber")
        private String cardId;

        /**
         * Gson reads this as an int, so a fractional JSON number such as 1.5 fails to parse.
         */
        @SerializedName("ReturnPoint")
        private Integer returnPoint;

        @SerializedName("CouponNumber")
        private String couponNumber;

        /**
         * Double accepts both whole and fractional JSON numbers, so 10 parses as 10.0.
         */
        @SerializedName("ReturnAmount")
        private Double returnAmount;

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

        public Double getReturnAmount() {
            return returnAmount;
        }

        public void setReturnAmount(Double returnAmount) {
            this.returnAmount = returnAmount;
        }
    }
}
