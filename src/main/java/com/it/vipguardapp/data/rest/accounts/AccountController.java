/*
 * Runs the guard account requests: sign-up and its availability check, login, an account check by
 * dial code and mobile number, password change, logout, profile and vehicle details with their
 * updates, and the rank list. Each request method hands the previous call of the same kind to
 * cancelCall, builds a new call through the shared AccountsApi proxy, stores it in a field and
 * enqueues it. Results go to the caller's Request: onSuccess when isSuccessful accepts the body,
 * otherwise onFailure with a cancelled flag, a flag that is true only when the server answered,
 * and a message. The cancel methods act on the latest stored call of their kind.
 */
package com.it.vipguardapp.data.rest.accounts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.it.vipguardapp.base.BaseController;
import com.it.vipguardapp.base.rest.BaseResponse;
import com.it.vipguardapp.base.rest.JustResponse;
import com.it.vipguardapp.base.rest.Request;
import com.it.vipguardapp.data.common.LocaleData;
import com.it.vipguardapp.data.rest.ApiClient;
import com.it.vipguardapp.data.rest.accounts.models.GuardDetailsResponse;
import com.it.vipguardapp.data.rest.accounts.models.GuardRank;
import com.it.vipguardapp.data.rest.accounts.models.GuardRankResponse;
import com.it.vipguardapp.data.rest.accounts.models.GuardResponse;
import com.it.vipguardapp.data.rest.accounts.models.LogoutResponse;
import com.it.vipguardapp.data.rest.accounts.models.OTPResponse;

import java.io.File;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Call fields belong to each instance while API is static, so repeated requests on one controller
 * replace that controller's stored call of that kind.
 */
public class AccountController extends BaseController {

    /**
     * Created once when the class loads, from the Gson client, so every controller shares one
     * proxy and responses are parsed by Gson.
     */
    private static final AccountsApi API = ApiClient.getGsonClient().create(AccountsApi.class);
    /**
     * Shared by requestSignUp and the seven-argument requestAccountAvailability, so starting
     * either one hands the other's pending call to cancelCall.
     */
    private Call<GuardResponse> mSignUpCall;
    /**
     * Holds the dial-code and mobile-number check; cancelOTPRequest acts on it.
     */
    private Call<OTPResponse> mOTPCall;
    private Call<GuardResponse> mLoginCall;
    private Call<LogoutResponse> mLogoutCall;
    /**
     * Also filled through requestVehicleDetails, so cancelVehicleDetailsRequest acts on this field
     * too.
     */
    private Call<GuardDetailsResponse> mGuardDetailsCall;
    private Call<JustResponse> mUpdateProfileCall;
    private Call<JustResponse> mUpdateVehicleDetailsCall;
    private Call<OTPResponse> mChangePasswordCall;
    private Call<GuardRankResponse> mGuardRanksCall;

