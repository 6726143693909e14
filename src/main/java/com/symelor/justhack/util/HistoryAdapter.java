/*
 * Binds History rows on top of LoadMoreAdapter: name, formatted balance, a status label and the
 * date text. Labels come from a string array read once in the constructor and indexed by the
 * status code.
 */
package com.symelor.justhack.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symelor.justhack.R;
import com.symelor.justhack.model.History;

import java.util.List;

/**
 * Rows of the hacking history: the other user's name, the amount, what happened and when.
 * Status: 1 hacked that user, 2 was hacked by that user, 3 commission, 4 tip, 5 bonus, 6 purchase.
 */
public class HistoryAdapter extends LoadMoreAdapter<History> {
    /**
     * Indexed by status minus one, so the array's order must follow the status codes.
     */
    private final String[] statusTexts;

    public HistoryAdapter(RecyclerView recyclerView, List<History> historyList, Context context) {
        super(recyclerView, historyList);
        statusTexts = context.getResources().getStringArray(R.array.history_status);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemHolder(LayoutInflater inflater, ViewGroup parent) {
        return new HistoryHolder(inflater.inflate(R.layout.row_history, parent, false));
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder viewHolder, History history, int position) {
        HistoryHolder holder = (HistoryHolder) viewHolder;
        holder.name.setText(history.getName());
        holder.balance.setText(formatBalance(history.getBalance()));
        int status = parseStatus(history.getStatus());
        // Status 4 picks statusTexts[3]; zero, a negative code or a code past the array's end
        // shows an empty label instead of throwing.
        holder.status.setText(status >= 1 && status <= statusTexts.length ? statusTexts[status - 1] : "");
        // Shown exactly as the server sent it, with no parsing.
        holder.date.setText(history.getCreatedDate());
    }

    private static class HistoryHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView balance;
        final TextView status;
        final TextView date;

        HistoryHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            balance = (TextView) view.findViewById(R.id.balance);
            status = (TextView) view.findViewById(R.id.status);
            date = (TextView) view.findViewById(R.id.date);
        }
    }
}
