/*
 * Maps the JSON reply to the coupon request onto objects through Gson keys, with Result and
 * Message on the outer type and the paging counts and MemberCoupons list under FF. Each
 * MemberCoupon keeps server values as strings and derives its state from them: the status code
 * decides expired, redeemed or active, and those states gate the sharable, giftable and deletable
 * checks. Read, favourite and deleted flags can be changed locally and are stored back as "1" or
 * "0" strings. A coupon can travel between Android components as a Parcelable, and equality and
 * hashing use only the coupon number.
 */
package com.syviria.fans.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.syviria.fans.util.LocaleUtil;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class MemberCouponResponse {
	public static final String TAG = MemberCouponResponse.class.getSimpleName();
	public static final String ACTION = "GetMemberCoupons";
	
	@SerializedName("FF")
    private MemberCouponResponseData data;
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

    public MemberCouponResponseData getData() {
        return data;
    }

    public void setData(MemberCouponResponseData data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    
    public static class MemberCouponResponseData {
    	@SerializedName("ResponseCode")
        private String responseCode;
    	@SerializedName("Action")
    	private String action;
        @SerializedName("MemberID")
        private Integer memberId;
        @SerializedName("CardNumber")
        private String cardId;
        /**
         * PageCount and RecordCount are taken as the server sends them. They are boxed Integer, so
         * they are null when the key is absent.
         */
        @SerializedName("PageCount")
        private Integer pageCount;
        @SerializedName("RecordCount")
        private Integer recordCount;
        /**
         * This is null, not an empty list, when the MemberCoupons key is missing.
         */
        @SerializedName("MemberCoupons")
        private List<MemberCoupon> coupons;
        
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

		public List<MemberCoupon> getCoupons() {
			return coupons;
		}

		public void setCoupons(List<MemberCoupon> coupons) {
			this.coupons = coupons;
		}

		/**
		 * Parcelable, so a coupon can be put into an Intent or Bundle.
		 */
		public static class MemberCoupon implements Parcelable {
			@SerializedName("CouponNumber")
			private String couponNumber;
			@SerializedName("CouponTypeName")
			private String typeName;
			/**
			 * Filled from CouponTypeName2 and written to the parcel, but getDescription returns
			 * one of the clause descriptions instead.
			 */
			@SerializedName("CouponTypeName2")
			private String description;
			/**
			 * MemberClauseDesc1 fills descriptionEn, 2 fills descriptionSc and 3 fills
			 * descriptionTc, so the key numbers do not follow the field order.
			 */
			@SerializedName("MemberClauseDesc1")
			private String descriptionEn;
			@SerializedName("MemberClauseDesc3")
			private String descriptionTc;
			@SerializedName("MemberClauseDesc2")
			private String descriptionSc;
			@SerializedName("CouponAmount")
			private String amountStr;
			@SerializedName("CouponExpiryDate")
			private String expiryDateStr;
			@SerializedName("CouponStatus")
			private String status;
			@SerializedName("UpdatedOn")
			private String updateDateStr;
			@SerializedName("CouponRedeemDate")
			private String usedDateStr;
			@SerializedName("CouponTypePicFile")
			private String typePicture;
			@SerializedName("CouponQRCode")
			private String qrCode;
			@SerializedName("AllowDeleteCoupon")
			private String deletableStr;
			@SerializedName("CouponTypeTransfer")
			private String giftableStr;
			@SerializedName("AllowShareCoupon")
			private String sharableStr;
			@SerializedName("IsRead")
			private String readStr;
			@SerializedName("IsFavorite")
			private String favStr;
			@SerializedName("URL")
			private String shareUrl;
			/**
			 * Has no SerializedName key. It is set by setDeleted and carried through the parcel as
			 * "1" or "0".
			 */
			private String deletedStr;
			
			public String getCouponNumber() {
				return couponNumber;
			}
			public void setCouponNumber(String couponNumber) {
				this.couponNumber = couponNumber;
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
			public void setExpiryDateStr(String expiryDate) {
				this.expiryDateStr = expiryDate;
			}
			public LocalDateTime getExpiryDate() {
				return expiryDateStr == null || expiryDateStr.isEmpty() ? null : DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDateTime(expiryDateStr);
			}
			/**
			 * Status "4" is expired, "3" redeemed and "2" active, matching the codes the request
			 * builders filter on. Any other value, null included, is none of the three.
			 */
			public boolean isExpired() {
				return "4".equals(status);
			}
			public String getTypeName() {
				return typeName;
			}
			public void setTypeName(String typeName) {
				this.typeName = typeName;
			}
			public String getTypePicture() {
				// Returns the stored path passed through ApiHelper.getFullUrl, while writeToParcel
				// and the parcel copy keep the raw stored value, so the path is resolved once per
				// call and not again after a round trip.
				return ApiHelper.getFullUrl(typePicture);
			}
			public void setTypePicture(String typePicture) {
				this.typePicture = typePicture;
			}
			/**
			 * The English locale returns descriptionEn and every other locale returns
			 * descriptionTc; descriptionSc is not chosen here.
			 */
			public String getDescription() {
				return LocaleUtil.LOCALE.LOCALE_EN == LocaleUtil.getCurrentLocale() 
						? descriptionEn
						: descriptionTc;
			}
			public void setDescription(String description) {
				this.description = description;
			}
			public String getAmountStr() {
				return amountStr;
			}
			public void setAmountStr(String amount) {
				this.amountStr = amount;
			}
			public String getUpdateDateStr() {
				return updateDateStr;
			}
			public void setUpdateDateStr(String updateDate) {
				this.updateDateStr = updateDate;
			}
			public LocalDateTime getUpdateDate() {
				// Unlike the other dates, this needs the time with milliseconds, yyyy-MM-dd
				// HH:mm:ss.SSS, and a date-only string throws from Joda.
				return updateDateStr == null || updateDateStr.isEmpty() ? null : DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").parseLocalDateTime(updateDateStr);
			}
			public boolean isRedeemed() {
				return "3".equals(status);
			}
			public boolean isActive() {
				return "2".equals(status);
			}
			public String getQrCode() {
				return qrCode;
			}
			public void setQrCode(String qrCode) {
				this.qrCode = qrCode;
			}
			public String getUsedDateStr() {
				return usedDateStr;
			}
			public void setUsedDateStr(String usedDate) {
				this.usedDateStr = usedDate;
			}
			public LocalDateTime getUsedDate() {
				return usedDateStr == null || usedDateStr.isEmpty() ? null : DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDateTime(usedDateStr);
			}
			public String getSharableStr() {
				return sharableStr;
			}
			public void setSharableStr(String sharableStr) {
				this.sharableStr = sharableStr;
			}
			/**
			 * With ignoreInvalid false, an expired or redeemed coupon is not sharable; otherwise
			 * sharableStr must be exactly "1". Example: status "3" with sharableStr "1" gives
			 * false, and true once ignoreInvalid is true.
			 */
			public boolean getSharable(boolean ignoreInvalid) {
				return (ignoreInvalid || !(isExpired() || isRedeemed())) && "1".equals(sharableStr);
			}
			public boolean getSharable() {
				return getSharable(false);
			}
			public String getGiftableStr() {
				return giftableStr;
			}
			public void setGiftableStr(String giftableStr) {
				this.giftableStr = giftableStr;
			}
			public boolean getGiftable(boolean ignoreInvalid) {
				// Unlike sharing and deleting, gifting is allowed for any value but "0", so a
				// missing CouponTypeTransfer (null) on an active coupon gives true.
				return (ignoreInvalid || !(isExpired() || isRedeemed())) && !"0".equals(giftableStr);
			}
			public boolean getGiftable() {
				return getGiftable(false);
			}
			public String getShareUrl() {
				return shareUrl;
			}
			public void setShareUrl(String shareUrl) {
				this.shareUrl = shareUrl;
			}
			public String getDeletableStr() {
				return deletableStr;
			}
			public void setDeletableStr(String deletableStr) {
				this.deletableStr = deletableStr;
			}
			/**
			 * Uses the same gate as sharing: not expired or redeemed unless ignoreInvalid is set,
			 * and deletableStr exactly "1".
			 */
			public boolean getDeletable(boolean ignoreInvalid) {
				return (ignoreInvalid || !(isExpired() || isRedeemed())) && "1".equals(deletableStr);
			}
			public boolean getDeletable() {
				return getDeletable(false);
			}
			public void setDeleted(boolean deleted) {
				deletedStr = deleted ? "1" : "0";
			}
			/**
			 * A coupon fresh from Gson has deletedStr null, so it reads as not deleted until
			 * setDeleted(true) is called.
			 */
			public boolean isDeleted() {
				return "1".equals(deletedStr);
			}
			public String getDescriptionEn() {
				return descriptionEn;
			}
			public void setDescriptionEn(String descriptionEn) {
				this.descriptionEn = descriptionEn;
			}
			public String getDescriptionTc() {
				return descriptionTc;
			}
			public void setDescriptionTc(String descriptionTc) {
				this.descriptionTc = descriptionTc;
			}
			public String getDescriptionSc() {
				return descriptionSc;
			}
			public void setDescriptionSc(String descriptionSc) {
				this.descriptionSc = descriptionSc;
			}
			public String getReadStr() {
				return readStr;
			}
			public void setReadStr(String readStr) {
				this.readStr = readStr;
			}
			/**
			 * Only "1" counts as read, and setRead writes "1" or "0" into the same string that
			 * Gson filled from IsRead.
			 */
			public boolean isRead() {
				return "1".equals(readStr);
			}
			public void setRead(boolean isRead) {
				this.readStr = isRead ? "1" : "0";
			}
			public String getFavStr() {
				return favStr;
			}
			public void setFavStr(String favStr) {
				this.favStr = favStr;
			}
			public boolean isFavourite() {
				return "1".equals(favStr);
			}
			public void setFavourite(boolean isFav) {
				this.favStr = isFav ? "1" : "0";
			}

			/* parcelable ----------------------------------------- */
			public static final Parcelable.Creator<MemberCoupon> CREATOR =  new Parcelable.Creator<MemberCoupon>() {
				@Override
				public MemberCoupon createFromParcel(Parcel parcel) {
					// Reads the 20 strings in exactly the order writeToParcel writes them. Adding
					// or moving a field in one method without the other shifts every later value.
					MemberCoupon memberCoupon = new MemberCoupon();
					memberCoupon.setCouponNumber(parcel.readString());
					memberCoupon.setTypeName(parcel.readString());
					memberCoupon.setDescription(parcel.readString());
					memberCoupon.setDescriptionEn(parcel.readString());
					memberCoupon.setDescriptionTc(parcel.readString());
					memberCoupon.setDescriptionSc(parcel.readString());
					memberCoupon.setAmountStr(parcel.readString());
					memberCoupon.setExpiryDateStr(parcel.readString());
					memberCoupon.setStatus(parcel.readString());
					memberCoupon.setUpdateDateStr(parcel.readString());
					memberCoupon.setUsedDateStr(parcel.readString());
					// Receives the raw path written by writeToParcel, so getTypePicture resolves
					// it as it did before parcelling.
					memberCoupon.setTypePicture(parcel.readString());
					memberCoupon.setQrCode(parcel.readString());
					memberCoupon.setDeletableStr(parcel.readString());
					memberCoupon.setGiftableStr(parcel.readString());
					memberCoupon.setSharableStr(parcel.readString());
					memberCoupon.setReadStr(parcel.readString());
					memberCoupon.setFavStr(parcel.readString());
					memberCoupon.setShareUrl(parcel.readString());
					// Maps "1" back to true and anything else, null included, to false, so a null
					// deletedStr comes back as "0".
					memberCoupon.setDeleted("1".equals(parcel.readString()));
					return memberCoupon;
				}
				@Override
				public MemberCoupon[] newArray(int size) {
					return new MemberCoupon[size];
				}
			};
			@Override
			public int describeContents() {
				// Returns 0 because no file descriptors are written, only strings.
				return 0;
			}
			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeString(couponNumber);
				dest.writeString(typeName);
				dest.writeString(description);
				dest.writeString(descriptionEn);
				dest.writeString(descriptionTc);
				dest.writeString(descriptionSc);
				dest.writeString(amountStr);
				dest.writeString(expiryDateStr);
				dest.writeString(status);
				dest.writeString(updateDateStr);
				dest.writeString(usedDateStr);
				dest.writeString(typePicture);
				dest.writeString(qrCode);
				dest.writeString(deletableStr);
				dest.writeString(giftableStr);
				dest.writeString(sharableStr);
				dest.writeString(readStr);
				dest.writeString(favStr);
				dest.writeString(shareUrl);
				dest.writeString(deletedStr);
			}
			
			@Override
			public boolean equals(Object another) {
				// Two coupons are equal when their coupon numbers match, whatever their other
				// fields. The receiver's coupon number must be non-null, and an argument that is
				// not a coupon gives false.
				if (another instanceof MemberCoupon) {
					return this.getCouponNumber().equals(((MemberCoupon)another).getCouponNumber());
				}
				else {
					return false;
				}
			}

			@Override
			public int hashCode() {
				// Hashes the same single field as equals, so hash sets and maps keep one entry per
				// coupon number.
				return this.getCouponNumber().hashCode();
			}
		}
    }
}
