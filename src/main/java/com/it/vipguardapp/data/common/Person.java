/*
 * Contract for a serializable person profile whose getters promise non-null values. Gender is
 * exposed both as a raw string and as a Gender constant.
 */
package com.it.vipguardapp.data.common;

import androidx.annotation.NonNull;

import java.io.Serializable;

public interface Person extends Serializable {

  @NonNull
  String getMobileNumber();

  @NonNull
  String getFullName();

  @NonNull
  String getCountryName();

  @NonNull
  String getDialCode();

  @NonNull
  String getAddress();

  @NonNull
  Gender getGENDER();

  void setAvatar(String avatar);

  void setGender(String gender);

  @NonNull
  String getAvatar();

  @NonNull
  String getEmailAddress();

  @NonNull
  String getGender();
}
