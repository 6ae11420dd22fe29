/*
 * Gson model for the GetCouponTypes reply: a Result and Message envelope with the payload under
 * "FF", which holds paging counts and a list of coupon types. Each AnonRedeemCoupon keeps the
 * server's values as raw strings and derives typed values on demand: localized name and
 * description, integer exchange point and balance, a full picture URL and a parsed expiry date.
 * The raw strings are also what goes into a Parcel, written and read back in one fixed order, so
 * the typed getters behave the same after the object is passed between Android components.
 */
package com.syviria.fans.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.syviria.fans.interfacz.Redeemable;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LocaleUtil;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class AnonRedeemCouponResponse {
    public static final String TAG = AnonRedeemCouponResponse.class.getSimpleName();

    /**
     * Sent as SubAction by AnonRedeemCouponRequest, so the request names the action this model
     * expects.
     */
    public static final String ACTION = "GetCouponTypes";

    @SerializedName("Result")
    private String result;

    /**
     * Payload sits under the "FF" key; Gson leaves it null when the key is absent, so getData()
     * may return null.
     */
    @SerializedName("FF")
    private AnonRedeemCouponResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public AnonRedeemCouponResponseData getData() {
        return data;
    }

    public void setData(AnonRedeemCouponResponseData data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public static class AnonRedeemCouponResponseData {
        @SerializedName("ResponseCode")
        private String responseCode;

        @SerializedName("Action")
        private String action;

        /**
         * Boxed Integer, so a reply without PageCount gives null rather than 0; the same holds for
         * RecordCount below.
         */
        @SerializedName("PageCount")
        private Integer pageCount;

        @SerializedName("RecordCount")
        private Integer recordCount;

        /**
         * Maps the CouponTypes array; it is null, not an empty list, when the key is missing.
         */
        @SerializedName("CouponTypes")
        private List<AnonRedeemCoupon> coupons;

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

        public Integer getPageCount() {
            return pageCount;
        }

        public void setPageCount(Integer pageCount) {
            this.pageCount = pageCount;
        }

        public Integer getRecordCount() {
            return recordCount;
        }

        public void setRecordCount(Integer recordCount) {
            this.recordCount = recordCount;
        }

        public List<AnonRedeemCoupon> getCoupons() {
            return coupons;
        }

        public void setCoupons(List<AnonRedeemCoupon> coupons) {
            this.coupons = coupons;
        }

        /**
         * A coupon type as sent by the server; its Redeemable overrides read the raw string fields
         * through the conversions below, so the raw strings stay the source of truth.
         */
        public static class AnonRedeemCoupon extends Redeemable implements Parcelable {
            @SerializedName("CouponTypeID")
            private String couponId;

            /**
             * Written to and read back from a Parcel, but getName returns name1 or name3 instead
             * of this.
             */
            @SerializedName("CouponTypeName")
            private String name;

            @SerializedName("CouponTypeName1")
            private String name1;

            /**
             * Kept and parcelled; neither localized getter reads name2.
             */
            @SerializedName("CouponTypeName2")
            private String name2;

            @SerializedName("CouponTypeName3")
            private String name3;

            @SerializedName("MemberClauseDesc1")
            private String description1;

            @SerializedName("MemberClauseDesc3")
            private String description3;

            /**
             * Raw text; getExchangePoint turns it into a number, while writeToParcel keeps the
             * text.
             */
            @SerializedName("ExchangePoint")
            private String exchangePointStr;

            @SerializedName("CouponTypePicFile")
            private String picture;

            // "yyyy-MM-dd HH:mm:ss.S"
            @SerializedName("CouponTypeEndDate")
            private String expiryDateStr;

            @SerializedName("CouponCountBalance")
            private String countBalanceStr;

            @Override
            public String getCouponId() {
                return couponId;
            }

            public void setCouponId(String couponId) {
                this.couponId = couponId;
            }

            @Override
            public String getName() {
                // English gets name1 and every other locale gets name3; the locale is checked on
                // each call rather than stored.
                return LocaleUtil.LOCALE.LOCALE_EN == LocaleUtil.getCurrentLocale() ? name1 : name3;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getName1() {
                return name1;
            }

            public void setName1(String name1) {
                this.name1 = name1;
            }

            public String getName2() {
                return name2;
            }

            public void setName2(String name2) {
                this.name2 = name2;
            }

            public String getName3() {
                return name3;
            }

            public void setName3(String name3) {
                this.name3 = name3;
            }

            @Override
            public String getDescription() {
                // Same locale rule as getName: description1 for English, description3 otherwise.
                return LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_EN ? description1 : description3;
            }

            public String getDescription1() {
                return description1;
            }

            public void setDescription1(String description1) {
                this.description1 = description1;
            }

            public String getDescription3() {
                return description3;
            }

            public void setDescription3(String description3) {
                this.description3 = description3;
            }

            public String getExchangePointStr() {
                return exchangePointStr;
            }

            public void setExchangePointStr(String exchangePointStr) {
                this.exchangePointStr = exchangePointStr;
            }

            @Override
            public Integer getExchangePoint() {
                int point = 0;
                // Any parse failure, whether null, empty, "12.5" or a value beyond int range, is
                // swallowed and yields 0, so 0 also stands for unreadable text.
                try {
                    point = Integer.parseInt(exchangePointStr);
                } catch (Exception e) {}
                return point;
            }

            @Override
            public String getPicture() {
                // Passes the raw field through ApiHelper.getFullUrl on every call; setPicture and
                // writeToParcel deal only in the unconverted value.
                return ApiHelper.getFullUrl(picture);
            }

            public void setPicture(String picture) {
                this.picture = picture;
            }

            public String getExpiryDateStr() {
                return expiryDateStr;
            }

            public void setExpiryDateStr(String expiryDateStr) {
                this.expiryDateStr = expiryDateStr;
            }

            @Override
            public LocalDateTime getExpiryDate() {
                // Parses on every call with pattern yyyy-MM-dd HH:mm:ss.S; null or empty text
                // gives null, while text in another shape makes Joda throw
                // IllegalArgumentException.
                return (expiryDateStr != null && !expiryDateStr.isEmpty()) ? DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.S").parseLocalDateTime(expiryDateStr) : null;
            }

            public String getCountBalanceStr() {
                return countBalanceStr;
            }

            public void setCountBalanceStr(String countBalanceStr) {
                this.countBalanceStr = countBalanceStr;
            }

            public Integer getCountBalance() {
                // Returns 0 when FormUtil.validateRequired rejects the text; if the text passes
                // but is not an integer, Integer.parseInt throws NumberFormatException rather than
                // falling back to 0 as getExchangePoint does.
                return FormUtil.validateRequired(countBalanceStr) ? Integer.parseInt(countBalanceStr) : 0;
            }

            public static Creator<AnonRedeemCoupon> getCreator() {
                return CREATOR;
            }

            @Override
            public int describeContents() {
                // None of the parcelled fields is a file descriptor, so the flags are 0.
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(couponId);
                dest.writeString(name);
                dest.writeString(name1);
                dest.writeString(name2);
                dest.writeString(name3);
                dest.writeString(description1);
                dest.writeString(description3);
                dest.writeString(exchangePointStr);
                dest.writeString(picture);
                dest.writeString(expiryDateStr);
                dest.writeString(countBalanceStr);
            }

            /**
             * Android finds this public static CREATOR by name when unparcelling; getCreator
             * returns the same instance.
             */
            public static final Parcelable.Creator<AnonRedeemCoupon> CREATOR = new Parcelable.Creator<AnonRedeemCoupon>() {
                public AnonRedeemCoupon createFromParcel(Parcel in) {
                    // Rebuilds through the implicit no-arg constructor and setters, each
                    // readString matching one writeString above.
                    AnonRedeemCoupon coupon = new AnonRedeemCoupon();
                    coupon.setCouponId(in.readString());
                    coupon.setName(in.readString());
                    coupon.setName1(in.readString());
                    coupon.setName2(in.readString());
                    coupon.setName3(in.readString());
                    coupon.setDescription1(in.readString());
                    coupon.setDescription3(in.readString());
                    coupon.setExchangePointStr(in.readString());
                    coupon.setPicture(in.readString());
                    coupon.setExpiryDateStr(in.readString());
                    coupon.setCountBalanceStr(in.readString());
                    return coupon;
                }

                @Override
                public AnonRedeemCoupon[] newArray(int size) {
                    return new AnonRedeemCoupon[size];
                }
            };
        }
    }
}
