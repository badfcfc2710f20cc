/*
 * Renders `Category` names as chips from `item_category_chip`, drawing the chip at `selected` with
 * `bg_chip_selected` and all others with `bg_chip_unselected`. A tap only reports the category and
 * its position through `OnChipClick` and does not move the highlight by itself. `submit` replaces
 * the list without resetting `selected`, so an index past the new end leaves no chip highlighted.
 */
package com.beltalor.runvio.ui.home.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal category chips. Exactly one position is highlighted; the owner moves it with
 * setSelectedPosition.
 */
public class ChipAdapter extends RecyclerView.Adapter<ChipAdapter.VH> {

    public interface OnChipClick {
        void onClick(Category category, int position);
    }

    private final List<Category> items = new ArrayList<>();
    private final OnChipClick listener;
    /**
     * Starts at 0, so the first chip is highlighted after the first `submit`.
     */
    private int selected = 0;

    public ChipAdapter(OnChipClick listener) {
        this.listener = listener;
    }

    public void submit(List<Category> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Only the old and new rows rebind instead of the whole list, e.g. moving from 2 to 5 redraws
     * rows 2 and 5.
     */
    public void setSelectedPosition(int pos) {
        int old = selected;
        selected = pos;
        notifyItemChanged(old);
        notifyItemChanged(selected);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category_chip, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Category c = items.get(pos);

        // A null name shows as an empty chip.
        h.tvChip.setText(c.name == null ? "" : c.name);

        boolean isSelected = pos == selected;
        // Both the background and the selected state are set on every bind, because a recycled
        // chip would otherwise keep the look of the row it showed before.
        h.tvChip.setBackgroundResource(isSelected ? R.drawable.bg_chip_selected : R.drawable.bg_chip_unselected);
        h.tvChip.setSelected(isSelected);

        // The adapter position is read at click time, so a rebind cannot leave a stale index.
        h.itemView.setOnClickListener(v -> {
            int p = h.getBindingAdapterPosition();
            if (listener != null && p != RecyclerView.NO_POSITION) listener.onClick(items.get(p), p);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvChip;

        VH(@NonNull View v) {
            super(v);
            tvChip = v.findViewById(R.id.tvChip);
        }
    }
}
