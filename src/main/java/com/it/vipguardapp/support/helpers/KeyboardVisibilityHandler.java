package com.it.vipguardapp.support.helpers;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

/**
 * Reports keyboard visibility by comparing the root height with the visible window frame on every
 * layout pass.
 */
public final class KeyboardVisibilityHandler {

    private final View mRootView;
    private final DataMethod<Boolean> mOnKeyboardStateChanged;
    private final ViewTreeObserver.OnGlobalLayoutListener mKeyboardVisibilityListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            //skip if activity is null
            if (mActivity == null) return;

            final Rect r = new Rect();
            //r will be populated with the coordinates of the area of the view that is still visible.
            mRootView.getWindowVisibleDisplayFrame(r);

            //get screen height and calculate the difference with the useable area from the r
            int height = mRootView.getRootView().getHeight();
            // E.g. root 2000 px and visible frame 1100 px give 900, above 500, so the keyboard
            // counts as shown. The threshold is raw pixels.
            int diff = height - (r.bottom - r.top);

            //a large difference means the keyboard is shown
            if (diff > 500) {
                // Fires on every layout pass, not only on changes, so the callback can receive the
                // same value repeatedly.
                mOnKeyboardStateChanged.execute(true);
            } else {
                mOnKeyboardStateChanged.execute(false);
            }
        }

    };
    private Activity mActivity;
    private boolean mIsKeyboardListenerAttached = false;


    public KeyboardVisibilityHandler(@NonNull View rootView, @NonNull Activity mActivity, @NonNull DataMethod<Boolean> keyboardVisibilityCallback) {
        mRootView = rootView;
        this.mActivity = mActivity;
        mOnKeyboardStateChanged = keyboardVisibilityCallback;
    }


    public void onDestroy() {
        // The flag is never cleared, so attaching again after this call is ignored.
        if (mIsKeyboardListenerAttached) {
            //remove listener
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardVisibilityListener);
        }
    }


    public void attachKeyboardListeners() {

        // Prevents registering the same listener twice.
        if (mIsKeyboardListenerAttached) return;

        //add listener
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardVisibilityListener);
        mIsKeyboardListenerAttached = true;
    }


    public static class HomeBottomBarVisibilityEvent {
        public final boolean mShow;


        public HomeBottomBarVisibilityEvent(boolean show) {
            mShow = show;
        }
    }

}
