/*
 * Fills rating rows on top of the paged base adapter, which handles the loading row, clicks and
 * page requests. This class only binds rank, name and balance, and it takes the rank from the
 * order and total that the caller sets.
 */
package com.symelor.justhack.util;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symelor.justhack.R;
import com.symelor.justhack.TabActivity;
import com.symelor.justhack.model.User;

import java.util.List;

/**
 * Rows of the rating list: rank, name and balance. Order 1 is ascending (the last rank first, so
 * rank = count - position); any other order is descending (rank = position + 1).
 */
public class UserAdapter extends LoadMoreAdapter<User> {
    /**
     * Defaults to -1, so ranks count down from position + 1 until setOrder(1) is called.
     */
    private int order = -1;
    /**
     * A count of 0 means no total is known, and ascending order then also falls back to position +
     * 1.
     */
    private int count = 0;

    public UserAdapter(RecyclerView recyclerView, List<User> users, TabActivity activity) {
        super(recyclerView, users);
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemHolder(LayoutInflater inflater, ViewGroup parent) {
        return new UserHolder(inflater.inflate(R.layout.row_user, parent, false));
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder viewHolder, User user, int position) {
        UserHolder holder = (UserHolder) viewHolder;
        // With order 1 and count 50, position 0 shows 50 and position 49 shows 1; with any other
        // order, position 0 shows 1.
        int rank = order == 1 && count > 0 ? count - position : position + 1;
        holder.rank.setText(String.valueOf(rank));
        holder.name.setText(user.getName());
        holder.balance.setText(formatBalance(user.getBalance()));
    }

    private static class UserHolder extends RecyclerView.ViewHolder {
        final TextView rank;
        final TextView name;
        final TextView balance;

        UserHolder(View view) {
            super(view);
            rank = (TextView) view.findViewById(R.id.rank);
            name = (TextView) view.findViewById(R.id.name);
            balance = (TextView) view.findViewById(R.id.balance);
        }
    }
}
