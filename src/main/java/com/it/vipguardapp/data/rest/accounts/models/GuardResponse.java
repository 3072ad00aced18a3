/*
 * Models a guard's profile as returned by the accounts API and serves it through both the Person
 * and BaseResponse interfaces. The same object therefore carries the reply status and message
 * alongside name, contact, gender, location and availability. Gson fills the private string fields
 * from their JSON keys; the getters wrap them in StringUtils.nonNull, and some also trim.
 * Availability is stored as a numeric string but read and written as a boolean. The update method
 * copies the profile fields from another instance in place and leaves status and message
 * untouched.
 */
package com.it.vipguardapp.data.rest.accounts.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.base.rest.BaseResponse;
import com.it.vipguardapp.data.common.Gender;
import com.it.vipguardapp.data.common.Person;
import com.it.vipguardapp.utils.StringUtils;

public class GuardResponse implements Person, BaseResponse
{
    /**
     * Bound to the status key; setSuccess and setStatus both write this one field.
     */
    @SerializedName("status")
    @Expose
    private String success;

    @SerializedName("msg")
    @Expose
    private String msg;

    @SerializedName("guard_id")
    @Expose
    private String guardId;

    @SerializedName("fname")
    @Expose
    private String fullName;

    @SerializedName("gender")
    @Expose
    private String gender;

    @SerializedName("cov_picture")
    @Expose
    private String avatar;

    @SerializedName("email")
    @Expose
    private String emailAddress;

    @SerializedName("mobile")
    @Expose
    private String mobileNumber;

    @SerializedName("mobile_code")
    @Expose
    private String dialCode;

    @SerializedName("is_available")
    @Expose
    private String isGuardAvailable;

    @SerializedName("country")
    @Expose
    private String countryName;

    @SerializedName("address")
    @Expose
    private String address;


    @Override
    @NonNull
    public String getSuccess()
    {
        return StringUtils.nonNull(success);
    }

    public void setSuccess(String success)
    {
        this.success = success;
    }

    public void setStatus(String status)
    {
        this.success = status;
    }

    @Override
    @NonNull
    public String getMsg()
    {
        // Message, guard id, full name, avatar, email and mobile number are trimmed on read, while
        // dial code, gender, country and address are returned untrimmed.
        return StringUtils.nonNull(msg).trim();
    }

    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    @NonNull
    public String getGuardId()
    {
        return StringUtils.nonNull(guardId).trim();
    }

    public void setGuardId(String guardId)
    {
        this.guardId = guardId;
    }

    @Override
    @NonNull
    public String getFullName()
    {
        return StringUtils.nonNull(fullName).trim();
    }

    public void setFullName(String fullName)
    {
        this.fullName = fullName;
    }

    @Override
    @NonNull
    public String getAvatar()
    {
        return StringUtils.nonNull(avatar).trim();
    }

    @Override
    public void setAvatar(String avatar)
    {
        this.avatar = avatar;
    }

    @Override
    @NonNull
    public String getEmailAddress()
    {
        return StringUtils.nonNull(emailAddress).trim();
    }

    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    @Override
    @NonNull
    public String getMobileNumber()
    {
        return StringUtils.nonNull(mobileNumber).trim();
    }

    public void setMobileNumber(String mobileNumber)
    {
        this.mobileNumber = mobileNumber;
    }

    @Override
    @NonNull
    public String getDialCode()
    {
        return StringUtils.nonNull(dialCode);
    }

    public void setDialCode(String dialCode)
    {
        this.dialCode = dialCode;
    }

    @Override
    @NonNull
    public String getGender()
    {
        return StringUtils.nonNull(gender);
    }

    @Override
    public void setGender(String gender)
    {
        this.gender = gender;
    }

    @Override
    @NonNull
    public String getCountryName()
    {
        return StringUtils.nonNull(countryName);
    }

    public void setCountryName(String countryName)
    {
        this.countryName = countryName;
    }

    @Override
    @NonNull
    public String getAddress()
    {
        return StringUtils.nonNull(address);
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    /**
     * Maps the raw gender string to the Gender type through Gender.get; the raw form stays
     * available from getGender.
     */
    @Override
    @NonNull
    public Gender getGENDER()
    {
        return Gender.get(getGender());
    }

    @NonNull
    public String getIsGuardAvailable()
    {
        return StringUtils.nonNull(isGuardAvailable);
    }

    /**
     * Counts the guard as available when StringUtils.getIntValue returns anything other than 0,
     * with 0 passed as its fallback value.
     */
    public boolean isGuardAvailable()
    {
        return StringUtils.getIntValue(isGuardAvailable, 0) != 0;
    }

    /**
     * Stores the flag back as "1" or "0", so any other nonzero value comes out as "1" after a
     * round trip through update.
     */
    public void setGuardAvailable(boolean isGuardAvailable)
    {
        this.isGuardAvailable = isGuardAvailable ? "1" : "0";
    }

    /**
     * Reads through the getters, so the values copied are the nonNull and, where applicable,
     * trimmed forms rather than the raw fields. Success and msg are not copied, so this object
     * keeps its own reply status and message.
     */
    public void update(@NonNull GuardResponse guardResponse)
    {
        setGuardId(guardResponse.getGuardId());
        setFullName(guardResponse.getFullName());
        setGender(guardResponse.getGender());
        setAvatar(guardResponse.getAvatar());
        setEmailAddress(guardResponse.getEmailAddress());
        setMobileNumber(guardResponse.getMobileNumber());
        setDialCode(guardResponse.getDialCode());
        setGuardAvailable(guardResponse.isGuardAvailable());
        setCountryName(guardResponse.getCountryName());
        setAddress(guardResponse.getAddress());
    }
}
