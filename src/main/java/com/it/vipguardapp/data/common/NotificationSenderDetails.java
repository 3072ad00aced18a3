/*
 * Carries the sender fields of a notification payload, bound by Gson to the keys sender_id, fname,
 * cov_picture, mobile_code and mobile. Each getter returns an empty string in place of null but,
 * unlike the locale data, does not trim.
 */
package com.it.vipguardapp.data.common;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.utils.StringUtils;

import java.io.Serializable;

public class NotificationSenderDetails implements Serializable {

  @Expose @SerializedName("sender_id") private String id;

  @Expose @SerializedName("fname") private String fullName;

  @Expose @SerializedName("cov_picture") private String avatar;

  /**
   * The dial code and the mobile number come from separate keys and are kept apart here.
   */
  @Expose @SerializedName("mobile_code") private String dialCode;

  @Expose @SerializedName("mobile") private String mobileNumber;

  @NonNull
  public String getId() {
    // A payload without sender_id gives "" rather than null, so callers test isEmpty().
    return StringUtils.nonNull(id);
  }

  public void setId(String id) {
    this.id = id;
  }

  @NonNull
  public String getFullName() {
    return StringUtils.nonNull(fullName);
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  @NonNull
  public String getAvatar() {
    return StringUtils.nonNull(avatar);
  }

  public void setAvatar(String avatar) {
    this.avatar = avatar;
  }

  @NonNull
  public String getDialCode() {
    return StringUtils.nonNull(dialCode);
  }

  public void setDialCode(String dialCode) {
    this.dialCode = dialCode;
  }

  @NonNull
  public String getMobileNumber() {
    return StringUtils.nonNull(mobileNumber);
  }

  public void setMobileNumber(String mobileNumber) {
    this.mobileNumber = mobileNumber;
  }
}
