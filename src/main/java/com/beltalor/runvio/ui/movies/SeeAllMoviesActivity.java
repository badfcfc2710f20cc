/*
 * Shows movies passed in through the launching intent as a three-column poster grid and opens the
 * player for the poster that is tapped. The page title comes from extra_section_title and the
 * movies from extra_section_items. readMovieItems turns the serialized extra into a typed list.
 * The adapter's click listener builds the player intent from the tapped item's getters.
 */
package com.beltalor.runvio.ui.movies;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.MovieItem;
import com.beltalor.runvio.ui.movies.adapter.SeeAllPosterAdapter;

import java.io.Serializable;
import java.util.ArrayList;

public class SeeAllMoviesActivity extends AppCompatActivity {
    private RecyclerView rvSeeAll;
    private TextView tvPageTitle;
    private ImageView btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_see_all_movies);

        // Pads the root view by the system bar insets so the content is not drawn under the status
        // bar or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        rvSeeAll = findViewById(R.id.rvSeeAll);
        tvPageTitle = findViewById(R.id.tvPageTitle);
        btnBack = findViewById(R.id.btnBack);

        String incomingTitle = getIntent().getStringExtra("extra_section_title");
        ArrayList<MovieItem> items = readMovieItems();

        // A missing or blank title falls back to "Movies"; for example, a title of "  " trims to
        // empty and shows "Movies".
        tvPageTitle.setText(incomingTitle == null || incomingTitle.trim().isEmpty() ? "Movies" : incomingTitle);
        btnBack.setOnClickListener(v -> finish());

        rvSeeAll.setLayoutManager(new GridLayoutManager(this, 3));
        SeeAllPosterAdapter adapter = new SeeAllPosterAdapter();
        rvSeeAll.setAdapter(adapter);
        adapter.submit(items);
        adapter.setOnMovieClickListener(item -> {
            Intent intent = new Intent(this, MoviePlayerActivity.class);
            intent.putExtra("movie_id", item.getId());
            intent.putExtra("title", item.getTitle());
            intent.putExtra("video_url", item.getVideoUrl());
            intent.putExtra("subtitle_url", item.getSubtitleUrl());
            intent.putExtra("meta", item.getMeta());
            intent.putExtra("description", item.getDescription());
            intent.putExtra("image_url", item.getImageUrl());
            startActivity(intent);
        });
    }

    private ArrayList<MovieItem> readMovieItems() {
        // The compiler cannot check the extra's type, so it is checked at run time. Any value that
        // is not an ArrayList, including a missing extra, gives an empty list. Elements that are
        // not MovieItem are dropped; for example, a list of two MovieItems and one String yields
        // two items.
        Serializable incoming = getIntent().getSerializableExtra("extra_section_items");
        if (incoming instanceof ArrayList<?>) {
            ArrayList<?> rawList = (ArrayList<?>) incoming;
            ArrayList<MovieItem> items = new ArrayList<>();
            for (Object item : rawList) {
                if (item instanceof MovieItem) {
                    items.add((MovieItem) item);
                }
            }
            return items;
        }
        return new ArrayList<>();
    }
}
