package com.symelor.justhack.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symelor.justhack.R;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

/**
 * Base of the paged list adapters. A null item is the loading row. Scrolling near the end of the
 * list calls the OnLoadMoreListener with the number of pages loaded so far (the first load is
 * page 1); a load that added rows counts one page more when setLoaded() ends it.
 */
public abstract class LoadMoreAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOADING = 1;
    private static final int VISIBLE_THRESHOLD = 5;

    protected final List<T> items;
    private OnLoadMoreListener onLoadMoreListener;
    private OnItemClickListener onItemClickListener;
    private boolean loading = false;
    private int currentPage = 1;
    // Rows held when the running load started, or -1 while none runs.
    private int loadStartCount = -1;

    public LoadMoreAdapter(RecyclerView recyclerView, List<T> items) {
        this.items = items;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
                if (onLoadMoreListener == null || loading || layoutManager == null) {
                    return;
                }
                int total = layoutManager.getItemCount();
                if (total > 0 && total <= layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD) {
                    loading = true;
                    loadStartCount = loadedCount();
                    onLoadMoreListener.onLoadMore(currentPage, total, view);
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Ends a load: scrolling may ask for more again.
     */
    public void setLoaded() {
        if (loadStartCount >= 0 && loadedCount() > loadStartCount) {
            currentPage++;
        }
        loadStartCount = -1;
        loading = false;
    }

    /**
     * Starts counting pages again after the first page was loaded anew.
     */
    public void resetState() {
        currentPage = 1;
        loadStartCount = -1;
        loading = false;
    }

    private int loadedCount() {
        int count = 0;
        for (T item : items) {
            if (item != null) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_LOADING) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.row_loading, parent, false)) {
            };
        }
        final RecyclerView.ViewHolder holder = onCreateItemHolder(inflater, parent);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(onItemClickListener, v, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        T item = items.get(position);
        if (item != null) {
            onBindItem(holder, item, position);
        }
    }

    protected abstract RecyclerView.ViewHolder onCreateItemHolder(LayoutInflater inflater, ViewGroup parent);

    protected abstract void onBindItem(RecyclerView.ViewHolder holder, T item, int position);

    /**
     * Passes a click on a row (or one of its buttons) to the listener with the row's position.
     */
    protected static void click(OnItemClickListener listener, View view, RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onItemClick(view, position);
        }
    }

    /**
     * A row's status number; 0 when it is not a number.
     */
    protected static int parseStatus(String status) {
        try {
            return Integer.parseInt(status);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * "$1,234.50" for a balance string; the text itself when it is not a number.
     */
    protected static String formatBalance(String balance) {
        try {
            return "$" + String.format(Locale.ENGLISH, "%,.2f", new BigDecimal(balance));
        } catch (Exception e) {
            return balance;
        }
    }
}
