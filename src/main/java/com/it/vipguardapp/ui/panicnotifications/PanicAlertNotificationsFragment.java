/*
 * Shows a list of panic requests in a dialog and hands a tapped request to the rest of the app
 * through the default EventBus. Callers build the arguments with buildArgs and pass them to
 * launch, which refreshes an open dialog through update when one is found under TAG and otherwise
 * shows a new one. The request list belongs to this fragment and the adapter holds the same list
 * object, so loadData refills it from the current arguments and then tells the adapter to redraw.
 * Views are found in onViewCreated and wired in onActivityCreated, and loadData runs only after
 * both.
 */
package com.it.vipguardapp.ui.panicnotifications;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.it.vipguardapp.R;
import com.it.vipguardapp.base.ui.BaseDialogFragment;
import com.it.vipguardapp.data.common.PanicAlertRequestNotificationClickEvent;
import com.it.vipguardapp.data.rest.panics.models.PanicRequest;
import com.it.vipguardapp.ui.panicnotifications.adapters.PanicAlertNotificationsAdapter;
import com.it.vipguardapp.utils.CollectionUtils;
import com.it.vipguardapp.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PanicAlertNotificationsFragment extends BaseDialogFragment {

    /**
     * Used both as the FragmentManager tag that update searches for and as the tag handed to
     * SystemUtils.tryCatch.
     */
    public static final String TAG = PanicAlertNotificationsFragment.class.getSimpleName();

    /**
     * Key of the request list inside the arguments Bundle; buildArgs writes it and loadData reads
     * it back.
     */
    private static final String ALERTS = "alerts";
    /**
     * One Bundle shared by every call to buildArgs, so a Bundle returned by an earlier call
     * changes when buildArgs is called again.
     */
    private static Bundle sOldArgs;

    public static void launch(@NonNull FragmentManager fragmentManager, @NonNull Bundle args) {
        // A second launch while the dialog is open refreshes that dialog instead of showing
        // another one on top of it.
        if (!update(fragmentManager, args)) {
            PanicAlertNotificationsFragment fragment = new PanicAlertNotificationsFragment();
            fragment.setArguments(args);
            fragment.show(fragmentManager, TAG);
        }
    }

    /**
     * @return true if an existing fragment was found and updated with the new arguments
     */
    public static boolean update(@NonNull FragmentManager fragmentManager, @NonNull Bundle args) {
        // A dialog that was just closed is removed first, so it is not taken for an open one.
        fragmentManager.executePendingTransactions();
        Fragment oldFragment = fragmentManager.findFragmentByTag(TAG);
        // The instanceof check makes sure the cast and the loadData call below only happen on this
        // fragment type.
        if (oldFragment != null && oldFragment instanceof PanicAlertNotificationsFragment) {
            // The new arguments replace the old ones, so the loadData call that follows reads the
            // new list under ALERTS.
            oldFragment.setArguments(args);
            ((PanicAlertNotificationsFragment) oldFragment).loadData();
            return true;
        }
        return false;
    }

    @NonNull
    public static Bundle buildArgs(ArrayList<PanicRequest> alerts) {
        // Created on the first call and reused after that.
        if (sOldArgs == null) {
            sOldArgs = new Bundle();
        }
        // Clearing first drops every earlier key, so only the new ALERTS list is left in the
        // shared Bundle.
        sOldArgs.clear();
        sOldArgs.putParcelableArrayList(ALERTS, alerts);
        return sOldArgs;
    }

    // ------------------------------------------------------------------------------------------

    private final List<PanicRequest> mPanicRequests = new ArrayList<>();
    /**
     * Set in the instance initializer below; field initializers run in source order, so
     * mPanicRequests already exists when the adapter receives it.
     */
    private final PanicAlertNotificationsAdapter mAdapter;
    {
        mAdapter = new PanicAlertNotificationsAdapter(mPanicRequests, this::onRequestItemClick);
    }

    private ImageButton mIbtBack;
    private RecyclerView mRvPanicAlertNotifications;
    private TextView mTvNoDataFound;
    private ContentLoadingProgressBar mProgressBar;

    // ------------------------------------------------------------------------------------------

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_panic_alert_notifications;
    }

    @Override
    protected int dialogTheme() {
        return 0;
    }

    @Override
    protected int animationStyle() {
        return R.style.dialog_zoom_animation;
    }

    @Override
    protected int reEnterAnimationStyle() {
        return R.style.no_enter_dialog_zoom_animation;
    }

    // ------------------------------------------------------------------------------------------

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIbtBack = view.findViewById(R.id.ibtBack);
        mRvPanicAlertNotifications = view.findViewById(R.id.rvPanicAlertNotifications);
        mTvNoDataFound = view.findViewById(R.id.tvNoDataFound);
        mProgressBar = view.findViewById(R.id.progressBar);

        // A tap on the root layout closes the dialog the same way the back button does.
        view.findViewById(R.id.clRoot).setOnClickListener(v -> onBackPress());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
        // Runs after setupViews so the adapter is already attached to the RecyclerView when the
        // list is filled.
        loadData();
    }

    // ------------------------------------------------------------------------------------------

    private void setupViews() {
        mRvPanicAlertNotifications.setAdapter(mAdapter);

        mIbtBack.setOnClickListener(view -> onBackPress());

        // The list comes straight from the arguments with no network load, so the progress bar
        // starts hidden.
        hideLoading();
    }

    private void loadData() {
        // Refills the shared list in place from the ALERTS entry, and the adapter sees the change
        // because it holds the same list object.
        CollectionUtils.safelyClearAddAll(mPanicRequests, getArgs().getParcelableArrayList(ALERTS));
        mAdapter.notifyDataSetChanged();
        // Shows the empty-state label only when the list is empty: 0 items makes it VISIBLE, 3
        // items make it GONE.
        mTvNoDataFound.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void showLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::show);
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::hide);
    }

    // ------------------------------------------------------------------------------------------

    private void onRequestItemClick(@NonNull PanicRequest request) {
        // The dialog is dismissed first, and then the chosen request is posted to EventBus
        // subscribers as a PanicAlertRequestNotificationClickEvent.
        onBackPress();
        EventBus.getDefault().post(new PanicAlertRequestNotificationClickEvent(request));
    }

    // ------------------------------------------------------------------------------------------

    @Override
    protected void onBackPress() {
        dismiss();
    }

}
