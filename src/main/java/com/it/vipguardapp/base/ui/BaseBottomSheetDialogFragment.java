package com.it.vipguardapp.base.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.it.vipguardapp.App;

/**
 * Base of the app's bottom sheets. The sheet's content is inflated from getRootLayoutId, and
 * subclasses bind it in onViewCreated.
 */
public abstract class BaseBottomSheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * @return the layout inflated as the sheet's content
     */
    @LayoutRes
    protected abstract int getRootLayoutId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getRootLayoutId(), container, false);
    }

    /**
     * The arguments as they are now; an empty bundle when none were set.
     */
    @NonNull
    public Bundle args() {
        final Bundle args = getArguments();
        return args != null ? args : new Bundle();
    }

    /**
     * Short toast with msg; falls back to the application context once the sheet is detached.
     */
    public void toast(@StringRes int msg) {
        final Context context = getContext();
        Toast.makeText(context != null ? context : App.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }
}
