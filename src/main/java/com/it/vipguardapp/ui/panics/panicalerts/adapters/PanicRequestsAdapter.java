/*
 * Supplies RecyclerView with panic request rows: it sizes the list from the request list, inflates
 * a row layout for each new holder, and binds each position's request into a holder together with
 * one shared click callback.
 */
package com.it.vipguardapp.ui.panics.panicalerts.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.it.vipguardapp.R;
import com.it.vipguardapp.data.rest.panics.models.PanicRequest;
import com.it.vipguardapp.support.helpers.DataMethod;

import java.util.List;

public class PanicRequestsAdapter extends RecyclerView.Adapter<PanicRequestHolder> {

    /**
     * Kept by reference, not copied, so the caller's later changes to this list appear once
     * RecyclerView is notified of them.
     */
    private final List<PanicRequest> mPanicRequests;
    private final DataMethod<PanicRequest> mOnItemClick;

    public PanicRequestsAdapter(@NonNull List<PanicRequest> panicRequests,
                                @NonNull DataMethod<PanicRequest> onItemClick) {
        mPanicRequests = panicRequests;
        mOnItemClick = onItemClick;
    }

    @NonNull
    @Override
    public PanicRequestHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent is still
        // passed so the layout's params apply.
        return new PanicRequestHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_panic_request, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PanicRequestHolder holder, int position) {
        holder.bindData(mPanicRequests.get(position), mOnItemClick);
    }

    @Override
    public int getItemCount() {
        return mPanicRequests.size();
    }
}
