/*
 * Shows the signed-in guard's name, mobile number and avatar from Prefs, and offers buttons that
 * open the profile, rank and vehicle-details screens plus a logout button handed to the host. The
 * header is filled on every onStart and again whenever a RefreshProfileDetailsEvent arrives on the
 * default EventBus, for which the fragment is registered only between onResume and onPause. Views
 * are looked up in onViewCreated and wired in onActivityCreated, so the listeners depend on that
 * order.
 */
package com.it.vipguardapp.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.it.vipguardapp.R;
import com.it.vipguardapp.base.ui.BaseFragment;
import com.it.vipguardapp.data.events.RefreshProfileDetailsEvent;
import com.it.vipguardapp.data.local.Prefs;
import com.it.vipguardapp.ui.profile.ProfileFragment;
import com.it.vipguardapp.ui.rank.GuardRanksFragment;
import com.it.vipguardapp.ui.vehicledetails.VehicleDetailsFragment;
import com.it.vipguardapp.utils.ImageUtils;
import com.it.vipguardapp.utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AccountFragment extends BaseFragment {

    public static final String TAG = AccountFragment.class.getSimpleName();
    private CircleImageView mCivAvatar;
    private Button mBtGuardProfile, mBtGuardRank, mBtVehicleDetails;
    private ImageButton mIbtLogout;
    private TextView mTvGuardName, mTvCompleteMobileNumber;
    private ContentLoadingProgressBar mProgressBar;

    /**
     * Set in onAttach only when the host implements HomeContract; otherwise it stays null and the
     * logout button does nothing.
     */
    @Nullable private HomeContract mHomeContract;

    @NonNull
    public static Fragment newInstance() {
        return new AccountFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeContract) {
            mHomeContract = (HomeContract) context;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIbtLogout = view.findViewById(R.id.ibtLogout);
        mCivAvatar = view.findViewById(R.id.civAvatar);
        mTvGuardName = view.findViewById(R.id.tvGuardName);
        mTvCompleteMobileNumber = view.findViewById(R.id.tvCompleteMobileNumber);
        mBtGuardProfile = view.findViewById(R.id.btGuardProfile);
        mBtGuardRank = view.findViewById(R.id.btGuardRank);
        mBtVehicleDetails = view.findViewById(R.id.btResponseVehicleDetails);
        mProgressBar = view.findViewById(R.id.progressBar);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupViews uses the view fields found in onViewCreated, which runs before
        // onActivityCreated.
        setupViews();
    }

    private void setupViews() {
        hideLoading();
        // Each screen is launched through getChildFragmentManager, so it is added under this
        // fragment rather than the activity's manager.
        mBtGuardProfile.setOnClickListener(v -> ProfileFragment.launch(getChildFragmentManager(), ProfileFragment.buildArgs(false)));
        mBtGuardRank.setOnClickListener(v -> GuardRanksFragment.launch(getChildFragmentManager()));
        mBtVehicleDetails.setOnClickListener(v -> VehicleDetailsFragment.launch(getChildFragmentManager()));
        mIbtLogout.setOnClickListener(v -> {
            if (mHomeContract != null) {
                mHomeContract.logout();
            }
        });
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_account;
    }

    @Override
    protected void showLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::show);
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::hide);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are only received while resumed, so values changed while this fragment was
        // stopped are picked up here on each start.
        updateUserInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause so the fragment is registered at most once at a time;
        // EventBus rejects registering the same subscriber twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void updateUserInfo() {
        Prefs prefs = getPrefs();
        mTvGuardName.setText(prefs.getFullName());
        mTvCompleteMobileNumber.setText(prefs.getMobileNumber());
        ImageUtils.setImage(mCivAvatar, prefs.getAvatar(), R.drawable.ic_user_avatar_placeholder);
    }

    /**
     * Delivered only while resumed, on the thread that posts the event, so the event must be
     * posted from the main thread because updateUserInfo sets views.
     */
    @Subscribe public void refreshProfileEvent(RefreshProfileDetailsEvent event) {
        updateUserInfo();
    }
}
