/*
 * Holds one country's name, dial code and two-letter code, bound by Gson to the JSON keys "name",
 * "phone-code" and "alpha-2". Each getter returns a trimmed, non-null string, and update copies
 * all three fields from another instance.
 */
package com.it.vipguardapp.data.common;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.utils.StringUtils;

import java.io.Serializable;

/**
 * A pojo class for country data including country name.
 */

public class LocaleData implements Serializable {
  @Expose @SerializedName("name") private String countryName;
  @Expose @SerializedName("phone-code") private String dialCode;
  @Expose @SerializedName("alpha-2") private String countryCode;

  public LocaleData(String countryName) {
    this.countryName = countryName;
  }

  public LocaleData(){
  }

  public LocaleData(String countryName, String dialCode, String countryCode) {
    this.countryName = countryName;
    this.dialCode = dialCode;
    this.countryCode = countryCode;
  }

  @NonNull
  public String getCountryName() {
    // A null field gives "" and " India " gives "India", so callers never need a null check.
    return StringUtils.nonNull(countryName).trim();
  }

  public void setCountryName(String countryName) {
    this.countryName = countryName;
  }

  @NonNull
  public String getDialCode() {
    return StringUtils.nonNull(dialCode).trim();
  }

  public void setDialCode(String dialCode) {
    this.dialCode = dialCode;
  }

  @NonNull
  public String getCountryCode() {
    return StringUtils.nonNull(countryCode).trim();
  }

  public void setCountryCode(String countryCode) {
    this.countryCode = countryCode;
  }

  @Override
  public String toString() {
    // Returns the trimmed name, so printing an instance or showing it as text gives just the
    // country name.
    return getCountryName();
  }

  /**
   * Copies through rhs's getters, not its raw fields, so the stored values become trimmed non-null
   * strings even when rhs held null or padded values.
   */
  public void update(@NonNull final LocaleData rhs) {
    setCountryCode(rhs.getCountryCode());
    setCountryName(rhs.getCountryName());
    setDialCode(rhs.getDialCode());
  }
}
