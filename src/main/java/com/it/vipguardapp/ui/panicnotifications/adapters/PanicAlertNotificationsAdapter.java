/*
 * Feeds the panic request list to a RecyclerView, inflating one row layout per holder and binding
 * each position with the same click callback. It keeps a reference to the caller's list instead of
 * a copy, so the owner changes that list and then calls notifyDataSetChanged for the rows to
 * follow.
 */
package com.it.vipguardapp.ui.panicnotifications.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.it.vipguardapp.R;
import com.it.vipguardapp.data.rest.panics.models.PanicRequest;
import com.it.vipguardapp.support.helpers.DataMethod;

import java.util.List;

public class PanicAlertNotificationsAdapter extends RecyclerView.Adapter<PanicAlertNotificationHolder> {

    @NonNull
    private final List<PanicRequest> mPanicRequests;

    @NonNull
    private final DataMethod<PanicRequest> mOnItemClick;

    public PanicAlertNotificationsAdapter(
            @NonNull List<PanicRequest> panicRequests,
            @NonNull DataMethod<PanicRequest> onItemClick
    ) {
        // Stores the caller's list itself, so getItemCount and onBindViewHolder always reflect
        // whatever that list holds right now.
        mPanicRequests = panicRequests;
        mOnItemClick = onItemClick;
    }

    @NonNull
    @Override
    public PanicAlertNotificationHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType
    ) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_panic_alert_notification, parent, false);
        return new PanicAlertNotificationHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull PanicAlertNotificationHolder holder, int position) {
        // The position indexes straight into the shared list, so the list must not change without
        // the adapter being notified.
        holder.bindData(mPanicRequests.get(position), mOnItemClick);
    }

    @Override
    public int getItemCount() {
        return mPanicRequests.size();
    }
}
