/*
 * Holds one panic alert as Gson decodes it from JSON, exposes it through the Person interface, and
 * can pass between Android components as a Parcelable. Every mapped field is a raw String, and
 * each getter returns a @NonNull value by passing it through StringUtils.nonNull. panicLatLng and
 * getGENDER turn the raw location and gender text into a LatLng and a Gender. The Parcel
 * constructor and writeToParcel move the same sixteen strings and must keep the same order.
 */
package com.it.vipguardapp.data.rest.panics.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.data.common.Gender;
import com.it.vipguardapp.data.common.Person;
import com.it.vipguardapp.utils.StringUtils;
import com.it.vipguardapp.utils.SystemUtils;

public class PanicRequest implements Person, Parcelable {

    private static final String TAG = PanicRequest.class.getSimpleName();

    @Expose
    @SerializedName("panic_id")
    private String panicId;
    @Expose
    @SerializedName("client_id")
    private String panickedClientId;
    @Expose
    @SerializedName("panic_type_id")
    private String panicTypeId;
    @Expose
    @SerializedName("panic_type")
    private String panicTypeName;
    @Expose
    @SerializedName("panic_type_image")
    private String panicTypeImage;
    /**
     * Expected as latitude and longitude joined by a comma, which is the shape panicLatLng()
     * splits and parses.
     */
    @Expose
    @SerializedName("c_latlng")
    private String panicLatLng;
    @Expose
    @SerializedName("distance")
    private String distance;
    @Expose
    @SerializedName("fname")
    private String fullName;
    @Expose
    @SerializedName("cov_picture")
    private String avatar;
    @Expose
    @SerializedName("email")
    private String emailAddress;
    @Expose
    @SerializedName("mobile")
    private String mobileNumber;
    @Expose
    @SerializedName("mobile_code")
    private String dialCode;
    @Expose
    @SerializedName("gender")
    private String gender;
    @Expose
    @SerializedName("country")
    private String countryName;
    @Expose
    @SerializedName("panic_address")
    private String address;
    @Expose
    @SerializedName("created_at")
    private String createdAt;

    public boolean isAccepted;

    /**
     * No-argument constructor, used to create an empty instance that setters or Gson then fill.
     */
    public PanicRequest() { }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Parcel strings carry no names,
     * so adding, removing or moving a field on one side only shifts every later value into the
     * wrong field.
     */
    protected PanicRequest(Parcel in) {
        panicId = in.readString();
        panickedClientId = in.readString();
        panicTypeId = in.readString();
        panicTypeName = in.readString();
        panicTypeImage = in.readString();
        panicLatLng = in.readString();
        distance = in.readString();
        fullName = in.readString();
        avatar = in.readString();
        emailAddress = in.readString();
        mobileNumber = in.readString();
        dialCode = in.readString();
        gender = in.readString();
        countryName = in.readString();
        address = in.readString();
        createdAt = in.readString();
    }

    /**
     * Android's Parcelable contract needs this static CREATOR to rebuild single instances and
     * typed arrays from a Parcel.
     */
    public static final Creator<PanicRequest> CREATOR = new Creator<PanicRequest>() {
        @Override
        public PanicRequest createFromParcel(Parcel in) {
            return new PanicRequest(in);
        }

        @Override
        public PanicRequest[] newArray(int size) {
            return new PanicRequest[size];
        }
    };

    @NonNull
    public String getPanicId() { return StringUtils.nonNull(panicId); }

    public void setPanicId(String panicId) { this.panicId = panicId; }

    @NonNull
    public String getPanickedClientId() { return StringUtils.nonNull(panickedClientId); }

    public void setPanickedClientId(String panickedClientId) { this.panickedClientId = panickedClientId; }

    @NonNull
    public String getPanicTypeId() { return StringUtils.nonNull(panicTypeId); }

    public void setPanicTypeId(String panicTypeId) { this.panicTypeId = panicTypeId; }

