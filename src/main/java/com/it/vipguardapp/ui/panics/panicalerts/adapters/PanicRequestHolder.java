/*
 * Shows one panic request as a list row: the holder looks up its four views once when it is
 * created, and each bind fills them from the request's time, name, distance and type image, then
 * routes a click on the whole row back to the given callback with that request.
 */
package com.it.vipguardapp.ui.panics.panicalerts.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.it.vipguardapp.R;
import com.it.vipguardapp.data.rest.panics.models.PanicRequest;
import com.it.vipguardapp.support.helpers.DataMethod;
import com.it.vipguardapp.utils.ImageUtils;
import com.it.vipguardapp.utils.ViewUtils;

class PanicRequestHolder extends RecyclerView.ViewHolder {

    private final TextView mTvCreatedAt;
    private final ImageView mIvPanic;
    private final TextView mTvUserName;
    private final TextView mTvDistance;

    PanicRequestHolder(@NonNull View itemView) {
        super(itemView);
        mTvCreatedAt = itemView.findViewById(R.id.tvCreatedAt);
        mIvPanic = itemView.findViewById(R.id.ivPanic);
        mTvUserName = itemView.findViewById(R.id.tvUserName);
        mTvDistance = itemView.findViewById(R.id.tvDistance);
    }

    /**
     * Called again each time this row is reused for another position, so each of the four views is
     * set anew rather than added to.
     */
    void bindData(@NonNull PanicRequest panicRequest,
                  @NonNull DataMethod<PanicRequest> onItemClick) {
        mTvCreatedAt.setText(panicRequest.getCreatedAt());
        mTvUserName.setText(panicRequest.getFullName());
        ViewUtils.setText(mTvDistance, R.string.dynamic_label_panic_distance,
				panicRequest.getDistance());
        ImageUtils.setImage(mIvPanic, panicRequest.getPanicTypeImage(),
                R.drawable.baseline_warning_white_24);
        // Replacing the listener on every bind keeps a recycled row from reporting the request it
        // showed before.
        itemView.setOnClickListener(v -> onItemClick.execute(panicRequest));
    }
}
