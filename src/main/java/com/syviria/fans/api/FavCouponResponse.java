/*
 * Holds the parsed reply to the SetMemberCouponFlag action, filled by Gson through the
 * SerializedName keys. The top level carries Result and Message as text, and the payload under the
 * key FF is read into the nested DeleteCouponResponseData. Any key missing from the reply leaves
 * its field null, so callers check for null before using data or its values.
 */
package com.syviria.fans.api;

import com.google.gson.annotations.SerializedName;

public class FavCouponResponse {

    public static final String TAG = FavCouponResponse.class.getSimpleName();
    public static final String ACTION = "SetMemberCouponFlag";

    @SerializedName("Result") 
    private String result;
    @SerializedName("FF")
    private DeleteCouponResponseData data;
    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public DeleteCouponResponseData getData() {
        return data;
    }

    public void setData(DeleteCouponResponseData data) {
        this.data = data;
    }

    public String getMessage() { return message; }

    public void setMessage(String m) { message = m; }

    /**
     * Payload under FF; all four fields are boxed or text, so a key absent from the reply reads
     * back as null rather than a default.
     */
    public static class DeleteCouponResponseData {

        @SerializedName("ResponseCode")
        private String responseCode;
        @SerializedName("ReturnStatus")
        private String returnStatus;
        @SerializedName("Action")
        private String action;
        /**
         * Read as a JSON number into a Double, so a whole amount such as 5 comes back as 5.0.
         */
        @SerializedName("ReturnAmount")
        private Double returnAmount;

        public String getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(String responseCode) {
            this.responseCode = responseCode;
        }

        public String getReturnStatus() {
            return returnStatus;
        }

        public void setReturnStatus(String returnStatus) {
            this.returnStatus = returnStatus;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public Double getReturnAmount() {
            return returnAmount;
        }

        public void setReturnAmount(Double returnAmount) {
            this.returnAmount = returnAmount;
        }

    }
}
