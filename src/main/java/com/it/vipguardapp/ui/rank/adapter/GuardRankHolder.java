package com.it.vipguardapp.ui.rank.adapter;

import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.it.vipguardapp.R;
import com.it.vipguardapp.data.rest.accounts.models.GuardRank;

/**
 * A {@link RecyclerView.ViewHolder} implementation that
 * will hold an adapter item and present it to the view.
 */

class GuardRankHolder extends RecyclerView.ViewHolder {

    /**
     * Shows one rank as a checkbox. The check state reflects whether the rank is held.
     */
    private final CheckBox mCbGuardRank;

    public GuardRankHolder(@NonNull View itemView) {
        super(itemView);

        mCbGuardRank = itemView.findViewById(R.id.cbRank);
    }

    /**
     * Displays guard rank detail.
     * @param guardRank
     */
    void bindData(@NonNull GuardRank guardRank)
    {
        mCbGuardRank.setText(guardRank.getGuardRankName());
        mCbGuardRank.setChecked(guardRank.isGuardRanked());

        // The checkbox only displays state: it cannot be clicked or focused, so a tap cannot
        // change the rank.
        mCbGuardRank.setClickable(false);
        mCbGuardRank.setFocusable(false);
    }
}
