/*
 * Shows downloaded movies as rows of poster, title and meta text. Taps go back to the screen
 * through two optional listeners, one for the row and one for its delete button. The screen pushes
 * each new list with submit, and onBindViewHolder fills recycled rows from the adapter's own copy.
 * Nothing is removed here, so after a delete the caller must submit the new list before the row
 * goes away.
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
import com.beltalor.runvio.data.local.download.DownloadedMovieEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of downloaded movies; a row tap plays it, its delete button removes it.
 */
public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.VH> {

    public interface OnItemClickListener { void onItemClick(DownloadedMovieEntity item); }

    public interface OnDeleteClickListener { void onDeleteClick(DownloadedMovieEntity item); }

    /**
     * Owned copy of the last submitted list; later changes to the caller's list are not seen until
     * the next submit.
     */
    private final List<DownloadedMovieEntity> items = new ArrayList<>();
    /**
     * Both listeners may stay null; each is read only when a tap happens, so one set after binding
     * still takes effect.
     */
    private OnItemClickListener itemListener;
    private OnDeleteClickListener deleteListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemListener = listener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.deleteListener = listener;
    }

    public void submit(List<DownloadedMovieEntity> data) {
        items.clear();
        // A null list leaves the adapter empty instead of failing.
        if (data != null) items.addAll(data);
        // Redraws every row, since no per-item difference is worked out.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_download_movie, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        DownloadedMovieEntity item = items.get(pos);
        h.tvTitle.setText(item.title == null ? "" : item.title);
        h.tvMeta.setText(item.meta == null ? "" : item.meta);

        // ic_logo shows while the poster loads and stays if the load fails.
        Glide.with(h.itemView.getContext())
                .load(item.imageUrl)
                .placeholder(R.drawable.ic_logo)
                .error(R.drawable.ic_logo)
                .into(h.imgPoster);

        // Listeners are set again on every bind because rows are recycled; each lambda captures
        // this bind's item, so a tap reports the movie the row shows now.
        h.itemView.setOnClickListener(v -> {
            if (itemListener != null) itemListener.onItemClick(item);
        });
        h.btnDelete.setOnClickListener(v -> {
            if (deleteListener != null) deleteListener.onDeleteClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView imgPoster;
        TextView tvTitle, tvMeta, btnDelete;

        VH(@NonNull View v) {
            super(v);
            imgPoster = v.findViewById(R.id.imgPoster);
            tvTitle = v.findViewById(R.id.tvTitle);
            tvMeta = v.findViewById(R.id.tvMeta);
            btnDelete = v.findViewById(R.id.btnDelete);
        }
    }
}
