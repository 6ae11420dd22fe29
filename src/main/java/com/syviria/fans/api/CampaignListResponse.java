/*
 * Gson fills the fields by their SerializedName keys, and the getters hand them back. Dates are
 * parsed on every call and picture paths are widened through ApiHelper.getFullUrl. The envelope
 * repeats BaseResponse's Result, FF and Message keys, with FF typed as CampaignListResponseData so
 * that Gson fills the nested campaign list.
 */
package com.syviria.fans.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Gson model for the punch-card campaign list; the campaigns sit in the "List" array under "FF".
 */
public class CampaignListResponse {

    /**
     * The SubAction name of the request whose reply has this shape.
     */
    public static final String ACTION = "GetCampaignList";

    @SerializedName("Result")
    private String result;

    @SerializedName("FF")
    private CampaignListResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public CampaignListResponseData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class CampaignListResponseData {

        @SerializedName("ResponseCode")
        private String responseCode;

        @SerializedName("Action")
        private String action;

        /**
         * The JSON key is "List"; Gson leaves the field null when the key is absent.
         */
        @SerializedName("List")
        private List<Campaign> list;

        public String getResponseCode() {
            return responseCode;
        }

        public String getAction() {
            return action;
        }

        public List<Campaign> getList() {
            return list;
        }

        /**
         * One punch-card campaign; its dates are "yyyy-MM-dd HH:mm:ss" and must be present.
         */
        public static class Campaign {

            @SerializedName("CampaignCode")
            private String code;

            @SerializedName("CampaignName")
            private String name;

            @SerializedName("CampaignDetail")
            private String detail;

            @SerializedName("CampaignPicFile")
            private String picture;

            @SerializedName("StartDate")
            private String startDateStr;

            @SerializedName("EndDate")
            private String endDateStr;

            @SerializedName("IsActive")
            private String activeStr;

            /**
             * Stamps needed for one coupon; 0 when the key is absent.
             */
            @SerializedName("ExchangeCount")
            private int exchangeCount;

            public String getCode() {
                return code;
            }

            public String getName() {
                return name;
            }

            public String getDetail() {
                return detail;
            }

            public String getPicture() {
                // Only the widened URL is exposed; the raw path from the reply stays in the field.
                return ApiHelper.getFullUrl(picture);
            }

            public String getStartDateStr() {
                return startDateStr;
            }

            public LocalDateTime getStartDate() {
                // A new Joda formatter is built on each call. A null or empty string gives null,
                // and any other text that does not match "yyyy-MM-dd HH:mm:ss" makes
                // parseLocalDateTime throw IllegalArgumentException.
                return startDateStr != null && !startDateStr.isEmpty() ? DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseLocalDateTime(startDateStr) : null;
            }

            public String getEndDateStr() {
                return endDateStr;
            }

            public LocalDateTime getEndDate() {
                // Same rules as getStartDate: null for null or empty, and an exception for any
                // malformed text.
                return endDateStr != null && !endDateStr.isEmpty() ? DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseLocalDateTime(endDateStr) : null;
            }

            /**
             * Only "1" counts as active.
             */
            public boolean isActive() {
                // Any other value, such as "true", "Y", "0" or null, gives false.
                return "1".equals(activeStr);
            }

            public int getExchangeCount() {
                return exchangeCount;
            }
        }
    }
}
