/*
 * Lists channel categories from the API in a two-column grid, with a search bar that takes the
 * logo's place and filters the loaded list by name. The full server result is kept in allList, and
 * every display goes through applyFilter, which copies the matching entries into a new list and
 * passes it to showList. showList switches between the grid and the empty text and feeds the
 * adapter. Loading starts one main-looper post after the view is created and runs again on swipe
 * refresh, with each new request cancelling the one before. Back closes an open search before it
 * leaves the screen.
 */
package com.beltalor.runvio.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltalor.runvio.MainActivity;
import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.ChannelCategory;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.ui.home.Adapter.ChannelCategoryAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChannelCategoriesFragment extends Fragment {

    private View tvLogo;
    private View btnSearch, btnSearchClose;
    private View searchContainer;
    private AppCompatEditText etSearch;

    private SwipeRefreshLayout swipeCat;
    private RecyclerView rvCategories;
    private TextView tvEmptyCat;

    private ChannelCategoryAdapter adapter;

    /**
     * Kept so a newer load or onDestroyView can cancel it; both callbacks return early for a
     * cancelled call.
     */
    private Call<List<ChannelCategory>> categoriesCall;

    /**
     * Lives on the fragment instance, not the view, so it outlasts onDestroyView and lets
     * onCreateView reopen the bar when the view is made again.
     */
    private boolean searchOpen = false;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Used only for the debounced filter runnable, so that runnable can be removed without
     * touching the posted first load on ui.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable searchRunnable;

    /**
     * Unfiltered server result. It is replaced on a successful response and emptied on an error or
     * failure, and filtering only reads it.
     */
    private final List<ChannelCategory> allList = new ArrayList<>();
    /**
     * Reset in onDestroyView, so each new view gets exactly one automatic load from the posted
     * runnable.
     */
    private boolean firstLoaded = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_channel_categories, container, false);

        bindViews(v);
        setupTopBar(v);
        setupSearchUi();
        setupRecycler();
        setupSwipeRefresh();
        setupBackPress();
        // A view made again from the back stack starts with the search bar hidden, so an open
        // search is shown again with its restored text.
        if (searchOpen) {
            // Cleared first because openSearch returns at once when searchOpen is already true.
            searchOpen = false;
            openSearch();
        }

        // Start with loading UI
        showLoading(true);

        // First frame light; load after settle
        ui.post(() -> {
            // The post may run after the fragment has been detached, and then nothing is loaded.
            if (firstLoaded || !isAdded()) return;
            firstLoaded = true;
            loadCategories();
        });

        return v;
    }

    private void bindViews(@NonNull View v) {
        tvLogo = v.findViewById(R.id.tvLogo);

        btnSearch = v.findViewById(R.id.btnSearch);
        btnSearchClose = v.findViewById(R.id.btnSearchClose);
        searchContainer = v.findViewById(R.id.searchContainer);
        etSearch = v.findViewById(R.id.etSearch);

        swipeCat = v.findViewById(R.id.swipeCat);
        rvCategories = v.findViewById(R.id.rvCategories);

        // Make sure your XML TextView id is tvEmptyCat
        tvEmptyCat = v.findViewById(R.id.tvEmptyCat);
    }

    private void setupTopBar(@NonNull View v) {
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
                NavHostFragment host = (NavHostFragment)
                        requireActivity()
                                .getSupportFragmentManager()
                                .findFragmentById(R.id.nav_host);

                if (host != null) {
                    NavController navController = host.getNavController();
                    try {
                        navController.navigate(R.id.favouritesFragment);
                    } catch (Exception ignored) {}
                }
            });
        }
    }

    private void setupRecycler() {
        if (rvCategories == null) return;

        rvCategories.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // Disabling the item animator means a new list from a filter or refresh replaces the cells
        // without change animations.
        rvCategories.setHasFixedSize(true);
        rvCategories.setItemAnimator(null);

        // The adapter starts empty. A tapped category opens channelsFragment with its id under
        // "category_id".
        adapter = new ChannelCategoryAdapter(new ArrayList<>(), category -> {
            NavController nav = NavHostFragment.findNavController(this);

            Bundle args = new Bundle();
            args.putInt("category_id", category.getId());

            // Make sure nav_graph destination id matches
            nav.navigate(R.id.channelsFragment, args);
        });

        rvCategories.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        if (swipeCat == null) return;

        swipeCat.setColorSchemeResources(R.color.accent);
        // A pull runs the same load as the first one, which cancels any request still in flight.
        swipeCat.setOnRefreshListener(this::loadCategories);
    }

    private void setupBackPress() {
        // Registered with the view lifecycle owner, so the callback is removed when the view is
        // destroyed and a recreated view adds a fresh one.
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() {
                        if (searchOpen) closeSearch(true);
                        else {
                            // Disabled for the nested dispatch so the press skips this callback
                            // and reaches the next handler or the activity default, then
                            // re-enabled for later presses.
                            setEnabled(false);
                            requireActivity().getOnBackPressedDispatcher().onBackPressed();
                            setEnabled(true);
                        }
                    }
                }
        );
    }

    // =========================================================
    // Search UI (logo <-> search toggle)
    // =========================================================
    private void setupSearchUi() {
        if (btnSearch != null) btnSearch.setOnClickListener(x -> openSearch());
        if (btnSearchClose != null) btnSearchClose.setOnClickListener(x -> closeSearch(true));

        if (etSearch == null) return;

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // debounce
                if (searchRunnable != null) searchHandler.removeCallbacks(searchRunnable);
                String q = s == null ? "" : s.toString();
                searchRunnable = () -> applyFilter(q);
                searchHandler.postDelayed(searchRunnable, 180);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Filtering already happens from the watcher, so the search action or hardware Enter
            // (counted on key down) only hides the keyboard and is consumed.
            boolean isEnter = (event != null
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);

            if (actionId == EditorInfo.IME_ACTION_SEARCH || isEnter) {
                hideKeyboard();
                return true;
            }
            return false;
        });
    }

    private void openSearch() {
        if (searchOpen) return;
        searchOpen = true;

        if (tvLogo != null) {
            tvLogo.animate()
                    .alpha(0f)
                    .setDuration(120)
                    .withEndAction(() -> tvLogo.setVisibility(View.GONE))
                    .start();
        }

        if (searchContainer != null) {
            searchContainer.setVisibility(View.VISIBLE);
            // Starts transparent and 10 px up so the bar fades and slides down into place.
            searchContainer.setAlpha(0f);
            searchContainer.setTranslationY(-10f);
            searchContainer.animate().alpha(1f).translationY(0f).setDuration(180).start();
        }

        if (etSearch != null) {
            etSearch.requestFocus();
            showKeyboard();
        }
    }

    private void closeSearch(boolean clearText) {
        // With clearText true the method always runs, clearing the text and resetting the filter
        // even when the bar is already closed.
        if (!searchOpen && !clearText) return;
        searchOpen = false;

        hideKeyboard();

        // Drops a pending debounced query so an older search can't be reapplied after the reset.
        if (searchRunnable != null) searchHandler.removeCallbacks(searchRunnable);

        // Clearing the text fires the watcher, which posts a debounced applyFilter(""); the direct
        // call below applies the reset at once.
        if (clearText && etSearch != null) etSearch.setText("");

        // reset filter
        applyFilter("");

        // The fade runs only when the bar is showing. At the end the bar is hidden and its
        // translation set back to 0; openSearch sets its alpha and offset again before showing it.
        if (searchContainer != null && searchContainer.getVisibility() == View.VISIBLE) {
            searchContainer.animate()
                    .alpha(0f)
                    .translationY(-10f)
                    .setDuration(150)
                    .withEndAction(() -> {
                        // The view may be destroyed before the animation ends, and onDestroyView
                        // nulls this field.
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
            tvLogo.setAlpha(0f);
            tvLogo.animate().alpha(1f).setDuration(160).start();
        }
    }

    private void showKeyboard() {
        if (!isAdded() || etSearch == null) return;
        // The request is posted to the field's view queue, and the context is checked again inside
        // because the fragment may have detached by then.
        etSearch.post(() -> {
            Context ctx = getContext();
            if (ctx == null) return;
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    private void hideKeyboard() {
        if (!isAdded() || etSearch == null) return;
        Context ctx = getContext();
        if (ctx == null) return;
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    // =========================================================
    // Loading + Empty UI
    // =========================================================
    private void showLoading(boolean show) {
        if (!isAdded()) return;

        // The swipe spinner doubles as the loading indicator. Showing it hides both the grid and
        // the empty text, while hiding it leaves their visibility to showList.
        if (swipeCat != null) swipeCat.setRefreshing(show);

        if (show) {
            if (tvEmptyCat != null) tvEmptyCat.setVisibility(View.GONE);
            if (rvCategories != null) rvCategories.setVisibility(View.GONE);
        }
    }

    private void applyFilter(@Nullable String query) {
        if (!isAdded()) return;

        // Locale.US keeps lowercasing the same on every device locale. For example, "  News "
        // becomes "news" and matches "World News".
        String q = query == null ? "" : query.trim().toLowerCase(Locale.US);

        List<ChannelCategory> out = new ArrayList<>();
        if (q.isEmpty()) {
            out.addAll(allList);
        } else {
            for (ChannelCategory c : allList) {
                // Null entries are skipped only when matching; an empty query copies allList
                // unchanged.
                if (c == null) continue;
                String name = c.getName() == null ? "" : c.getName();
                if (name.toLowerCase(Locale.US).contains(q)) out.add(c);
            }
        }
        showList(out);
    }

    private void showList(List<ChannelCategory> list) {
        boolean empty = list == null || list.isEmpty();

        if (rvCategories != null) rvCategories.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (tvEmptyCat != null) tvEmptyCat.setVisibility(empty ? View.VISIBLE : View.GONE);

        // The list passed in is always a fresh one here, so the adapter never holds allList
        // itself.
        if (adapter != null) adapter.submit(list == null ? new ArrayList<>() : list);
    }

    // =========================================================
    // API
    // =========================================================
    private void loadCategories() {
        if (!isAdded()) return;

        // Retrofit reports a cancelled call to onFailure, where the isCanceled check stops it from
        // clearing the newer result.
        if (categoriesCall != null) categoriesCall.cancel();
        showLoading(true);

        categoriesCall = ApiClient.api().getChannelCategories();
        categoriesCall.enqueue(new Callback<List<ChannelCategory>>() {
            @Override
            public void onResponse(Call<List<ChannelCategory>> call, Response<List<ChannelCategory>> r) {
                if (call.isCanceled() || !isAdded()) return;

                showLoading(false);

                allList.clear();

                if (r.isSuccessful() && r.body() != null) {
                    allList.addAll(r.body());

                    // The current search text is applied again so a refresh keeps the list
                    // filtered.
                    String q = (etSearch != null && etSearch.getText() != null)
                            ? etSearch.getText().toString()
                            : "";
                    applyFilter(q);
                } else {
                    // A non-success code or a null body shows the empty text, the same as a
                    // network failure.
                    showList(new ArrayList<>());
                }
            }

            @Override
            public void onFailure(Call<List<ChannelCategory>> call, Throwable t) {
                if (call.isCanceled() || !isAdded()) return;

                showLoading(false);
                allList.clear();
                showList(new ArrayList<>());
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (searchRunnable != null) searchHandler.removeCallbacks(searchRunnable);
        ui.removeCallbacksAndMessages(null);

        if (categoriesCall != null) categoriesCall.cancel();

        // Allows the next view created from the back stack to load again.
        firstLoaded = false;

        // Later work that outlives the view, such as animation end actions and the keyboard post,
        // checks these fields for null.
        swipeCat = null;
        rvCategories = null;
        tvEmptyCat = null;
        tvLogo = null;
        btnSearch = null;
        btnSearchClose = null;
        searchContainer = null;
        etSearch = null;
        adapter = null;
    }
}
