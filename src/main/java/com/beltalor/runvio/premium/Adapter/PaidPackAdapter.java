/*
 * Lists the packs sold for money as cards with name, description, price, duration and a buy
 * button, and hands each press to the listener given at construction. Items arrive all at once
 * through submitList and are read by position in onBindViewHolder. The adapter holds no purchase
 * state.
 */
package com.beltalor.runvio.premium.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.PaidPackItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PaidPackAdapter extends RecyclerView.Adapter<PaidPackAdapter.PaidPackViewHolder> {

    public interface OnPaidPackClickListener {
        void onBuyPaidPack(PaidPackItem item);
    }

    private final List<PaidPackItem> list = new ArrayList<>();
    private final OnPaidPackClickListener listener;

    public PaidPackAdapter(OnPaidPackClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the whole list, and null clears it. Every row is redrawn afterwards.
     */
    public void submitList(List<PaidPackItem> items) {
        list.clear();
        if (items != null) {
            list.addAll(items);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PaidPackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_paid_pack, parent, false);
        return new PaidPackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PaidPackViewHolder holder, int position) {
        PaidPackItem item = list.get(position);

        holder.tvPaidPackName.setText(item.getName());
        holder.tvPaidPackDesc.setText(item.getDescription());
        // The price is printed with no decimals using Locale.US, so the digits stay ASCII whatever
        // the device locale is. For example, 149.5 prints as 150 and 149.4 as 149.
        holder.tvPaidPackPrice.setText("৳" + String.format(Locale.US, "%.0f", item.getPrice()));
        holder.tvPaidPackDuration.setText(
                "Duration: " + item.getDurationValue() + " " + capitalize(item.getDurationType())
        );

        // The listener is set again on every bind, so a recycled holder reports the item it now
        // shows.
        holder.btnBuyPack.setOnClickListener(v -> listener.onBuyPaidPack(item));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Capitalizes only the first letter, so "month" gives "Month", and null or empty input gives
     * an empty string.
     */
    private String capitalize(String value) {
        if (value == null || value.isEmpty()) return "";
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    static class PaidPackViewHolder extends RecyclerView.ViewHolder {
        TextView tvPaidPackName;
        TextView tvPaidPackDesc;
        TextView tvPaidPackPrice;
        TextView tvPaidPackDuration;
        TextView btnBuyPack;

        public PaidPackViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPaidPackName = itemView.findViewById(R.id.tvPaidPackName);
            tvPaidPackDesc = itemView.findViewById(R.id.tvPaidPackDesc);
            tvPaidPackPrice = itemView.findViewById(R.id.tvPaidPackPrice);
            tvPaidPackDuration = itemView.findViewById(R.id.tvPaidPackDuration);
            btnBuyPack = itemView.findViewById(R.id.btnBuyPack);
        }
    }
}
