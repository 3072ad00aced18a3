package com.it.vipguardapp.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.IntegerRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.it.vipguardapp.App;
import com.it.vipguardapp.R;
import com.it.vipguardapp.data.local.Prefs;
import com.it.vipguardapp.utils.NetworkUtils;

/**
 * Base of the app's full-screen dialogs. The content is inflated from getRootLayoutId, the window
 * fills the screen without a title, Back on the dialog goes to onBackPress, and the window
 * animations come from animationStyle (first show) and reEnterAnimationStyle (shown again, e.g.
 * after another activity covered it). The helpers below also work from worker threads and while
 * the fragment is detached.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    private static final String STATE_SHOWN_ONCE = "base_dialog_shown_once";

    /**
     * False until the dialog has been shown once; from then on reEnterAnimationStyle applies.
     */
    private boolean mShownOnce;

    public BaseDialogFragment() {
        super();
    }

    /**
     * Shows dialog under tag unless a dialog with that tag is already there, so a double tap opens
     * one dialog only. After the host's state was saved the dialog is still added, allowing the
     * state loss, instead of throwing; a destroyed manager shows nothing.
     */
    public static void Show(@NonNull DialogFragment dialog, @NonNull FragmentManager fm, @Nullable String tag) {
        if (fm.isDestroyed()) {
            return;
        }
        if (tag != null) {
            final Fragment existing = fm.findFragmentByTag(tag);
            if (existing != null && !existing.isRemoving()) {
                return;
            }
        }
        if (fm.isStateSaved()) {
            fm.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        } else {
            dialog.show(fm, tag);
        }
    }

    // ------------------------------------------------------------------------------------------

    /**
     * @return the layout inflated as the dialog's content
     */
    @LayoutRes
    protected abstract int getRootLayoutId();

    /**
     * Shows the dialog's own progress indicator. handleRequestFailure relies on hideLoading to undo
     * it.
     */
    protected abstract void showLoading();

    protected abstract void hideLoading();

    /**
     * Called for the Back key while the dialog is shown, instead of cancelling it. Implementations
     * decide whether to dismiss.
     */
    protected abstract void onBackPress();

    /**
     * @return the window animation style of the first show, 0 for the theme's default
     */
    @StyleRes
    protected abstract int animationStyle();

    /**
     * @return the window animation style once the dialog has been shown before, 0 to keep the
     * current one
     */
    @StyleRes
    protected abstract int reEnterAnimationStyle();

    /**
     * @return the dialog theme, 0 for the default full-screen, no-title theme
     */
    @StyleRes
    protected abstract int dialogTheme();

    // ------------------------------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int theme = dialogTheme();
        setStyle(STYLE_NO_TITLE, theme != 0 ? theme : R.style.AppTheme_NoActionBar);
        if (savedInstanceState != null) {
            mShownOnce = savedInstanceState.getBoolean(STATE_SHOWN_ONCE, false);
        }
    }

    /**
     * A plain dialog whose Back goes to onBackPress.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                BaseDialogFragment.this.onBackPress();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getRootLayoutId(), container, false);
    }

    /**
     * The window is set up before super.onStart shows the dialog, so the right animation plays.
     */
    @Override
    public void onStart() {
        setupWindow();
        super.onStart();
        mShownOnce = true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SHOWN_ONCE, mShownOnce);
    }

    private void setupWindow() {
        final Dialog dialog = getDialog();
        final Window window = dialog != null ? dialog.getWindow() : null;
        if (window == null) {
            return;
        }
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final int animations = mShownOnce ? reEnterAnimationStyle() : animationStyle();
        if (animations != 0) {
            window.setWindowAnimations(animations);
        }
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

    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(context());
    }

    public boolean isOffline() {
        return !isNetworkAvailable();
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
