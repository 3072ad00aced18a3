/*
 * Maps free-text gender labels to three fixed constants, each pairing a display label with an
 * index from 0 to 2. Lookups compare labels case-insensitively and fall back to NOT_DEFINED for
 * anything unrecognized.
 */
package com.it.vipguardapp.data.common;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public enum Gender {
  NOT_DEFINED("Select Gender", 0),
  MALE("Male", 1),
  FEMALE("Female", 2);

  private final String mValue;

  private final int mIndex;

  Gender(@NonNull String value, @IntRange(from = 0, to = 2) int index) {
    this.mValue = value;
    this.mIndex = index;
  }

  @NonNull
  public static Gender get(@NonNull final String value) {
    // For example, "male" or "MALE" gives MALE, while "Other" or an empty string gives
    // NOT_DEFINED.
    if (MALE.mValue.equalsIgnoreCase(value)) return MALE;
    else if (FEMALE.mValue.equalsIgnoreCase(value)) return FEMALE;
    return NOT_DEFINED;
  }

  @IntRange(from = 0, to = 2)
  public static int getIndex(@NonNull final String value) {
    if (MALE.mValue.equalsIgnoreCase(value)) return MALE.mIndex;
    else if (FEMALE.mValue.equalsIgnoreCase(value)) return FEMALE.mIndex;
    return NOT_DEFINED.mIndex;
  }

  @NonNull
  public String getValue() {
    return mValue;
  }

  @Override
  public String toString() {
    return mValue;
  }
}
