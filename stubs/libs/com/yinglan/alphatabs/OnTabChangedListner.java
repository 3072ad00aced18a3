/*
 * Stand-in for the AlphaTabs library (com.yinglan.alphatabs), which no registry here serves.
 * Written from the app's calls only (HomeActivity), not from the library.
 */
package com.yinglan.alphatabs;

/**
 * Told which tab was selected, by touch or by AlphaTabsIndicator.setTabCurrenItem. (The spelling
 * is the one the app calls.)
 */
public interface OnTabChangedListner {

    /**
     * @param tabNum index of the selected tab, from 0
     */
    void onTabSelected(int tabNum);
}
