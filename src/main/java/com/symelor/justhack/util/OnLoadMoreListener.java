package com.symelor.justhack.util;

import android.support.v7.widget.RecyclerView;

/**
 * Asked for the next page when a list scrolls near its end; pages count from 1.
 */
public interface OnLoadMoreListener {
    void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
