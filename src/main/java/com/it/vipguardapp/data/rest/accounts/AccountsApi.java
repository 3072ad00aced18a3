/*
 * Retrofit interface that AccountController turns into a proxy over the Gson client. Each method
 * maps one relative path from API_URLS and names its form fields, query parameters or parts with
 * KEYS constants. Form posts send URL-encoded bodies, the two GETs add guard_id to the fixed query
 * of their path, and the two edits send multipart bodies with an optional file part.
 */
package com.it.vipguardapp.data.rest.accounts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.it.vipguardapp.base.rest.JustResponse;
import com.it.vipguardapp.data.rest.API_URLS;
import com.it.vipguardapp.data.rest.KEYS;
import com.it.vipguardapp.data.rest.accounts.models.GuardDetailsResponse;
import com.it.vipguardapp.data.rest.accounts.models.GuardRankResponse;
import com.it.vipguardapp.data.rest.accounts.models.GuardResponse;
import com.it.vipguardapp.data.rest.accounts.models.LogoutResponse;
import com.it.vipguardapp.data.rest.accounts.models.OTPResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Package-private, so only classes in this package, such as AccountController, can reach it.
 */
interface AccountsApi {

    @FormUrlEncoded
    @POST(API_URLS.SIGN_UP)
    Call<GuardResponse> requestSignUp(@NonNull @Field(KEYS.FULL_NAME) String fullName,
                                      @NonNull @Field(KEYS.EMAIL_ADDRESS) String emailAdd,
                                      @NonNull @Field(KEYS.PASSWORD) String password,
                                      @NonNull @Field(KEYS.MOBILE_NUMBER) String mobileNo,
                                      @NonNull @Field(KEYS.DIAL_CODE) String dialCode,
                                      @NonNull @Field(KEYS.COUNTRY_NAME) String countryName,
                                      @NonNull @Field(KEYS.FCM_TOKEN) String fcmToken);


    /**
     * Same seven fields as requestSignUp; only the reg_type=verify in the path differs.
     */
    @FormUrlEncoded
    @POST(API_URLS.AVAILABILITY_CHECK)
    Call<GuardResponse> requestAccountAvailability(@NonNull @Field(KEYS.FULL_NAME) String fullName,
                                                   @NonNull @Field(KEYS.EMAIL_ADDRESS) String emailAdd,
                                                   @NonNull @Field(KEYS.PASSWORD) String password,
                                                   @NonNull @Field(KEYS.MOBILE_NUMBER) String mobileNo,
                                                   @NonNull @Field(KEYS.DIAL_CODE) String dialCode,
                                                   @NonNull @Field(KEYS.COUNTRY_NAME) String countryName,
                                                   @NonNull @Field(KEYS.FCM_TOKEN) String fcmToken);

    /**
     * Login sends only email, password and FCM token as form fields.
     */
    @FormUrlEncoded
    @POST(API_URLS.LOGIN)
    Call<GuardResponse> requestLogin(@NonNull @Field(KEYS.EMAIL_ADDRESS) String emailAdd,
                                     @NonNull @Field(KEYS.PASSWORD) String password,
                                     @NonNull @Field(KEYS.FCM_TOKEN) String fcmToken);

    /**
     * Same method name as above but a different path, two fields and an OTPResponse result.
     */
    @FormUrlEncoded
    @POST(API_URLS.REQUEST_ACCOUNT_AVAILABILITY)
    Call<OTPResponse> requestAccountAvailability(@NonNull @Field(KEYS.DIAL_CODE) String dialCode,
                                                 @NonNull @Field(KEYS.MOBILE_NUMBER) String mobileNo);

    /**
     * Identifies the account by dial code and mobile number and carries the new password.
     */
    @FormUrlEncoded
    @POST(API_URLS.CHANGE_PASSWORD)
    Call<OTPResponse> requestChangePassword(@NonNull @Field(KEYS.DIAL_CODE) String dialCode,
                                            @NonNull @Field(KEYS.MOBILE_NUMBER) String mobileNo,
                                            @NonNull @Field(KEYS.PASSWORD) String password);

    /**
     * The logout form carries the guard id and the FCM token.
     */
    @FormUrlEncoded
    @POST(API_URLS.LOGOUT)
    Call<LogoutResponse> requestLogout(@NonNull @Field(KEYS.GUARD_ID) String guardId,
                                       @NonNull @Field(KEYS.FCM_TOKEN) String fcmToken);

    /**
     * Retrofit appends guard_id after the fixed query of the path, so the request reads
     * viewGuardProfile?company_id=5&guard_id= followed by the id.
     */
    @GET(API_URLS.GUARD_DETAILS)
    Call<GuardDetailsResponse> requestUserDetails(@NonNull @Query(KEYS.GUARD_ID) String guardId);

    /**
     * Same query scheme as requestUserDetails, against the rank list path.
     */
    @GET(API_URLS.GUARD_RANKS)
    Call<GuardRankResponse> requestGuardRanks(@NonNull @Query(KEYS.GUARD_ID) String guardId);

    /**
     * Each RequestBody part is named by its KEYS constant. The picture part takes its name from
     * the MultipartBody.Part itself, because Retrofit forbids an annotation name for that type,
     * and Retrofit leaves the part out when the value is null.
     */
    @Multipart
    @POST(API_URLS.UPDATE_PROFILE)
    Call<JustResponse> updateProfile(@NonNull @Part(KEYS.GUARD_ID) RequestBody guardId,
                                     @NonNull @Part(KEYS.ID_NUMBER) RequestBody idNumber,
                                     @NonNull @Part(KEYS.FULL_NAME) RequestBody fullName,
                                     @NonNull @Part(KEYS.GENDER) RequestBody gender,
                                     @NonNull @Part(KEYS.DIAL_CODE) RequestBody dialCode,
                                     @NonNull @Part(KEYS.MOBILE_NUMBER) RequestBody mobileNo,
                                     @NonNull @Part(KEYS.ADDRESS) RequestBody address,
                                     @NonNull @Part(KEYS.COUNTRY_NAME) RequestBody country,
                                     @Nullable @Part MultipartBody.Part avatar);

    /**
     * Same multipart layout as updateProfile, with four text parts and an optional picture part.
     */
    @Multipart
    @POST(API_URLS.UPDATE_VEHICLE_DETAILS)
    Call<JustResponse> updateVehicleDetails(@NonNull @Part(KEYS.GUARD_ID) RequestBody guardId,
                                            @NonNull @Part(KEYS.VEHICLE_MAKE) RequestBody vehicleMake,
                                            @NonNull @Part(KEYS.VEHICLE_MODEL) RequestBody vehicleModel,
                                            @NonNull @Part(KEYS.VEHICLE_REGISTRATION_NO) RequestBody vehicleRegistrationNumber,
                                            @Nullable @Part MultipartBody.Part vehiclePicture);
}
