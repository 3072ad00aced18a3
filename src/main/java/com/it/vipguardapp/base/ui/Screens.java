package com.it.vipguardapp.base.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.it.vipguardapp.R;
import com.it.vipguardapp.utils.NetworkUtils;
import com.it.vipguardapp.utils.StringUtils;

/**
 * What the activity, fragment and dialog bases share: the error toast and the request failure
 * path.
 */
final class Screens {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private Screens() {
    }

    /**
     * Error toast. Safe from any thread: the toast is posted to the main thread when needed. A null
     * or blank message shows the generic error text instead of an empty toast.
     */
    static void displayRedToast(@NonNull Context context, @Nullable String msg) {
        final String text = StringUtils.isNotBlank(msg) ? msg : context.getString(R.string.msg_something_went_wrong);
        final Runnable show = () -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            MAIN_HANDLER.post(show);
        }
    }

    /**
     * Common failure path of a request: the loading indicator goes away and the user is told what
     * went wrong. A cancelled call was ended on purpose, so it shows nothing. A call that never
     * reached the server while the device is offline shows the internet notice.
     *
     * @param cancelled      the call was cancelled
     * @param serverAnswered the server answered, but not with success
     * @param msg            the reason, may be null when the failure had none
     */
    static void handleRequestFailure(@NonNull Context context, @NonNull Runnable hideLoading,
                                     boolean cancelled, boolean serverAnswered, @Nullable String msg) {
        hideLoading.run();
        if (cancelled) {
            return;
        }
        if (!serverAnswered && !NetworkUtils.isNetworkAvailable(context)) {
            displayRedToast(context, context.getString(R.string.msg_internet_issue));
        } else {
            displayRedToast(context, msg);
        }
    }
}
