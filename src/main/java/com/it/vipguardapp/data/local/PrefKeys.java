/*
 * Package-private key names for the preference files used by Prefs. Keys above the guard comment
 * live in one file, and the guard keys live in the other.
 */
package com.it.vipguardapp.data.local;

interface PrefKeys {

  String FCM_TOKEN = "fcm_token";
  String LOCATION_SYNC_RESPONSE = "location_sync_response";
  String CURRENT_ADDRESS = "current_address";
  String CURRENT_COUNTRY = "current_country";
  String CURRENT_POS_LAT = "current_pos_lat";
  String CURRENT_POS_LNG = "current_pos_lng";

  // Guard data
  String GUARD_ID = "guard_id";
  String FULL_NAME = "full_name";
  String AVATAR = "avatar";
  String EMAIL_ADDRESS = "email_address";
  String MOBILE_NUMBER = "mobile_number";
  String DIAL_CODE = "dial_code";
  String IS_GUARD_AVAILABLE = "is_guard_available";
}
