/*
 * A two-step password-reset form. In request-OTP mode the user picks a dial code and enters a
 * mobile number. Submitting checks connectivity and input, asks the server whether the account is
 * available, and on success shows an OTP bottom sheet. A verified OTP checks a ToggleButton
 * created in code, which switches to change-password mode; that mode shows the OTP and password
 * fields, validates them, and sends the new password with the stored dial code and number. The
 * toggle's listener sets the submit text and click handler for each mode, and showLoading and
 * hideLoading blank and restore them around every request.
 */
package com.it.vipguardapp.ui.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.it.vipguardapp.R;
import com.it.vipguardapp.base.rest.Request;
import com.it.vipguardapp.base.ui.BaseFragment;
import com.it.vipguardapp.data.common.LocaleData;
import com.it.vipguardapp.data.rest.accounts.AccountController;
import com.it.vipguardapp.support.Debug;
import com.it.vipguardapp.support.firebasehelper.OTPVerificationBottomSheetFragment;
import com.it.vipguardapp.support.firebasehelper.OTPVerificationContract;
import com.it.vipguardapp.support.helpers.TextChangeListener;
import com.it.vipguardapp.ui.common.CountryCodePickerDialog;
import com.it.vipguardapp.utils.SystemUtils;
import com.it.vipguardapp.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class ForgotPasswordFragment extends BaseFragment implements LoginContract.FragmentContract,OTPVerificationContract

