/*
 * Binds a fixed list of Billing packs to shop rows and passes each tap to one listener as the
 * row's position. The caller owns the list; getItemCount and onBindViewHolder read it directly, so
 * changes to it need the usual RecyclerView notify calls.
 */
package com.symelor.justhack.helpers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symelor.justhack.R;
import com.symelor.justhack.model.Billing;
import com.symelor.justhack.util.OnItemClickListener;

import java.util.List;
import java.util.Locale;

/**
 * Rows of the funds shop: the amount, the bonus and the price of each pack. A tap buys it.
 */
public class BillingAdapter extends RecyclerView.Adapter<BillingAdapter.BillingHolder> {
    private final List<Billing> billingList;
    private final Context context;
    /**
     * Optional; taps are ignored while it is null.
     */
    private OnItemClickListener onItemClickListener;

    public BillingAdapter(RecyclerView recyclerView, List<Billing> billingList, Context context) {
        this.billingList = billingList;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return billingList.size();
    }

    @Override
    public BillingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final BillingHolder holder = new BillingHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_billing, parent, false));
        // One click listener per holder, created once; it reads the position at tap time because
        // holders are reused for other rows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION means the row is being removed or is not laid out yet, so the tap is
                // dropped.
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BillingHolder holder, int position) {
        Billing billing = billingList.get(position);
        // No decimals but thousands separators: an amount of 10000 shows "$10,000". The bonus uses
        // the same pattern and is then wrapped by its string resource.
        holder.amount.setText(String.format(Locale.ENGLISH, "$%,.0f", billing.getAmount()));
        holder.bonus.setText(context.getString(R.string.billing_bonus, String.format(Locale.ENGLISH, "$%,.0f", billing.getBonus())));
        // The price keeps two decimals and no grouping: 0.99 gives "0.99", 1234.5 gives "1234.50".
        holder.price.setText(context.getString(R.string.billing_price, String.format(Locale.ENGLISH, "%.2f", billing.getCost())));
    }

    static class BillingHolder extends RecyclerView.ViewHolder {
        final TextView amount;
        final TextView bonus;
        final TextView price;

        BillingHolder(View view) {
            super(view);
            amount = (TextView) view.findViewById(R.id.amount);
            bonus = (TextView) view.findViewById(R.id.bonus);
            price = (TextView) view.findViewById(R.id.price);
        }
    }
}
