/*
 * Wraps two private SharedPreferences files. The one named after App holds the guard profile, and
 * the one named after Prefs holds the FCM token, the last position and the JSON of the last
 * location sync response. When a key is missing, getters return an empty string, zero or false,
 * and a non-empty guard id acts as the login flag. Control room info is stored inside the cached
 * sync JSON, so setting it reads, changes and rewrites that whole document. nuke clears both files
 * but keeps the FCM token.
 */
package com.it.vipguardapp.data.local;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.it.vipguardapp.App;
import com.it.vipguardapp.data.rest.accounts.models.GuardResponse;
import com.it.vipguardapp.data.rest.location.models.ControlRoomInfo;
import com.it.vipguardapp.data.rest.location.models.LocationSyncResponse;
import com.it.vipguardapp.utils.StringUtils;
import com.it.vipguardapp.utils.SystemUtils;

@SuppressWarnings("WeakerAccess")
public class Prefs {
  private static final String TAG = Prefs.class.getSimpleName();

  /**
   * The single Gson instance that serializes and parses the cached location sync response.
   */
  private final Gson mGson = new Gson();

  /**
   * Guard profile file; writes to it use apply.
   */
  private final SharedPreferences mAsyncPrefs;
  /**
   * Token and location file; token and position writes use commit, which blocks until the data is
   * on disk.
   */
  private final SharedPreferences mSyncPrefs;

  public Prefs(@NonNull Application app) {
    mAsyncPrefs = app.getSharedPreferences(App.class.getSimpleName(), Context.MODE_PRIVATE);
    mSyncPrefs = app.getSharedPreferences(Prefs.class.getCanonicalName(), Context.MODE_PRIVATE);
  }

  // Last know Fcm Token
  @NonNull
  public String getFcmToken() {
    return StringUtils.nonNull(mSyncPrefs.getString(PrefKeys.FCM_TOKEN, ""));
  }

  @SuppressLint("ApplySharedPref")
  public void setFcmToken(@NonNull String token) {
    mSyncPrefs.edit().putString(PrefKeys.FCM_TOKEN, StringUtils.nonNull(token)).commit();
  }

  public double getCurrentPosLng() {
    // Coordinates are stored as raw long bits because SharedPreferences has no double type; a
    // missing key gives bits 0, which decodes to 0.0.
    return Double.longBitsToDouble(mSyncPrefs.getLong(PrefKeys.CURRENT_POS_LNG, 0));
  }

  public double getCurrentPosLat() {
    return Double.longBitsToDouble(mSyncPrefs.getLong(PrefKeys.CURRENT_POS_LAT, 0));
  }

  @NonNull
  public LatLng getCurrentLatLng(){
   // With no saved position this yields LatLng(0.0, 0.0) rather than an error.
   return new LatLng(getCurrentPosLat(),getCurrentPosLng());
  }

  @SuppressLint("ApplySharedPref")
  public void setCurrentLocationSync(
      double latitude, double longitude, @NonNull String country, @NonNull String address) {
    // All four values share one editor and one commit, so they are written together.
    mSyncPrefs
        .edit()
        .putLong(PrefKeys.CURRENT_POS_LAT, Double.doubleToLongBits(latitude))
        .putLong(PrefKeys.CURRENT_POS_LNG, Double.doubleToLongBits(longitude))
        .putString(PrefKeys.CURRENT_COUNTRY, StringUtils.nonNull(country))
        .putString(PrefKeys.CURRENT_ADDRESS, StringUtils.nonNull(address))
        .commit();
  }

  @NonNull
  public String getCurrentAddress() {
    return StringUtils.nonNull(mSyncPrefs.getString(PrefKeys.CURRENT_ADDRESS, ""));
  }

  @NonNull
  public String getCurrentCountry() {
    return StringUtils.nonNull(mSyncPrefs.getString(PrefKeys.CURRENT_COUNTRY, ""));
  }

  //Erase preference data.
  @SuppressLint("ApplySharedPref")
  public void nuke() {
    // The token has to be read before clearing, since the clear wipes it; it is then written back
    // with its own commit.
    final String oldFcm = getFcmToken();
    mAsyncPrefs.edit().clear().commit();
    mSyncPrefs.edit().clear().commit();
    setFcmToken(oldFcm);
  }

  public boolean isLoggedIn() {
    // setGuard writes the id and nuke removes it, which switches this result.
    return !getGuardId().isEmpty();
  }

  @NonNull
  public String getGuardId() {
    return StringUtils.nonNull(mAsyncPrefs.getString(PrefKeys.GUARD_ID, ""));
  }

