/*
 * Shows `ChannelItem` tiles inflated from `item_channel`, each with a Glide-loaded logo and its
 * name. Taps go to `OnClick` and long presses to `OnLongClick`. The adapter keeps its own list,
 * which `submit` replaces whole. Either listener may be null, and a null element in the list is
 * tolerated.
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
import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.ChannelItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel tiles with logo and name. A tap plays the channel, a long press toggles its favourite.
 */
public class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.VH> {

    public interface OnClick { void onClick(ChannelItem item); }

    public interface OnLongClick { void onLongClick(ChannelItem item); }

    /**
     * Filled only through `addAll` in the constructor and `submit`, so it is never the caller's
     * list object.
     */
    private final List<ChannelItem> list = new ArrayList<>();
    private final OnClick onClick;
    private final OnLongClick onLongClick;

    public ChannelsAdapter(List<ChannelItem> data, OnClick onClick, OnLongClick onLongClick) {
        this.onClick = onClick;
        this.onLongClick = onLongClick;
        if (data != null) list.addAll(data);
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter.
     */
    public void submit(List<ChannelItem> data) {
        list.clear();
        if (data != null) list.addAll(data);
        // With no diffing, every visible tile rebinds and no item animations run.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        ChannelItem item = list.get(pos);

        // A null entry shows as a blank tile that ignores taps.
        h.tvName.setText(item == null || item.getName() == null ? "" : item.getName());

        // For a null item Glide gets a null model; since both `placeholder` and `error` are
        // `ic_logo`, the tile shows the logo either way. Loading into `imgLogo` also replaces the
        // request the recycled holder had.
        Glide.with(h.itemView)
                .load(item == null ? null : item.getLogo())
                .placeholder(R.drawable.ic_logo)
                .error(R.drawable.ic_logo)
                .into(h.imgLogo);

        // Both listeners are reset on each bind, so a recycled holder never acts for the item it
        // showed before.
        h.itemView.setOnClickListener(v -> {
            if (item != null && onClick != null) onClick.onClick(item);
        });
        h.itemView.setOnLongClickListener(v -> {
            // Returning true consumes the long press, so no tap follows it. Returning false for a
            // null item or a missing listener leaves the press unconsumed.
            if (item == null || onLongClick == null) return false;
            onLongClick.onLongClick(item);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks the views up once per holder so that binding only sets content.
     */
    static class VH extends RecyclerView.ViewHolder {
        ImageView imgLogo;
        TextView tvName;

        VH(@NonNull View v) {
            super(v);
            imgLogo = v.findViewById(R.id.imgLogo);
            tvName = v.findViewById(R.id.tvName);
        }
    }
}
