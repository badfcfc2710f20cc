/*
 * Shows the home list of matches with category chips, status tabs, a collapsible search bar and
 * pull-to-refresh. Categories are fetched with a local "All" entry put first, then matches for the
 * chosen category are always fetched with status "all" into cachedAll. Tab counts, status
 * filtering, sorting and search filtering all run locally on that cache. The selected tab and
 * category, the caches and searchOpen live on the fragment instance and outlast onDestroyView, so
 * a rebuilt view reuses them. Each Retrofit call is cancelled when it is replaced or when the view
 * is destroyed, and its callbacks drop results once cancelled or detached.
 */
package com.beltalor.runvio.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltalor.runvio.MainActivity;
import com.beltalor.runvio.R;
import com.beltalor.runvio.data.local.TeamFavoriteStore;
import com.beltalor.runvio.data.model.AppConfig;
import com.beltalor.runvio.data.model.Category;
import com.beltalor.runvio.data.model.MatchItem;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.ui.home.Adapter.ChipAdapter;
import com.beltalor.runvio.ui.home.Adapter.MatchAdapter;
import com.beltalor.runvio.ui.player.PlayerActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Tapping a match opens the player and long-pressing it offers a favourite team, except for
 * upcoming matches, which only show a toast.
 */
public class HomeFragment extends Fragment {

    private RecyclerView rvChips, rvMatches;
    private ChipAdapter chipAdapter;
    private MatchAdapter matchAdapter;

    private TextView tvBanner, tvEmpty;
    private View emptyLayout;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Status tabs; their labels carry the match count for each status and a check mark on the
     * selected tab.
     */
    private TextView segRecent, segLive, segUpcoming, segAll;

    private View tvLogo;
    private View btnSearch;
    private View btnSearchClose;
    private View searchContainer;
    private AppCompatEditText etSearch;

    /**
     * Kept on the fragment, not the view, so onCreateView can reopen the search bar after the view
     * is rebuilt.
     */
    private boolean searchOpen = false;
    private boolean isLoadingMatches = false;
    /**
     * Pending debounced filter task; it is kept so a newer keystroke, closing the search or
     * destroying the view can remove it before it runs.
     */
    private Runnable searchRunnable;

    /**
     * One of "recent", "live", "upcoming" or "all"; other code treats any unknown value like
     * "all".
     */
    private String currentStatus = "all";
    /**
     * Null means the "All" chip, so the matches request is sent without a category.
     */
    @Nullable
    private Integer currentCategoryId = null;

    /**
     * Filled by computeCounts from the whole unfiltered cache, so switching tabs never changes
     * them.
     */
    private int countRecent = 0;
    private int countLive = 0;
    private int countUpcoming = 0;
    private int countAll = 0;

