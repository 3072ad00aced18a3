/*
 * Bottom sheet that runs one phone-number OTP check. When its activity is created, it asks the
 * verification helper to send a code to the country code and number passed to Show. The user can
 * then type the code, resend it or close the sheet. The result goes to whichever parent fragment
 * or activity implements OTPVerificationContract. The helper reports back through the
 * PhoneVerificationCallback methods at the bottom, which hide the blocking progress dialog and, on
 * success or failure, notify the contract and dismiss the sheet.
 */
package com.it.vipguardapp.support.firebasehelper;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.it.vipguardapp.R;
import com.it.vipguardapp.base.ui.BaseBottomSheetDialogFragment;
import com.it.vipguardapp.utils.StringUtils;
import com.it.vipguardapp.utils.ViewUtils;

public class OTPVerificationBottomSheetFragment extends BaseBottomSheetDialogFragment implements PhoneVerificationCallback {
    private static final String TAG = "OTPVerificationBottomSheetFragment";

    private static final String COUNTRY_CODE = "country_code";
    private static final String PHONE_NUMBER = "phone_number";

    private TextInputEditText tietOTP;
    /**
     * Built with this fragment as its callback, so helper events land in onCodeSent,
     * onVerificationCompleted and onVerificationFailed below; the helper keeps the verification id
     * between requestOTP and verifyOTP for the life of this instance.
     */
    private final PhoneVerificationHelper phoneVerificationHelper = PhoneVerificationFactory.create(this);

    private ProgressDialog progressDialog;


    @Nullable
    private OTPVerificationContract getContract() {
        // The parent fragment is checked before the activity, so a sheet shown from a child
        // fragment manager reports to that fragment; a null result means nobody is told, but the
        // sheet still dismisses.
        if (getParentFragment() instanceof OTPVerificationContract) {
            return (OTPVerificationContract) getParentFragment();
        } else if (getActivity() instanceof OTPVerificationContract) {
            return (OTPVerificationContract) getActivity();
        } else {

            return null;
        }
    }


    /**
     * Number parts travel in the arguments Bundle, which the fragment manager keeps when it
     * rebuilds the sheet.
     */
    public static void Show(@NonNull String countryCode, @NonNull String phoneNumber, @NonNull FragmentManager fragmentManager) {
        final OTPVerificationBottomSheetFragment fragment = new OTPVerificationBottomSheetFragment();

        final Bundle args = new Bundle();
        args.putString(COUNTRY_CODE, countryCode);
        args.putString(PHONE_NUMBER, phoneNumber);

        fragment.setArguments(args);

        fragment.show(fragmentManager, TAG);
    }


    @Override
    protected int getRootLayoutId() {
        return R.layout.otp_layout;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Not cancelable, so the user cannot back out while sign-in is pending; it is shown only
        // by onVerifyClick and hidden by each callback.
        progressDialog = new ProgressDialog(v.getContext());
        progressDialog.setMessage(getString(R.string.msg_please_wait));
        progressDialog.setCancelable(false);


        tietOTP = v.findViewById(R.id.tietOTP);

        v.findViewById(R.id.btResendOtp).setOnClickListener(resendButton -> {
            // Resending needs the activity for the Firebase request; the helper does nothing until
            // a first code has been sent.
            if (getActivity() != null) {
                phoneVerificationHelper.resendOTP(getActivity());
            }
        });

        v.findViewById(R.id.btVerify).setOnClickListener(verifyButton -> onVerifyClick());

        v.findViewById(R.id.ibtCloseOTPDialog).setOnClickListener(closeButton -> dismiss());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Missing arguments fall back to empty strings, which are still passed on to the helper.
        String countryCode = args().getString(COUNTRY_CODE, "");
        String phoneNumber = args().getString(PHONE_NUMBER, "");

        try {
            if (getActivity() != null) {
                phoneVerificationHelper.requestOTP(countryCode, phoneNumber, getActivity());
            }
        } catch (Exception ex) {
            toast(R.string.msg_something_went_wrong);
            dismiss();
        }
    }

    private void onVerifyClick() {
        String otp = ViewUtils.getText(tietOTP);
        // Blank or whitespace-only input just shows a toast; the loading dialog goes up before
        // verifyOTP because its result arrives asynchronously.
        if (StringUtils.isNotBlank(otp)) {
            showLoading();
            phoneVerificationHelper.verifyOTP(otp);
        } else {
            toast(R.string.enter_otp);
        }
    }


    private void showLoading() {
        // Any exception from showing the dialog is swallowed, so a dialog whose window is gone
        // cannot crash the fragment; hideLoading does the same for dismiss.
        try {
            progressDialog.show();
        } catch (Exception ignored) {

        }
    }


    private void hideLoading() {
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onCodeSent() {
        // Only hides the dialog; the sheet stays open for typing the code.
        hideLoading();
    }

    @Override
    public void onVerificationCompleted(@NonNull String phoneNumber) {
        hideLoading();

        OTPVerificationContract contract = getContract();
        if (contract != null) {
            contract.onOTPVerified(phoneNumber);
        }

        dismiss();
    }

    @Override
    public void onVerificationFailed(@NonNull Exception exception) {
        hideLoading();

        OTPVerificationContract contract = getContract();
        if (contract != null) {
            contract.onOTPVerificationFailed(exception);
        }

        dismiss();
    }
}