    @NonNull
    public String getPanicTypeName() { return StringUtils.nonNull(panicTypeName); }

    public void setPanicTypeName(String panicTypeName) { this.panicTypeName = panicTypeName; }

    @NonNull
    public String getPanicTypeImage() { return StringUtils.nonNull(panicTypeImage); }

    public void setPanicTypeImage(String panicTypeImage) { this.panicTypeImage = panicTypeImage; }

    @NonNull
    public String getPanicLatLng() { return StringUtils.nonNull(panicLatLng); }

    public void setPanicLatLng(String panicLatLng) { this.panicLatLng = panicLatLng; }

    @NonNull
    public LatLng panicLatLng() {
        // Both values start at zero. An array is used because the lambda below may only capture
        // effectively final locals, so it writes into the array's slots instead of reassigning
        // variables.
        double[] coordinates = { 0, 0 };
        // For "12.5, 77.3" the parts are "12.5" and " 77.3", and Double.parseDouble trims the
        // space, giving LatLng(12.5, 77.3). An empty or comma-less string yields one part, so
        // reading data[1] throws inside the block below.
        String[] data = getPanicLatLng().split(",");
        // Parsing errors go to SystemUtils.tryCatch along with this class's TAG. If latitude
        // parses and longitude fails, coordinates[0] already holds the latitude while
        // coordinates[1] is still zero.
        SystemUtils.tryCatch(TAG, () -> {
            coordinates[0] = Double.parseDouble(data[0]);
            coordinates[1] = Double.parseDouble(data[1]);
        });
        return new LatLng(coordinates[0], coordinates[1]);
    }

    @NonNull
    public String getDistance() { return StringUtils.nonNull(distance); }

    public void setDistance(String distance) { this.distance = distance; }

    @Override
    @NonNull
    public String getFullName() { return StringUtils.nonNull(fullName); }

    public void setFullName(String fullName) { this.fullName = fullName; }

    @Override
    @NonNull
    public String getAvatar() { return StringUtils.nonNull(avatar); }

    @Override
    public void setAvatar(String avatar) { this.avatar = avatar; }

    @Override
    @NonNull
    public String getEmailAddress() { return StringUtils.nonNull(emailAddress); }

    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }

    @Override
    @NonNull
    public String getMobileNumber() { return StringUtils.nonNull(mobileNumber); }

    public void setMobileNumber(String mobileNumber) { this.mobileNumber = mobileNumber; }

    @Override
    @NonNull
    public String getDialCode() { return StringUtils.nonNull(dialCode); }

    public void setDialCode(String dialCode) { this.dialCode = dialCode; }

    @Override
    @NonNull
    public String getGender() { return StringUtils.nonNull(gender); }

    @Override
    public void setGender(String gender) { this.gender = gender; }

    @Override
    @NonNull
    public String getCountryName() { return StringUtils.nonNull(countryName); }

    public void setCountryName(String countryName) { this.countryName = countryName; }

    @Override
    @NonNull
    public String getAddress() { return StringUtils.nonNull(address); }

    public void setAddress(String address) { this.address = address; }

    @Override
    @NonNull
    public Gender getGENDER() { return Gender.get(getGender()); }

    @NonNull
    public String getCreatedAt() { return StringUtils.nonNull(createdAt); }

    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(panicId);
        dest.writeString(panickedClientId);
        dest.writeString(panicTypeId);
        dest.writeString(panicTypeName);
        dest.writeString(panicTypeImage);
        dest.writeString(panicLatLng);
        dest.writeString(distance);
        dest.writeString(fullName);
        dest.writeString(avatar);
        dest.writeString(emailAddress);
        dest.writeString(mobileNumber);
        dest.writeString(dialCode);
        dest.writeString(gender);
        dest.writeString(countryName);
        dest.writeString(address);
        dest.writeString(createdAt);
    }
}
