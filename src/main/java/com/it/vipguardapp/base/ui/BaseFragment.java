package com.it.vipguardapp.base.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntegerRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.it.vipguardapp.App;
import com.it.vipguardapp.R;
import com.it.vipguardapp.data.local.Prefs;
import com.it.vipguardapp.utils.NetworkUtils;
import com.it.vipguardapp.utils.StringUtils;

/**
 * Base of the app's screen fragments. The view is inflated from getRootLayoutId, and subclasses
 * bind it in onViewCreated. The helpers below also work from worker threads and while the fragment
 * is detached: they fall back to the application context instead of throwing.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * @return the layout inflated as this fragment's view
     */
    @LayoutRes
    protected abstract int getRootLayoutId();

    /**
     * Shows the screen's own progress indicator. handleRequestFailure relies on hideLoading to undo
     * it.
     */
    protected abstract void showLoading();

    protected abstract void hideLoading();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getRootLayoutId(), container, false);
    }

    // ------------------------------------------------------------------------------------------

    /**
     * The arguments as they are now, so a later setArguments is seen at once. An empty bundle when
     * none were set.
     */
    @NonNull
    public Bundle getArgs() {
        final Bundle args = getArguments();
        return args != null ? args : new Bundle();
    }

    /**
     * The one Prefs instance the App holds, so it works from any thread and when detached.
     */
    @NonNull
    public Prefs getPrefs() {
        return App.getInstance().getPrefs();
    }

    /**
     * Empty, never null, when nobody is logged in.
     */
    @NonNull
    public String getGuardId() {
        return getPrefs().getGuardId();
    }

    @NonNull
    public String getFcmToken() {
        return getPrefs().getFcmToken();
    }

    /**
     * Login and sign-up send the FCM token, so they need one to have arrived.
     */
    public boolean hasFCMToken() {
        return StringUtils.isNotBlank(getFcmToken());
    }

    public boolean isOnline() {
        return NetworkUtils.isNetworkAvailable(context());
    }

    public boolean isOffline() {
        return !isOnline();
    }

    public int getInt(@IntegerRes int id) {
        return context().getResources().getInteger(id);
    }

    public void displayInternetIssue() {
        displayRedToast(R.string.msg_internet_issue);
    }

    /**
     * Error toast. Safe from any thread: the toast is posted to the main thread when needed.
     */
    public void displayRedToast(@StringRes int msg) {
        displayRedToast(context().getString(msg));
    }

    public void displayRedToast(@Nullable String msg) {
        Screens.displayRedToast(context(), msg);
    }

    /**
     * @see Screens#handleRequestFailure
     */
    public void handleRequestFailure(boolean cancelled, boolean serverAnswered, @Nullable String msg) {
        Screens.handleRequestFailure(context(), this::hideLoading, cancelled, serverAnswered, msg);
    }

    /**
     * The host's context while attached, the application otherwise.
     */
    @NonNull
    private Context context() {
        final Context context = getContext();
        return context != null ? context : App.getInstance();
    }
}