  /**
   * Updates location sync data.
   *
   * @param locationSyncJson location sync response as JSON.
   */
  public void updateLocationSyncResponse(@NonNull final String locationSyncJson) {
    // apply writes in the background, unlike the commits used elsewhere in this file, but later
    // reads through this instance still see the new value at once.
    mSyncPrefs.edit().putString(PrefKeys.LOCATION_SYNC_RESPONSE, locationSyncJson).apply();
  }

  /**
   * Sets guard information.
   *
   * @param guard guard information
   */
  public void setGuard(@NonNull final GuardResponse guard) {
    // All profile fields are staged in one editor and applied together.
    final SharedPreferences.Editor editor = mAsyncPrefs.edit();
    editor.putString(PrefKeys.GUARD_ID, guard.getGuardId());
    editor.putString(PrefKeys.FULL_NAME, guard.getFullName());
    editor.putString(PrefKeys.AVATAR, guard.getAvatar());
    editor.putString(PrefKeys.EMAIL_ADDRESS, guard.getEmailAddress());
    editor.putString(PrefKeys.MOBILE_NUMBER, guard.getMobileNumber());
    editor.putString(PrefKeys.DIAL_CODE, guard.getDialCode());
    editor.putBoolean(PrefKeys.IS_GUARD_AVAILABLE, guard.isGuardAvailable());
    editor.apply();
  }

  @NonNull
  public GuardResponse getGuardData() {
    // Builds a new object on each call from stored values; missing keys give empty strings, and
    // availability defaults to false.
    GuardResponse data = new GuardResponse();
    data.setGuardId(mAsyncPrefs.getString(PrefKeys.GUARD_ID, ""));
    data.setFullName(mAsyncPrefs.getString(PrefKeys.FULL_NAME, ""));
    data.setAvatar(mAsyncPrefs.getString(PrefKeys.AVATAR, ""));
    data.setEmailAddress(mAsyncPrefs.getString(PrefKeys.EMAIL_ADDRESS, ""));
    data.setMobileNumber(mAsyncPrefs.getString(PrefKeys.MOBILE_NUMBER, ""));
    data.setDialCode(mAsyncPrefs.getString(PrefKeys.DIAL_CODE, ""));
    data.setGuardAvailable(mAsyncPrefs.getBoolean(PrefKeys.IS_GUARD_AVAILABLE, false));
    return data;
  }

  @NonNull
  public ControlRoomInfo getControlRoomInfo() {
    // When the cache is empty or cannot be parsed, the info comes from a freshly constructed
    // LocationSyncResponse.
    return getLocationSyncResponse().getControlRoomInfo();
  }

  public void setControlRoomInfo(final @NonNull ControlRoomInfo data) {
    // Rewrites the whole cached JSON, so the other cached fields keep their values and only the
    // control room info changes.
    SystemUtils.tryCatch(
        TAG,
        () -> {
          LocationSyncResponse response = getLocationSyncResponse();
          response.setControlRoomInfo(data);
          updateLocationSyncResponse(mGson.toJson(response));
        });
  }

  /**
   * Gets last sync response for user position.
   *
   * @return location sync response
   */
  @NonNull
  private LocationSyncResponse getLocationSyncResponse() {
    final String json = mSyncPrefs.getString(PrefKeys.LOCATION_SYNC_RESPONSE, "");
    // A one-element array lets the lambda hand back the parsed result, because a lambda cannot
    // reassign a local variable.
    final LocationSyncResponse[] response = new LocationSyncResponse[1];
    SystemUtils.tryCatch(
        TAG, () -> response[0] = mGson.fromJson(json, LocationSyncResponse.class), () -> response[0] = null);
    // Gson returns null for the empty default string, so a missing key also ends here with a new,
    // empty response.
    return response[0] != null ? response[0] : new LocationSyncResponse();
  }

  @NonNull
  public String getFullName() {
    return StringUtils.nonNull(mAsyncPrefs.getString(PrefKeys.FULL_NAME, ""));
  }

  @NonNull
  public String getMobileNumber() {
    return StringUtils.nonNull(mAsyncPrefs.getString(PrefKeys.MOBILE_NUMBER, ""));
  }

  @NonNull
  public String getAvatar() {
    return StringUtils.nonNull(mAsyncPrefs.getString(PrefKeys.AVATAR, ""));
  }

  public void updateGuardAvailablity(boolean isGuardAvailable) {
    // Changes only the availability flag and leaves the rest of the stored profile as it is.
    mAsyncPrefs.edit().putBoolean(PrefKeys.IS_GUARD_AVAILABLE, isGuardAvailable).apply();
  }

  public boolean isGuardAvailable() {
    return mAsyncPrefs.getBoolean(PrefKeys.IS_GUARD_AVAILABLE, false);
  }
}
