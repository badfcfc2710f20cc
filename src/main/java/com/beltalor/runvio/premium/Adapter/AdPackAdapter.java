/*
 * Shows the packs that can be unlocked by watching ads as cards, each with a progress bar, a
 * status line and one action button. The owner pushes a whole list through submitList,
 * onBindViewHolder turns each item into text and button state, and each press goes back to the
 * listener given at construction. The adapter keeps no progress of its own: the counts come only
 * from the items, so a refresh means submitting a new list.
 */
package com.beltalor.runvio.premium.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.AdPackItem;

import java.util.ArrayList;
import java.util.List;

public class AdPackAdapter extends RecyclerView.Adapter<AdPackAdapter.AdPackViewHolder> {

    public interface OnAdPackClickListener {
        void onWatchAd(AdPackItem item);
    }

    private final List<AdPackItem> list = new ArrayList<>();
    private final OnAdPackClickListener listener;

    public AdPackAdapter(OnAdPackClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list
     * don't appear until the next call. Null is treated as an empty list, and every row is redrawn
     * because no per-item diff is made.
     */
    public void submitList(List<AdPackItem> items) {
        list.clear();
        if (items != null) {
            list.addAll(items);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AdPackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ad_pack, parent, false);
        return new AdPackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AdPackViewHolder holder, int position) {
        AdPackItem item = list.get(position);

        holder.tvAdPackName.setText(item.getName());
        holder.tvAdPackDesc.setText(item.getDescription());
        holder.tvAdsCount.setText(item.getAdsRequired() + " Ads");
        holder.tvAdPackDuration.setText(
                "Unlock Duration: " + item.getUnlockValue() + " " + capitalize(item.getUnlockType())
        );

        holder.progressAds.setMax(item.getAdsRequired());
        // The bar is capped at the required count, while the label shows the raw numbers. With 5
        // required and 7 watched, the bar is full and the label reads 7/5.
        holder.progressAds.setProgress(Math.min(item.getWatchedAds(), item.getAdsRequired()));
        holder.tvAdProgressValue.setText(item.getWatchedAds() + "/" + item.getAdsRequired());

        // This is zero or negative once at least the required number has been watched, and the
        // branch below treats any such value as ready.
        int remaining = item.getAdsRequired() - item.getWatchedAds();

        // The unlocked flag takes priority over the counts and returns early. A recycled holder
        // may still carry a click listener from an earlier row, so disabling the button is what
        // keeps it from firing.
        if (item.isUnlocked()) {
            holder.tvAdStatus.setText("Unlocked successfully");
            holder.btnUnlockByAds.setText("Unlocked");
            holder.btnUnlockByAds.setEnabled(false);
            holder.btnUnlockByAds.setAlpha(0.7f);
            return;
        }

        // For example, 5 required and 3 watched gives remaining 2 and the text "Watch 2 more ads".
        // Both branches send the press to onWatchAd, and the listener decides what it means.
        if (remaining > 0) {
            holder.tvAdStatus.setText("Watch " + remaining + " more ads to unlock this pack");
            holder.btnUnlockByAds.setText("Watch Next Ad");
            holder.btnUnlockByAds.setEnabled(true);
            holder.btnUnlockByAds.setAlpha(1f);
            holder.btnUnlockByAds.setOnClickListener(v -> listener.onWatchAd(item));
        } else {
            holder.tvAdStatus.setText("Ready to unlock");
            holder.btnUnlockByAds.setText("Unlock Now");
            holder.btnUnlockByAds.setEnabled(true);
            holder.btnUnlockByAds.setAlpha(1f);
            holder.btnUnlockByAds.setOnClickListener(v -> listener.onWatchAd(item));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Uppercases only the first character, so "days" becomes "Days". Null or empty input gives an
     * empty string, so the duration text never shows "null".
     */
    private String capitalize(String value) {
        if (value == null || value.isEmpty()) return "";
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    static class AdPackViewHolder extends RecyclerView.ViewHolder {
        TextView tvAdPackName;
        TextView tvAdPackDesc;
        TextView tvAdsCount;
        TextView tvAdPackDuration;
        TextView tvAdProgressValue;
        TextView tvAdStatus;
        TextView btnUnlockByAds;
        ProgressBar progressAds;

        public AdPackViewHolder(@NonNull View itemView) {
            super(itemView);
            tvAdPackName = itemView.findViewById(R.id.tvAdPackName);
            tvAdPackDesc = itemView.findViewById(R.id.tvAdPackDesc);
            tvAdsCount = itemView.findViewById(R.id.tvAdsCount);
            tvAdPackDuration = itemView.findViewById(R.id.tvAdPackDuration);
            tvAdProgressValue = itemView.findViewById(R.id.tvAdProgressValue);
            tvAdStatus = itemView.findViewById(R.id.tvAdStatus);
            btnUnlockByAds = itemView.findViewById(R.id.btnUnlockByAds);
            progressAds = itemView.findViewById(R.id.progressAds);
        }
    }
}
