/*
 * Holds one member card's point balance as Gson parsed it and passes it between Android components
 * as a Parcel. Values stay as server text, and getExpiryDate, getPoint and getAmount convert them
 * on each call. writeToParcel and CREATOR share one fixed field order.
 */
package com.syviria.fans.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class MemberPoint implements Parcelable {

    @SerializedName("CardTypeID")
    private String cardTypeId;

    @SerializedName("Status")
    private String status;

    @SerializedName("ExpiryDate")
    private String expiryDateStr;

    @SerializedName("BalancePoint")
    private String pointStr;

    @SerializedName("AddPoint")
    private String addPointStr;

    public MemberPoint() {
    }

    public String getCardTypeId() {
        return cardTypeId;
    }

    public void setCardTypeId(String cardTypeId) {
        this.cardTypeId = cardTypeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExpiryDateStr() {
        return expiryDateStr;
    }

    public void setExpiryDateStr(String expiryDateStr) {
        this.expiryDateStr = expiryDateStr;
    }

    /**
     * Parses year-month-day text only, so the returned LocalDateTime falls at midnight. Null or
     * empty text gives null, and any other layout makes Joda throw IllegalArgumentException.
     */
    public LocalDateTime getExpiryDate() {
        return expiryDateStr != null && !expiryDateStr.isEmpty() ? DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDateTime(expiryDateStr) : null;
    }

    public String getPointStr() {
        return pointStr;
    }

    public void setPointStr(String pointStr) {
        this.pointStr = pointStr;
    }

    /**
     * Needs pointStr to hold a whole number in int range: "250" gives 250, while null, "" or
     * "12.5" make Integer.parseInt throw NumberFormatException.
     */
    public Integer getPoint() {
        return Integer.parseInt(pointStr);
    }

    public String getAddPointStr() {
        return addPointStr;
    }

    public void setAddPointStr(String addPointStr) {
        this.addPointStr = addPointStr;
    }

    /**
     * Applies the same parsing rule as getPoint to addPointStr.
     */
    public Integer getAmount() {
        return Integer.parseInt(addPointStr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here differs from the declaration order, with pointStr before expiryDateStr;
        // createFromParcel reads in this same order, so both must change together.
        dest.writeString(this.cardTypeId);
        dest.writeString(this.status);
        dest.writeString(this.pointStr);
        dest.writeString(this.expiryDateStr);
        dest.writeString(this.addPointStr);
    }

    public static final Parcelable.Creator<MemberPoint> CREATOR = new Parcelable.Creator<MemberPoint>() {
        @Override
        public MemberPoint createFromParcel(Parcel source) {
            MemberPoint memberPoint = new MemberPoint();
            memberPoint.setCardTypeId(source.readString());
            memberPoint.setStatus(source.readString());
            memberPoint.setPointStr(source.readString());
            memberPoint.setExpiryDateStr(source.readString());
            memberPoint.setAddPointStr(source.readString());
            return memberPoint;
        }

        @Override
        public MemberPoint[] newArray(int size) {
            return new MemberPoint[size];
        }
    };
}
