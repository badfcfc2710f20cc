/*
 * Binds a list of highlight entries into rows that show a title, a date, home and away names and
 * two logos, and passes row taps to an optional callback. submit replaces the whole list and
 * redraws every row. onBindViewHolder turns null text into an empty string and loads both logos
 * through Glide, falling back to the app logo drawable.
 */
package com.beltalor.runvio.ui.home.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.HighlightItem;

import java.util.ArrayList;
import java.util.List;

public class HighlightsAdapter extends RecyclerView.Adapter<HighlightsAdapter.VH> {

    /**
     * Receives the entry bound to the tapped row.
     */
    public interface OnClick { void onClick(HighlightItem item); }

    /**
     * Adapter-owned list that submit refills; positions passed to onBindViewHolder index into it.
     */
    private final List<HighlightItem> list = new ArrayList<>();
    private final OnClick onClick;

    public HighlightsAdapter(OnClick onClick) {
        this.onClick = onClick;
    }

    /**
     * A null argument leaves the list empty. notifyDataSetChanged rebinds every row without move
     * or change animations.
     */
    public void submit(List<HighlightItem> data) {
        list.clear();
        if (data != null) list.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_highlight, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        HighlightItem item = list.get(pos);

        // Null fields become empty strings so a reused row never keeps text from its previous
        // entry.
        h.tvTitle.setText(item.title == null ? "" : item.title);
        h.tvDate.setText(item.date == null ? "" : item.date);
        h.tvHome.setText(item.homeName == null ? "" : item.homeName);
        h.tvAway.setText(item.awayName == null ? "" : item.awayName);

        // The placeholder shows while loading and the same drawable replaces a failed load.
        // DiskCacheStrategy.ALL caches both the fetched source and the resized result.
        Glide.with(h.itemView.getContext())
                .load(item.homeLogo)
                .placeholder(R.drawable.ic_logo)
                .error(R.drawable.ic_logo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(h.imgHome);

        Glide.with(h.itemView.getContext())
                .load(item.awayLogo)
                .placeholder(R.drawable.ic_logo)
                .error(R.drawable.ic_logo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(h.imgAway);

        // The listener captures this position's entry, so a tap reports the entry last bound to
        // the row; a null callback makes taps do nothing.
        h.itemView.setOnClickListener(v -> {
            if (onClick != null) onClick.onClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the six child views once per inflated row so binding does not search the layout
     * again.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvTitle, tvDate, tvHome, tvAway;
        ImageView imgHome, imgAway;

        VH(@NonNull View v) {
            super(v);
            tvTitle = v.findViewById(R.id.tvTitle);
            tvDate = v.findViewById(R.id.tvDate);
            tvHome = v.findViewById(R.id.tvHome);
            tvAway = v.findViewById(R.id.tvAway);
            imgHome = v.findViewById(R.id.imgHome);
            imgAway = v.findViewById(R.id.imgAway);
        }
    }
}
