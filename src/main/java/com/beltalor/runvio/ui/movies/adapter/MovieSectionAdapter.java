/*
 * Builds the movies screen as a vertical list of sections, each row holding a title, a "See All"
 * link and its own horizontal row of posters. Binding a section gives its inner list a fresh
 * PosterAdapter over that section's items. The outer adapter keeps the single movie listener,
 * which every poster row reads at tap time. "See All" starts SeeAllMoviesActivity with the section
 * title and a copy of its items as extras.
 */
package com.beltalor.runvio.ui.movies.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.MovieItem;
import com.beltalor.runvio.data.model.MovieSection;
import com.beltalor.runvio.ui.movies.SeeAllMoviesActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical list of movie sections, each with a title, a "See All" link that opens
 * SeeAllMoviesActivity with the section's movies, and a horizontal row of posters.
 */
public class MovieSectionAdapter extends RecyclerView.Adapter<MovieSectionAdapter.VH> {

    public interface OnMovieClickListener { void onMovieClick(MovieItem item); }

    /**
     * Used to start the see-all screen, so it must be able to start activities for as long as the
     * adapter is shown.
     */
    private final Context context;
    private final List<MovieSection> sections = new ArrayList<>();
    /**
     * Shared by every PosterAdapter this adapter creates, because they are inner classes reading
     * this field when a poster is tapped.
     */
    private OnMovieClickListener listener;

    public MovieSectionAdapter(Context context) {
        this.context = context;
    }

    public void setOnMovieClickListener(OnMovieClickListener listener) {
        this.listener = listener;
    }

    public void submit(List<MovieSection> data) {
        sections.clear();
        // A null list clears all sections.
        if (data != null) sections.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_movie_section, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        MovieSection section = sections.get(pos);
        h.tvSectionTitle.setText(section.getTitle());

        h.tvSeeAll.setOnClickListener(v -> {
            Intent intent = new Intent(context, SeeAllMoviesActivity.class);
            // Extra keys the see-all screen has to read under the same names.
            intent.putExtra("extra_section_title", section.getTitle());
            // Copied into an ArrayList because that type is Serializable, while the List returned
            // by getItems is not known to be.
            intent.putExtra("extra_section_items", new ArrayList<>(section.getItems()));
            context.startActivity(intent);
        });

        // A new inner adapter on every bind replaces whatever section this recycled row showed
        // before; its items list is the section's own, not a copy.
        h.rvSectionItems.setAdapter(new PosterAdapter(section.getItems()));
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    class VH extends RecyclerView.ViewHolder {
        TextView tvSectionTitle, tvSeeAll;
        RecyclerView rvSectionItems;

        VH(@NonNull View v) {
            super(v);
            tvSectionTitle = v.findViewById(R.id.tvSectionTitle);
            tvSeeAll = v.findViewById(R.id.tvSeeAll);
            rvSectionItems = v.findViewById(R.id.rvSectionItems);
            // Set once when the row is inflated, since a recycled row keeps its layout manager and
            // only its adapter changes per bind.
            rvSectionItems.setLayoutManager(new LinearLayoutManager(
                    v.getContext(), RecyclerView.HORIZONTAL, false));
        }
    }

    /**
     * One section's poster row; a tap goes to the section adapter's movie listener.
     */
    private class PosterAdapter extends RecyclerView.Adapter<PosterAdapter.PosterVH> {

        /**
         * The section's list itself, held as given; it must not be null, as getItemCount reads its
         * size.
         */
        private final List<MovieItem> items;

        PosterAdapter(List<MovieItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public PosterVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_movie_poster, parent, false);
            return new PosterVH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull PosterVH h, int pos) {
            MovieItem item = items.get(pos);
            // A null item is tolerated: it gets an empty title, and because ic_logo is both
            // placeholder and error image, it still shows the logo.
            h.tvItemTitle.setText(item == null ? "" : item.getTitle());

            Glide.with(h.itemView.getContext())
                    .load(item == null ? null : item.getImageUrl())
                    .placeholder(R.drawable.ic_logo)
                    .error(R.drawable.ic_logo)
                    .into(h.imgPoster);

            // The listener can receive a null item when the section list holds one.
            h.itemView.setOnClickListener(v -> {
                if (listener != null) listener.onMovieClick(item);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class PosterVH extends RecyclerView.ViewHolder {
            ImageView imgPoster;
            TextView tvItemTitle;

            PosterVH(@NonNull View v) {
                super(v);
                imgPoster = v.findViewById(R.id.imgPoster);
                tvItemTitle = v.findViewById(R.id.tvItemTitle);
            }
        }
    }
}
