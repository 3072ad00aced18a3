/*
 * Wraps a platform dialog that offers view-profile, accept and reject actions for a single panic
 * request. Each action button runs its callback with that request and then dismisses the popup,
 * while the close icon only dismisses it. Instances come only from Create.
 */
package com.it.vipguardapp.ui.panics.panicalerts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.annotation.NonNull;

import com.it.vipguardapp.R;
import com.it.vipguardapp.data.rest.panics.models.PanicRequest;
import com.it.vipguardapp.support.Dialog;
import com.it.vipguardapp.support.helpers.DataMethod;
import com.it.vipguardapp.utils.SystemUtils;

public class PendingRequestOptionsDialog implements Dialog {

    private static final String TAG = "PendingRequestOptionsDialog";
    private final android.app.Dialog mDialog;

    private PendingRequestOptionsDialog(@NonNull Context context,
                                        @NonNull PanicRequest panicRequest,
                                        @NonNull DataMethod<PanicRequest> viewProfileClick,
                                        @NonNull DataMethod<PanicRequest> acceptRequestClick,
                                        @NonNull DataMethod<PanicRequest> rejectRequestClick) {
        mDialog = new android.app.Dialog(context);
        // The platform requires the no-title feature to be requested before setContentView, so
        // this step must come first.
        Window window = mDialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        mDialog.setContentView(R.layout.dialog_pending_request_options);
        mDialog.findViewById(R.id.btViewProfile).setOnClickListener(view -> {
            // The callback runs before the popup is dismissed, so any dialog it opens is started
            // while this popup is still on screen.
            viewProfileClick.execute(panicRequest);
            hide();
        });
        mDialog.findViewById(R.id.btAcceptPanicRequest).setOnClickListener(view -> {
            acceptRequestClick.execute(panicRequest);
            hide();
        });
        mDialog.findViewById(R.id.btRejectPanicRequest).setOnClickListener(view -> {
            rejectRequestClick.execute(panicRequest);
            hide();
        });
        mDialog.findViewById(R.id.ivCloseBtn).setOnClickListener(view -> hide());
        if (window != null) {
            // A transparent background removes the default dialog frame, leaving only the layout's
            // own look visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * This package-private factory returns the Dialog interface, so callers can only show or hide
     * the popup.
     */
    static Dialog Create(@NonNull Context context,
                         @NonNull PanicRequest panicRequest,
                         @NonNull DataMethod<PanicRequest> viewProfileClick,
                         @NonNull DataMethod<PanicRequest> acceptRequestClick,
                         @NonNull DataMethod<PanicRequest> rejectRequestClick) {
        return new PendingRequestOptionsDialog(context, panicRequest, viewProfileClick, acceptRequestClick, rejectRequestClick);
    }

    @Override
    public void show() {
        SystemUtils.tryCatch(TAG, mDialog::show);
    }

    @Override
    public void hide() {
        // Dismissed, not just hidden: each popup is used once, and its window must not outlive it.
        SystemUtils.tryCatch(TAG, mDialog::dismiss);
    }

}
