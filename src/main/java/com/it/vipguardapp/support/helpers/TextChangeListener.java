/*
 * TextWatcher that ignores the before and during callbacks and passes the finished text, trimmed,
 * to an optional listener; the no-argument form watches without reporting anything.
 */
package com.it.vipguardapp.support.helpers;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class TextChangeListener implements TextWatcher {

    @Nullable
    private final ChangeListener mListener;

    public TextChangeListener() {
        mListener = null;
    }

    public TextChangeListener(@NonNull ChangeListener mChangeListener) {
        this.mListener = mChangeListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming drops leading and trailing whitespace, so "ab " and " ab" both report "ab".
        if (mListener != null) mListener.afterTextChange(s.toString().trim());
    }


    public interface ChangeListener {
        void afterTextChange(@NonNull String newText);
    }

}