    public void requestSignUp(@NonNull String fullName,
                              @NonNull String emailAdd,
                              @NonNull String password,
                              @NonNull String mobileNo,
                              @NonNull LocaleData localeData,
                              @NonNull String fcmToken,
                              @NonNull final Request<GuardResponse> request) {
        // Must come before the assignment below, which overwrites the only reference to the
        // previous sign-up or availability call.
        cancelCall(mSignUpCall);
        // Dial code and country name are taken from localeData rather than from separate
        // arguments.
        mSignUpCall = API.requestSignUp(fullName,
                emailAdd,
                password,
                mobileNo,
                localeData.getDialCode(),
                localeData.getCountryName(),
                fcmToken);
        mSignUpCall.enqueue(new Callback<GuardResponse>() {
            @Override
            public void onResponse(Call<GuardResponse> call, Response<GuardResponse> response) {
                // Retrofit calls onResponse for any HTTP status; for a non-2xx status body() is
                // null, so isSuccessful and getMessage receive null in that case.
                if (isSuccessful(response.body())) {
                    request.onSuccess(response.body());
                } else {
                    // First flag false because the call was not cancelled; second flag true
                    // because the server answered but isSuccessful rejected the body.
                    request.onFailure(false,
                            true,
                            getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<GuardResponse> call, Throwable throwable) {
                // Reached on network or conversion errors and on cancellation, which Retrofit also
                // reports here; isCanceled lets the caller tell a cancellation apart from a real
                // failure.
                request.onFailure(call.isCanceled(),
                        false,
                        throwable.getMessage());
            }
        });
    }

    /**
     * Posts the same seven fields as requestSignUp to AVAILABILITY_CHECK; the body is parsed as
     * GuardResponse and handed to a Request typed for BaseResponse.
     */
    public void requestAccountAvailability(@NonNull String fullName,
                                           @NonNull String emailAdd,
                                           @NonNull String password,
                                           @NonNull String mobileNo,
                                           @NonNull LocaleData localeData,
                                           @NonNull String fcmToken,
                                           @NonNull final Request<BaseResponse> request) {
        // Same field as sign-up, so a pending sign-up is handed to cancelCall here as well.
        cancelCall(mSignUpCall);
        mSignUpCall = API.requestAccountAvailability(fullName,
                emailAdd,
                password,
                mobileNo,
                localeData.getDialCode(),
                localeData.getCountryName(),
                fcmToken);
        mSignUpCall.enqueue(new Callback<GuardResponse>() {
            @Override
            public void onResponse(Call<GuardResponse> call, Response<GuardResponse> response) {
                if (isSuccessful(response.body())) {
                    request.onSuccess(response.body());
                } else {
                    request.onFailure(false,
                            true,
                            getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<GuardResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(),
                        false,
                        throwable.getMessage());
            }
        });
    }

    /**
     * On success the whole GuardResponse goes to the caller.
     */
    public void requestLogin(@NonNull String emailAdd,
                             @NonNull String password,
                             @NonNull String fcmToken,
                             @NonNull final Request<GuardResponse> request) {
        cancelCall(mLoginCall);
        mLoginCall = API.requestLogin(emailAdd,
                password,
                fcmToken);
        mLoginCall.enqueue(new Callback<GuardResponse>() {
            @Override
            public void onResponse(Call<GuardResponse> call, Response<GuardResponse> response) {
                if (isSuccessful(response.body())) {
                    request.onSuccess(response.body());
                } else {
                    request.onFailure(false,
                            true,
                            getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<GuardResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(),
                        false,
                        throwable.getMessage());
            }
        });
    }

    /**
     * Overload with a different endpoint and result: it checks a dial code and mobile number and
     * reports only the server message as a String.
     */
    public void requestAccountAvailability(@NonNull String dialCode,
                                           @NonNull String mobileNo,
                                           @NonNull final Request<String> request) {
        cancelCall(mOTPCall);
        mOTPCall = API.requestAccountAvailability(dialCode,
                mobileNo);
        mOTPCall.enqueue(new Callback<OTPResponse>() {
            @Override
            public void onResponse(Call<OTPResponse> call, Response<OTPResponse> response) {
                // Read before the branch, so the same message, possibly null, goes to either
                // onSuccess or onFailure.
                String message = getMessage(response.body());
                if (isSuccessful(response.body())) {
                    request.onSuccess(message);
                } else {
                    request.onFailure(false,
                            true,
                            message);
                }
            }

            @Override
            public void onFailure(Call<OTPResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(),
                        false,
                        throwable.getMessage());
            }
        });
    }

    /**
     * Identifies the account by dial code and mobile number, not by guard id, and returns only the
     * server message.
     */
    public void requestChangePassword(@NonNull String dialCode,
                                      @NonNull String mobileNo,
                                      @NonNull String password,
                                      @NonNull final Request<String> request) {
        cancelCall(mChangePasswordCall);
        mChangePasswordCall = API.requestChangePassword(dialCode,
                mobileNo,
                password);
        mChangePasswordCall.enqueue(new Callback<OTPResponse>() {
            @Override
            public void onResponse(Call<OTPResponse> call, Response<OTPResponse> response) {
                String message = getMessage(response.body());
                if (isSuccessful(response.body())) {
                    request.onSuccess(message);
                } else {
                    request.onFailure(false,
                            true,
                            message);
                }
            }

            @Override
            public void onFailure(Call<OTPResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(),
                        false,
                        throwable.getMessage());
            }
        });
    }

    /**
     * Posts the guard id and FCM token and reports the server message.
     */
    public void requestLogout(@NonNull String guardId,
                              @NonNull String fcmToken,
                              @NonNull final Request<String> request) {
        cancelCall(mLogoutCall);
        mLogoutCall = API.requestLogout(guardId,
                fcmToken);
        mLogoutCall.enqueue(new Callback<LogoutResponse>() {
            @Override
            public void onResponse(Call<LogoutResponse> call, Response<LogoutResponse> response) {
                String message = getMessage(response.body());
                if (isSuccessful(response.body())) {
                    request.onSuccess(message);
                } else {
                    request.onFailure(false,
                            true,
                            message);
                }
            }

            @Override
            public void onFailure(Call<LogoutResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(),
                        false,
                        throwable.getMessage());
            }
        });
    }

    /**
     * On success the whole GuardDetailsResponse goes back to the caller; requestVehicleDetails
     * reuses this method.
     */
    public void requestUserDetails(@NonNull String guardId,
                                   @NonNull final Request<GuardDetailsResponse> request) {
        cancelCall(mGuardDetailsCall);
        mGuardDetailsCall = API.requestUserDetails(guardId);
        mGuardDetailsCall.enqueue(new Callback<GuardDetailsResponse>() {
            @Override
            public void onResponse(Call<GuardDetailsResponse> call, Response<GuardDetailsResponse> response) {
                if (isSuccessful(response.body())) {
                    request.onSuccess(response.body());
                } else {
                    request.onFailure(false,
                            true,
                            getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<GuardDetailsResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(),
                        false,
                        throwable.getMessage());
            }
        });
    }

    /**
     * Text fields become multipart parts through getPart. The avatar becomes a file part named
     * cov_picture, the same string as KEYS.AVATAR, and may be null.
     */
    public void updateProfile(@NonNull String guardId,
                              @NonNull String idNumber,
                              @NonNull String fullName,
                              @NonNull String gender,
                              @NonNull String dialCode,
                              @NonNull String mobileNo,
                              @NonNull String address,
                              @NonNull String country,
                              @Nullable File avatar,
                              @NonNull final Request<String> request) {
        cancelCall(mUpdateProfileCall);
        // Argument order must match AccountsApi.updateProfile, because all eight text parts share
        // the RequestBody type and a swap would still compile.
        mUpdateProfileCall = API.updateProfile(getPart(guardId),
                getPart(idNumber),
                getPart(fullName),
                getPart(gender),
                getPart(dialCode),
                getPart(mobileNo),
                getPart(address),
                getPart(country),
                getPart(avatar, "cov_picture"));
        mUpdateProfileCall.enqueue(new Callback<JustResponse>() {
            @Override
            public void onResponse(Call<JustResponse> call, Response<JustResponse> response) {
                if (isSuccessful(response.body())) {
                    // Reads getMsg straight from the body that isSuccessful accepted, where
                    // updateVehicleDetails goes through getMessage.
                    request.onSuccess(response.body().getMsg());
                } else {
                    request.onFailure(false,
                            true,
                            getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<JustResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(),
                        false,
                        throwable.getMessage());
            }
        });
    }

    /**
     * Same multipart pattern as updateProfile; the picture part is named vehicle_pic, matching
     * KEYS.VEHICLE_IMAGE, and may be null.
     */
    public void updateVehicleDetails(@NonNull String guardId,
                                     @NonNull String vehicleMake,
                                     @NonNull String vehicleModel,
                                     @NonNull String vehicleRegistrationNo,
                                     @Nullable File vehiclePicture,
                                     @NonNull final Request<String> request) {
        cancelCall(mUpdateVehicleDetailsCall);
        // Order must match AccountsApi.updateVehicleDetails, since the four text parts share one
        // type.
        mUpdateVehicleDetailsCall = API.updateVehicleDetails(getPart(guardId),
                getPart(vehicleMake),
                getPart(vehicleModel),
                getPart(vehicleRegistrationNo),
                getPart(vehiclePicture, "vehicle_pic"));
        mUpdateVehicleDetailsCall.enqueue(new Callback<JustResponse>() {
            @Override
            public void onResponse(Call<JustResponse> call, Response<JustResponse> response) {
                String message = getMessage(response.body());
                if (isSuccessful(response.body())) {
                    request.onSuccess(message);
                } else {
                    request.onFailure(false,
                            true,
                            message);
                }
            }

            @Override
            public void onFailure(Call<JustResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(),
                        false,
                        throwable.getMessage());
            }
        });
    }

    /**
     * Vehicle details come from the same guard-details call, so this shares mGuardDetailsCall and
     * its cancel methods.
     */
    public void requestVehicleDetails(@NonNull String guardId,
                                      @NonNull final Request<GuardDetailsResponse> request) {
        requestUserDetails(guardId, request);
    }

    /**
     * On success only the rank list is passed on, not the GuardRankResponse wrapper.
     */
    public void requestGuardRanks(@NonNull String guardId,
                                  @NonNull final Request<List<GuardRank>> request) {
        cancelCall(mGuardRanksCall);
        mGuardRanksCall = API.requestGuardRanks(guardId);
        mGuardRanksCall.enqueue(new Callback<GuardRankResponse>() {
            @Override
            public void onResponse(Call<GuardRankResponse> call, Response<GuardRankResponse> response) {
                if (isSuccessful(response.body())) {
                    request.onSuccess(response.body().getGuardRanks());
                } else {
                    request.onFailure(false,
                            true,
                            getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<GuardRankResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(),
                        false,
                        throwable.getMessage());
            }
        });
    }


    /**
     * Each cancel method hands a stored call to cancelCall; a call cancelled this way reaches its
     * onFailure with isCanceled true.
     */
    public void cancelChangePasswordRequest() {
        cancelCall(mChangePasswordCall);
    }

    public void cancelOTPRequest() {
        cancelCall(mOTPCall);
    }

    public void cancelGuardDetailsRequest() {
        cancelCall(mGuardDetailsCall);
    }

    public void cancelUpdateProfileRequest() {
        cancelCall(mUpdateProfileCall);
    }

    /**
     * Acts on mGuardDetailsCall because requestVehicleDetails delegates to requestUserDetails, so
     * this also stops a pending user-details request.
     */
    public void cancelVehicleDetailsRequest() {
        cancelCall(mGuardDetailsCall);
    }

    public void cancelVehicleDetailsUpdate() {
        cancelCall(mUpdateVehicleDetailsCall);
    }
}
