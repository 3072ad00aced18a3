/*
 * Shows the stored guard's name, mobile number and avatar, with two buttons that open the pending
 * or the accepted panic request lists. Views are looked up in onViewCreated and the click
 * listeners are attached in onActivityCreated, so the fields exist before setupViews uses them.
 * Profile fields are read from preferences again on every onStart, so stored changes appear on
 * return. Both buttons check connectivity at click time and show the internet issue message when
 * offline.
 */
package com.it.vipguardapp.ui.home;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.it.vipguardapp.R;
import com.it.vipguardapp.base.ui.BaseFragment;
import com.it.vipguardapp.data.local.Prefs;
import com.it.vipguardapp.ui.panics.panicalerts.PanicRequestsFragment;
import com.it.vipguardapp.utils.ImageUtils;
import com.it.vipguardapp.utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class PanicsManagementFragment extends BaseFragment {
    public static final String TAG = PanicsManagementFragment.class.getSimpleName();
    private CircleImageView mCivAvatar;
    private TextView mTvGuardName;
    private TextView mTvCompleteMobileNumber;
    private Button mBtPendingPanicRequests;
    private Button mBtAcceptedPanicRequests;
    private ContentLoadingProgressBar mProgressBar;

    @NonNull
    public static Fragment newInstance() {
        // Takes no arguments; HomeActivity creates one when the panics tab is selected.
        return new PanicsManagementFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCivAvatar = view.findViewById(R.id.civAvatar);
        mTvGuardName = view.findViewById(R.id.tvGuardName);
        mTvCompleteMobileNumber = view.findViewById(R.id.tvCompleteMobileNumber);
        mBtPendingPanicRequests = view.findViewById(R.id.btPendingPanicRequests);
        mBtAcceptedPanicRequests = view.findViewById(R.id.btAcceptedPanicRequests);
        mProgressBar = view.findViewById(R.id.progressBar);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    private void setupViews() {
        // The screen starts with its progress bar hidden.
        hideLoading();
        // The child manager nests the request lists inside this fragment rather than in the
        // activity container.
        final FragmentManager fragmentManager = getChildFragmentManager();
        mBtPendingPanicRequests.setOnClickListener(v -> {
            if (isOnline()) {
                PanicRequestsFragment.displayPendingRequests(fragmentManager);
            } else {
                displayInternetIssue();
            }
        });
        mBtAcceptedPanicRequests.setOnClickListener(v -> {
            if (isOnline()) {
                PanicRequestsFragment.displayAcceptedRequests(fragmentManager);
            } else {
                displayInternetIssue();
            }
        });
    }

    @Override
    protected void showLoading() {
        // Errors from the progress bar are handled by SystemUtils.tryCatch under this class's tag.
        SystemUtils.tryCatch(TAG, mProgressBar::show);
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::hide);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateUserInfo();
    }

    private void updateUserInfo() {
        final Prefs prefs = getPrefs();
        mTvGuardName.setText(prefs.getFullName());
        mTvCompleteMobileNumber.setText(prefs.getMobileNumber());
        // The placeholder drawable is passed to ImageUtils along with the stored avatar value.
        ImageUtils.setImage(mCivAvatar, prefs.getAvatar(), R.drawable.ic_user_avatar_placeholder);
    }

    @Override
    protected int getRootLayoutId() {
        // Layout resource this fragment reports to BaseFragment as its root.
        return R.layout.fragment_panics_management;
    }
}
