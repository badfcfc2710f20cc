/*
 * Fills the see-all screen's grid with the posters and titles of one section. The screen hands
 * over the movies with submit, which copies them and redraws the grid, and a tap reports the movie
 * to the optional listener.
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
import com.beltalor.runvio.data.model.MovieItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Poster grid of one section. The listener is read when a poster is tapped, so it may be set
 * after submit.
 */
public class SeeAllPosterAdapter extends RecyclerView.Adapter<SeeAllPosterAdapter.VH> {

    public interface OnMovieClickListener { void onMovieClick(MovieItem item); }

    /**
     * Own copy of the submitted movies; a null submit leaves it empty.
     */
    private final List<MovieItem> items = new ArrayList<>();
    private OnMovieClickListener listener;

    public void setOnMovieClickListener(OnMovieClickListener listener) {
        this.listener = listener;
    }

    public void submit(List<MovieItem> data) {
        items.clear();
        if (data != null) items.addAll(data);
        // Every cell is redrawn, with no per-item diff.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_see_all_poster, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        MovieItem item = items.get(pos);
        // Unlike the section rows, this reads title and image with no null check, so each
        // submitted item must be non-null.
        h.tvTitle.setText(item.getTitle());

        // ic_logo covers both the loading time and a failed load.
        Glide.with(h.itemView.getContext())
                .load(item.getImageUrl())
                .placeholder(R.drawable.ic_logo)
                .error(R.drawable.ic_logo)
                .into(h.imgPoster);

        // Rebound on each bind, so a reused cell reports the movie it now shows; a tap with no
        // listener set is ignored.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onMovieClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView imgPoster;
        TextView tvTitle;

        VH(@NonNull View v) {
            super(v);
            imgPoster = v.findViewById(R.id.imgPoster);
            tvTitle = v.findViewById(R.id.tvTitle);
        }
    }
}
