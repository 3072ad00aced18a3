/*
 * Hosts PanicProfileFragment in a container built in code. The screen is started for a result
 * through startWith, and only when a network is available. The fragment closes it through
 * PanicContract.goBack, which sets RESULT_OK when the caller should refresh and RESULT_CANCELED
 * otherwise.
 */
package com.it.vipguardapp.ui.panics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.it.vipguardapp.App;
import com.it.vipguardapp.R;
import com.it.vipguardapp.base.ui.BaseActivity;
import com.it.vipguardapp.utils.NetworkUtils;
import com.it.vipguardapp.utils.SystemUtils;

public class PanicProfileActivity extends BaseActivity implements PanicContract {

    /**
     * Fixed id given to the code-built FrameLayout, so replaceFragment can target it without an
     * XML layout.
     */
    private static final int CONTAINER_ID = 786;

    /**
     * Without a network it shows the app's internet-issue message and starts nothing. The result
     * comes back to the activity's onActivityResult.
     */
    public static void startWith(@Nullable Activity activity, @NonNull Bundle extras, int requestCode) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            App.getInstance().displayInternetIssue();
            return;
        }

        Intent intent = new Intent(activity, PanicProfileActivity.class);
        intent.putExtras(extras);

        activity.startActivityForResult(intent, requestCode);
    }


    /**
     * Same as the activity form, but the result comes back to the fragment's onActivityResult.
     */
    public static void startWith(@NonNull Fragment fragment, @NonNull Bundle extras, int requestCode) {
        if (!NetworkUtils.isNetworkAvailable(fragment.getContext())) {
            App.getInstance().displayInternetIssue();
            return;
        }

        Intent intent = new Intent(fragment.getContext(), PanicProfileActivity.class);
        intent.putExtras(extras);

        fragment.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundResource(R.drawable.dark_gradient_bg);
        rootLayout.setId(CONTAINER_ID);

        setContentView(rootLayout);

        // The intent extras become the fragment's arguments as they are, so callers should build
        // them with PanicProfileFragment.buildArgs.
        replaceFragment(
                CONTAINER_ID,
                PanicProfileFragment.newInstance(getIntent().getExtras()),
                PanicProfileFragment.TAG,
                true,
                true);
    }


    @Override
    protected void showLoading() {
        //... not applicable
    }


    @Override
    protected void hideLoading() {
        //... not applicable
    }


    /**
     * While the profile fragment is current, Back finishes the activity; otherwise the default
     * handling runs.
     */
    @Override
    public void onBackPressed() {
        SystemUtils.hideKeyboard(this, getCurrentFocus());

        if (isCurrentFragment(PanicProfileFragment.TAG, PanicProfileFragment.class)) {
            finish();
        }
        else {
            super.onBackPressed();
        }
    }


    /**
     * The result is set before onBackPressed, so it is already in place when finish runs.
     */
    @Override
    public void goBack(boolean refresh) {
        setResult(refresh ? RESULT_OK : RESULT_CANCELED);

        onBackPressed();
    }
}
