/*
 * Lists watch-history entries as poster rows with title and meta text and reports a row tap to one
 * optional listener. submit swaps in a copy of the given list and redraws everything. Each bind
 * reads from that copy, so the list a caller passed can change afterwards without touching the
 * rows.
 */
package com.beltalor.runvio.ui.movies.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.beltalor.runvio.R;
import com.beltalor.runvio.data.local.history.WatchHistoryEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of watched movies from the local history.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.VH> {

    public interface OnItemClickListener { void onItemClick(WatchHistoryEntity item); }

    /**
     * Filled only by submit; the entities themselves are shared with the caller, only the list
     * holding them is the adapter's own.
     */
    private final List<WatchHistoryEntity> items = new ArrayList<>();
    /**
     * May be null; taps are then ignored, since the lambda checks it at tap time.
     */
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void submit(List<WatchHistoryEntity> data) {
        items.clear();
        // Null input is read as an empty history.
        if (data != null) items.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history_movie, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        WatchHistoryEntity item = items.get(pos);
        // A null title or meta becomes empty text rather than an error.
        h.tvTitle.setText(item.title == null ? "" : item.title);
        h.tvMeta.setText(item.meta == null ? "" : item.meta);

        // The same logo is used as placeholder and error image, so a row never shows a blank
        // poster area.
        Glide.with(h.itemView.getContext())
                .load(item.imageUrl)
                .placeholder(R.drawable.ic_logo)
                .error(R.drawable.ic_logo)
                .into(h.imgPoster);

        // Replaced on each bind so a recycled row reports the entity it was last bound to.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView imgPoster;
        TextView tvTitle, tvMeta;

        VH(@NonNull View v) {
            super(v);
            imgPoster = v.findViewById(R.id.imgPoster);
            tvTitle = v.findViewById(R.id.tvTitle);
            tvMeta = v.findViewById(R.id.tvMeta);
        }
    }
}
