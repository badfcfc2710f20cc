/*
 * Lists match highlights fetched from the remote API and lets the user filter them by text and
 * open one in the player activity. loadHighlights stores the full response in allList and then
 * runs applyFilter with the current search text, so every refresh keeps the visible list
 * consistent with what is typed. The search bar's open or closed state lives in searchOpen, which
 * openSearch, closeSearch and the back-press callback all read and change. Tapping a row checks
 * its video URL and passes the item's playback fields to HighlightsPlayer as intent extras.
 */
package com.beltalor.runvio.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltalor.runvio.MainActivity;
import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.HighlightItem;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.ui.home.Adapter.HighlightsAdapter;
import com.beltalor.runvio.ui.player.HighlightsPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HighlightsFragment extends Fragment {

    private SwipeRefreshLayout swipe;
    private RecyclerView rv;
    private View emptyLayout;
    private TextView tvEmpty;
    /**
     * Looked up without a guarantee, so every use of these views is null-checked.
     */
    private View tvLogo, btnSearch, searchContainer, btnSearchClose;
    private AppCompatEditText etSearch;

    private HighlightsAdapter adapter;
    /**
     * An instance field, so it keeps its value when the view is rebuilt while the fragment object
     * stays alive.
     */
    private boolean searchOpen = false;
    /**
     * The complete list from the last load; applyFilter always filters from this and never from
     * the adapter's current contents, so clearing the query brings every item back.
     */
    private List<HighlightItem> allList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.fragment_highlights, container, false);

        View btnMenu = v.findViewById(R.id.btnMenu);
        if (btnMenu != null) {
            btnMenu.setOnClickListener(x -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openDrawer();
                }
            });
        }

        View btnFav = v.findViewById(R.id.btnFav);
        if (btnFav != null) {
            btnFav.setOnClickListener(x -> {
                // The NavHostFragment is found through the activity's fragment manager by the
                // nav_host id, not through this fragment. Any navigation exception is dropped, so
                // a bad destination does nothing.
                NavHostFragment nhf = (NavHostFragment) requireActivity()
                        .getSupportFragmentManager()
                        .findFragmentById(R.id.nav_host);

                if (nhf != null) {
                    NavController navController = nhf.getNavController();
                    try {
                        navController.navigate(R.id.favouritesFragment);
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        tvLogo = v.findViewById(R.id.tvLogo);
        btnSearch = v.findViewById(R.id.btnSearch);
        searchContainer = v.findViewById(R.id.searchContainer);
        etSearch = v.findViewById(R.id.etSearch);
        btnSearchClose = v.findViewById(R.id.btnSearchClose);

        setupSearchUi();

        swipe = v.findViewById(R.id.swipeHighlights);
        rv = v.findViewById(R.id.rvHighlights);
        emptyLayout = v.findViewById(R.id.emptyLayout);
        tvEmpty = v.findViewById(R.id.tvEmpty);

        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new HighlightsAdapter(item -> {
            // The click can arrive after the fragment is detached, and requireContext would then
            // throw. The auth token is never logged; only whether it is present shows as a mask.
            if (!isAdded() || item == null) return;

            String videoUrl = safe(item.videoUrl);
            Log.d("HIGHLIGHT_URL", "videoUrl = " + videoUrl);
            Log.d("HIGHLIGHT_TYPE", "videoType = " + safe(item.videoType));
            Log.d("HIGHLIGHT_REF", "referer = " + safe(item.referer));
            Log.d("HIGHLIGHT_ORIGIN", "origin = " + safe(item.origin));
            Log.d("HIGHLIGHT_UA", "userAgent = " + safe(item.userAgent));
            Log.d("HIGHLIGHT_AUTH", "authToken = " + (safe(item.authToken).isEmpty() ? "" : "***"));

            if (videoUrl.isEmpty()) {
                Toast.makeText(requireContext(), "No video url found", Toast.LENGTH_SHORT).show();
                return;
            }

            // openHighlightPlayer repeats the attach and URL checks, so it is also guarded when
            // reached another way.
            openHighlightPlayer(item);
        });

        rv.setAdapter(adapter);
        swipe.setOnRefreshListener(this::loadHighlights);

        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (searchOpen) {
                            closeSearch(true);
                            return;
                        }

                        // Hand the back press on to the activity's default handling
                        setEnabled(false);
                        // The callback must be disabled first, or the dispatcher would route this
                        // press straight back here.
                        requireActivity().onBackPressed();
                        setEnabled(true);
                    }
                }
        );
        // A view made again from the back stack starts with the search bar hidden, so an open
        // search is shown again with its restored text.
        if (searchOpen) {
            // Reset first because openSearch returns early while searchOpen is true, and the bar
            // would then stay hidden.
            searchOpen = false;
            openSearch();
        }

        // Runs on every view creation, so coming back to this screen always fetches a fresh list.
        loadHighlights();
        return v;
    }

    private void setupSearchUi() {
        if (btnSearch != null) {
            btnSearch.setOnClickListener(v -> openSearch());
        }

        if (btnSearchClose != null) {
            btnSearchClose.setOnClickListener(v -> closeSearch(true));
        }

        if (etSearch != null) {
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters on every keystroke, so the list always matches the field without
                    // pressing search.
                    applyFilter(s == null ? "" : s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Search on the keyboard, or a hardware Enter key, only hides the keyboard and
            // consumes the event. Filtering has already happened as the text changed.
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

    private void openSearch() {
        // The guard makes repeated taps harmless and stops the fade from restarting.
        if (searchOpen) return;

        searchOpen = true;

        if (tvLogo != null) tvLogo.setVisibility(View.GONE);

        if (searchContainer != null) {
            searchContainer.setVisibility(View.VISIBLE);
            // Alpha is set to 0 before the 180 ms fade in, so the bar fades from transparent even
            // if a close animation left it partly visible.
            searchContainer.setAlpha(0f);
            searchContainer.animate().alpha(1f).setDuration(180).start();
        }

        if (etSearch != null) {
            etSearch.requestFocus();
            showKeyboard();
        }
    }

    private void closeSearch(boolean clearText) {
        // Closing an already closed bar does nothing; the back callback relies on this state to
        // decide whether to consume the press.
        if (!searchOpen) return;

        searchOpen = false;
        hideKeyboard();

        if (clearText && etSearch != null) {
            etSearch.setText("");
        }

        // Called even when clearText is false, so the full list comes back while any typed text is
        // kept in the field.
        applyFilter("");

        if (searchContainer != null) {
            searchContainer.animate()
                    .alpha(0f)
                    .setDuration(150)
                    .withEndAction(() -> {
                        // Hidden only when the 150 ms fade ends; alpha is left at 0 ready for the
                        // next openSearch.
                        searchContainer.setVisibility(View.GONE);
                        searchContainer.setAlpha(0f);
                    })
                    .start();
        }

        if (tvLogo != null) tvLogo.setVisibility(View.VISIBLE);
    }

    private void showKeyboard() {
        if (getContext() == null || etSearch == null) return;
        InputMethodManager imm = (InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        if (getContext() == null || etSearch == null) return;
        InputMethodManager imm = (InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    private void applyFilter(String query) {
        // Returns early once detached, because the adapter and empty views belong to a view that
        // may be gone.
        if (!isAdded()) return;

        // The query and each field are lowercased with Locale.US and the query is trimmed, so
        // matching is a case-insensitive substring test. Example: "  ars " becomes "ars" and
        // matches a homeName of "Arsenal". Null items are skipped.
        String q = (query == null) ? "" : query.trim().toLowerCase(Locale.US);
        List<HighlightItem> filtered = new ArrayList<>();

        if (q.isEmpty()) {
            filtered.addAll(allList);
        } else {
            for (HighlightItem item : allList) {
                if (item == null) continue;

                String title = safe(item.title).toLowerCase(Locale.US);
                String home = safe(item.homeName).toLowerCase(Locale.US);
                String away = safe(item.awayName).toLowerCase(Locale.US);

                if (title.contains(q) || home.contains(q) || away.contains(q)) {
                    filtered.add(item);
                }
            }
        }

        adapter.submit(filtered);

        if (filtered.isEmpty()) {
            // An empty result replaces whatever empty message a failed load set.
            tvEmpty.setText("No Highlights Found");
            showEmpty(true);
        } else {
            showEmpty(false);
        }
    }

    private void loadHighlights() {
        swipe.setRefreshing(true);
        // The spinner shows and the empty panel is hidden until a callback decides what to
        // display.
        showEmpty(false);

        ApiClient.api().getHighlights().enqueue(new Callback<List<HighlightItem>>() {
            @Override
            public void onResponse(
                    @NonNull Call<List<HighlightItem>> call,
                    @NonNull Response<List<HighlightItem>> res
            ) {
                // Retrofit callbacks can arrive after the user has left; touching the views then
                // would fail, so the result is dropped.
                if (!isAdded()) return;

                swipe.setRefreshing(false);

                if (!res.isSuccessful()) {
                    // On an HTTP error allList is cleared as well, so a later search cannot bring
                    // back items from an older load. The status code is shown, for example
                    // "Highlights error: 500".
                    allList = new ArrayList<>();
                    adapter.submit(new ArrayList<>());
                    tvEmpty.setText("Highlights error: " + res.code());
                    showEmpty(true);
                    return;
                }

                List<HighlightItem> body = res.body();
                // A null body counts as an empty list, which ends in the "No Highlights Found"
                // message through applyFilter.
                allList = (body == null) ? new ArrayList<>() : body;

                // Re-apply the current search text to the fresh list
                String currentQuery = etSearch != null
                        ? etSearch.getText().toString()
                        : "";

                applyFilter(currentQuery);
            }

            @Override
            public void onFailure(
                    @NonNull Call<List<HighlightItem>> call,
                    @NonNull Throwable t
            ) {
                if (!isAdded()) return;

                swipe.setRefreshing(false);
                // Same reset as the HTTP error branch, with a generic message because there is no
                // status code.
                allList = new ArrayList<>();
                adapter.submit(new ArrayList<>());
                tvEmpty.setText("Load failed");
                showEmpty(true);
            }
        });
    }

    private void openHighlightPlayer(HighlightItem item) {
        if (!isAdded() || item == null) return;

        String videoUrl = safe(item.videoUrl);

        if (videoUrl.isEmpty()) {
            Toast.makeText(requireContext(), "No video url found", Toast.LENGTH_SHORT).show();
            return;
        }

        // The player title is built from the team names, not item.title. Missing names become
        // empty, for example " vs Chelsea".
        String title = safe(item.homeName) + " vs " + safe(item.awayName);

        Intent i = new Intent(requireContext(), HighlightsPlayer.class);
        i.putExtra("title", title);
        i.putExtra("video_url", videoUrl);
        // Each optional header field is passed through safe, so the player gets empty strings and
        // never null. is_live is false because these are recorded highlights.
        i.putExtra("video_type", safe(item.videoType));
        i.putExtra("referer", safe(item.referer));
        i.putExtra("origin", safe(item.origin));
        i.putExtra("user_agent", safe(item.userAgent));
        i.putExtra("auth_token", safe(item.authToken));
        i.putExtra("is_live", false);

        startActivity(i);
    }

    private void showEmpty(boolean show) {
        // The empty panel and the list are shown in turn, never both together.
        if (emptyLayout == null || rv == null) return;
        emptyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        rv.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Turns null and blank input into "" and trims everything else. Example: "  abc " gives "abc"
     * and "   " gives "". Callers can then test with isEmpty alone.
     */
    private String safe(String s) {
        if (s == null) return "";
        String trimmed = s.trim();
        return trimmed.isEmpty() ? "" : trimmed;
    }
}
