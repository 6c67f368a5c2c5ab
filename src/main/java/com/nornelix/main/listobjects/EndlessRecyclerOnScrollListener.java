package com.nornelix.main.listobjects;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end. Page 1 is the caller's first
 * load, so the first call asks for page 2. A load counts as in flight until the adapter's item
 * count changes from what it was right after onLoadMore returned (a loading footer included), so
 * both new items and a removed footer after an error end it; a load that brought no items is asked
 * for again. A list that is emptied (a new search) starts again from page 1.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Items left after the last visible one at which the next page is requested.
     */
    private static final int VISIBLE_THRESHOLD = 3;

    private final LinearLayoutManager mLayoutManager;
    private final boolean mVertical;
    private int mCurrentPage = 1;
    private boolean mLoading = false;
    private int mCountBeforeRequest;
    private int mCountAfterRequest;
    private int mLastCount;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager) {
        this(layoutManager, true);
    }

    /**
     * @param vertical false for a horizontal list: then sideways scrolling loads more
     */
    public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager, boolean vertical) {
        mLayoutManager = layoutManager;
        mVertical = vertical;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int totalCount = mLayoutManager.getItemCount();
        if (totalCount < mLastCount - 1) {
            // more than a footer went away: the list was cleared and is filled from page 1 again
            mCurrentPage = 1;
            mLoading = false;
        }
        mLastCount = totalCount;
        if (mLoading) {
            if (totalCount == mCountAfterRequest) {
                return;
            }
            mLoading = false;
            if (totalCount <= mCountBeforeRequest) {
                // nothing arrived: the next scroll asks for the same page again
                mCurrentPage--;
            }
        }
        // only a scroll towards the end loads more
        if ((mVertical ? dy : dx) <= 0 || totalCount == 0) {
            return;
        }
        int lastVisible = mLayoutManager.findLastVisibleItemPosition();
        if (lastVisible != RecyclerView.NO_POSITION && lastVisible + VISIBLE_THRESHOLD >= totalCount - 1) {
            mLoading = true;
            mCountBeforeRequest = totalCount;
            mCurrentPage++;
            onLoadMore(mCurrentPage);
            mCountAfterRequest = mLayoutManager.getItemCount();
            mLastCount = mCountAfterRequest;
        }
    }

    /**
     * Called when the next page is needed.
     * @param page the page to load, 2 on the first call
     */
    public abstract void onLoadMore(int page);
}
