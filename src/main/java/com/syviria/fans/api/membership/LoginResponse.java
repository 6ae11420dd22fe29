/*
 * Holds the parsed reply to the MemberLogin2 request, mapped by Gson from its @SerializedName
 * keys. Top-level fields carry the result, message, session expiry and tokens. FF holds
 * LoginResponseData with the member ID, verification flags, card and contact details. The one
 * derived value is LoginResponseData.getResponseCode, which falls back to CheckResult when
 * ResponseCode carries no code.
 */
package com.syviria.fans.api.membership;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

  public static final String TAG = LoginResponse.class.getSimpleName();

  /**
   * LoginRequest sends this as SubAction.
   */
  public static final String ACTION = "MemberLogin2";

  @SerializedName("Result")
  private String result;

  @SerializedName("FF")
  private LoginResponseData data;

  /**
   * Boxed Integer that stays null when the reply has no SessionExpiresTime, so unboxing it without
   * a null check can throw.
   */
  @SerializedName("SessionExpiresTime")
  private Integer sessionExpiresTime;

  @SerializedName("Message")
  private String message;

  @SerializedName("AccessToken")
  private String accessToken;

  /**
   * A MemberToken exists both here and inside FF; they are separate fields filled from different
   * JSON paths.
   */
  @SerializedName("MemberToken")
  private String memberToken;

  public String getResult() {
    return result;
  }

  public void setResult(String result) {
    this.result = result;
  }

  public LoginResponseData getData() {
    return data;
  }

  public void setData(LoginResponseData data) {
    this.data = data;
  }

  public Integer getSessionExpiresTime() {
    return sessionExpiresTime;
  }

  public void setSessionExpiresTime(Integer sessionExpiresTime) {
    this.sessionExpiresTime = sessionExpiresTime;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public String getMemberToken() {
    return memberToken;
  }

  public void setMemberToken(String memberToken) {
    this.memberToken = memberToken;
  }

  public static class LoginResponseData {

    @SerializedName("Action")
    private String action;

    @SerializedName("ResponseCode")
    private String responseCode;

    /**
     * Boxed so an absent MemberID is null rather than 0.
     */
    @SerializedName("MemberID")
    private Integer memberId;

    @SerializedName("EmailValidation")
    private String emailValidation;

    @SerializedName("SMSValidation")
    private String smsValidation;

    @SerializedName("MemberCreatedOn")
    private String memberCreatedOn;

    /**
     * Read directly through getCheckResult, and used as the fallback in getResponseCode.
     */
    @SerializedName("CheckResult")
    private String checkResult;

    @SerializedName("CountryCode")
    private String countryCode;

    @SerializedName("MemberMobilePhone")
    private String phone;

    /**
     * Kept as the plain string from the reply; nothing here compares it with the Manual or
     * SwipeCard value LoginRequest sends.
     */
    @SerializedName("Type")
    private String type;

    @SerializedName("MemberToken")
    private String memberToken;

    @SerializedName("CardNumber")
    private String cardNumber;

    @SerializedName("MemberDefLanguage")
    private String memberDefLanguage;

    @SerializedName("ReadReguFlag")
    private String readReguFlag;

    /**
     * Returns checkResult whenever responseCode is null, empty or "0", and otherwise responseCode
     * itself. For example, ResponseCode "0" with CheckResult "3" gives "3", and ResponseCode "7"
     * gives "7" whatever CheckResult holds. If both are missing, the result is null.
     * setResponseCode changes only the raw field, so the value read may differ from the one set.
     */
    public String getResponseCode() {
      return responseCode == null || responseCode.isEmpty() || "0".equals(responseCode) ?
          checkResult : responseCode;
    }

    public void setResponseCode(String responseCode) {
      this.responseCode = responseCode;
    }

    public String getMemberToken() {
      return memberToken;
    }

    public void setMemberToken(String memberToken) {
      this.memberToken = memberToken;
    }

    public String getCardNumber() {
      return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
      this.cardNumber = cardNumber;
    }

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    /**
     * Explicit no-argument constructor, which Gson uses when creating the object.
     */
    public LoginResponseData() {

    }

    public String getMemberCreatedOn() {
      return memberCreatedOn;
    }

    public void setMemberCreatedOn(String memberCreatedOn) {
      this.memberCreatedOn = memberCreatedOn;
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

    public String getEmailValidation() {
      return emailValidation;
    }

    public void setEmailValidation(String emailValidation) {
      this.emailValidation = emailValidation;
    }

    /**
     * Only the exact string "1" counts as verified, and null or any other value reads false.
     * isSmsVerified and isReadTerms use the same test.
     */
    public boolean isEmailVerified() {
      return "1".equals(emailValidation);
    }

    public String getSmsValidation() {
      return smsValidation;
    }

    public void setSmsValidation(String smsValidation) {
      this.smsValidation = smsValidation;
    }

    public boolean isSmsVerified() {
      return "1".equals(smsValidation);
    }

    public String getReadReguFlag() {
      return readReguFlag;
    }

    public void setReadReguFlag(String readReguFlag) {
      this.readReguFlag = readReguFlag;
    }

    public boolean isReadTerms() {
      return "1".equals(readReguFlag);
    }

    public String getMemberDefLanguage() {
      return memberDefLanguage;
    }

    public void setMemberDefLanguage(String memberDefLanguage) {
      this.memberDefLanguage = memberDefLanguage;
    }

    public String getCheckResult() {
      return checkResult;
    }

    public void setCheckResult(String checkResult) {
      this.checkResult = checkResult;
    }

    public String getCountryCode() {
      return countryCode;
    }

    public void setCountryCode(String countryCode) {
      this.countryCode = countryCode;
    }

    public String getPhone() {
      return phone;
    }

    public void setPhone(String phone) {
      this.phone = phone;
    }
  }

}
