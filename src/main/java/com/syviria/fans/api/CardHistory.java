/*
 * Gson model for one card history record. It keeps every server value as a string and converts on
 * demand to dates, an integer point count or a double amount. The same strings are what it
 * parcels, so a copy rebuilt from a Parcel converts exactly as the original does.
 */
package com.syviria.fans.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class CardHistory implements Parcelable {
	
	@SerializedName("CardPointDetailID")
	private String pointId;

	@SerializedName("CardCashDetailID")
	private String cashId;

	@SerializedName("TxnDate")
	private String transactionDateStr;

	@SerializedName("CreatedOn")
	private String createdDateStr;
	
	@SerializedName("Points")
	private String pointStr;
	
	@SerializedName("Amount")
	private String amountStr;
	
	@SerializedName("CardNumber")
	private String cardNumber;
	
	@SerializedName("OprID")
	private String oprId;

	/**
	 * Public no-arg constructor used by CREATOR, and one Gson can use when building instances.
	 */
	public CardHistory() {
	}
	
	public String getTransactionDateStr() {
		return transactionDateStr;
	}

	public void setTransactionDateStr(String transactionDateStr) {
		this.transactionDateStr = transactionDateStr;
	}

	public LocalDateTime getTransactionDate() {
		// Parses on every call with the millisecond pattern yyyy-MM-dd HH:mm:ss.SSS; null or empty
		// gives null, and text in another shape makes Joda throw IllegalArgumentException.
		return (transactionDateStr != null && !transactionDateStr.isEmpty()) ? DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").parseLocalDateTime(transactionDateStr) : null;
	}
	
	public String getCreatedDateStr() {
		return createdDateStr;
	}

	public void setCreatedDateStr(String createdDateStr) {
		this.createdDateStr = createdDateStr;
	}

	public LocalDateTime getCreatedDate() {
		// Same pattern and null or empty rule as getTransactionDate.
		return (createdDateStr != null && !createdDateStr.isEmpty()) ? DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").parseLocalDateTime(createdDateStr) : null;
	}
	
	public String getPointStr() {
		return pointStr;
	}

	public void setPointStr(String pointStr) {
		this.pointStr = pointStr;
	}

	public Integer getPoint() {
		// No guard: a null pointStr or text such as "12.5" throws NumberFormatException, so check
		// getPointStr first when the field may be absent; "-30" gives -30.
		return Integer.parseInt(pointStr);
	}

	public String getAmountStr() {
		return amountStr;
	}

	public void setAmountStr(String amountStr) {
		this.amountStr = amountStr;
	}

	public Double getAmount() {
		// A null amountStr throws NullPointerException and non-numeric text throws
		// NumberFormatException; "-5.5" gives -5.5.
		return Double.parseDouble(amountStr);
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getOprId() {
		return oprId;
	}

	public void setOprId(String oprId) {
		this.oprId = oprId;
	}
	
	public String getCashId() {
		return cashId;
	}

	public void setCashId(String cashId) {
		this.cashId = cashId;
	}

	public String getPointId() {
		return pointId;
	}

	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	@Override
	public int describeContents() {
		// None of the parcelled fields is a file descriptor, so the flags are 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order (transaction date, created date, points, amount, card number, operation
		// id, cash id, point id) differs from the field order, and createFromParcel must read in
		// this same order.
		dest.writeString(transactionDateStr);
		dest.writeString(createdDateStr);
		dest.writeString(pointStr);
		dest.writeString(amountStr);
		dest.writeString(cardNumber);
		dest.writeString(oprId);
		dest.writeString(cashId);
		dest.writeString(pointId);
	}

	/**
	 * Android looks up this public static CREATOR by name to rebuild instances, using the no-arg
	 * constructor and setters in write order.
	 */
	public static final Parcelable.Creator<CardHistory> CREATOR = new Parcelable.Creator<CardHistory>() {
		public CardHistory createFromParcel(Parcel in) {
			CardHistory pointHistory = new CardHistory();
			pointHistory.setTransactionDateStr(in.readString());
			pointHistory.setCreatedDateStr(in.readString());
			pointHistory.setPointStr(in.readString());
			pointHistory.setAmountStr(in.readString());
			pointHistory.setCardNumber(in.readString());
			pointHistory.setOprId(in.readString());
			pointHistory.setCashId(in.readString());
			pointHistory.setPointId(in.readString());
			return pointHistory;
		}

		@Override
		public CardHistory[] newArray(int size) {
			return new CardHistory[size];
		}
	};

}
