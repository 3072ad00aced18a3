/*
 * Delays showing a view and then keeps it visible for a minimum time. A view shown and hidden
 * within mDelay never appears, and once visible it stays for at least mDelay. show posts a reveal
 * after mDelay. hide cancels a pending reveal and either hides at once or posts a hide for the
 * rest of the minimum time. mStartTime, the two posted flags and mDismissed coordinate the two
 * Runnables.
 */
package com.it.vipguardapp.support.helpers;

import android.view.View;

import androidx.annotation.NonNull;

public class SmoothView {

    private final View mView;
    private final Runnable mDelayedHide;
    private final Runnable mDelayedShow;
    private final long mDelay;
    /**
     * Time the view became visible through mDelayedShow, or -1 when no reveal has happened.
     */
    private long mStartTime;
    private boolean mPostedHide;
    private boolean mPostedShow;
    private boolean mDismissed;


    public SmoothView(@NonNull View v, long delay) {
        mView = v;
        mDelay = delay;

        mStartTime = -1;
        mPostedHide = false;
        mPostedShow = false;
        mDismissed = false;

        mDelayedHide = () -> {
            mPostedHide = false;
            mStartTime = -1;
            mView.setVisibility(View.GONE);
        };

        mDelayedShow = () -> {
            mPostedShow = false;
            // A hide between show and this run sets mDismissed, which keeps the view hidden.
            if (!mDismissed) {
                mStartTime = System.currentTimeMillis();
                mView.setVisibility(View.VISIBLE);
            }
        };

        mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                removeCallbacks();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                removeCallbacks();
            }
        });
    }


    private void removeCallbacks() {
        mView.removeCallbacks(mDelayedHide);
        mView.removeCallbacks(mDelayedShow);
    }


    public synchronized void hide() {
        mDismissed = true;
        mView.removeCallbacks(mDelayedShow);
        mPostedShow = false;
        long diff = System.currentTimeMillis() - mStartTime;
        // Example with mDelay 500: visible for 200 ms gives diff 200, so the hide is posted for
        // 300 ms; a start time of -1 hides at once.
        if (diff >= mDelay || mStartTime == -1) {
            mView.setVisibility(View.GONE);
        } else {
            // The view is shown, but not long enough,
            // so put a delayed message in to hide it when its been
            // shown long enough.
            if (!mPostedHide) {
                mView.postDelayed(mDelayedHide, mDelay - diff);
                mPostedHide = true;
            }
        }
    }


    public synchronized void show() {
        // Clearing the start time means a hide arriving before the reveal hides immediately
        // instead of waiting.
        mStartTime = -1;
        mDismissed = false;
        mView.removeCallbacks(mDelayedHide);
        mPostedHide = false;
        if (!mPostedShow) {
            mView.postDelayed(mDelayedShow, mDelay);
            mPostedShow = true;
        }
    }
}