    /**
     * Latest match list for the current category with every status, kept across view rebuilds.
     */
    private List<MatchItem> cachedAll = new ArrayList<>();
    private List<Category> cachedCategories = new ArrayList<>();
    /**
     * Runs the debounced search on the main thread, where the adapter may be touched.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());

    /**
     * Each in-flight request is kept so a newer request or onDestroyView can cancel it.
     */
    private Call<AppConfig> configCall;
    private Call<List<Category>> categoriesCall;
    private Call<List<MatchItem>> matchesCall;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_home, container, false);

        bindViews(v);
        setupTopBar(v);
        setupSearchUi();
        setupRecyclerViews();
        setupTabs();
        setupSwipeRefresh();
        setupBackPress();
        // A view made again from the back stack starts with the search bar hidden, so an open
        // search is shown again with its restored text.
        if (searchOpen) {
            searchOpen = false;
            openSearch();
        }

        // The spinner is shown before any data arrives. It is cleared by onMatchesLoaded, or below
        // when cached data can be used straight away.
        updateSegmentText();
        updateSegUI();
        setRefreshing(true);

        loadConfig();

        // With cached categories, both lists are redrawn from memory and no categories or matches
        // request is sent. Only the banner config is fetched again.
        if (cachedCategories != null && !cachedCategories.isEmpty()) {
            if (chipAdapter != null) {
                chipAdapter.submit(cachedCategories);
                chipAdapter.setSelectedPosition(getSelectedChipPosition());
            }
            computeCounts(cachedAll);
            updateSegmentText();
            updateSegUI();
            applyFilterFromCache();
            setRefreshing(false);
        } else {
            loadCategories();
        }

        return v;
    }

    private void bindViews(@NonNull View v) {
        tvLogo = v.findViewById(R.id.tvLogo);
        btnSearch = v.findViewById(R.id.btnSearch);
        btnSearchClose = v.findViewById(R.id.btnSearchClose);
        searchContainer = v.findViewById(R.id.searchContainer);
        etSearch = v.findViewById(R.id.etSearch);

        tvBanner = v.findViewById(R.id.tvBanner);
        rvChips = v.findViewById(R.id.rvChips);
        rvMatches = v.findViewById(R.id.rvMatches);
        emptyLayout = v.findViewById(R.id.emptyLayout);
        tvEmpty = v.findViewById(R.id.tvEmpty);
        swipeRefresh = v.findViewById(R.id.swipeRefresh);

        segRecent = v.findViewById(R.id.segRecent);
        segLive = v.findViewById(R.id.segLive);
        segUpcoming = v.findViewById(R.id.segUpcoming);
        segAll = v.findViewById(R.id.segAll);
    }

    private void setupTopBar(@NonNull View v) {
        View btnMenu = v.findViewById(R.id.btnMenu);
        View btnFav = v.findViewById(R.id.btnFav);

        if (btnMenu != null) {
            btnMenu.setOnClickListener(x -> {
                // The drawer opens only when the host activity is MainActivity; on any other host
                // the tap does nothing.
                if (requireActivity() instanceof MainActivity) {
                    ((MainActivity) requireActivity()).openDrawer();
                }
            });
        }

        if (btnFav != null) {
            btnFav.setOnClickListener(x -> {
                // Any exception thrown while navigating is caught and ignored, so the tap simply
                // has no effect.
                try {
                    NavHostFragment.findNavController(this).navigate(R.id.favouritesFragment);
                } catch (Exception ignored) {
                }
            });
        }
    }

    private void setupRecyclerViews() {
        if (rvChips != null) {
            rvChips.setLayoutManager(
                    new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false)
            );
            rvChips.setHasFixedSize(false);
            rvChips.setNestedScrollingEnabled(false);
            rvChips.setItemAnimator(null);

            chipAdapter = new ChipAdapter((category, position) -> {
                // The synthetic "All" chip has id 0, which is mapped to null so the request
                // carries no category. A chip tap always fetches again from the network instead of
                // filtering the cache.
                currentCategoryId = (category.id == 0) ? null : category.id;

                // The adapter is nulled in onDestroyView, so the click handler checks it before
                // use.
                if (chipAdapter != null) {
                    chipAdapter.setSelectedPosition(position);
                }

                loadAllThenRender();
            });

            rvChips.setAdapter(chipAdapter);
        }

        if (rvMatches != null) {
            rvMatches.setLayoutManager(new LinearLayoutManager(getContext()));
            rvMatches.setHasFixedSize(false);
            rvMatches.setItemViewCacheSize(20);
            rvMatches.setNestedScrollingEnabled(true);
            rvMatches.setItemAnimator(null);

            matchAdapter = new MatchAdapter();
            rvMatches.setAdapter(matchAdapter);

            matchAdapter.setOnMatchClick(item -> {
                if (getContext() == null) return;
                if (item == null) return;

                // Status is normalised first, so values such as " Upcoming " are also blocked.
                String statusNow = normalizeStatus(item.status);
                if ("upcoming".equals(statusNow)) {
                    Toast.makeText(getContext(), "Match has not started yet", Toast.LENGTH_SHORT).show();
                    return;
                }

                openPlayer(item);
            });

            matchAdapter.setOnMatchLongClick(item -> {
                if (getContext() == null) return;
                if (item == null) return;

                String statusNow = normalizeStatus(item.status);
                if ("upcoming".equals(statusNow)) {
                    Toast.makeText(getContext(), "Upcoming match cannot be added now", Toast.LENGTH_SHORT).show();
                    return;
                }

                showAddFavouriteDialog(item);
            });
        }
    }

    private void setupTabs() {
        if (segRecent != null) segRecent.setOnClickListener(v -> changeStatus("recent"));
        if (segLive != null) segLive.setOnClickListener(v -> changeStatus("live"));
        if (segUpcoming != null) segUpcoming.setOnClickListener(v -> changeStatus("upcoming"));
        if (segAll != null) segAll.setOnClickListener(v -> changeStatus("all"));
    }

    private void setupSwipeRefresh() {
        if (swipeRefresh == null) return;

        swipeRefresh.setColorSchemeResources(R.color.accent);

        // The refresh gesture starts only when the match list is already at its top.
        // canScrollVertically(-1) is true while there is content above.
        swipeRefresh.setOnChildScrollUpCallback((parent, child) ->
                rvMatches != null && rvMatches.canScrollVertically(-1)
        );

        swipeRefresh.setOnRefreshListener(() -> {
            // An open search bar stays open with its text. applyFilterFromCache reads that text
            // again when the new matches arrive.
            loadConfig();

            // Without categories, the full chain runs: categories first, then matches.
            if (cachedCategories != null && !cachedCategories.isEmpty()) {
                loadAllThenRender();
            } else {
                loadCategories();
            }
        });
    }

    private void setupBackPress() {
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // While searching, Back only closes the search bar and clears its text.
                        if (searchOpen) {
                            closeSearch(true);
                        } else {
                            // The callback turns itself off before passing Back on, so the
                            // dispatcher reaches the next handler instead of calling this one
                            // again. It is then turned back on for the next press.
                            setEnabled(false);
                            requireActivity().getOnBackPressedDispatcher().onBackPressed();
                            setEnabled(true);
                        }
                    }
                }
        );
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
                    // Each keystroke removes the pending filter and schedules a new one 180 ms
                    // later. Typing "abc" quickly therefore filters only once, with "abc". This
                    // text is not trimmed, unlike the text applyFilterFromCache reads.
                    final String text = s == null ? "" : s.toString();

                    if (searchRunnable != null) {
                        searchHandler.removeCallbacks(searchRunnable);
                    }

                    searchRunnable = () -> {
                        if (matchAdapter != null) {
                            matchAdapter.filter(text);
                        }
                    };

                    searchHandler.postDelayed(searchRunnable, 180);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            etSearch.setOnEditorActionListener((v, actionId, event) -> {
                // Both the keyboard's search action and a hardware Enter key-down just hide the
                // keyboard and consume the event. Any other action returns false and keeps its
                // default handling.
                boolean enterPressed = event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;

                if (actionId == EditorInfo.IME_ACTION_SEARCH || enterPressed) {
                    hideKeyboard();
                    return true;
                }
                return false;
            });
        }
    }

    private void openSearch() {
        // A second call while the bar is open does nothing, so the animations never restart.
        if (searchOpen) return;

        searchOpen = true;

        if (tvLogo != null) {
            // The logo fades out over 120 ms and only becomes GONE at the end of the fade.
            tvLogo.animate()
                    .alpha(0f)
                    .setDuration(120)
                    .withEndAction(() -> tvLogo.setVisibility(View.GONE))
                    .start();
        }

        if (searchContainer != null) {
            searchContainer.setVisibility(View.VISIBLE);
            // The bar starts transparent and 10 px above its place, then slides down while fading
            // in.
            searchContainer.setAlpha(0f);
            searchContainer.setTranslationY(-10f);
            searchContainer.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(180)
                    .start();
        }

        if (etSearch != null) {
            etSearch.requestFocus();
            showKeyboard();
        }
    }

    private void closeSearch(boolean clearText) {
        // With clearText false, a call on a closed bar does nothing. With clearText true, as every
        // caller passes, it always runs.
        if (!searchOpen && !clearText) return;

        searchOpen = false;
        hideKeyboard();

        // A debounced filter still pending would otherwise apply the old text again after the list
        // was reset.
        if (searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }

        if (clearText && etSearch != null) {
            etSearch.setText("");
        }

        if (matchAdapter != null) {
            // Clearing the filter directly shows the full list at once instead of waiting for the
            // debounce from setText.
            matchAdapter.filter("");
        }

        // The bar is only hidden when the fade ends. Alpha and translation are then reset for the
        // next openSearch, which sets its own start values.
        if (searchContainer != null && searchContainer.getVisibility() == View.VISIBLE) {
            searchContainer.animate()
                    .alpha(0f)
                    .translationY(-10f)
                    .setDuration(150)
                    .withEndAction(() -> {
                        if (searchContainer != null) {
                            searchContainer.setVisibility(View.GONE);
                            searchContainer.setAlpha(0f);
                            searchContainer.setTranslationY(0f);
                        }
                    })
                    .start();
        }

        if (tvLogo != null) {
            tvLogo.setVisibility(View.VISIBLE);
            // The logo is made visible at alpha 0 so it fades in instead of appearing at once.
            tvLogo.setAlpha(0f);
            tvLogo.animate().alpha(1f).setDuration(160).start();
        }
    }

    private void showKeyboard() {
        if (!isAdded() || etSearch == null) return;

        // The request is posted so it runs after the focus change. The context is checked again
        // because the fragment may detach before the post runs.
        etSearch.post(() -> {
            Context ctx = getContext();
            if (ctx == null) return;

            InputMethodManager imm =
                    (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void hideKeyboard() {
        if (!isAdded() || etSearch == null) return;

        Context ctx = getContext();
        if (ctx == null) return;

        InputMethodManager imm =
                (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            // Uses the search field's window token, so nothing happens when that field is not
            // attached to a window.
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
    }

    private void changeStatus(String status) {
        // Tapping the tab that is already selected does nothing. A change only filters the cache
        // again and sends no request.
        if (status == null || currentStatus.equals(status)) return;

        currentStatus = status;
        animateSelectedTab();
        updateSegmentText();
        updateSegUI();
        applyFilterFromCache();
    }

    private void animateSelectedTab() {
        TextView selectedTab;

        switch (currentStatus) {
            case "recent":
                selectedTab = segRecent;
                break;
            case "live":
                selectedTab = segLive;
                break;
            case "upcoming":
                selectedTab = segUpcoming;
                break;
            case "all":
            default:
                selectedTab = segAll;
                break;
        }

        // All four tabs are scaled back to 1 first. The later animation on the selected tab then
        // takes over its scale and grows it to 1.04.
        resetTabScale(segRecent);
        resetTabScale(segLive);
        resetTabScale(segUpcoming);
        resetTabScale(segAll);

        if (selectedTab != null) {
            selectedTab.animate()
                    .scaleX(1.04f)
                    .scaleY(1.04f)
                    .setDuration(140)
                    .start();
        }
    }

    private void resetTabScale(TextView tab) {
        if (tab == null) return;

        tab.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(120)
                .start();
    }

    private void loadConfig() {
        if (configCall != null) {
            configCall.cancel();
        }

        configCall = ApiClient.api().getConfig();

        configCall.enqueue(new Callback<AppConfig>() {
            @Override
            public void onResponse(@NonNull Call<AppConfig> call,
                                   @NonNull Response<AppConfig> response) {
                // A cancelled call, or a fragment no longer added, drops the result so no detached
                // view is touched.
                if (!isAdded() || call.isCanceled()) return;

                if (response.isSuccessful() && response.body() != null) {
                    if (tvBanner != null) {
                        String text = response.body().bannerText;
                        // A null bannerText clears the banner instead of leaving the old text.
                        tvBanner.setText(text == null ? "" : text);
                        tvBanner.setSelected(true);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<AppConfig> call, @NonNull Throwable t) {
                if (!isAdded() || call.isCanceled()) return;

                // On failure the banner keeps its earlier text but is still marked selected, as on
                // success.
                if (tvBanner != null) {
                    tvBanner.setSelected(true);
                }
            }
        });
    }

    private void loadCategories() {
        setRefreshing(true);

        if (categoriesCall != null) {
            categoriesCall.cancel();
        }

        categoriesCall = ApiClient.api().getCategories();

        categoriesCall.enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(@NonNull Call<List<Category>> call,
                                   @NonNull Response<List<Category>> response) {
                if (!isAdded() || call.isCanceled()) return;

                // The local "All" chip (id 0) always comes first, so the chip row has at least one
                // entry even after an HTTP error or a network failure.
                List<Category> all = new ArrayList<>();
                all.add(new Category(0, "All", "", 0));

                if (response.isSuccessful() && response.body() != null) {
                    all.addAll(response.body());
                }

                cachedCategories = all;

                if (chipAdapter != null) {
                    chipAdapter.submit(cachedCategories);
                    chipAdapter.setSelectedPosition(getSelectedChipPosition());
                }

                // Matches are loaded only after the chips are set, so the right chip is
                // highlighted when the list appears.
                loadAllThenRender();
            }

            @Override
            public void onFailure(@NonNull Call<List<Category>> call, @NonNull Throwable t) {
                if (!isAdded() || call.isCanceled()) return;

                List<Category> all = new ArrayList<>();
                all.add(new Category(0, "All", "", 0));
                cachedCategories = all;

                if (chipAdapter != null) {
                    chipAdapter.submit(cachedCategories);
                    chipAdapter.setSelectedPosition(getSelectedChipPosition());
                }

                loadAllThenRender();
            }
        });
    }

    private int getSelectedChipPosition() {
        if (cachedCategories == null || cachedCategories.isEmpty()) return 0;
        // Position 0 is the local "All" chip. It is also returned when the stored id is no longer
        // among the categories.
        if (currentCategoryId == null) return 0;

        for (int i = 0; i < cachedCategories.size(); i++) {
            Category item = cachedCategories.get(i);
            if (item == null) continue;

            // Compares by unboxing currentCategoryId, which cannot be null here. With chips
            // All(0), A(5), B(9) and id 9 the result is 2, and with id 7 it is 0.
            if (item.id == currentCategoryId) {
                return i;
            }
        }

        return 0;
    }

    private void loadAllThenRender() {
        if (isLoadingMatches && matchesCall != null) {
            matchesCall.cancel();
        }

        // Marks a request as running; onMatchesLoaded clears it.
        isLoadingMatches = true;

        setRefreshing(true);
        // The empty view is hidden while loading, so it doesn't flash before results arrive.
        showEmpty(false);

        // Cancelling the old call makes its callback return early, so a slower response from an
        // earlier category cannot replace newer data.
        if (matchesCall != null) {
            matchesCall.cancel();
        }

        // Status is always "all" because the tabs filter locally, and the counts need every
        // status.
        matchesCall = ApiClient.api().getMatches("all", currentCategoryId);

        matchesCall.enqueue(new Callback<List<MatchItem>>() {
            @Override
            public void onResponse(@NonNull Call<List<MatchItem>> call,
                                   @NonNull Response<List<MatchItem>> response) {
                if (!isAdded() || call.isCanceled()) return;

                // An HTTP error or an empty body leaves an empty cache, so all counts become 0 and
                // the empty view is shown.
                cachedAll = response.isSuccessful() && response.body() != null
                        ? response.body()
                        : new ArrayList<>();

                onMatchesLoaded();
            }

            @Override
            public void onFailure(@NonNull Call<List<MatchItem>> call, @NonNull Throwable t) {
                if (!isAdded() || call.isCanceled()) return;

                cachedAll = new ArrayList<>();
                onMatchesLoaded();
            }
        });
    }

    /**
     * Order matters: the counts must be computed before the tab labels read them, and the list is
     * filtered before the spinner stops.
     */
    private void onMatchesLoaded() {
        isLoadingMatches = false;
        computeCounts(cachedAll);
        updateSegmentText();
        updateSegUI();
        applyFilterFromCache();
        setRefreshing(false);
    }

    private void setRefreshing(boolean show) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(show);
        }
    }

    private void applyFilterFromCache() {
        // The matches are copied into a new list, so sorting never reorders cachedAll.
        List<MatchItem> filtered = new ArrayList<>();

        for (MatchItem item : cachedAll) {
            if (item == null) continue;

            String itemStatus = normalizeStatus(item.status);

            if ("all".equals(currentStatus) || currentStatus.equals(itemStatus)) {
                filtered.add(item);
            }
        }

        if ("all".equals(currentStatus)) {
            // Under "all" the order is live, recent, upcoming, then any other status. List.sort is
            // stable, so matches with the same status keep the server's order. For example,
            // upcoming, live, finished, recent becomes live, recent, finished, upcoming.
            filtered.sort(Comparator.comparingInt(this::getStatusPriority));
        }

        if (matchAdapter != null) {
            matchAdapter.submit(filtered);

            // The current search text is applied again after every submit, so a refresh or tab
            // change keeps the search in effect.
            String searchText = "";
            if (etSearch != null && etSearch.getText() != null) {
                searchText = etSearch.getText().toString().trim();
            }

            matchAdapter.filter(searchText);
        }

        if (tvEmpty != null) {
            tvEmpty.setText(getEmptyText());
        }

        // Emptiness is judged before the search filter, so a search with no hits leaves the list
        // showing, not the empty message.
        showEmpty(filtered.isEmpty());
    }

    @NonNull
    private String normalizeStatus(String status) {
        if (status == null) return "";
        // Locale.US keeps lowercasing the same on every device locale. " LIVE " becomes "live",
        // and null becomes "", which matches no tab.
        return status.trim().toLowerCase(Locale.US);
    }

    /**
     * Used only as the sort key; unknown and null statuses sort last.
     */
    private int getStatusPriority(@Nullable MatchItem item) {
        String status = normalizeStatus(item == null ? null : item.status);

        switch (status) {
            case "live":
                return 0;
            case "recent":
                return 1;
            case "upcoming":
                return 2;
            default:
                return 3;
        }
    }

    private void computeCounts(List<MatchItem> allList) {
        countRecent = 0;
        countLive = 0;
        countUpcoming = 0;
        // The counts are reset first, so a null list leaves every tab at 0.
        countAll = 0;

        if (allList == null) return;

        for (MatchItem item : allList) {
            if (item == null) continue;

            String status = normalizeStatus(item.status);

            switch (status) {
                case "recent":
                    countRecent++;
                    break;
                case "live":
                    countLive++;
                    break;
                case "upcoming":
                    countUpcoming++;
                    break;
                default:
                    break;
            }
        }

        // The All count is the size of the raw list, including null items and unknown statuses.
        // For 2 live, 1 recent and 1 "finished" the labels show Live 2, Recent 1, Upcoming 0 and
        // All 4.
        countAll = allList.size();
    }

    private void updateSegmentText() {
        // Nothing changes unless all four tabs are bound.
        if (segRecent == null || segLive == null || segUpcoming == null || segAll == null) return;

        // The selected tab gets a check prefix, for example "✓ Live (2)".
        segRecent.setText((currentStatus.equals("recent") ? "✓ " : "") + "Recent (" + countRecent + ")");
        segLive.setText((currentStatus.equals("live") ? "✓ " : "") + "Live (" + countLive + ")");
        segUpcoming.setText((currentStatus.equals("upcoming") ? "✓ " : "") + "Upcoming (" + countUpcoming + ")");
        segAll.setText((currentStatus.equals("all") ? "✓ " : "") + "All (" + countAll + ")");
    }

    private String getEmptyText() {
        // The message follows the selected tab; any unknown status uses the general text.
        switch (currentStatus) {
            case "live":
                return "No Live Event Available";
            case "recent":
                return "No Recent Event Available";
            case "upcoming":
                return "No Upcoming Event Available";
            case "all":
            default:
                return "No Event Available";
        }
    }

    private void showEmpty(boolean show) {
        if (rvMatches == null || emptyLayout == null) return;

        if (show) {
            rvMatches.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            rvMatches.setVisibility(View.VISIBLE);
        }
    }

    private void updateSegUI() {
        updateSingleTab(segRecent, "recent".equals(currentStatus));
        updateSingleTab(segLive, "live".equals(currentStatus));
        updateSingleTab(segUpcoming, "upcoming".equals(currentStatus));
        updateSingleTab(segAll, "all".equals(currentStatus));
    }

    private void updateSingleTab(@Nullable TextView tab, boolean selected) {
        // requireContext throws when the fragment is not attached, so detached calls return first.
        if (tab == null || !isAdded()) return;

        tab.setBackgroundResource(selected ? R.drawable.bg_tab_selected : R.drawable.bg_tab_unselected);
        tab.setTextColor(ContextCompat.getColor(requireContext(), selected ? R.color.text : R.color.textDim));
    }

    private void showAddFavouriteDialog(@NonNull MatchItem item) {
        if (!isAdded()) return;

        // A null or blank team name falls back to "Home" or "Away", matching the title openPlayer
        // builds.
        String homeName = (item.homeName != null && !item.homeName.trim().isEmpty())
                ? item.homeName.trim()
                : "Home";

        String awayName = (item.awayName != null && !item.awayName.trim().isEmpty())
                ? item.awayName.trim()
                : "Away";

        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_add_favourites, null);

        TextView btnCancel = dialogView.findViewById(R.id.btnCancel);
        TextView btnAdd = dialogView.findViewById(R.id.btnAdd);
        RadioGroup rgTeams = dialogView.findViewById(R.id.rgTeams);
        RadioButton rbTeam1 = dialogView.findViewById(R.id.rbTeam1);
        RadioButton rbTeam2 = dialogView.findViewById(R.id.rbTeam2);

        rbTeam1.setText(homeName);
        rbTeam2.setText(awayName);
        // The home team is pre-selected, so Add always has a team to save.
        rbTeam1.setChecked(true);

        AlertDialog dialog = new AlertDialog.Builder(
                requireContext(),
                R.style.FavDialogTheme
        )
                .setView(dialogView)
                .create();

        dialog.show();

        // Window changes are made after show(). The transparent background lets the layout's own
        // background show, and the width is fixed at 320 dp.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(dp(320), WindowManager.LayoutParams.WRAP_CONTENT);
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnAdd.setOnClickListener(v -> {
            // Only a checked second button picks the away team; any other state saves the home
            // team.
            String selectedName = rgTeams.getCheckedRadioButtonId() == R.id.rbTeam2
                    ? awayName
                    : homeName;

            // A false result from the store is reported to the user as already added.
            boolean added = TeamFavoriteStore.add(requireContext(), selectedName);

            Toast.makeText(
                    requireContext(),
                    added ? "Added: " + selectedName : "Already added: " + selectedName,
                    Toast.LENGTH_SHORT
            ).show();

            dialog.dismiss();
        });
    }

    private void openPlayer(@NonNull MatchItem item) {
        if (getContext() == null) return;

        Intent intent = new Intent(getContext(), PlayerActivity.class);
        // A channelId of 0 falls back to the match's own id, so the player always gets an id.
        intent.putExtra("channel_id", item.channelId != 0 ? item.channelId : item.id);

        String home = (item.homeName != null && !item.homeName.trim().isEmpty())
                ? item.homeName.trim()
                : "Home";

        String away = (item.awayName != null && !item.awayName.trim().isEmpty())
                ? item.awayName.trim()
                : "Away";

        intent.putExtra("title", home + " vs " + away);
        // The player learns whether the match is live from the normalised status.
        intent.putExtra("is_live", "live".equals(normalizeStatus(item.status)));

        startActivity(intent);
    }

    private int dp(int value) {
        // Scales by screen density and truncates. For example, 320 at density 2.75 gives 880 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pending search work and network calls are stopped so nothing touches the destroyed
        // views. Their callbacks also return early once isCanceled is true.
        if (searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }

        if (configCall != null) configCall.cancel();
        if (categoriesCall != null) categoriesCall.cancel();
        if (matchesCall != null) matchesCall.cancel();

        if (matchAdapter != null) {
            matchAdapter.release();
        }

        // View references are dropped so a fragment kept on the back stack doesn't hold the old
        // view tree. Selection, caches and searchOpen stay for the next onCreateView.
        rvChips = null;
        rvMatches = null;
        chipAdapter = null;
        matchAdapter = null;

        tvBanner = null;
        tvEmpty = null;
        emptyLayout = null;
        swipeRefresh = null;

        segRecent = null;
        segLive = null;
        segUpcoming = null;
        segAll = null;

        tvLogo = null;
        btnSearch = null;
        btnSearchClose = null;
        searchContainer = null;
        etSearch = null;
    }
}
