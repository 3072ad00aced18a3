/*
 * Wraps a non-cancelable ProgressDialog showing a please-wait message, with a countdown that
 * closes it if it stays up too long. show starts a fresh countdown and displays the dialog; hide
 * cancels the countdown and dismisses the dialog. Errors while showing or hiding are logged
 * instead of thrown.
 */
package com.it.vipguardapp.ui.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.it.vipguardapp.R;
import com.it.vipguardapp.support.Debug;

public class WaitDialog {
    private final static String TAG = "WaitDialog";
    private ProgressDialog dialog;
    private CountDownTimer mTimer;

    public WaitDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.msg_please_wait));
        // Starts non-cancelable; setCancelable can change that later.
        dialog.setCancelable(false);
    }

    public void show() {
        try {
            // Any earlier timer is cancelled so each dialog runs at most one. It ticks each
            // second, and a dialog still up after ten seconds is hidden with an error toast;
            // hide() cancels the timer.
            if (mTimer != null)
                mTimer.cancel();
            mTimer = new CountDownTimer(60000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // The first tick comes at start with about 60000 ms left, so this check first
                    // passes about ten seconds in, once 50000 or less remain.
                    if (millisUntilFinished <= 50000) {
                        try {
                            Toast.makeText(dialog.getContext(), R.string.msg_something_went_wrong, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Debug.LogE(TAG, e);
                        }
                        // hide() cancels this timer, so the toast appears once.
                        hide();
                    }
                }
                public void onFinish() { }
            }.start();
            dialog.show();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    public void hide() {
        try {
            if (mTimer != null)
                mTimer.cancel();
            // Dismissing is wrapped so that a failure is logged instead of thrown.
            dialog.dismiss();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    public void setCustomMessage(String message) {
        dialog.setMessage(message);
    }

    @Deprecated
    public void setCancelOnTouchOutside(boolean value) {
        dialog.setCanceledOnTouchOutside(value);
    }

    public void setCancelable(boolean value) {
        dialog.setCancelable(value);
    }
}
