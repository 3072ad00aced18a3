/*
 * Stand-in for the AlphaTabs library (com.yinglan.alphatabs), which no registry here serves.
 * Written from the app's calls only (HomeActivity), not from the library.
 */
package com.yinglan.alphatabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab bar whose tabs are the AlphaTabView children that its layout declares, indexed from 0 in
 * their order. Selecting a tab, by touch or by setTabCurrenItem, marks it selected and tells the
 * listener, also when that tab was already selected.
 */
public class AlphaTabsIndicator extends LinearLayout {

    private final List<AlphaTabView> mTabs = new ArrayList<>();
    @Nullable
    private OnTabChangedListner mListener;
    private int mCurrentItem = -1;

    public AlphaTabsIndicator(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AlphaTabView) {
                final int index = mTabs.size();
                final AlphaTabView tab = (AlphaTabView) getChildAt(i);
                tab.setOnClickListener(v -> selectTab(index));
                mTabs.add(tab);
            }
        }
    }

    public void setOnTabChangedListner(@Nullable OnTabChangedListner listener) {
        mListener = listener;
    }

    /**
     * Selects tabIndex as if it were touched. An index with no tab is ignored.
     */
    public void setTabCurrenItem(int tabIndex) {
        if (tabIndex >= 0 && tabIndex < mTabs.size()) {
            selectTab(tabIndex);
        }
    }

    /**
     * @throws IndexOutOfBoundsException for an index with no tab
     */
    @NonNull
    public AlphaTabView getTabView(int tabIndex) {
        return mTabs.get(tabIndex);
    }

    private void selectTab(int index) {
        mCurrentItem = index;
        for (int i = 0; i < mTabs.size(); i++) {
            mTabs.get(i).setSelected(i == mCurrentItem);
        }
        if (mListener != null) {
            mListener.onTabSelected(index);
        }
    }
}
