package com.it.vipguardapp.base.ui;


import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.it.vipguardapp.App;
import com.it.vipguardapp.R;
import com.it.vipguardapp.data.local.Prefs;
import com.it.vipguardapp.utils.NetworkUtils;

/**
 * Base of the app's activities. It gives subclasses the shared prefs, the connectivity checks, the
 * error toasts and the fragment swapping used by the screens that host fragments in a container.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Shows the screen's own progress indicator. handleRequestFailure relies on hideLoading to undo
     * it.
     */
    protected abstract void showLoading();

    protected abstract void hideLoading();

    // ------------------------------------------------------------------------------------------

    /**
     * The one Prefs instance the App holds, so it works from any thread.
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

    public boolean isOffline() {
        return !NetworkUtils.isNetworkAvailable(this);
    }

    public void displayInternetIssue() {
        displayRedToast(R.string.msg_internet_issue);
    }

    /**
     * Error toast. Safe from any thread: the toast is posted to the main thread when needed.
     */
    public void displayRedToast(@StringRes int msg) {
        displayRedToast(getString(msg));
    }

    public void displayRedToast(@Nullable String msg) {
        Screens.displayRedToast(this, msg);
    }

    /**
     * @see Screens#handleRequestFailure
     */
    public void handleRequestFailure(boolean cancelled, boolean serverAnswered, @Nullable String msg) {
        Screens.handleRequestFailure(this, this::hideLoading, cancelled, serverAnswered, msg);
    }

    // ------------------------------------------------------------------------------------------

    /**
     * @return true when the fragment now shown in containerId is a c
     */
    public boolean isCurrentFragment(@IdRes int containerId, @NonNull Class<? extends Fragment> c) {
        return c.isInstance(getSupportFragmentManager().findFragmentById(containerId));
    }

    /**
     * @return true when the fragment added under tag is a c
     */
    public boolean isCurrentFragment(@Nullable String tag, @NonNull Class<? extends Fragment> c) {
        return c.isInstance(getSupportFragmentManager().findFragmentByTag(tag));
    }

    /**
     * Swaps fragment into containerId without a back stack entry and without animation, so Back
     * does not return to the previous fragment.
     */
    public void replaceFragment(@IdRes int containerId, @NonNull Fragment fragment) {
        replaceFragment(containerId, fragment, null, false, false);
    }

    /**
     * Swaps fragment into containerId.
     *
     * @param tag            tag to find the fragment by later, may be null
     * @param addToBackStack true to let Back (super.onBackPressed) bring the previous fragment back
     * @param animate        true to play the standard open transition (and the close transition when
     *                       the entry is popped)
     */
    public void replaceFragment(@IdRes int containerId,
                                @NonNull Fragment fragment,
                                @Nullable String tag,
                                boolean addToBackStack,
                                boolean animate) {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.isDestroyed()) {
            return;
        }
        final FragmentTransaction transaction = fm.beginTransaction();
        if (animate) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        transaction.replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        // A swap asked for after the state was saved (e.g. from a late callback) still happens;
        // only its restoration after process death is lost.
        if (fm.isStateSaved()) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }
}
