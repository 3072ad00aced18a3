/*
 * Types a string into an EditText one character at a time by posting a delayed Runnable per
 * character on the view's queue. Each Runnable is kept by index so release can cancel every one
 * still pending.
 */
package com.it.vipguardapp.support.helpers;

import android.util.LongSparseArray;
import android.widget.EditText;

import androidx.annotation.NonNull;

public final class EditTextAnimator {

    private final EditText mEditText;
    private final LongSparseArray<DataRunnable<CharSequence>> mAnimatorArray;


    public EditTextAnimator(@NonNull EditText editText) {
        mAnimatorArray = new LongSparseArray<>();
        mEditText = editText;
    }


    public void animate(@NonNull String text) {
        // Cancelling earlier runnables first keeps a previous string's letters from mixing into
        // this one.
        release();
        char[] chars = text.toCharArray();
        int len = chars.length;
        mEditText.setText("");
        for (int i = 0; i < len; ++i) {
            final long key = i;
            mAnimatorArray.put(key, new DataRunnable<CharSequence>(String.valueOf(chars[i])) {

                @Override
                public void run() {
                    mEditText.append(getData());
                }
            });
            // Delays grow by 5 ms per index, so "abc" appends a at 0, b at 5 and c at 10 ms.
            mEditText.postDelayed(mAnimatorArray.get(key), i * 5);
        }
    }


    public void release() {
        for (int i = 0, len = mAnimatorArray.size(); i < len; ++i) {
            mEditText.removeCallbacks(mAnimatorArray.get(mAnimatorArray.keyAt(i)));
        }
        mAnimatorArray.clear();
    }
}
