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
 * Bottom tab bar of the home screen. Its layout declares it without children, so it builds its
 * four tabs itself: 0 Home, 1 Chat, 2 Panics, 3 Account, each an AlphaTabView with a badge.
 * Selecting a tab, by touch or by setTabCurrenItem, marks it selected and tells the listener, also
 * when that tab was already selected.
 */
public class AlphaTabsIndicator extends LinearLayout {

    private static final String[] LABELS = {"Home", "Chat", "Panics", "Account"};

    private final List<AlphaTabView> mTabs = new ArrayList<>();
    @Nullable
    private OnTabChangedListner mListener;
    private int mCurrentItem = -1;

    public AlphaTabsIndicator(@NonNull Context context) {
        this(context, null);
    }

    public AlphaTabsIndicator(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < LABELS.length; i++) {
            final int index = i;
            final AlphaTabView tab = new AlphaTabView(context, LABELS[i]);
            tab.setOnClickListener(v -> selectTab(index));
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            mTabs.add(tab);
        }
    }

    public void setOnTabChangedListner(@Nullable OnTabChangedListner listener) {
        mListener = listener;
    }

    /**
     * Selects tabIndex as if it were touched. An index outside 0..3 is ignored.
     */
    public void setTabCurrenItem(int tabIndex) {
        if (tabIndex >= 0 && tabIndex < mTabs.size()) {
            selectTab(tabIndex);
        }
    }

    /**
     * @throws IndexOutOfBoundsException for an index outside 0..3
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
