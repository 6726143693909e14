/*
 * Binds User rows for the friends and search lists on top of LoadMoreAdapter, from which it takes
 * parseStatus and formatBalance. Each row shows name, balance and a status label, plus agree and
 * cancel buttons whose visibility depends on both the status and whether the screen set the
 * matching listener, so a screen that sets none shows no buttons. Taps and long presses report the
 * row position to those listeners.
 */
package com.symelor.justhack.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.symelor.justhack.R;
import com.symelor.justhack.model.User;

import java.util.List;

/**
 * Rows of users with their friendship status (friends tab and search). User.status: 1 friend,
 * 2 a request from that user (agree or cancel), 3 a request sent to that user (cancel), else none.
 */
public class FriendAdapter extends LoadMoreAdapter<User> {
    /**
     * All three are optional; a null listener hides its button or leaves the long press
     * unconsumed.
     */
    private OnItemClickListener onAgreeFriendshipItemClickListener;
    private OnItemClickListener onCancelFriendshipItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public FriendAdapter(RecyclerView recyclerView, List<User> users, Context context) {
        super(recyclerView, users);
    }

    public void setOnAgreeFriendshipItemClickListener(OnItemClickListener listener) {
        onAgreeFriendshipItemClickListener = listener;
    }

    public void setOnCancelFriendshipItemClickListener(OnItemClickListener listener) {
        onCancelFriendshipItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemHolder(LayoutInflater inflater, ViewGroup parent) {
        final FriendHolder holder = new FriendHolder(inflater.inflate(R.layout.row_friend, parent, false));
        // Listeners are attached once per holder; click() gets the holder so the position is read
        // at tap time, not bind time.
        holder.agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(onAgreeFriendshipItemClickListener, v, holder);
            }
        });
        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(onCancelFriendshipItemClickListener, v, holder);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                // Returning false leaves the long press unconsumed when nobody listens or the row
                // is gone.
                if (onItemLongClickListener == null || position == RecyclerView.NO_POSITION) {
                    return false;
                }
                onItemLongClickListener.onItemLongClick(v, position);
                return true;
            }
        });
        return holder;
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder viewHolder, User user, int position) {
        FriendHolder holder = (FriendHolder) viewHolder;
        int status = parseStatus(user.getStatus());
        holder.name.setText(user.getName());
        holder.balance.setText(formatBalance(user.getBalance()));
        // Statuses 2 and 3 are pending requests, and either can be cancelled.
        boolean request = status == 2 || status == 3;
        holder.status.setVisibility(status >= 1 && status <= 3 ? View.VISIBLE : View.GONE);
        // For any status outside 1 to 3 the label is still set but hidden by the line above.
        holder.status.setText(status == 1 ? R.string.friend_status_friend
                : status == 2 ? R.string.friend_status_incoming : R.string.friend_status_outgoing);
        // Trace: status 2 with both listeners set shows agree and cancel, status 3 shows only
        // cancel, status 1 shows neither. Every view is set on each bind because holders are
        // reused.
        holder.agree.setVisibility(status == 2 && onAgreeFriendshipItemClickListener != null ? View.VISIBLE : View.GONE);
        holder.cancel.setVisibility(request && onCancelFriendshipItemClickListener != null ? View.VISIBLE : View.GONE);
    }

    private static class FriendHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView balance;
        final TextView status;
        final Button agree;
        final Button cancel;

        FriendHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            balance = (TextView) view.findViewById(R.id.balance);
            status = (TextView) view.findViewById(R.id.status);
            agree = (Button) view.findViewById(R.id.agree_button);
            cancel = (Button) view.findViewById(R.id.cancel_button);
        }
    }
}
