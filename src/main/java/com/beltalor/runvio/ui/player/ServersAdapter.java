/*
 * Draws one chip per channel stream and marks one of them as selected. A tap only tells the
 * listener the chip's index; the highlight moves when the caller then calls setSelected, which
 * redraws the old and new chips. The streams list is the caller's own.
 */
package com.beltalor.runvio.ui.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.ChannelStream;

import java.util.List;

/**
 * Server chips of the channel player, one per stream; the selected one is highlighted.
 */
public class ServersAdapter extends RecyclerView.Adapter<ServersAdapter.VH> {

    public interface OnServerClick { void onClick(int index); }

    private final List<ChannelStream> streams;
    private final OnServerClick listener;
    /**
     * Starts at 0, so the first chip is highlighted before any setSelected call.
     */
    private int selected = 0;

    public ServersAdapter(List<ChannelStream> streams, OnServerClick listener) {
        this.streams = streams;
        this.listener = listener;
    }

    /**
     * Rebinds only the two affected chips, e.g. moving from 0 to 2 redraws rows 0 and 2; the same
     * index twice just redraws that chip.
     */
    public void setSelected(int pos) {
        int old = selected;
        selected = pos;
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
        String label = streams.get(pos).getLabel();
        // A null or whitespace-only label falls back to a 1-based name, so position 0 reads
        // "Server 1".
        h.tvChip.setText(label != null && !label.trim().isEmpty() ? label : "Server " + (pos + 1));

        // Background is set on every bind so a recycled chip drops a highlight left from another
        // position.
        h.tvChip.setBackgroundResource(pos == selected
                ? R.drawable.bg_server_chip_selected
                : R.drawable.bg_server_chip_unselected);

        h.itemView.setOnClickListener(v -> {
            // Reports the position captured at bind time; selection is not changed here.
            if (listener != null) listener.onClick(pos);
        });
    }

    @Override
    public int getItemCount() {
        return streams.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvChip;

        VH(@NonNull View v) {
            super(v);
            tvChip = v.findViewById(R.id.tvChip);
        }
    }
}
