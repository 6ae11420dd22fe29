/*
 * Maps the JSON reply to the card request onto plain objects through Gson's SerializedName keys,
 * and adds getters that turn the server's string fields into typed values. The outer type carries
 * Result and Message and nests the payload under FF. The payload holds the response code, card
 * number and action beside the MemberCard, which keeps points, amount, name, QR code and expiry
 * dates as strings. Each typed getter reads its raw string on every call, so a setter changes the
 * typed result at once.
 */
package com.syviria.fans.api;

import com.google.gson.annotations.SerializedName;
import com.syviria.fans.util.FormUtil;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class MemberCardResponse {
	public static final String TAG = MemberCardResponse.class.getSimpleName();
	public static final String ACTION = "GetMemberCard";
	
	/**
	 * The payload sits under the JSON key FF, so getData returns null when that key is absent.
	 */
	@SerializedName("FF")
    private MemberCardResponseData data;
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

    public MemberCardResponseData getData() {
        return data;
    }

    public void setData(MemberCardResponseData data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    
    public static class MemberCardResponseData {
    	@SerializedName("ResponseCode")
        private String responseCode;
        @SerializedName("CardNumber")
        private String cardNumber;
        @SerializedName("MemberCard")
    	private MemberCard memberCard;
        @SerializedName("Action")
        private String action;
        
        public String getResponseCode() {
			return responseCode;
		}

		public void setResponseCode(String responseCode) {
			this.responseCode = responseCode;
		}

		public String getCardNumber() {
			return cardNumber;
		}

		public void setCardNumber(String cardNumber) {
			this.cardNumber = cardNumber;
		}

		public MemberCard getMemberCard() {
			return memberCard;
		}
		
		public void setMemberCard(MemberCard memberCard) {
			this.memberCard = memberCard;
		}
		
		public String getAction() {
			return action;
		}
		
		public void setAction(String action) {
			this.action = action;
		}
		
        /**
         * Every value arrives as a string, and the typed getters parse them on demand, most of
         * them treating null or empty as absent (a null date) or zero (a number).
         */
        public static class MemberCard {
        	/**
        	 * Filled from CardExpiryDate, and getUpdateDate parses this value.
        	 */
        	@SerializedName("CardExpiryDate")
            private String updateDateStr;
            @SerializedName("TotalPoints")
            private String pointStr;
            @SerializedName("TotalAmount")
            private String amountStr;
            @SerializedName("NickName")
            private String memberName;
            @SerializedName("MemberQRCode")
            private String qrCode;
            @SerializedName("CardPointExpiryDate")
            private String pointExpiryDateStr;
            @SerializedName("CardAmountExpiryDate")
            private String amountExpiryDateStr;
            @SerializedName("AllowOfflineQRCode")
            private String allowOfflineQrCodeStr;
            
            /**
    		 * @return the pointExpiryDate
    		 */
    		public String getPointExpiryDateStr() {
    			return pointExpiryDateStr;
    		}

    		/**
    		 * @param pointExpiryDate the pointExpiryDate to set
    		 */
    		public void setPointExpiryDateStr(String pointExpiryDate) {
    			this.pointExpiryDateStr = pointExpiryDate;
    		}
    		
    		public LocalDateTime getPointExpiryDate() {
    			// Null or empty gives null. Otherwise the string must match yyyy-MM-dd and Joda
    			// sets the time to midnight, while a string off that pattern makes Joda throw
    			// IllegalArgumentException.
    			return pointExpiryDateStr == null || pointExpiryDateStr.isEmpty() ? null : DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDateTime(pointExpiryDateStr);
    		}

    		/**
    		 * @return the amountExpiryDate
    		 */
    		public String getAmountExpiryDateStr() {
    			return amountExpiryDateStr;
    		}

    		/**
    		 * @param amountExpiryDate the amountExpiryDate to set
    		 */
    		public void setAmountExpiryDateStr(String amountExpiryDate) {
    			this.amountExpiryDateStr = amountExpiryDate;
    		}
    		
    		public LocalDateTime getAmountExpiryDate() {
    			// Here FormUtil.validateRequired decides whether there is a value: the date is
    			// parsed with yyyy-MM-dd only when it returns true, and null is returned
    			// otherwise.
    			return FormUtil.validateRequired(amountExpiryDateStr) ? DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDateTime(amountExpiryDateStr) : null;
    		}

			public String getUpdateDateStr() {
				return updateDateStr;
			}

			public void setUpdateDateStr(String updateDate) {
				this.updateDateStr = updateDate;
			}
			
			public LocalDateTime getUpdateDate() {
				return updateDateStr == null || updateDateStr.isEmpty() ? null : DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDateTime(updateDateStr);
			}
            
			public String getPointStr() {
				return pointStr;
			}

			public void setPointStr(String pointStr) {
				this.pointStr = pointStr;
			}

			public Integer getPoints() {
				// Null or empty counts as 0 points, and "120" gives 120, while a value such as
				// "12.5" makes Integer.parseInt throw NumberFormatException.
				return pointStr == null || pointStr.isEmpty() ? 0 : Integer.parseInt(pointStr);
			}
			
			public String getAmountStr() {
				return amountStr;
			}

			public void setAmountStr(String amountStr) {
				this.amountStr = amountStr;
			}

			public Float getAmount() {
				// The int 0 is promoted to float before boxing, so an absent amount yields 0.0,
				// and "35.5" yields 35.5.
				return amountStr == null || amountStr.isEmpty() ? 0 : Float.parseFloat(amountStr);
			}

			public String getMemberName() {
				return memberName;
			}

			public void setMemberName(String memberName) {
				this.memberName = memberName;
			}

			public String getQrCode() {
				return qrCode;
			}

			public void setQrCode(String qrCode) {
				this.qrCode = qrCode;
			}

			public String getAllowOfflineQrCodeStr() {
				return allowOfflineQrCodeStr;
			}

			public void setAllowOfflineQrCodeStr(String allowOfflineQrCodeStr) {
				this.allowOfflineQrCodeStr = allowOfflineQrCodeStr;
			}
			
			public boolean isAllowOfflineQrCode() {
				// True only for the exact string "1"; null, "0" or "true" all give false.
				return "1".equals(allowOfflineQrCodeStr);
			}
        }
    }
}
