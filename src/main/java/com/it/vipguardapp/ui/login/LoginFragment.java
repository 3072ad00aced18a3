/*
 * Shows an email-and-password sign-in screen and hands navigation to the host activity through
 * LoginContract, which is captured in onAttach if the host implements it. Views are bound in
 * onViewCreated and their listeners are wired in onActivityCreated, so clicks only work after both
 * have run. A login tap checks connectivity and validates the form, then calls AccountController.
 * On success it stores the returned guard in prefs and tells the host whether a mobile number
 * still has to be supplied. showLoading and hideLoading swap the login button between a spinner
 * state and its normal clickable state.
 */
package com.it.vipguardapp.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.it.vipguardapp.R;
import com.it.vipguardapp.base.rest.Request;
import com.it.vipguardapp.base.ui.BaseFragment;
import com.it.vipguardapp.data.rest.accounts.AccountController;
import com.it.vipguardapp.data.rest.accounts.models.GuardResponse;
import com.it.vipguardapp.support.Debug;
import com.it.vipguardapp.utils.ViewUtils;

public class LoginFragment extends BaseFragment {

    public static final String TAG = "LoginFragment";
    /**
     * One controller per fragment instance; every login request made from this screen goes through
     * it.
     */
    private final AccountController mAccountController = new AccountController();
    private AppCompatEditText mEtPassword;
    private AppCompatEditText mEtEmailAddress;
    private FrameLayout mFlClearPassword;
    private Button mBtLogin;
    private Button mBtForgotPassword;
    private Button mBtCreateOne;
    private ProgressBar mProgressBar;
    /**
     * Null when the host activity does not implement LoginContract, in which case the register,
     * forgot-password and post-login navigation steps do nothing.
     */
    @Nullable
    private LoginContract mLoginContract;

    @NonNull
    public static Fragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoginContract) {
            mLoginContract = (LoginContract) context;
        }
    }

    /**
     * Blanks the button label and removes its click listener, so repeated taps cannot start a
     * second request while one is in flight. Exceptions are logged rather than thrown, which
     * covers calls made before the views are bound.
     */
    @Override
    protected void showLoading() {
        try {
            mBtLogin.setText("");
            mBtLogin.setOnClickListener(null);
            mProgressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    /**
     * Reverses showLoading by restoring the label, re-attaching the same click handler that
     * setupViews installs, and hiding the spinner.
     */
    @Override
    protected void hideLoading() {
        try {
            mBtLogin.setText(R.string.label_log_in);
            mBtLogin.setOnClickListener(view -> onBtLoginClicked());
            mProgressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEtPassword = view.findViewById(R.id.etPassword);
        mEtEmailAddress = view.findViewById(R.id.etEmailAddress);
        mBtLogin = view.findViewById(R.id.btLogin);
        mBtForgotPassword = view.findViewById(R.id.btForgotPassword);
        mBtCreateOne = view.findViewById(R.id.btCreateOne);
        mFlClearPassword = view.findViewById(R.id.flClearPasswordBtn);
        mProgressBar = view.findViewById(R.id.progressBar);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    /**
     * Depends on onViewCreated having bound the views, which is why it is called from
     * onActivityCreated.
     */
    private void setupViews() {
        mBtLogin.setOnClickListener(view -> onBtLoginClicked());
        mBtForgotPassword.setOnClickListener(view -> onBtForgotPasswordClicked());
        mBtCreateOne.setOnClickListener(view -> onBtCreateOneClicked());
        mFlClearPassword.setOnClickListener(view -> onFlClearPasswordBtnClicked());
    }

    /**
     * The typed email is passed on so the next screen can prefill it. The password is cleared
     * first so it is not left in the field on return.
     */
    private void onBtCreateOneClicked() {
        if (mLoginContract != null) {
            mEtPassword.setText("");
            mLoginContract.displayRegister(ViewUtils.getText(mEtEmailAddress));
        }
    }

    private void onBtForgotPasswordClicked() {
        if (mLoginContract != null) {
            mEtPassword.setText("");
            mLoginContract.displayForgotPassword(ViewUtils.getText(mEtEmailAddress));
        }
    }

    /**
     * Checks run in order, and only the first failure shows a toast. For example, "guard@site"
     * passes the empty check but fails Patterns.EMAIL_ADDRESS, because that pattern needs a dot in
     * the domain, so only the invalid-email message appears. A request is sent only when every
     * check passes, including having an FCM token, which is sent along with the credentials.
     */
    private void onBtLoginClicked() {

        // Check if we have network connection.
        if (isOffline()) {
            displayInternetIssue();
            return;
        }

        String emailAddress = ViewUtils.getText(mEtEmailAddress);
        String password = ViewUtils.getText(mEtPassword);

        if (emailAddress.isEmpty()) {
            displayRedToast(R.string.msg_enter_email_address);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            displayRedToast(R.string.msg_invalid_email_address);
        } else if (password.isEmpty()) {
            displayRedToast(R.string.msg_enter_password);
        } else if (password.length() < getInt(R.integer.password_min_size)) {
            displayRedToast(R.string.msg_invalid_password);
        } else if (!hasFCMToken()) {
            displayRedToast(R.string.msg_something_went_wrong);
        } else {
            login(emailAddress, password);
        }
    }

    /**
     * The button is locked before the request starts. onSuccess unlocks it, and the failure path
     * goes to handleRequestFailure.
     */
    private void login(@NonNull final String emailAddress, @NonNull final String password) {
        showLoading();
        mAccountController.requestLogin(emailAddress, password, getFcmToken(), new Request<GuardResponse>() {
            @Override
            public void onSuccess(@NonNull GuardResponse body) {
                hideLoading();
                // The guard is saved before the contract check, so it is stored even when there is
                // no host to navigate.
                getPrefs().setGuard(body);

                if (mLoginContract == null) {
                    return;
                }

                // An empty mobile number on the returned guard routes to the mobile-number update
                // flow instead of reporting a completed login.
                if (body.getMobileNumber().isEmpty()) {
                    mLoginContract.mobileNoUpdateRequired();
                } else {
                    mLoginContract.loginSuccessful();
                }
            }

            @Override
            public void onFailure(boolean cancelled, boolean serverAnswered, @NonNull String message) {
                handleRequestFailure(cancelled, serverAnswered, message);
            }
        });
    }

    private void onFlClearPasswordBtnClicked() {
        mEtPassword.setText("");
    }
}
