/*
 * Shows one panic request's details, taken from a parcelable argument, with buttons to call the
 * client, open PanicChatFragment as a child dialog, or open tracking. The arguments flow from
 * buildArgs through newInstance to getArgs in onActivityCreated, and then to setupViews, which
 * fills every field. A host that implements PanicContract gets goBack(false) from the back button.
 * It gets goBack(true) when tracking returns RESULT_OK.
 */
package com.it.vipguardapp.ui.panics;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.it.vipguardapp.R;
import com.it.vipguardapp.base.ui.BaseFragment;
import com.it.vipguardapp.data.rest.panics.models.PanicRequest;
import com.it.vipguardapp.utils.ImageUtils;
import com.it.vipguardapp.utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class PanicProfileFragment extends BaseFragment {

    public static final String TAG = "PanicProfileFragment";

    /**
     * Bundle key for the PanicRequest; buildArgs writes it and onActivityCreated reads it.
     */
    private static final String PANIC_REQUEST_OBJ = "panic_request_obj";

    /**
     * Code 1 is a permission request and code 2 is a tracking result; they come back through
     * different callbacks.
     */
    private static final int CODE_CALL_PERMISSIONS = 1;
    private static final int CODE_PANIC_TRACKING = 2;

    private TextView mTvCustomToolbar;
    private ImageButton mIbtBack;
    private ImageButton mIbtPanicTracking;
    private ContentLoadingProgressBar mProgressBar;

    private CircleImageView mCivAvatar;
    private ImageView mIvCallBtn;
    private ImageView mIvChatBtn;
    private TextView mTvFullName;
    private TextView mTvGender;
    private TextView mTvDialCode;
    private TextView mTvMobileNumber;
    private TextView mTvEmailAddress;
    private TextView mTvAddress;
    private TextView mTvCountry;

    /**
     * Null when the host does not implement PanicContract. The back button and the tracking result
     * then do nothing.
     */
    @Nullable
    private PanicContract mPanicContract;

    /**
     * Read in onActivityCreated. setupViews and every click handler dereference it, so the
     * arguments must contain it.
     */
    private PanicRequest mPanicRequest;

    /**
     * The extras are used as the arguments as they are; they are expected to come from buildArgs.
     */
    @NonNull
    public static Fragment newInstance(@NonNull Bundle extras) {
        Fragment fragment = new PanicProfileFragment();
        fragment.setArguments(extras);
        return fragment;
    }


    /**
     * Produces the bundle that PanicProfileActivity passes through as extras.
     */
    @NonNull
    public static Bundle buildArgs(PanicRequest panicRequest) {
        Bundle args = new Bundle();
        args.putParcelable(PANIC_REQUEST_OBJ, panicRequest);

        return args;
    }


    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_panic_profile;
    }


    /**
     * The host is captured only if it implements the contract.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PanicContract) mPanicContract = (PanicContract) context;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTvCustomToolbar = view.findViewById(R.id.tvCustomToolbar);
        mIbtBack = view.findViewById(R.id.ibtBack);
        mProgressBar = view.findViewById(R.id.progressBar);

        mCivAvatar = view.findViewById(R.id.civAvatar);
        mIvCallBtn = view.findViewById(R.id.ivCallPanicBtn);
        mIvChatBtn = view.findViewById(R.id.ivChatBtn);
        mTvFullName = view.findViewById(R.id.tvFullName);
        mTvGender = view.findViewById(R.id.tvGender);
        mTvDialCode = view.findViewById(R.id.tvDialCode);
        mTvMobileNumber = view.findViewById(R.id.tvMobileNumber);
        mTvEmailAddress = view.findViewById(R.id.tvEmailAddress);
        mTvAddress = view.findViewById(R.id.tvAddress);
        mTvCountry = view.findViewById(R.id.tvCountry);
        mIbtPanicTracking = view.findViewById(R.id.ibtPanicTracking);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be read before setupViews, which dereferences it at once.
        mPanicRequest = getArgs().getParcelable(PANIC_REQUEST_OBJ);

        setupViews();
    }


    /**
     * No loading happens on this screen, so the progress bar is hidden first. Each text field then
     * maps straight to one PanicRequest getter.
     */
    private void setupViews() {
        hideLoading();

        mTvCustomToolbar.setText(mPanicRequest.getFullName());
        mTvFullName.setText(mPanicRequest.getFullName());
        mTvGender.setText(mPanicRequest.getGender());
        mTvDialCode.setText(mPanicRequest.getDialCode());
        mTvMobileNumber.setText(mPanicRequest.getMobileNumber());
        mTvEmailAddress.setText(mPanicRequest.getEmailAddress());
        mTvAddress.setText(mPanicRequest.getAddress());
        mTvCountry.setText(mPanicRequest.getCountryName());

        ImageUtils.setImage(mCivAvatar, mPanicRequest.getAvatar(), R.drawable.ic_user_avatar_placeholder);

        mIbtBack.setOnClickListener(v -> {
            if (mPanicContract != null) mPanicContract.goBack(false);
        });

        mIvCallBtn.setOnClickListener(v -> onCallPanicBtnClick());
        mIvChatBtn.setOnClickListener(v -> onChatBtnClick());

        // CODE_PANIC_TRACKING is passed along so that onActivityResult can tell when tracking
        // finishes.
        mIbtPanicTracking.setOnClickListener(v -> {
            Bundle args = PanicTrackingFragment.buildArgs(mPanicRequest);
            PanicTrackingFragment.launch(this, getFragmentManager(), args, CODE_PANIC_TRACKING);
        });
    }


    /**
     * Opens the chat as a child dialog. The arguments follow buildArgs order: client id, mobile
     * number, full name, avatar.
     */
    private void onChatBtnClick() {
        Bundle args = PanicChatFragment.buildArgs(mPanicRequest.getPanickedClientId(),
                mPanicRequest.getMobileNumber(),
                mPanicRequest.getFullName(),
                mPanicRequest.getAvatar());

        PanicChatFragment.launch(getChildFragmentManager(), args);
    }


    /**
     * CALL_PHONE is checked directly. When it is missing, the call is retried from
     * onRequestPermissionsResult after a grant.
     */
    @SuppressLint("MissingPermission")
    private void onCallPanicBtnClick() {
        if (getContext() == null) return;

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            SystemUtils.makePhoneCall(getContext(), mPanicRequest.getMobileNumber());
        }
        else {
            requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, CODE_CALL_PERMISSIONS);
        }
    }


    /**
     * Permission is checked again rather than read from grantResults. A denial is dropped
     * silently.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CODE_CALL_PERMISSIONS) {
            if (getContext() == null) return;

            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                SystemUtils.makePhoneCall(getContext(), mPanicRequest.getMobileNumber());
            }
        }
    }


    /**
     * The show runs inside SystemUtils.tryCatch.
     */
    @Override
    protected void showLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::show);
    }


    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::hide);
    }


    /**
     * Only RESULT_OK from tracking closes this screen with refresh set to true. Any other result
     * leaves it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CODE_PANIC_TRACKING && resultCode == Activity.RESULT_OK) {
            if (mPanicContract != null) {
                mPanicContract.goBack(true);
            }
        }
    }
}
