/*
 * Shows `ChannelCategory` cards inflated from `item_category`, each with a Glide-loaded image and
 * its name, and reports a tap through `OnClick`. The adapter keeps its own copy of the list.
 * `submit` replaces the whole content and rebinds every row, and a null list from the constructor
 * or `submit` gives an empty adapter.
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
import com.beltalor.runvio.data.model.ChannelCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel category cards with image and name. A tap opens the category's channels.
 */
public class ChannelCategoryAdapter extends RecyclerView.Adapter<ChannelCategoryAdapter.VH> {

    public interface OnClick { void onClick(ChannelCategory category); }

    /**
     * Private copy, filled by `addAll`, so the caller's list can change without affecting what is
     * shown.
     */
    private final List<ChannelCategory> list = new ArrayList<>();
    private final OnClick onClick;

    public ChannelCategoryAdapter(List<ChannelCategory> data, OnClick onClick) {
        this.onClick = onClick;
        if (data != null) list.addAll(data);
    }

    public void submit(List<ChannelCategory> data) {
        list.clear();
        if (data != null) list.addAll(data);
        // With no diffing, every visible row rebinds and no item animations run.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        ChannelCategory item = list.get(pos);

        // A null name is shown as empty text.
        h.tvName.setText(item.getName() == null ? "" : item.getName());

        // Both `placeholder` and `error` are `ic_logo`, so a missing or failing image still shows
        // the logo. Loading into the same view replaces the request the recycled holder had, so an
        // old image cannot land on a new row.
        Glide.with(h.itemView)
                .load(item.getImage())
                .placeholder(R.drawable.ic_logo)
                .error(R.drawable.ic_logo)
                .into(h.img);

        // The listener is set on every bind, so a recycled holder always reports its current item;
        // a null `OnClick` makes taps do nothing.
        h.itemView.setOnClickListener(v -> {
            if (onClick != null) onClick.onClick(item);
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
        ImageView img;
        TextView tvName;

        VH(@NonNull View v) {
            super(v);
            img = v.findViewById(R.id.img);
            tvName = v.findViewById(R.id.tvName);
        }
    }
}
