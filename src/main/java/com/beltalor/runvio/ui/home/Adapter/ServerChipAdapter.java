/*
 * Shows a list of StreamSource entries as tappable chips in a RecyclerView and passes each tap,
 * with its source and position, to a callback supplied by the caller. submit replaces the whole
 * list and resets the highlight to the first chip. setSelected moves the highlight by rebinding
 * only the old and new rows. A tap does not change the highlight by itself; the highlight moves
 * only through setSelected, and onBindViewHolder reads the shared selected index to pick each
 * chip's background.
 */
package com.beltalor.runvio.ui.home.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.StreamSource;

import java.util.ArrayList;
import java.util.List;

public class ServerChipAdapter extends RecyclerView.Adapter<ServerChipAdapter.VH> {

    public interface OnServerClick {
        void onClick(StreamSource source, int position);
    }

    private final List<StreamSource> items = new ArrayList<>();
    private final OnServerClick listener;
    /**
     * Index of the highlighted chip. It starts at 0, and every submit sets it back to 0.
     */
    private int selected = 0;

    public ServerChipAdapter(OnServerClick l) {
        this.listener = l;
    }

    /**
     * A null list leaves the adapter empty instead of failing.
     */
    public void submit(List<StreamSource> list) {
        items.clear();

        if (list != null) {
            items.addAll(list);
        }

        selected = 0;
        notifyDataSetChanged();
    }

    public void setSelected(int pos) {
        int old = selected;
        selected = pos;

        // Both rows are rebound so the old chip loses the selected background and the new one
        // gains it. When pos equals the old index, the same row is notified twice.
        notifyItemChanged(old);
        notifyItemChanged(selected);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_server_chip, parent, false);

        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {

        StreamSource s = items.get(pos);

        // A source with no name gets a 1-based label; for example, position 2 shows "Server 3".
        h.tvChip.setText(
                s.name != null
                        ? s.name
                        : "Server " + (pos + 1)
        );

        boolean isSelected = pos == selected;

        h.tvChip.setBackgroundResource(
                isSelected
                        ? R.drawable.bg_server_chip_selected
                        : R.drawable.bg_server_chip_unselected
        );

        h.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(s, pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {

        TextView tvChip;

        VH(View v) {
            super(v);
            tvChip = v.findViewById(R.id.tvChip);
        }
    }
}
