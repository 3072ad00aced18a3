/*
 * Shows a guard's ranks in a RecyclerView, one row per rank. It inflates holder_guard_rank for
 * each row and hands the GuardRank at that position to a GuardRankHolder to bind. The list is read
 * live on every call, so the owner fills it in place and then notifies the adapter.
 */
package com.it.vipguardapp.ui.rank.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.it.vipguardapp.R;
import com.it.vipguardapp.data.rest.accounts.models.GuardRank;

import java.util.List;

/**
 * A {@link RecyclerView.Adapter} implementation that will
 * handle display of guard ranks assigned to guard.
 */

public class GuardRanksAdapter extends RecyclerView.Adapter<GuardRankHolder> {

    /**
     * This holds the caller's list, not a copy. Whoever changes it must then notify the adapter,
     * so the item count and the bound rows stay in step.
     */
    private final List<GuardRank> mGuardRanks;

    /**
     * Principal constructor that requires initialization data.
     * @param guardRanks
     */
    public GuardRanksAdapter(@NonNull List<GuardRank> guardRanks)
    {
        mGuardRanks = guardRanks;
    }

    @NonNull
    @Override
    public GuardRankHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_guard_rank, parent, false);

        return new GuardRankHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GuardRankHolder holder, int position) {

        holder.bindData(mGuardRanks.get(position));
    }

    @Override
    public int getItemCount() {

        return mGuardRanks.size();
    }
}
