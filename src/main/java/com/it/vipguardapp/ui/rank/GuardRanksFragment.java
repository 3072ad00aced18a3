package com.it.vipguardapp.ui.rank;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.it.vipguardapp.R;
import com.it.vipguardapp.base.rest.Request;
import com.it.vipguardapp.base.ui.BaseDialogFragment;
import com.it.vipguardapp.data.local.Prefs;
import com.it.vipguardapp.data.rest.accounts.AccountController;
import com.it.vipguardapp.data.rest.accounts.models.GuardRank;
import com.it.vipguardapp.ui.rank.adapter.GuardRanksAdapter;
import com.it.vipguardapp.utils.CollectionUtils;
import com.it.vipguardapp.utils.ImageUtils;
import com.it.vipguardapp.utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for loading and displaying guard ranks assigned to guard.<br>
 * It also handles loading and updating necessary tagged information like
 * guard name, mobile number and profile image.
 */
@SuppressWarnings("rawtypes")
public class GuardRanksFragment extends BaseDialogFragment {

    /**
     * Also passed to SystemUtils.tryCatch so failures while updating the spinner or the list are
     * logged under this tag.
     */
    public static final String TAG = GuardRanksFragment.class.getSimpleName();


    private CircleImageView mCivAvatar;

    private TextView mTvGuardName;

    private TextView mTvCompleteMobileNumber;

    private RecyclerView mRvGuardRanks;

    private ContentLoadingProgressBar mProgressBar;

    private ImageButton mIbtBack;

    private final List<GuardRank> mGuardRanks = new ArrayList<>();

    /**
     * The adapter keeps this same list instance. Change its contents in place and never reassign
     * it, or the adapter would go on showing the old list.
     */
    private final GuardRanksAdapter mGuardRanksAdapter = new GuardRanksAdapter(mGuardRanks);

    private final AccountController mAccountController = new AccountController();


    /**
     * Displays {@link GuardRanksFragment} as a dialog.
     * @param fragmentManager
     */
    public static void launch(@NonNull FragmentManager fragmentManager)
    {
        Show(new GuardRanksFragment(), fragmentManager, TAG);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mIbtBack = view.findViewById(R.id.ibtBack);
        mCivAvatar = view.findViewById(R.id.civAvatar);
        mTvGuardName = view.findViewById(R.id.tvGuardName);
        mTvCompleteMobileNumber = view.findViewById(R.id.tvCompleteMobileNumber);

        mRvGuardRanks = view.findViewById(R.id.rvGuardRanks);

        mProgressBar = view.findViewById(R.id.progressBar);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // setupViews must run before loadData: it attaches the adapter and ends with hideLoading,
        // which would otherwise hide the spinner that loadData has just shown.
        setupViews();
        loadData();
    }

    /**
     * Sets up views, listeners and adapters.
     */
    private void setupViews()
    {
        mIbtBack.setOnClickListener(view -> onBackPress());

        mRvGuardRanks.setAdapter(mGuardRanksAdapter);
        // Nested scrolling is turned off so the list does not pass nested scroll events to its
        // parents.
        ViewCompat.setNestedScrollingEnabled(mRvGuardRanks, false);

        // The spinner starts hidden and is shown only while a request is in flight.
        hideLoading();
    }

    /**
     * Checks if device has internet connection available, the loads
     * guard ranks from this device's owner from server.
     */
    private void loadData()
    {
        // When offline, no request is made and no spinner is shown, so the list keeps its current
        // contents, which is empty on first load.
        if (isOffline())
        {
            displayInternetIssue();
            return;
        }

        showLoading();
        mAccountController.requestGuardRanks(getGuardId(),
                new Request<List<GuardRank>>() {

            @Override
            public void onSuccess(@NonNull List<GuardRank> guardRanks) {

                // Clears and refills the list instance the adapter reads, so the notify below
                // shows the new contents.
                CollectionUtils.safelyClearAddAll(mGuardRanks, guardRanks);
                // The adapter refresh is wrapped in tryCatch, so an exception while refreshing is
                // logged rather than thrown out of the callback.
                SystemUtils.tryCatch(TAG, mGuardRanksAdapter::notifyDataSetChanged);

                hideLoading();
            }

            @Override
            public void onFailure(boolean cancelled,
                                  boolean serverAnswered,
                                  @NonNull String message) {

                // On failure the list is left as it was. Any spinner or message handling is left
                // to handleRequestFailure.
                handleRequestFailure(cancelled, serverAnswered, message);
            }
        });
    }

    /**
     * Displays loading spinner.
     */
    @Override
    protected void showLoading() {

        SystemUtils.tryCatch(TAG, mProgressBar::show);
    }

    /**
     * Hides loading spinner.
     */
    @Override
    protected void hideLoading() {

        SystemUtils.tryCatch(TAG, mProgressBar::hide);
    }

    /**
     * Upon starting fragment, guard's information displayed should
     * be the current ones and always in sync with them in SharedPreferences.
     * So we load it once the fragment starts.
     */
    @Override
    public void onStart() {

        super.onStart();
        updateUserInfo();
    }

    /**
     * Gets user information from shared preferences the
     * displayes on appropriate views, just like user name
     * and mobile number.
     */
    private void updateUserInfo()
    {
        Prefs prefs = getPrefs();

        mTvGuardName.setText(prefs.getFullName());
        mTvCompleteMobileNumber.setText(prefs.getMobileNumber());

        // The placeholder is used when the stored avatar gives no image.
        ImageUtils.setImage(mCivAvatar, prefs.getAvatar(),
                R.drawable.ic_user_avatar_placeholder);
    }

    /**
     * Upond confirmed back pressed action, we hide keyboard
     * and dismiss dialog.
     */
    @Override
    protected void onBackPress() {

        SystemUtils.hideKeyboard(getContext(), getDialog());
        dismiss();
    }

    /**
     * Gives fragment's root layout ID.
     * @return
     */
    @Override
    protected int getRootLayoutId() {

        return R.layout.fragment_guard_ranks;
    }

    @Override
    protected int dialogTheme() {

        return 0;
    }

    @Override
    protected int animationStyle() {

        return 0;
    }

    @Override
    protected int reEnterAnimationStyle() {

        return 0;
    }
}
