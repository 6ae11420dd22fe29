/*
 * Gson model for the DeleteMemberCoupon reply: a Result and Message envelope with the payload
 * under "FF", which carries a response code, return status, action name and a return amount.
 */
package com.syviria.fans.api;

import com.google.gson.annotations.SerializedName;

public class DeleteCouponResponse {

	public static final String TAG = DeleteCouponResponse.class.getSimpleName();

	/**
	 * Also sent as SubAction by DeleteCouponRequest, so both sides name the same action.
	 */
	public static final String ACTION = "DeleteMemberCoupon";
	
	@SerializedName("Result")
	private String result;

	/**
	 * Null when the reply has no "FF" key, so check getData() before reading its fields.
	 */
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

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public static class DeleteCouponResponseData {
		
		@SerializedName("ResponseCode")
		private String responseCode;
		
		@SerializedName("ReturnStatus")
		private String returnStatus;

		@SerializedName("Action")
		private String action;

		/**
		 * Boxed Double, so a reply without ReturnAmount leaves it null, and unboxing that null
		 * throws NullPointerException.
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
