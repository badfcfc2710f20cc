/*
 * Shows a movies home screen. It fetches one home response from the remote API, renders a featured
 * banner and a vertical list of movie sections, and lets the user filter that list by free-text
 * search or by genre. A successful load rebuilds three pieces of shared state: featuredMovie,
 * cachedSections and cachedGenreMovies. A failed or empty load clears them. Search, genre
 * filtering and related-movie lookup all read this cache and never refetch, each submitting a
 * fresh list to the section adapter. Tapping a movie starts the player activity with the movie's
 * fields and up to eight related movies as extras.
 */
package com.beltalor.runvio.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.MovieItem;
import com.beltalor.runvio.data.model.MovieSection;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.ui.home.model.MovieHomeResponse;
import com.beltalor.runvio.ui.movies.MoviePlayerActivity;
import com.beltalor.runvio.ui.movies.adapter.MovieGenreAdapter;
import com.beltalor.runvio.ui.movies.adapter.MovieSectionAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MoviesFragment extends Fragment {

    private static final String TAG = "MoviesFragment";

    private SwipeRefreshLayout swipeRefreshMovies;
    private RecyclerView rvMovieGenres;
    private RecyclerView rvMovieSections;

    private FrameLayout featuredWrap;
    private ImageView imgFeatured;
    private TextView tvFeaturedTag;
    private TextView tvFeaturedTitle;
    private TextView tvFeaturedDesc;

    private TextView btnPlayFeatured;
    private TextView btnInfoFeatured;

    private ProgressBar progressMovies;
    private LinearLayout emptyLayoutMovies;
    private TextView tvEmptyMovies;

    private View tvLogo;
    private ImageButton btnSearch;
    private ImageButton btnDawnload;

    private View searchContainer;
    private AppCompatEditText etSearch;
    private ImageButton btnSearchClose;

    private MovieGenreAdapter genreAdapter;
    private MovieSectionAdapter sectionAdapter;

    /**
     * Movie behind the banner from the last successful load, or null when the server sent none or
     * the load failed; showEmpty and every empty check test this null.
     */
    private MovieItem featuredMovie;
    /**
     * Guards openSearch and closeSearch so each acts once per state change; as a field it outlives
     * the view, which onViewCreated relies on.
     */
    private boolean searchOpen = false;

    /**
     * Bound to the main looper, so the debounced search runs on the UI thread where views and
     * adapters may be touched.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * Last pending search, kept so a newer keystroke or onDestroyView can cancel it.
     */
    private Runnable searchRunnable;

    /**
     * Holds only non-empty server sections, or genre fallback sections; "All", an empty query and
     * related-movie lookup start from this list, not from what the adapter currently shows.
     */
    private final List<MovieSection> cachedSections = new ArrayList<>();
    /**
     * A LinkedHashMap keeps the server's genre order; it supplies fallback sections, genre names
     * when the response lists none, and the exact-key lookup in filterByGenre.
     */
    private final Map<String, List<MovieItem>> cachedGenreMovies = new LinkedHashMap<>();

    /**
     * Passing the layout id makes Fragment inflate it, so onViewCreated receives the inflated
     * root.
     */
    public MoviesFragment() {
        super(R.layout.fragment_movies);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Must run first: every setup method reads the fields assigned here, and setupRecycler
        // dereferences both RecyclerViews without null checks.
        bindViews(v);
        setupRecycler();
        setupTopBar();
        setupClicks();
        setupRefresh();
        // A view made again from the back stack starts with the search bar hidden, so an open
        // search is shown again with its restored text.
        if (searchOpen) {
            // Reset first because openSearch returns early when the flag is already true.
            searchOpen = false;
            openSearch();
        }

        // The genre strip is kept hidden here, after each load and in showEmpty, even though its
        // adapter is filled.
        if (rvMovieGenres != null) {
            rvMovieGenres.setVisibility(View.GONE);
        }

        // Every view creation fetches again; the caches from an earlier view are replaced only
        // when the response arrives.
        loadMoviesHome();
    }

    private void bindViews(@NonNull View v) {
        swipeRefreshMovies = v.findViewById(R.id.swipeRefreshMovies);
        rvMovieGenres = v.findViewById(R.id.rvMovieGenres);
        rvMovieSections = v.findViewById(R.id.rvMovieSections);

        featuredWrap = v.findViewById(R.id.featuredWrap);
        imgFeatured = v.findViewById(R.id.imgFeatured);
        tvFeaturedTag = v.findViewById(R.id.tvFeaturedTag);
        tvFeaturedTitle = v.findViewById(R.id.tvFeaturedTitle);
        tvFeaturedDesc = v.findViewById(R.id.tvFeaturedDesc);

        btnPlayFeatured = v.findViewById(R.id.btnPlayFeatured);
        btnInfoFeatured = v.findViewById(R.id.btnInfoFeatured);

        progressMovies = v.findViewById(R.id.progressMovies);
        emptyLayoutMovies = v.findViewById(R.id.emptyLayoutMovies);
        tvEmptyMovies = v.findViewById(R.id.tvEmptyMovies);

        tvLogo = v.findViewById(R.id.tvLogo);
        btnSearch = v.findViewById(R.id.btnSearch);
        btnDawnload = v.findViewById(R.id.btnDawnload);

        searchContainer = v.findViewById(R.id.searchContainer);
        etSearch = v.findViewById(R.id.etSearch);
        btnSearchClose = v.findViewById(R.id.btnSearchClose);
    }

    private void setupRecycler() {
        rvMovieGenres.setLayoutManager(new LinearLayoutManager(
                requireContext(), RecyclerView.HORIZONTAL, false));
        rvMovieGenres.setNestedScrollingEnabled(false);
        rvMovieGenres.setHasFixedSize(true);

        rvMovieSections.setLayoutManager(new LinearLayoutManager(
                requireContext(), RecyclerView.VERTICAL, false));
        rvMovieSections.setNestedScrollingEnabled(false);
        // Section rows change the list's height as content changes, unlike the genre strip above.
        rvMovieSections.setHasFixedSize(false);

        genreAdapter = new MovieGenreAdapter();
        rvMovieGenres.setAdapter(genreAdapter);

        sectionAdapter = new MovieSectionAdapter(requireContext());
        rvMovieSections.setAdapter(sectionAdapter);

        // A genre tap hands the genre text straight to filterByGenre.
        genreAdapter.setOnGenreClickListener(this::filterByGenre);

        sectionAdapter.setOnMovieClickListener(item -> {
            // A null item or a null or whitespace-only video URL shows a toast instead of
            // launching the player.
            if (item == null || isInvalidUrl(item.getVideoUrl())) {
                Toast.makeText(requireContext(), "Video not available", Toast.LENGTH_SHORT).show();
                return;
            }
            openMoviePlayer(item);
        });
    }

    private void setupTopBar() {
        if (btnSearch != null) {
            btnSearch.setOnClickListener(v -> openSearch());
        }

        if (btnSearchClose != null) {
            // Passing true clears the query; closeSearch then restores the full list at once.
            btnSearchClose.setOnClickListener(v -> closeSearch(true));
        }

        if (btnDawnload != null) {
            btnDawnload.setOnClickListener(v -> {
                try {
                    // If navigation throws, for example because the destination is not in the
                    // current graph, the user sees a toast instead of a crash.
                    NavHostFragment.findNavController(this).navigate(R.id.downloadsFragment);
                } catch (Exception e) {
                    Toast.makeText(requireContext(), "Downloads page open failed", Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (etSearch != null) {
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The text is captured now, so the runnable searches the text as it was at
                    // this keystroke.
                    String q = s == null ? "" : s.toString();

                    // Debounce: only search once typing pauses
                    if (searchRunnable != null) {
                        // Typing "abc" quickly posts three runnables, but each cancels the one
                        // before, so only applySearch("abc") runs, 250 ms after the last key.
                        searchHandler.removeCallbacks(searchRunnable);
                    }

                    searchRunnable = () -> applySearch(q);
                    searchHandler.postDelayed(searchRunnable, 250);
                }

                @Override
                public void afterTextChanged(Editable s) { }
            });

            // The search key or Enter only hides the keyboard, because filtering is already driven
            // by the text watcher; returning true consumes the event.
            etSearch.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard();
                    return true;
                }
                return false;
            });
        }
    }

    private void setupClicks() {
        btnPlayFeatured.setOnClickListener(v -> {
            // Repeats the check behind the disabled state that bindFeatured sets, so a click with
            // no playable URL still only shows a toast.
            if (featuredMovie == null || isInvalidUrl(featuredMovie.getVideoUrl())) {
                Toast.makeText(requireContext(), "Video not available", Toast.LENGTH_SHORT).show();
                return;
            }
            openMoviePlayer(featuredMovie);
        });

        btnInfoFeatured.setOnClickListener(v -> {
            // Info needs only a featured movie and opens the same player, passing a blank video
            // URL through as "".
            if (featuredMovie == null) {
                Toast.makeText(requireContext(), "No details available", Toast.LENGTH_SHORT).show();
                return;
            }
            openMoviePlayer(featuredMovie);
        });
    }

    private void setupRefresh() {
        swipeRefreshMovies.setColorSchemeResources(R.color.accent);
        // Pull-to-refresh reruns the full load; both callback paths stop the refresh spinner
        // through showLoading(false).
        swipeRefreshMovies.setOnRefreshListener(this::loadMoviesHome);
    }

    private void loadMoviesHome() {
        // Both the response and failure paths turn this off again.
        showLoading(true);

        // Retrofit delivers enqueue callbacks on the Android main thread, so the callbacks below
        // update views directly.
        ApiClient.api().getMoviesHome().enqueue(new Callback<MovieHomeResponse>() {
            @Override
            public void onResponse(Call<MovieHomeResponse> call, Response<MovieHomeResponse> response) {
                // The response may arrive after the fragment has left its activity; stopping here
                // avoids requireContext and view updates then.
                if (!isAdded()) return;

                showLoading(false);

                // An HTTP error or an empty body is treated like "no content", and it also wipes
                // the caches.
                if (!response.isSuccessful() || response.body() == null) {
                    clearUiForEmpty("No Movies Available");
                    return;
                }

                MovieHomeResponse body = response.body();

                Log.d(TAG, "status=" + body.status);
                Log.d(TAG, "featured=" + (body.featured != null ? body.featured.getTitle() : "null"));
                // A logged -1 means the field was absent from the body, as opposed to an empty
                // list.
                Log.d(TAG, "genres=" + (body.genres != null ? body.genres.size() : -1));
                Log.d(TAG, "sections=" + (body.sections != null ? body.sections.size() : -1));
                Log.d(TAG, "genreMovies=" + (body.genreMovies != null ? body.genreMovies.size() : -1));

                // A body whose status is false clears the screen just like a failed request.
                if (!body.status) {
                    clearUiForEmpty("No Movies Available");
                    return;
                }

                featuredMovie = body.featured;
                bindFeatured(featuredMovie);

                // Clearing before refilling makes a refresh replace the cache rather than append
                // to it.
                cachedGenreMovies.clear();
                if (body.genreMovies != null) {
                    cachedGenreMovies.putAll(body.genreMovies);
                }

                cachedSections.clear();
                if (body.sections != null) {
                    for (MovieSection section : body.sections) {
                        if (section == null) continue;

                        List<MovieItem> items = section.getItems();
                        // A null item list is replaced with an empty list on the section itself,
                        // so later loops can iterate it; such sections are then dropped as empty.
                        if (items == null) {
                            items = new ArrayList<>();
                            section.setItems(items);
                        }

                        if (!items.isEmpty()) {
                            cachedSections.add(section);
                        }
                    }
                }

                // Fall back to genre collections when the server sent no usable sections
                if (cachedSections.isEmpty() && !cachedGenreMovies.isEmpty()) {
                    // Each non-empty genre becomes a section titled with its key, in map order.
                    // For example, {Action:[a,b], Drama:[]} yields one section "Action" holding a
                    // copy of [a,b].
                    for (Map.Entry<String, List<MovieItem>> entry : cachedGenreMovies.entrySet()) {
                        String genre = entry.getKey();
                        List<MovieItem> list = entry.getValue();
                        if (list == null || list.isEmpty()) continue;

                        MovieSection section = new MovieSection();
                        section.setTitle(genre);
                        section.setSubtitle("Genre Collection");
                        section.setItems(new ArrayList<>(list));
                        cachedSections.add(section);
                    }
                }

                List<String> genres = new ArrayList<>();
                // "All" is always first; filterByGenre matches it case-insensitively to restore
                // the full list.
                genres.add("All");

                // Server genres are trimmed and blanks dropped; only when that list is null or
                // empty are the genre-map keys used, as they stand.
                if (body.genres != null && !body.genres.isEmpty()) {
                    for (String g : body.genres) {
                        if (g != null && !g.trim().isEmpty()) {
                            genres.add(g.trim());
                        }
                    }
                } else if (!cachedGenreMovies.isEmpty()) {
                    genres.addAll(cachedGenreMovies.keySet());
                }

                genreAdapter.submit(genres);
                // A copy is submitted, so the adapter never holds the cache list itself.
                sectionAdapter.submit(new ArrayList<>(cachedSections));

                if (rvMovieGenres != null) {
                    rvMovieGenres.setVisibility(View.GONE);
                }

                if (tvEmptyMovies != null) {
                    tvEmptyMovies.setText("No Movies Available");
                }

                // The empty state needs both no sections and no featured movie; a featured movie
                // alone keeps the screen non-empty.
                boolean empty = cachedSections.isEmpty() && featuredMovie == null;
                showEmpty(empty);

                // A query still in the box, for example during a pull-to-refresh, is reapplied to
                // the new data; otherwise the list would show unfiltered while the box shows text.
                String currentQuery = etSearch != null && etSearch.getText() != null
                        ? etSearch.getText().toString().trim()
                        : "";
                if (!currentQuery.isEmpty()) {
                    applySearch(currentQuery);
                }
            }

            @Override
            public void onFailure(Call<MovieHomeResponse> call, Throwable t) {
                // Called for network and conversion errors; the caches are wiped and the failure
                // message is shown.
                if (!isAdded()) return;

                Log.e(TAG, "loadMoviesHome failed", t);
                showLoading(false);
                clearUiForEmpty("Failed to load movies");
            }
        });
    }

    private void filterByGenre(String selectedGenre) {
        if (!isAdded()) return;

        // Null, blank or "All" in any letter case restores every cached section.
        if (selectedGenre == null
                || selectedGenre.trim().isEmpty()
                || selectedGenre.equalsIgnoreCase("All")) {
            sectionAdapter.submit(new ArrayList<>(cachedSections));
            if (tvEmptyMovies != null) {
                tvEmptyMovies.setText("No Movies Available");
            }
            showEmpty(cachedSections.isEmpty() && featuredMovie == null);
            return;
        }

        // The lookup is exact and case-sensitive; a missing or empty genre shows an empty state
        // naming that genre.
        List<MovieItem> filtered = cachedGenreMovies.get(selectedGenre);
        if (filtered == null || filtered.isEmpty()) {
            sectionAdapter.submit(new ArrayList<>());
            if (tvEmptyMovies != null) {
                tvEmptyMovies.setText("No movies found in " + selectedGenre);
            }
            showEmpty(true);
            return;
        }

        // The chosen genre is shown as one section, with the same subtitle the fallback sections
        // use.
        List<MovieSection> single = new ArrayList<>();
        MovieSection section = new MovieSection();
        section.setTitle(selectedGenre);
        section.setSubtitle("Genre Collection");
        section.setItems(new ArrayList<>(filtered));
        single.add(section);

        sectionAdapter.submit(single);

        if (tvEmptyMovies != null) {
            tvEmptyMovies.setText("No Movies Available");
        }
        showEmpty(false);
    }

    private void applySearch(String query) {
        // Lowercasing with Locale.US keeps matching independent of the device locale, where some
        // languages fold letters differently.
        String q = query == null ? "" : query.trim().toLowerCase(java.util.Locale.US);

        if (q.isEmpty()) {
            sectionAdapter.submit(new ArrayList<>(cachedSections));
            showEmpty(cachedSections.isEmpty() && featuredMovie == null);
            if (tvEmptyMovies != null) {
                tvEmptyMovies.setText("No Movies Available");
            }
            return;
        }

        List<MovieSection> filteredSections = new ArrayList<>();

        // Reads the cache, not the adapter, so a search replaces any genre filter. Each section
        // keeps only items whose lowercased title, description or meta contains the query;
        // sections with no match are dropped. For example, "war" matches the title "Star Wars".
        for (MovieSection section : cachedSections) {
            if (section == null || section.getItems() == null) continue;

            List<MovieItem> matched = new ArrayList<>();

            for (MovieItem item : section.getItems()) {
                if (item == null) continue;

                String title = safe(item.getTitle()).toLowerCase(java.util.Locale.US);
                String desc = safe(item.getDescription()).toLowerCase(java.util.Locale.US);
                String meta = safe(item.getMeta()).toLowerCase(java.util.Locale.US);

                if (title.contains(q) || desc.contains(q) || meta.contains(q)) {
                    matched.add(item);
                }
            }

            if (!matched.isEmpty()) {
                // New section objects hold the matches, so the cached sections' item lists are
                // never changed.
                MovieSection newSection = new MovieSection();
                newSection.setTitle(section.getTitle());
                newSection.setSubtitle(section.getSubtitle());
                newSection.setItems(matched);
                filteredSections.add(newSection);
            }
        }

        sectionAdapter.submit(filteredSections);

        if (filteredSections.isEmpty()) {
            showEmpty(true);
            if (tvEmptyMovies != null) {
                tvEmptyMovies.setText("No movies found");
            }
        } else {
            showEmpty(false);
        }
    }

    private void openSearch() {
        if (searchOpen) return;
        searchOpen = true;

        if (tvLogo != null) tvLogo.setVisibility(View.GONE);
        if (searchContainer != null) {
            searchContainer.setVisibility(View.VISIBLE);
            // Alpha starts at 0 so the container fades in over 180 ms.
            searchContainer.setAlpha(0f);
            searchContainer.animate().alpha(1f).setDuration(180).start();
        }

        if (etSearch != null) {
            // Focus comes first so the keyboard requested next attaches to the search field.
            etSearch.requestFocus();
            showKeyboard();
        }
    }

    private void closeSearch(boolean clearText) {
        if (!searchOpen) return;
        searchOpen = false;

        // Clearing the text below also fires the text watcher, which posts a debounced
        // applySearch("") as well.
        hideKeyboard();

        if (clearText && etSearch != null) {
            etSearch.setText("");
        }

        if (searchContainer != null) {
            // Fades out over 150 ms and only then becomes GONE; openSearch resets alpha itself on
            // the next opening.
            searchContainer.animate()
                    .alpha(0f)
                    .setDuration(150)
                    .withEndAction(() -> {
                        searchContainer.setVisibility(View.GONE);
                        searchContainer.setAlpha(0f);
                    })
                    .start();
        }

        if (tvLogo != null) tvLogo.setVisibility(View.VISIBLE);
        // Restores the full list immediately instead of waiting for the debounced search.
        applySearch("");
    }

    private void showKeyboard() {
        if (!isAdded() || etSearch == null) return;
        // Posted to the field's message queue, so the request runs after the focus change made
        // just before.
        etSearch.post(() -> {
            InputMethodManager imm = (InputMethodManager)
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void hideKeyboard() {
        if (!isAdded() || etSearch == null) return;
        InputMethodManager imm = (InputMethodManager)
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the search field's window token with no flags to dismiss the keyboard.
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
    }

    private void bindFeatured(@Nullable MovieItem item) {
        // With no movie, the banner is hidden, filled with placeholder text and the logo, and both
        // buttons are disabled.
        if (item == null) {
            if (featuredWrap != null) {
                featuredWrap.setVisibility(View.GONE);
            }

            tvFeaturedTag.setText("FEATURED");
            tvFeaturedTitle.setText("No Featured Movie");
            tvFeaturedDesc.setText("Content will appear here when available.");

            Glide.with(this).load(R.drawable.ic_logo).into(imgFeatured);

            btnPlayFeatured.setEnabled(false);
            btnInfoFeatured.setEnabled(false);
            return;
        }

        if (featuredWrap != null) {
            featuredWrap.setVisibility(View.VISIBLE);
        }

        tvFeaturedTag.setText("FEATURED");
        tvFeaturedTitle.setText(safe(item.getTitle()));
        tvFeaturedDesc.setText(safe(item.getDescription()));

        // The logo shows while the image loads and when loading fails.
        Glide.with(this)
                .load(item.getImageUrl())
                .placeholder(R.drawable.ic_logo)
                .error(R.drawable.ic_logo)
                .into(imgFeatured);

        // Play is enabled only when a non-blank video URL exists; Info is enabled whenever there
        // is a movie.
        btnPlayFeatured.setEnabled(!isInvalidUrl(item.getVideoUrl()));
        btnInfoFeatured.setEnabled(true);
    }

    private void openMoviePlayer(MovieItem item) {
        // String extras go through safe, so the player receives trimmed "" instead of null; the id
        // is passed as it is.
        Intent intent = new Intent(requireContext(), MoviePlayerActivity.class);
        intent.putExtra("movie_id", item.getId());
        intent.putExtra("title", safe(item.getTitle()));
        intent.putExtra("video_url", safe(item.getVideoUrl()));
        intent.putExtra("subtitle_url", safe(item.getSubtitleUrl()));
        intent.putExtra("meta", safe(item.getMeta()));
        intent.putExtra("description", safe(item.getDescription()));
        intent.putExtra("image_url", safe(item.getImageUrl()));

        // A concrete ArrayList is what the Serializable putExtra overload receives here.
        ArrayList<MovieItem> related = new ArrayList<>(findRelatedMovies(item));
        intent.putExtra("related_movies", related);

        startActivity(intent);
    }

    // Movies sharing a section with the current one, else any other movie; at most 8
    private List<MovieItem> findRelatedMovies(MovieItem current) {
        // Unique keeps one entry per id in first-seen order. For example, with sections A [1,2,3]
        // and B [3,4] and current id 3, both sections contain 3, so the result is [1,2,4].
        List<MovieItem> result = new ArrayList<>();
        Map<Integer, MovieItem> unique = new LinkedHashMap<>();

        for (MovieSection section : cachedSections) {
            if (section == null || section.getItems() == null) continue;

            boolean containsCurrent = false;
            for (MovieItem item : section.getItems()) {
                if (item != null && item.getId() == current.getId()) {
                    containsCurrent = true;
                    break;
                }
            }

            if (containsCurrent) {
                for (MovieItem item : section.getItems()) {
                    if (item == null) continue;
                    if (item.getId() == current.getId()) continue;
                    unique.put(item.getId(), item);
                }
            }
        }

        // Used when the current movie shares no section with any other movie; then every other
        // cached movie counts as related.
        if (unique.isEmpty()) {
            for (MovieSection section : cachedSections) {
                if (section == null || section.getItems() == null) continue;

                for (MovieItem item : section.getItems()) {
                    if (item == null) continue;
                    if (item.getId() == current.getId()) continue;
                    unique.put(item.getId(), item);
                }
            }
        }

        result.addAll(unique.values());

        if (result.size() > 8) {
            // Copies the first eight, so the caller does not get a view of the longer list.
            return new ArrayList<>(result.subList(0, 8));
        }

        return result;
    }

    /**
     * Wiping featuredMovie and both caches leaves search, genre filtering and related lookup with
     * nothing to show until the next successful load.
     */
    private void clearUiForEmpty(String message) {
        featuredMovie = null;
        cachedSections.clear();
        cachedGenreMovies.clear();

        bindFeatured(null);

        genreAdapter.submit(new ArrayList<>());
        sectionAdapter.submit(new ArrayList<>());

        if (tvEmptyMovies != null) {
            tvEmptyMovies.setText(message);
        }

        showEmpty(true);
    }

    private void showLoading(boolean show) {
        if (progressMovies != null) {
            progressMovies.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        // The pull-to-refresh spinner is only stopped here, never started; showing loading uses
        // the progress bar alone.
        if (!show && swipeRefreshMovies != null) {
            swipeRefreshMovies.setRefreshing(false);
        }
    }

    private void showEmpty(boolean show) {
        if (emptyLayoutMovies != null) {
            emptyLayoutMovies.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (rvMovieSections != null) {
            rvMovieSections.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        // The genre strip is hidden in both states.
        if (rvMovieGenres != null) {
            rvMovieGenres.setVisibility(View.GONE);
        }
        // The banner is forced hidden in the empty state, but shown again only when a featured
        // movie exists.
        if (featuredWrap != null) {
            if (show) {
                featuredWrap.setVisibility(View.GONE);
            } else if (featuredMovie != null) {
                featuredWrap.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isInvalidUrl(@Nullable String url) {
        // Whitespace-only counts as missing, for example a URL of "  ".
        return url == null || url.trim().isEmpty();
    }

    private String safe(@Nullable String s) {
        // Trims as well as mapping null to "".
        return s == null ? "" : s.trim();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a pending search, so one posted just before the view went away does not run
        // afterward.
        if (searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }
    }
}
