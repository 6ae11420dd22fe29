/*
 * Holds the parsed reply to a member-info request: the @SerializedName annotations map the JSON
 * keys Result, FF and Message onto this object, and FF nests the member ID, response code and a
 * MemberInfo profile. MemberInfo keeps the server's string forms for the date of birth and the
 * yes/no flags, and its typed accessors convert on each call. getDob parses the stored string, the
 * boolean getters test for "1", and the boolean promotion setters write "1" or "0" back. Nothing
 * is cached, so the string fields are the only stored state.
 */
package com.syviria.fans.api.membership;

import com.google.gson.annotations.SerializedName;
import com.syviria.fans.util.FormUtil;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class GetMemberInfoResponse {

  public static final String TAG = GetMemberInfoResponse.class.getSimpleName();

  /**
   * GetMemberInfoRequest sends this value as SubAction, so the request and its reply type share
   * one constant.
   */
  public static final String ACTION = "GetMemberInfo";

  @SerializedName("Result")
  private String result;

  /**
   * The payload arrives under the JSON key FF and stays null if the key is absent.
   */
  @SerializedName("FF")
  private MemberCardResponseData data;

  @SerializedName("Message")
  private String message;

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

    @SerializedName("Action")
    private String action;

    @SerializedName("ResponseCode")
    private String responseCode;

    /**
     * Boxed so a missing MemberID stays null instead of defaulting to 0; unboxing it into an int
     * would throw NullPointerException.
     */
    @SerializedName("MemberID")
    private Integer memberId;

    @SerializedName("MemberInfo")
    private MemberInfo memberInfo;

    public MemberCardResponseData() {
    }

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

    public MemberInfo getMemberInfo() {
      return memberInfo;
    }

    public void setMemberInfo(MemberInfo memberInfo) {
      this.memberInfo = memberInfo;
    }

    public Integer getMemberId() {
      return memberId;
    }

    public void setMemberId(Integer memberId) {
      this.memberId = memberId;
    }

    /**
     * Profile fields are kept as the raw strings the server sends, and the typed getters and
     * setters below convert to and from them.
     */
    public static class MemberInfo {

      /**
       * Read and written through getDob and setDob as well as the raw accessors, in the pattern
       * yyyy-MM-dd HH:mm:ss.S.
       */
      @SerializedName("MemberDateOfBirth")
      private String dobStr;

      @SerializedName("NickName")
      private String name;

      @SerializedName("MemberEmail")
      private String email;

      @SerializedName("CountryCode")
      private String countryCode;

      @SerializedName("MemberMobilePhone")
      private String phone;

      @SerializedName("MemberSex")
      private String sex;

      @SerializedName("ProfessionID")
      private String occupation;

      @SerializedName("AddressCountry")
      private String area;

      @SerializedName("AddressProvince")
      private String district;

      @SerializedName("EmailValidation")
      private String emailValidation;

      @SerializedName("SMSValidation")
      private String smsValidation;

      @SerializedName("ReadReguFlag")
      private String readReguFlag;

      @SerializedName("MemberDefLanguage")
      private String memberDefLanguage;

      @SerializedName("RecPromotion")
      private String promotionStr;

      @SerializedName("RecSMSAdv")
      private String promoteSmsStr;

      @SerializedName("RecEmailAdv")
      private String promoteEmailStr;

      @SerializedName("RecPhoneAdv")
      private String promotePhoneStr;

      public String getDobStr() {
        return dobStr;
      }

      public void setDobStr(String dobStr) {
        this.dobStr = dobStr;
      }

      /**
       * Parses on every call. Null or empty gives null, while a string that does not fit the
       * pattern makes Joda throw IllegalArgumentException. For example "1990-05-01 00:00:00.0"
       * yields 1990-05-01T00:00:00.000.
       */
      public LocalDateTime getDob() {
        return dobStr != null && !dobStr.isEmpty() ?
            LocalDateTime.parse(dobStr, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.S")) : null;
      }

      /**
       * A null argument is ignored and the previous dobStr stays, so this setter cannot clear the
       * date.
       */
      public void setDob(LocalDateTime dob) {
        if (dob != null) {
          dobStr = dob.toString("yyyy-MM-dd HH:mm:ss.S");
        }
      }

      public String getName() {
        return name;
      }

      public void setName(String name) {
        this.name = name;
      }

      public String getEmail() {
        return email;
      }

      public void setEmail(String email) {
        this.email = email;
      }

      /**
       * Returns the stored code only when FormUtil.validateRequired accepts it, otherwise the
       * fixed "852", so the value read can differ from the one last set.
       */
      public String getCountryCode() {
        return FormUtil.validateRequired(countryCode) ? countryCode : "852";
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

      public String getSex() {
        return sex;
      }

      public void setSex(String sex) {
        this.sex = sex;
      }

      public String getOccupation() {
        return occupation;
      }

      public void setOccupation(String occupation) {
        this.occupation = occupation;
      }

      public String getArea() {
        return area;
      }

      public void setArea(String area) {
        this.area = area;
      }

      public String getDistrict() {
        return district;
      }

      public void setDistrict(String district) {
        this.district = district;
      }

      public String getEmailValidation() {
        return emailValidation;
      }

      public void setEmailValidation(String emailValidation) {
        this.emailValidation = emailValidation;
      }

      /**
       * Only the exact string "1" counts as verified; null, "0", " 1" or any other value reads as
       * false.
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

      /**
       * Same "1" test as the other flags, applied to ReadReguFlag.
       */
      public boolean isReadTerms() {
        return "1".equals(readReguFlag);
      }

      public String getMemberDefLanguage() {
        return memberDefLanguage;
      }

      public void setMemberDefLanguage(String memberDefLanguage) {
        this.memberDefLanguage = memberDefLanguage;
      }

      public String getPromotionStr() {
        return promotionStr;
      }

      public void setPromotionStr(String promotionStr) {
        this.promotionStr = promotionStr;
      }

      /**
       * Unlike the SMS, email and phone flags, RecPromotion has no boolean setter and can only be
       * changed through setPromotionStr.
       */
      public boolean isPromotion() {
        return "1".equals(promotionStr);
      }

      public String getPromoteSmsStr() {
        return promoteSmsStr;
      }

      public void setPromoteSmsStr(String promoteSmsStr) {
        this.promoteSmsStr = promoteSmsStr;
      }

      public boolean isPromotionSms() {
        return "1".equals(promoteSmsStr);
      }

      /**
       * Writes "1" for true and "0" for false, the inverse of isPromotionSms. Any other value the
       * server sent is replaced.
       */
      public void setPromotionSms(boolean isPromotionSms) {
        this.promoteSmsStr = isPromotionSms ? "1" : "0";
      }

      public String getPromoteEmailStr() {
        return promoteEmailStr;
      }

      public void setPromoteEmailStr(String promoteEmailStr) {
        this.promoteEmailStr = promoteEmailStr;
      }

      public boolean isPromotionEmail() {
        return "1".equals(promoteEmailStr);
      }

      /**
       * Same "1"/"0" encoding as setPromotionSms.
       */
      public void setPromotionEmail(boolean isPromotionEmail) {
        this.promoteEmailStr = isPromotionEmail ? "1" : "0";
      }

      public String getPromotePhoneStr() {
        return promotePhoneStr;
      }

      public void setPromotePhoneStr(String promotePhoneStr) {
        this.promotePhoneStr = promotePhoneStr;
      }

      public boolean isPromotionPhone() {
        return "1".equals(promotePhoneStr);
      }

      /**
       * Same "1"/"0" encoding as setPromotionSms, for RecPhoneAdv.
       */
      public void setPromotionPhone(boolean isPromotionPhone) {
        this.promotePhoneStr = isPromotionPhone ? "1" : "0";
      }

    }

  }

}
