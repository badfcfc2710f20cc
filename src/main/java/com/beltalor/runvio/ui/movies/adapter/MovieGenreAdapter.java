/*
 * Shows genre names as rows and passes the tapped genre string to an optional listener. The list
 * comes in whole through submit and is redrawn in full each time.
 */
package com.beltalor.runvio.ui.movies.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal row of genre names; a tap hands the genre to the listener.
 */
public class MovieGenreAdapter extends RecyclerView.Adapter<MovieGenreAdapter.VH> {

    public interface OnGenreClickListener { void onGenreClick(String genre); }

    /**
     * Own copy of the genres; a null submit leaves it empty.
     */
    private final List<String> genres = new ArrayList<>();
    private OnGenreClickListener listener;

    public void setOnGenreClickListener(OnGenreClickListener listener) {
        this.listener = listener;
    }

    public void submit(List<String> data) {
        genres.clear();
        if (data != null) genres.addAll(data);
        // Full redraw, as no per-item change is tracked.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_movie_genre, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        String genre = genres.get(pos);
        // The string is shown as given; a null entry from the submitted list gives an empty label.
        h.tvGenre.setText(genre);
        // The lambda captures this position's genre, so a recycled row reports the genre it shows
        // now; with no listener set the tap does nothing.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onGenreClick(genre);
        });
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvGenre;

        VH(@NonNull View v) {
            super(v);
            tvGenre = v.findViewById(R.id.tvGenre);
        }
    }
}