{
    private final AccountController mController=new AccountController();
    private final List<LocaleData> mLocaleData=new ArrayList<>();
    private Button mBtDialCode,mBtSubmit;
    @StringRes
    private int mSubmitBtnText=R.string.label_request_otp;
    /**
     * Does nothing until setupViews installs the request-OTP handler.
     */
    private View.OnClickListener mOnSubmitClick=view -> {};

    public static final String TAG="ForgotPasswordFragment";
    private AppCompatEditText mEtMobileNumber;
    private FrameLayout mFlClearNewPasswordBtn,mFlClearConfirmPasswordBtn;
    /**
     * Written by the number field's watcher with a leading zero stripped, and read again when OTP
     * is requested. The change-password request later sends this value, so it must still hold the
     * number that was verified.
     */
    private String mMobileNumber="";
    private LocaleData mSelectedLocale;
    private CountryCodePickerDialog mCountryCodePickerDialog;
    private ToggleButton mTbRequestOTPMode;
    private ProgressBar mProgressBar;
    private ExpandableLayout mElNewPassword;
    private AppCompatEditText mEtOTP,mEtNewPassword,mEtConfirmPassword;
    @Nullable
    private LoginContract mLoginContract;
    private final static int REQ_READ_PHONE_STATE=11;


    @NonNull
    public static Fragment newInstance() { return new ForgotPasswordFragment();}

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Stays null when the host does not implement LoginContract; the success callback checks
        // for that before navigating.
        if(context instanceof LoginContract) mLoginContract= (LoginContract) context;
    }

    @Override
    protected int getRootLayoutId()
    {
        return R.layout.fragment_forgot_password;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mBtSubmit=view.findViewById(R.id.btSubmit);
        mEtOTP=view.findViewById(R.id.etOTP);
        mEtNewPassword=view.findViewById(R.id.etNewPassword);
        mFlClearNewPasswordBtn=view.findViewById(R.id.flClearNewPasswordBtn);
        mEtConfirmPassword=view.findViewById(R.id.etConfirmPassword);
        mFlClearConfirmPasswordBtn=view.findViewById(R.id.flClearConfirmPasswordBtn);
        mElNewPassword=view.findViewById(R.id.elNewPassword);
        mEtMobileNumber =view.findViewById(R.id.etMobileNumber);
        mProgressBar =view.findViewById(R.id.progressBar);
        mBtDialCode =view.findViewById(R.id.btDialCode);
        // Never looked up in the layout. It only serves as the mode flag whose checked state
        // chooses between request-OTP and change-password.
        mTbRequestOTPMode=new ToggleButton(getContext());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Cleared first so that a recreated view does not list each country twice.
        mLocaleData.clear();
        mLocaleData.addAll(CountryCodePickerDialog.readCountriesData(getContext()));
        mCountryCodePickerDialog=new CountryCodePickerDialog(getContext(), locale ->
        {
            mSelectedLocale=locale;
            mBtDialCode.setText(mSelectedLocale.getDialCode());
        },mLocaleData);

        setupViews();
        // Runs after setupViews and defaults to South Africa, +27, when no country has been picked
        // yet.
        autoSelectCountry();

    }

    private void setupViews()
    {
        // A new ToggleButton is already unchecked, so setChecked(false) causes no change and does
        // not notify this listener. The explicit activateRequestOtpMode call is what sets up the
        // first mode.
        mTbRequestOTPMode.setOnCheckedChangeListener((buttonView, isChecked) ->
                onTbRequestOTPCheckChange(isChecked));
        mTbRequestOTPMode.setChecked(false);
        activateRequestOtpMode();

        mBtDialCode.setOnClickListener(view -> onBtDialCodeClick());
        mFlClearNewPasswordBtn.setOnClickListener(view -> onFlClearNewPasswordClick());
        mFlClearConfirmPasswordBtn.setOnClickListener(view -> onFlClearConfirmPasswordBtnCLick());
        // Each clear button shows only while its password field has text.
        mEtNewPassword.addTextChangedListener(new TextChangeListener(charSequence -> mFlClearNewPasswordBtn.setVisibility(charSequence.isEmpty()?View.GONE:View.VISIBLE)));
        mEtConfirmPassword.addTextChangedListener(new TextChangeListener(charSequence -> mFlClearConfirmPasswordBtn.setVisibility(charSequence.isEmpty()?View.GONE:View.VISIBLE)));

        handleEtMobileNumber();
    }

    @SuppressLint("MissingPermission")
    private void handleEtMobileNumber()
    {
        // Strips one leading zero and writes the rest back. setText fires this watcher again, so
        // repeated zeros go one per pass: "00821" becomes "0821", then "821".
        mEtMobileNumber.addTextChangedListener(new TextChangeListener(text ->
        {
            this.mMobileNumber=text;
            if (this.mMobileNumber.startsWith("0"))
            {
                if (this.mMobileNumber.length() > 1)
                    this.mMobileNumber = this.mMobileNumber.substring(1);
                else
                    this.mMobileNumber = this.mMobileNumber.substring(1);
                mEtMobileNumber.setText(this.mMobileNumber);
            }
        }));

        // Without the permission, the number is filled in later by onRequestPermissionsResult if
        // the user grants it.
        if(hasReadPhoneStatePermissions()) autoFetchAndSetPhoneNumber();
        else requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},REQ_READ_PHONE_STATE);
    }

    private boolean hasReadPhoneStatePermissions()
    {
        return ContextCompat.checkSelfPermission(getContext(),Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED;
    }

    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    private void autoFetchAndSetPhoneNumber()
    {
        mEtMobileNumber.setText(SystemUtils.getPhoneNumber(getContext()));
    }

    private void autoSelectCountry()
    {
        // The picker callback may already have set a locale; only when none exists is the +27
        // default created. Both paths then show the dial code on the button.
        if (mSelectedLocale == null)
        {
            mSelectedLocale = new LocaleData("South Africa", "+27", "ZA");
            mBtDialCode.setText(mSelectedLocale.getDialCode());
        }
        else mBtDialCode.setText(mSelectedLocale.getDialCode());
    }


    private void onTbRequestOTPCheckChange(boolean isChecked)
    {
        if(isChecked) activateChangePwdMode();
        else activateRequestOtpMode();
    }

    private void onBtDialCodeClick() { mCountryCodePickerDialog.show();}

    private void onFlClearConfirmPasswordBtnCLick() { mEtConfirmPassword.setText("");}

    private void onFlClearNewPasswordClick() { mEtNewPassword.setText("");}


    /**
     * Clears the OTP and both password fields so a new attempt starts empty. It collapses and
     * disables them and makes the number input editable again.
     */
    private void activateRequestOtpMode()
    {
        mEtOTP.setText("");
        mEtConfirmPassword.setText("");
        mEtNewPassword.setText("");;
        mSubmitBtnText=R.string.label_request_otp;
        mOnSubmitClick=v -> onRequestOTPClick();

        mElNewPassword.setExpanded(false);
        mEtNewPassword.setEnabled(false);
        mEtConfirmPassword.setEnabled(false);
        mEtOTP.setEnabled(false);

        mEtMobileNumber.setEnabled(true);
        mEtMobileNumber.setVisibility(View.VISIBLE);
        mBtDialCode.setVisibility(View.VISIBLE);

        mBtSubmit.setText(mSubmitBtnText);
        mBtSubmit.setOnClickListener(mOnSubmitClick);
    }

    /**
     * The number field and dial button use INVISIBLE, so they keep their layout space. The number
     * is also disabled, so the value that was verified cannot change before it is sent.
     */
    private void activateChangePwdMode()
    {
        mOnSubmitClick=v -> onRequestChangePasswordClick();
        mSubmitBtnText=R.string.label_change_password;

        mElNewPassword.setExpanded(true);
        mEtNewPassword.setEnabled(true);

        mEtConfirmPassword.setEnabled(true);
        mEtOTP.setEnabled(true);

        mEtMobileNumber.setEnabled(false);
        mEtMobileNumber.setVisibility(View.INVISIBLE);
        mBtDialCode.setVisibility(View.INVISIBLE);

        mBtSubmit.setText(mSubmitBtnText);
        mBtSubmit.setOnClickListener(mOnSubmitClick);
    }


    private void onRequestOTPClick()
    {
        if(isOffline())
        {
            displayInternetIssue();
            return;
        }

        // Read again from the field so validation uses exactly what is shown, not only what the
        // watcher last saw.
        mMobileNumber=ViewUtils.getText(mEtMobileNumber);

        if(mSelectedLocale==null) displayRedToast(R.string.msg_select_dialcode);
        else if(mMobileNumber.isEmpty()) displayRedToast(R.string.msg_enter_mobile_number);
        else
        {
            checkAvailability();
        }

    }

    private void checkAvailability()
    {
        showLoading();
        // Captured as locals so the OTP sheet gets the same dial code and number the server
        // checked.
        String dialCode=mSelectedLocale.getDialCode();
        String mobileNumber=mMobileNumber;
        mController.requestAccountAvailability(dialCode, mobileNumber, new Request<String>()
        {
            @Override
            public void onSuccess(@NonNull String message)
            {
                hideLoading();
                // The sheet is attached to this fragment's child manager. onOTPVerified and
                // onOTPVerificationFailed, further down, carry out the mode change that follows.
                OTPVerificationBottomSheetFragment.Show(dialCode,mobileNumber,getChildFragmentManager());
            }

            @Override
            public void onFailure(boolean cancelled, boolean serverAnswered, @NonNull String message)
            {
                handleRequestFailure(cancelled,serverAnswered,message);
            }
        });
    }

    private void onRequestChangePasswordClick()
    {
        if(isOffline())
        {
            displayInternetIssue();
            return;
        }

        String password=ViewUtils.getText(mEtNewPassword);
        String confirmPassword=ViewUtils.getText(mEtConfirmPassword);

        // Checks run in order and stop at the first failure: empty, shorter than the
        // password_min_size integer resource, then a confirm field that is empty or different.
        // With a minimum of 8, "abc123" fails the second check.
        if(password.isEmpty()) displayRedToast(R.string.msg_enter_password);
        else if(password.length()<getInt(R.integer.password_min_size)) displayRedToast(R.string.msg_invalid_password);
        else if(confirmPassword.isEmpty()||!confirmPassword.equals(password)) displayRedToast(R.string.msg_invalid_confirm_password);
        else requestChangePassword(password);

    }

    private void requestChangePassword(@NonNull String password)
    {
        showLoading();
        // Uses the dial code and mMobileNumber from the OTP step, since this mode hides and
        // disables the number field.
        mController.requestChangePassword(mSelectedLocale.getDialCode(), mMobileNumber, password, new Request<String>()
        {
            @Override
            public void onSuccess(@NonNull String message)
            {
                hideLoading();
                displayRedToast(message);
                // Unchecking first returns the form to request-OTP mode. That way, when
                // displayLogin runs the activity's back handling, canGoBack allows the fragment to
                // be popped.
                mTbRequestOTPMode.setChecked(false);
                if(mLoginContract!=null) mLoginContract.displayLogin();
            }

            @Override
            public void onFailure(boolean cancelled, boolean serverAnswered, @NonNull String message)
            {
                handleRequestFailure(cancelled,serverAnswered,message);
            }
        });

    }




    /**
     * Removing the click listener while the button is blank stops repeated taps from sending
     * duplicate requests. Any exception here is only logged.
     */
    @Override
    protected void showLoading()
    {
        try
        {
            mBtSubmit.setText("");
            mBtSubmit.setOnClickListener(null);
            mProgressBar.setVisibility(View.VISIBLE);
        }
        catch (Exception exception)
        {
            Debug.LogE(TAG,exception);
        }
    }

    @Override
    protected void hideLoading()
    {
        try
        {
            // Restores whatever the mode fields hold now, so the button matches the mode that is
            // active when loading ends.
            mBtSubmit.setText(mSubmitBtnText);
            mBtSubmit.setOnClickListener(mOnSubmitClick);
            mProgressBar.setVisibility(View.GONE);
        }
        catch (Exception exception)
        {
            Debug.LogE(TAG,exception);
        }
    }

    @Override
    public boolean canGoBack()
    {
        // In change-password mode, back returns to request-OTP mode and cancels a pending change
        // request. It returns false so the host does not leave the screen.
        if(mTbRequestOTPMode.isChecked())
        {
            mTbRequestOTPMode.setChecked(false);
            mController.cancelChangePasswordRequest();
            return false;
        }
        else
        {
            // In request-OTP mode, any OTP request still running is cancelled and the host may
            // carry on with its normal back handling.
            mController.cancelOTPRequest();
            return true;
        }

    }

    @Override
    public void onOTPVerified(@NonNull String message)
    {
        // Checking the toggle fires its listener, which switches the form into change-password
        // mode.
        mTbRequestOTPMode.setChecked(true);
    }


    @Override
    public void onOTPVerificationFailed(@NonNull Exception exception)
    {
        // Goes back to request-OTP mode, restores the submit button that showLoading blanked, and
        // shows the error message.
        mTbRequestOTPMode.setChecked(false);
        hideLoading();
        displayRedToast(exception.getMessage());
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reads the permission again rather than grantResults, and fills in the number only when
        // READ_PHONE_STATE is now held.
        if(requestCode==REQ_READ_PHONE_STATE && hasReadPhoneStatePermissions()) autoFetchAndSetPhoneNumber();
    }
}
