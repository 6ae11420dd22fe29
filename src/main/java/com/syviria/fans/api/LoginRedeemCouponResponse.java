/*
 * Holds the parsed reply to GetMemberCanEarnCouponTypes: Gson fills Result and Message at the top
 * level, the paging data and card under FF, and each entry of CouponTypes as a LoginRedeemCoupon.
 * Every coupon value is read as raw text and converted only when a getter is called, so a badly
 * formed number or date fails at that call rather than during the parse. LoginRedeemCoupon also
 * fills the Redeemable contract and can be passed between Android components as a Parcelable,
 * writing and reading its twelve text fields in one fixed order.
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

public class LoginRedeemCouponResponse {

    public static final String TAG = LoginRedeemCouponResponse.class.getSimpleName();
    public static final String ACTION = "GetMemberCanEarnCouponTypes";

    @SerializedName("Result")
    private String result;
    @SerializedName("FF")
    private LoginRedeemCouponResponseData data;
    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public LoginRedeemCouponResponseData getData() {
        return data;
    }

    public void setData(LoginRedeemCouponResponseData data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Payload under FF; each field is boxed or text, so any key the reply leaves out reads back as
     * null.
     */
    public static class LoginRedeemCouponResponseData {

        @SerializedName("ResponseCode")
        private String responseCode;
        @SerializedName("Action")
        private String action;
        @SerializedName("MemberID")
        private Integer memberId;
        /**
         * CardNumber is kept as text, so a card number of any length parses.
         */
        @SerializedName("CardNumber")
        private String cardId;
        /**
         * PageCount and RecordCount are taken as the server sends them; nothing here checks them
         * against the size of the coupon list.
         */
        @SerializedName("PageCount")
        private Integer pageCount;
        @SerializedName("RecordCount")
        private Integer recordCount;
        /**
         * Null when the reply has no CouponTypes key, and an empty list when the key holds an
         * empty array, so callers handle both.
         */
        @SerializedName("CouponTypes")
        private List<LoginRedeemCoupon> coupons;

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

        public Integer getMemberId() {
            return memberId;
        }

        public void setMemberId(Integer memberId) {
            this.memberId = memberId;
        }

        public String getCardId() {
            return cardId;
        }

        public void setCardId(String cardId) {
            this.cardId = cardId;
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

        public List<LoginRedeemCoupon> getCoupons() {
            return coupons;
        }

        public void setCoupons(List<LoginRedeemCoupon> coupons) {
            this.coupons = coupons;
        }

        /**
         * One entry of CouponTypes. Gson writes its fields directly by reflection, while CREATOR
         * rebuilds it through the setters, so a field added here has to be handled in the Parcel
         * code as well as given a SerializedName key.
         */
        public static class LoginRedeemCoupon extends Redeemable implements Parcelable {

            @SerializedName("CouponTypeID")
            private String couponId;

            @SerializedName("CouponTypeName")
            private String name;

            @SerializedName("CouponTypeNotes")
            private String description;

            @SerializedName("MemberClauseDesc1")
            private String description1;

            @SerializedName("MemberClauseDesc2")
            private String description2;

            @SerializedName("MemberClauseDesc3")
            private String description3;

            /**
             * Raw balance text; getCountBalance turns it into a number.
             */
            @SerializedName("CouponCountBalance")
            private String countBalanceStr;

            @SerializedName("ExchangePoint")
            private String exchangePointStr;

            @SerializedName("ExchangeType")
            private String exchangeType;

            @SerializedName("ExchangeAmount")
            private String exchangeAmountStr;

            @SerializedName("CouponTypePicFile")
            private String picture;

            @SerializedName("CouponTypeEndDate")
            private String expiryDateStr;

            public String getExchangePointStr() {
                return exchangePointStr;
            }

            public void setExchangePointStr(String exchangePointStr) {
                this.exchangePointStr = exchangePointStr;
            }

            /**
             * Parses the raw ExchangePoint text on every call: 120 gives 120, while null text,
             * empty text or a value such as 12.5 makes Integer.parseInt throw
             * NumberFormatException.
             */
            @Override
            public Integer getExchangePoint() {
                return Integer.parseInt(exchangePointStr);
            }

            @Override
            public String getCouponId() {
                return couponId;
            }

            public void setCouponId(String couponId) {
                this.couponId = couponId;
            }

            @Override
            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            // English locale uses the first clause, other locales the third
            @Override
            public String getDescription() {
                // The CouponTypeNotes text and the second clause are kept and parcelled but never
                // chosen here.
                return LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_EN ? description1 : description3;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public String getDescription1() {
                return description1;
            }

            public void setDescription1(String description1) {
                this.description1 = description1;
            }

            public String getDescription2() {
                return description2;
            }

            public void setDescription2(String description2) {
                this.description2 = description2;
            }

            public String getDescription3() {
                return description3;
            }

            public void setDescription3(String description3) {
                this.description3 = description3;
            }

            public String getCountBalanceStr() {
                return countBalanceStr;
            }

            public void setCountBalanceStr(String countBalanceStr) {
                this.countBalanceStr = countBalanceStr;
            }

            /**
             * Unlike getExchangePoint, text that FormUtil.validateRequired rejects yields 0
             * instead of a parse; text it accepts is parsed by Integer.parseInt, so 7 gives 7 and
             * a non-numeric value throws NumberFormatException.
             */
            public Integer getCountBalance() {
                return FormUtil.validateRequired(countBalanceStr) ? Integer.parseInt(countBalanceStr) : 0;
            }

            public String getExchangeAmountStr() {
                return exchangeAmountStr;
            }

            public void setExchangeAmountStr(String exchangeAmountStr) {
                this.exchangeAmountStr = exchangeAmountStr;
            }

            /**
             * Parses on every call with Double.parseDouble: 12.50 gives 12.5, null text throws
             * NullPointerException and non-numeric text throws NumberFormatException.
             */
            public Double getExchangeAmount() {
                return Double.parseDouble(exchangeAmountStr);
            }

            public String getExchangeType() {
                return exchangeType;
            }

            public void setExchangeType(String exchangeType) {
                this.exchangeType = exchangeType;
            }

            @Override
            public String getPicture() {
                // Returns the stored path passed through ApiHelper.getFullUrl; the field itself
                // keeps the raw value, and writeToParcel writes that raw value, so a Parcel round
                // trip does not run getFullUrl on an already expanded URL.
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
                // Parses the expiry text with yyyy-MM-dd HH:mm:ss on each call; null or empty text
                // gives null, and any other shape makes Joda-Time throw IllegalArgumentException.
                return expiryDateStr != null && !expiryDateStr.isEmpty() ? DateTimeFormat.forPattern(
                        "yyyy-MM-dd HH:mm:ss").parseLocalDateTime(expiryDateStr) : null;
            }

            // PARCELABLE
            public static final Parcelable.Creator<LoginRedeemCoupon> CREATOR = new Parcelable.Creator<LoginRedeemCoupon>() {
                // Reads the twelve strings back in exactly the order writeToParcel wrote them;
                // reordering either side alone shifts every later value into the wrong field, for
                // example the coupon id would land in the exchange point.
                public LoginRedeemCoupon createFromParcel(Parcel in) {
                    LoginRedeemCoupon coupon = new LoginRedeemCoupon();
                    coupon.setExchangePointStr(in.readString());
                    coupon.setCouponId(in.readString());
                    coupon.setName(in.readString());
                    coupon.setDescription(in.readString());
                    coupon.setCountBalanceStr(in.readString());
                    coupon.setExchangeAmountStr(in.readString());
                    coupon.setExchangeType(in.readString());
                    coupon.setPicture(in.readString());
                    coupon.setExpiryDateStr(in.readString());
                    coupon.setDescription1(in.readString());
                    coupon.setDescription2(in.readString());
                    coupon.setDescription3(in.readString());
                    return coupon;
                }

                // Required by Parcelable.Creator for arrays of this type; the array comes back
                // filled with null.
                public LoginRedeemCoupon[] newArray(int size) {
                    return new LoginRedeemCoupon[size];
                }
            };

            /**
             * Returns the same shared CREATOR instance on every call.
             */
            public static Parcelable.Creator<LoginRedeemCoupon> getCreator() {
                return CREATOR;
            }

            /**
             * 0 means the parcelled data holds no file descriptors; only strings are written.
             */
            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Writes the raw field values, not getter results, so getDescription's locale choice
             * and getPicture's full URL are applied again after reading, and flags are not used.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(exchangePointStr);
                dest.writeString(couponId);
                dest.writeString(name);
                dest.writeString(description);
                dest.writeString(countBalanceStr);
                dest.writeString(exchangeAmountStr);
                dest.writeString(exchangeType);
                dest.writeString(picture);
                dest.writeString(expiryDateStr);
                dest.writeString(description1);
                dest.writeString(description2);
                dest.writeString(description3);
            }

        }
    }
}
