/*
 * Runs two-stage sign-up. A validated form is first sent to an availability check, then an OTP
 * sheet verifies the mobile number, and only after onOTPVerified is the account actually created.
 * The form values accepted by the availability check are kept in registrationData, and that stored
 * copy is what the final sign-up sends. The dial code comes from a country picker loaded in
 * onActivityCreated, with a fixed default when nothing has been picked. If READ_PHONE_STATE is
 * already granted, or is granted later through the permission result, the mobile field is
 * prefilled from the device. Navigation and the terms screen go through LoginContract on the host
 * activity.
 */
package com.it.vipguardapp.ui.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.it.vipguardapp.App;
import com.it.vipguardapp.R;
import com.it.vipguardapp.base.rest.BaseResponse;
import com.it.vipguardapp.base.rest.Request;
import com.it.vipguardapp.base.ui.BaseFragment;
import com.it.vipguardapp.data.common.LocaleData;
import com.it.vipguardapp.data.rest.accounts.AccountController;
import com.it.vipguardapp.data.rest.accounts.models.GuardResponse;
import com.it.vipguardapp.support.Debug;
import com.it.vipguardapp.support.firebasehelper.OTPVerificationBottomSheetFragment;
import com.it.vipguardapp.support.firebasehelper.OTPVerificationContract;
import com.it.vipguardapp.support.helpers.TextChangeListener;
import com.it.vipguardapp.ui.common.CountryCodePickerDialog;
import com.it.vipguardapp.utils.SystemUtils;
import com.it.vipguardapp.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class RegisterFragment extends BaseFragment implements OTPVerificationContract {
    public static final String TAG = "RegisterFragment";

    /**
     * Bundle key written by buildArgs and read in setupViews to prefill the email field.
     */
    private static final String EMAIL_ADDRESS = "email_address";

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the
     * phone-state request.
     */
    private static final int REQ_READ_PHONE_STATE = 0x0B;

    /**
     * Country list backing the picker. It is cleared and refilled each time onActivityCreated
     * runs.
     */
    private final List<LocaleData> mLocaleData = new ArrayList<>();
    private final AccountController mAccountController = new AccountController();

    /**
     * Four slots filled only after the availability check succeeds: full name, email, password and
     * mobile number, in that order. onOTPVerified reads them back by the same indices, so the
     * order must stay in step between the two places.
     */
    @NonNull
    private final String[] registrationData = new String[]{"", "", "", ""};

    private AppCompatEditText mEtPassword;
    private AppCompatEditText mEtMobileNumber;
    private AppCompatEditText mEtEmailAddress;
    private AppCompatEditText mEtFullName;
    private FrameLayout mFlClearPasswordBtn;
    private ProgressBar mProgressBar;
    private Button mBtSignUp;
    private Button mBtDialCode;
    private Button mBtLogin;
    private CountryCodePickerDialog mCountryCodePickerDialog;
    @Nullable
    private LoginContract mLoginContract;
    private Button mBtTnC;
    private LocaleData mSelectedLocale;
    private AppCompatCheckBox mCbAgreeTnC;
    /**
     * Last text seen by the mobile-number watcher, with a leading zero removed. Sign-up reads the
     * field itself, not this value.
     */
    private String mMobileNumber = "";


    @NonNull
    public static Fragment newInstance(@NonNull final Bundle bundle) {
        Fragment fragment = new RegisterFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Pair with newInstance. Callers build the argument Bundle here, so the email is stored under
     * the key that setupViews reads.
     */
    @NonNull
    public static Bundle buildArgs(@NonNull final String emailAddress) {
        Bundle bundle = new Bundle();
        bundle.putString(EMAIL_ADDRESS, emailAddress);
        return bundle;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoginContract) {
            mLoginContract = (LoginContract) context;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEtPassword = view.findViewById(R.id.etPassword);
        mEtMobileNumber = view.findViewById(R.id.etMobileNumber);
        mEtEmailAddress = view.findViewById(R.id.etEmailAddress);
        mEtFullName = view.findViewById(R.id.etFullName);
        mProgressBar = view.findViewById(R.id.progressBar);
        mBtDialCode = view.findViewById(R.id.btDialCode);
        mBtSignUp = view.findViewById(R.id.btSignUp);
        mFlClearPasswordBtn = view.findViewById(R.id.flClearPasswordBtn);
        mBtLogin = view.findViewById(R.id.btLogin);
        mBtTnC = view.findViewById(R.id.btTnC);
        mCbAgreeTnC = view.findViewById(R.id.cbAgreeTnC);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clearing first stops the list from gaining duplicate countries if this method runs again
        // on the same instance.
        mLocaleData.clear();
        mLocaleData.addAll(CountryCodePickerDialog.readCountriesData(getContext()));
        // The picker callback replaces the selected locale and shows its dial code on the button.
        // The locale sent to the server is read from mSelectedLocale when the request is made.
        mCountryCodePickerDialog = new CountryCodePickerDialog(getContext(), selectedLocale -> {
            mSelectedLocale = selectedLocale;
            mBtDialCode.setText(mSelectedLocale.getDialCode());
        }, mLocaleData);

        setupViews();
        // Runs after setupViews so the dial-code button already exists when the default is written
        // to it.
        autoSelectCountry();
    }

    private void setupViews() {
        // Shows the clear-password button only while the password field has text.
        mEtPassword.addTextChangedListener(new TextChangeListener(text ->
                mFlClearPasswordBtn.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE)));
        mBtSignUp.setOnClickListener(view -> onBtSignUpClick());
        mBtLogin.setOnClickListener(view -> onBtLoginClick());
        mBtDialCode.setOnClickListener(view -> onBtDialCodeClick());
        mBtTnC.setOnClickListener(view -> onBtTnCClick());
        mFlClearPasswordBtn.setOnClickListener(view -> onFlClearPasswordBtnClick());

        // getString falls back to an empty string when the argument is missing.
        mEtEmailAddress.setText(getArgs().getString(EMAIL_ADDRESS, ""));

        handleEtMobileNumber();
    }

    @SuppressLint("MissingPermission")
    private void handleEtMobileNumber() {
        // When the text starts with "0", the zero is dropped and the shortened text is written
        // back into the field. For example, "0821234567" becomes "821234567", since the dial code
        // carries the country prefix. Writing the text back changes the field again.
        mEtMobileNumber.addTextChangedListener(new TextChangeListener(text -> {
            mMobileNumber = text;
            if (mMobileNumber.startsWith("0")) {
                int length = mMobileNumber.length();
                if (length > 1) {
                    mMobileNumber = text.substring(1);
                } else {
                    mMobileNumber = text.substring(1);
                }
                mEtMobileNumber.setText(mMobileNumber);
            }
        }));

        // Prefill from the device happens right away if permission is already held. Otherwise it
        // happens later in onRequestPermissionsResult, once the user has answered the request.
        if (hasReadPhoneStatePermissions()) {
            autoFetchAndSetPhoneNumber();
        } else {
            requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, REQ_READ_PHONE_STATE);
        }
    }

    private boolean hasReadPhoneStatePermissions() {
        // Needs a non-null Context, so it must only run while the fragment is attached.
        final int result = ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    @RequiresPermission(android.Manifest.permission.READ_PHONE_STATE)
    private void autoFetchAndSetPhoneNumber() {
        mEtMobileNumber.setText(SystemUtils.getPhoneNumber(getContext()));
    }

    /**
     * Keeps any locale already chosen and only falls back to the fixed South Africa entry (+27)
     * when none is set. Either way the button text is synced to the selection.
     */
    private void autoSelectCountry() {
        if (mSelectedLocale == null) {
            mSelectedLocale = new LocaleData("South Africa", "+27", "ZA");
            mBtDialCode.setText(mSelectedLocale.getDialCode());
        } else {
            mBtDialCode.setText(mSelectedLocale.getDialCode());
        }
    }

    private void onBtLoginClick() {

        if (mLoginContract != null) {
            mLoginContract.displayLogin();
        } else {
            Debug.LogE(TAG, "onBtLoginClick", new Throwable("LoginContract is Null"));
        }
    }

    /**
     * Validation runs in the same first-failure-wins order as the login screen and adds full name,
     * mobile number, dial code and terms-agreement checks. For example, a three-character name
     * fails at fullname_min_size before the email is even looked at. Passing every check leads
     * only to the availability call, not to account creation.
     */
    private void onBtSignUpClick() {

        // Check if we have network connection.
        if (isOffline()) {
            displayRedToast(R.string.msg_internet_issue);
            return;
        }

        final String fullName = ViewUtils.getText(mEtFullName);
        final String emailAddress = ViewUtils.getText(mEtEmailAddress);
        final String password = ViewUtils.getText(mEtPassword);
        final String mobileNumber = ViewUtils.getText(mEtMobileNumber);
        final boolean agreeTnC = mCbAgreeTnC.isChecked();

        if (fullName.isEmpty()) {
            displayRedToast(R.string.msg_enter_full_name);
        } else if (fullName.length() < getInt(R.integer.fullname_min_size)) {
            displayRedToast(R.string.msg_invalid_full_name);
        } else if (emailAddress.isEmpty()) {
            displayRedToast(R.string.msg_enter_email_address);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            displayRedToast(R.string.msg_invalid_email_address);
        } else if (mobileNumber.isEmpty()) {
            displayRedToast(R.string.msg_enter_mobile_number);
        } else if (mobileNumber.length() < getInt(R.integer.mobile_number_min_size)) {
            displayRedToast(R.string.msg_invalid_mobile_number);
        } else if (password.isEmpty()) {
            displayRedToast(R.string.msg_enter_password);
        } else if (password.length() < getInt(R.integer.password_min_size)) {
            displayRedToast(R.string.msg_invalid_password);
        } else if (mSelectedLocale == null) {
            displayRedToast(R.string.msg_select_dialcode);
        } else if (!agreeTnC) {
            displayRedToast(R.string.msg_accept_tnc);
        } else if (!hasFCMToken()) {
            displayRedToast(R.string.msg_something_went_wrong);
        } else {
            checkAvailability(fullName, emailAddress, password, mobileNumber);
        }
    }

    /**
     * Stores the submitted values and opens the OTP sheet only when the server accepts them. The
     * sheet uses the child fragment manager and gets the dial code and number separately.
     */
    private void checkAvailability(@NonNull final String fullName, @NonNull final String emailAddress, @NonNull final String password, @NonNull final String mobileNumber) {
        showLoading();
        mAccountController.requestAccountAvailability(fullName, emailAddress, password, mobileNumber, mSelectedLocale, getFcmToken(),
                new Request<BaseResponse>() {
                    @Override
                    public void onSuccess(@NonNull BaseResponse body) {
                        hideLoading();
                        OTPVerificationBottomSheetFragment.Show(mSelectedLocale.getDialCode(), mobileNumber, getChildFragmentManager());
                        registrationData[0] = fullName;
                        registrationData[1] = emailAddress;
                        registrationData[2] = password;
                        registrationData[3] = mobileNumber;
                    }

                    @Override
                    public void onFailure(boolean cancelled, boolean serverAnswered, @NonNull String message) {
                        handleRequestFailure(cancelled, serverAnswered, message);
                    }
                });
    }

    /**
     * Called only from onOTPVerified. It creates the account with the stored form values and the
     * current locale, saves the returned guard through the App-level prefs, and then notifies the
     * host.
     */
    private void register(@NonNull final String fullName, @NonNull final String emailAddress, @NonNull final String password, @NonNull final String mobileNumber) {
        showLoading();
        mAccountController.requestSignUp(fullName, emailAddress, password, mobileNumber, mSelectedLocale, getFcmToken(),
                new Request<GuardResponse>() {
                    @Override
                    public void onSuccess(@NonNull GuardResponse body) {
                        hideLoading();
                        App.getInstance().getPrefs().setGuard(body);
                        if (mLoginContract != null) {
                            mLoginContract.registrationSuccessful();
                        }
                    }

                    @Override
                    public void onFailure(boolean cancelled, boolean serverAnswered, @NonNull String message) {
                        handleRequestFailure(cancelled, serverAnswered, message);
                    }
                });
    }

    private void onBtTnCClick() {
        if (mLoginContract != null) {
            mLoginContract.displayTNC();
        }
    }

    private void onFlClearPasswordBtnClick() {
        mEtPassword.setText("");
    }

    private void onBtDialCodeClick() {
        mCountryCodePickerDialog.show();
    }

    /**
     * Locks the sign-up button while a request runs, so a second availability or sign-up call
     * cannot start from it. Exceptions are logged rather than thrown.
     */
    @Override
    protected void showLoading() {
        try {
            mBtSignUp.setText("");
            mBtSignUp.setOnClickListener(null);
            mProgressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    /**
     * Restores the label and the same handler that setupViews attaches, and hides the spinner.
     */
    @Override
    protected void hideLoading() {
        try {
            mBtSignUp.setText(R.string.label_sign_up);
            mBtSignUp.setOnClickListener(view -> onBtSignUpClick());
            mProgressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_register;
    }

    /**
     * Rechecks the permission itself instead of reading grantResults, so the phone number is
     * fetched only if READ_PHONE_STATE is granted now.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_READ_PHONE_STATE) {
            if (hasReadPhoneStatePermissions()) {
                autoFetchAndSetPhoneNumber();
            }
        }
    }

    /**
     * The verification id is not used. Sign-up proceeds with the values stored when the
     * availability check succeeded, even if the form has been edited since.
     */
    @Override
    public void onOTPVerified(@NonNull String verificationId) {
        register(registrationData[0], registrationData[1], registrationData[2], registrationData[3]);
    }

    /**
     * Unlocks the sign-up button and shows the exception message as a red toast, leaving the form
     * as it was for another try.
     */
    @Override
    public void onOTPVerificationFailed(@NonNull Exception e) {
        hideLoading();
        displayRedToast(e.getMessage());
    }
}
