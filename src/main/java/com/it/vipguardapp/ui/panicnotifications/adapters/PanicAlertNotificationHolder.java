/*
 * Binds one PanicRequest into a row of the panic list, filling in its time, name, distance, type
 * image and accepted or pending status, and sends taps to the callback the adapter passes in. The
 * two status colors are looked up once in the constructor and reused on every bind.
 */
package com.it.vipguardapp.ui.panicnotifications.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.it.vipguardapp.R;
import com.it.vipguardapp.data.rest.panics.models.PanicRequest;
import com.it.vipguardapp.support.helpers.DataMethod;
import com.it.vipguardapp.utils.ImageUtils;
import com.it.vipguardapp.utils.ViewUtils;

class PanicAlertNotificationHolder extends RecyclerView.ViewHolder {

    private final ImageView mIvPanic;

    private final TextView mTvCreatedAt;
    private final TextView mTvUserName;
    private final TextView mTvDistance;
    private final TextView mTvStatus;
    private final ImageView ivBg;
    private final TextView tvStatusOther;

    /**
     * Resolved once per holder so that a rebind while scrolling does not look up the colors again.
     */
    private final int mCyanColor;
    private final int mAccent80Color;

    PanicAlertNotificationHolder(@NonNull View itemView) {
        super(itemView);
        mTvCreatedAt = itemView.findViewById(R.id.tvCreatedAt);
        mIvPanic = itemView.findViewById(R.id.ivPanic);
        mTvUserName = itemView.findViewById(R.id.tvUserName);
        mTvDistance = itemView.findViewById(R.id.tvDistance);
        mTvStatus = itemView.findViewById(R.id.tvStatus);

        mCyanColor = ContextCompat.getColor(itemView.getContext(), R.color.cyan300);
        mAccent80Color = ContextCompat.getColor(itemView.getContext(), R.color.colorAccent_80);

        tvStatusOther=itemView.findViewById(R.id.tvStatusOther);

        ivBg=itemView.findViewById(R.id.ivBg);
    }

    void bindData(@NonNull PanicRequest request, @NonNull DataMethod<PanicRequest> onItemClick) {
        mTvCreatedAt.setText(request.getCreatedAt());
        mTvUserName.setText(request.getFullName());
        // The distance is set through the formatted string resource and is not written as raw
        // text.
        ViewUtils.setText(mTvDistance, R.string.dynamic_label_panic_distance, request.getDistance());
        // The warning drawable is passed to ImageUtils.setImage as the default image argument for
        // the panic type icon.
        ImageUtils.setImage(mIvPanic, request.getPanicTypeImage(), R.drawable.baseline_warning_white_24);

        // Loads the same background drawable into ivBg on every bind, whatever the request state.
        Glide.with(itemView)
                .load(R.drawable.custom_reject)
                .into(ivBg);

        // Accepted requests get the accepted label in cyan, and all others get the pending label
        // in the accent color. tvStatusOther gets the same label, but its color is never changed.
        if (request.isAccepted) {
            mTvStatus.setText(R.string.label_request_accepted);
            mTvStatus.setTextColor(mCyanColor);
            tvStatusOther.setText(R.string.label_request_accepted);
        } else {
            mTvStatus.setText(R.string.label_request_pending);
            mTvStatus.setTextColor(mAccent80Color);

            tvStatusOther.setText(R.string.label_request_pending);
        }

        // The listener is replaced on every bind, so a recycled row reports the request it now
        // shows and not one it showed before.
        itemView.setOnClickListener(view -> onItemClick.execute(request));
    }
}
