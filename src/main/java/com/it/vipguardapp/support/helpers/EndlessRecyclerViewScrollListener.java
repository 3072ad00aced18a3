package com.it.vipguardapp.support.helpers;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Uses When Have To Load More With RecyclerView Scrolling,
 * Need to add {@link #onLoadMore(int, int, RecyclerView)} Anonymous Inner Class Instance,
 * Or
 * Use {@link #EndlessRecyclerViewScrollListener(LinearLayoutManager, DataMethod)} etc. With
 * {@code DataMethod}.
 */
public final class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;


    /**
     * Receives the new page number each time more data is requested.
     */
    private final DataMethod<Integer> mOnLoadMore;

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The current offset index of data you have loaded
    private int currentPage = 0;

    private RecyclerView.LayoutManager mLayoutManager;


    public EndlessRecyclerViewScrollListener(@NonNull GridLayoutManager layoutManager, @NonNull DataMethod<Integer> onLoadMore) {
        mLayoutManager = layoutManager;
        mOnLoadMore = onLoadMore;
        // Threshold scales with columns: 5 items times 3 spans gives 15.
        visibleThreshold *= layoutManager.getSpanCount();
    }


    public EndlessRecyclerViewScrollListener(@NonNull LinearLayoutManager layoutManager, @NonNull DataMethod<Integer> onLoadMore) {
        mLayoutManager = layoutManager;
        mOnLoadMore = onLoadMore;
    }


    public EndlessRecyclerViewScrollListener(@NonNull StaggeredGridLayoutManager layoutManager, @NonNull DataMethod<Integer> onLoadMore) {
        mLayoutManager = layoutManager;
        mOnLoadMore = onLoadMore;
        // Same scaling as the grid: 5 per span.
        visibleThreshold *= layoutManager.getSpanCount();
    }


    /**
     * Largest of the per-span last positions, e.g. {7, 9, 8} gives 9. An empty array gives 0.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    /**
     * loading starts true, so the first request only happens after the item count first grows
     * above zero.
     */
    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        int totalItemCount = mLayoutManager.getItemCount();

        // Grid is tested before Linear because GridLayoutManager extends LinearLayoutManager. Any
        // other manager leaves the position at 0.
        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
            // get maximum element within the list
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        } else if (mLayoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }

        // If the total item count has dropped, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            // The loading flag is only re-armed for an empty list. Shrinking to a non-zero count
            // leaves it unchanged.
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            // Both the overridable hook and the DataMethod are called for the same page.
            onLoadMore(currentPage, totalItemCount, view);
            mOnLoadMore.execute(currentPage);
            // Blocks further requests until the item count grows past previousTotalItemCount.
            loading = true;
        }
    }

    /**
     * Call this method whenever performing new searches
     */
    public void resetState() {
        this.currentPage = this.startingPageIndex;
        this.previousTotalItemCount = 0;
        this.loading = true;
    }

    // Defines the process for actually loading more data based on page
    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
    }
}
