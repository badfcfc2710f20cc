/*
 * Shows a grid of live channels for one category, loaded over the network, with a debounced name
 * search, a long-press dialog to add or remove favourites, and a tap that fetches streams and
 * opens the player. onCreateView wires the views and posts the first loadChannels; each load saves
 * the full result in allList and then runs applyFilter with the current search text, which hands
 * the matching subset to showList. A tap goes to loadStreams, which allows one stream request at a
 * time and passes the stream list to the player activity as a JSON extra. onDestroyView cancels
 * pending posts and calls and clears view references; categoryId, allList and searchOpen stay on
 * the fragment.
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltalor.runvio.R;
import com.beltalor.runvio.data.local.ChannelFavoriteStore;
import com.beltalor.runvio.data.model.ChannelItem;
import com.beltalor.runvio.data.model.ChannelStreamResponse;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.ui.home.Adapter.ChannelsAdapter;
import com.beltalor.runvio.ui.player.Channel_Play_Activity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChannelsFragment extends Fragment {

    private static final String ARG_CATEGORY_ID = "category_id";

    /**
     * Stays 0 when no category argument is given, and is sent as-is with the "live" type on every
     * channel request.
     */
    private int categoryId = 0;

    private AppCompatEditText etSearch;
    private SwipeRefreshLayout swipeChannels;
    private RecyclerView rvChannels;
    private TextView tvEmptyChannels;

    private ChannelsAdapter adapter;

    /**
     * The latest request is kept so that a refresh or onDestroyView can cancel it, and so that its
     * callback can tell from isCanceled that it was superseded.
     */
    private Call<List<ChannelItem>> channelsCall;
    private Call<ChannelStreamResponse> streamCall;

    /**
     * True while a stream request is in flight; loadStreams ignores taps until a callback clears
     * it, so rapid taps cannot open the player twice.
     */
    private boolean streamLoading = false;
    /**
     * Set when the posted first load runs, so the post loads at most once per view; onDestroyView
     * resets it so a recreated view loads again.
     */
    private boolean firstLoaded = false;

    /**
     * Both handlers run on the main thread: ui carries only the deferred first load, and
     * searchHandler carries only the pending search, so each can be cleared without affecting the
     * other.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable searchRunnable;

    private ImageButton btnBack;
    private ImageButton btnSearchFav;
    private ImageButton btnStarFav;
    private ImageButton btnSearchClose;
    private TextView tvFavTitle;
    private View searchContainer;

    /**
     * Not reset in onDestroyView, so it survives a view rebuild and drives both the back-press
     * handling and the re-opening in onCreateView.
     */
    private boolean searchOpen = false;

    // Keep full list for filtering
    private List<ChannelItem> allList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_channels, container, false);

        bindViews(v);
        setupTopBar();
        setupSearchUi();
        setupRecycler();
        setupSwipeRefresh();
        setupBackPress();
        // A view made again from the back stack starts with the search bar hidden, so an open
        // search is shown again with its restored text.
        if (searchOpen) {
            searchOpen = false;
            openSearch();
        }

        if (getArguments() != null) {
            categoryId = getArguments().getInt(ARG_CATEGORY_ID, 0);
        }

        showLoading(true);
        // The first load is posted rather than called directly, so it runs after the view has been
        // returned and attached; the isAdded check skips it if the fragment is detached first.
        ui.post(() -> {
            if (!firstLoaded && isAdded()) {
                firstLoaded = true;
                loadChannels();
            }
        });

        return v;
    }

    private void bindViews(@NonNull View v) {
        btnBack = v.findViewById(R.id.btnBack);
        btnSearchFav = v.findViewById(R.id.btnSearchFav);
        btnStarFav = v.findViewById(R.id.btnStarFav);

        btnSearchClose = v.findViewById(R.id.btnSearchClose);
        tvFavTitle = v.findViewById(R.id.tvFavTitle);
        searchContainer = v.findViewById(R.id.searchContainer);

        etSearch = v.findViewById(R.id.etSearch);
        swipeChannels = v.findViewById(R.id.swipeChannels);
        rvChannels = v.findViewById(R.id.rvChannels);
        tvEmptyChannels = v.findViewById(R.id.tvEmptyChannels);
    }

    private void setupTopBar() {
        if (btnBack != null) {
            btnBack.setOnClickListener(x -> requireActivity().getOnBackPressedDispatcher().onBackPressed());
        }

        // STAR ICON -> Navigate Fragment (NOT ACTIVITY)
        if (btnStarFav != null) {
            btnStarFav.setOnClickListener(x -> {
                try {
                    // findNavController throws if the fragment is not hosted in a navigation
                    // graph; the catch turns that case, or a missing destination, into a no-op
                    // tap.
                    NavController nav = NavHostFragment.findNavController(ChannelsFragment.this);
                    nav.navigate(R.id.favouritesFragment);
                } catch (Exception ignored) {}
            });
        }
    }

    private void setupRecycler() {
        if (rvChannels == null) return;

        // Three fixed columns; setHasFixedSize tells the RecyclerView that content changes do not
        // alter its own size.
        rvChannels.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rvChannels.setHasFixedSize(true);
        // With no item animator, each filtered list replaces the grid at once instead of animating
        // item changes on every keystroke.
        rvChannels.setItemAnimator(null);

        // click -> play
        // long press -> add/remove favourites dialog
        adapter = new ChannelsAdapter(
                new ArrayList<>(),
                this::loadStreams,
                this::onChannelLongPress
        );

        rvChannels.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        if (swipeChannels == null) return;
        swipeChannels.setColorSchemeResources(R.color.accent);
        swipeChannels.setOnRefreshListener(this::loadChannels);
    }

    private void setupBackPress() {
        // Tied to the view lifecycle owner, so the callback is removed when the view is destroyed
        // and a rebuilt view registers a new one.
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (searchOpen) {
                            closeSearch(true);
                            return;
                        }
                        // Disabling first makes the dispatcher skip this callback and run the next
                        // handler or the default back action; without it, the re-dispatch would
                        // call this same method again.
                        setEnabled(false);
                        requireActivity().getOnBackPressedDispatcher().onBackPressed();
                        setEnabled(true);
                    }
                }
        );
    }

    private void setupSearchUi() {
        if (btnSearchFav != null) {
            btnSearchFav.setOnClickListener(v -> openSearch());
        }

        if (btnSearchClose != null) {
            btnSearchClose.setOnClickListener(v -> closeSearch(true));
        }

        if (etSearch != null) {
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Debounce: each keystroke cancels the pending filter and schedules a new one,
                    // so typing "news" quickly filters once, 180 ms after the last letter.
                    if (searchRunnable != null) searchHandler.removeCallbacks(searchRunnable);
                    String q = (s == null) ? "" : s.toString();
                    // q is captured at keystroke time, so the delayed filter uses that text and
                    // not whatever the field holds when it fires.
                    searchRunnable = () -> applyFilter(q);
                    searchHandler.postDelayed(searchRunnable, 180);
                }
                @Override public void afterTextChanged(Editable s) {}
            });

            // Filtering is already driven by the text watcher, so the search key or Enter only
            // hides the keyboard and consumes the event.
            etSearch.setOnEditorActionListener((v, actionId, event) -> {
                boolean isEnterKey =
                        event != null &&
                                event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER;

                if (actionId == EditorInfo.IME_ACTION_SEARCH || isEnterKey) {
                    hideKeyboard();
                    return true;
                }
                return false;
            });
        }
    }

    private void openSearch() {
        // Guarded so a second tap, or the re-open in onCreateView, does not restart the
        // animations.
        if (searchOpen) return;
        searchOpen = true;

        if (tvFavTitle != null) {
            // The title fades out and only then becomes GONE, so it does not vanish before the
            // search bar slides in.
            tvFavTitle.animate()
                    .alpha(0f)
                    .setDuration(120)
                    .withEndAction(() -> tvFavTitle.setVisibility(View.GONE))
                    .start();
        }

        if (searchContainer != null) {
            searchContainer.setVisibility(View.VISIBLE);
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
            // Focus is requested first because showSoftInput acts on the focused view.
            showKeyboard();
        }
    }

    private void closeSearch(boolean clearText) {
        // With clearText true the method runs even when search is already closed, so the close
        // button and back press always reset the text and the list.
        if (!searchOpen && !clearText) return;
        searchOpen = false;

        hideKeyboard();

        if (searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }

        if (clearText && etSearch != null) {
            etSearch.setText("");
        }

        // Called directly instead of waiting for the debounced watcher, so the full list comes
        // back at once; the pending search was removed just above so it cannot refilter
        // afterwards.
        applyFilter("");

        if (searchContainer != null && searchContainer.getVisibility() == View.VISIBLE) {
            searchContainer.animate()
                    .alpha(0f)
                    .translationY(-10f)
                    .setDuration(150)
                    .withEndAction(() -> {
                        // The view may have been destroyed before the 150 ms animation ends, and
                        // the field is then null; alpha and translation are reset so openSearch
                        // starts from known values.
                        if (searchContainer != null) {
                            searchContainer.setVisibility(View.GONE);
                            searchContainer.setAlpha(0f);
                            searchContainer.setTranslationY(0f);
                        }
                    })
                    .start();
        }

        if (tvFavTitle != null) {
            tvFavTitle.setVisibility(View.VISIBLE);
            tvFavTitle.setAlpha(0f);
            tvFavTitle.animate().alpha(1f).setDuration(160).start();
        }
    }

    private void showKeyboard() {
        if (!isAdded() || etSearch == null) return;
        // Posted to the edit text's queue so it runs after the focus and visibility changes take
        // effect; the context is checked again because the fragment may detach before the post
        // runs.
        etSearch.post(() -> {
            Context ctx = getContext();
            if (ctx == null) return;
            InputMethodManager imm =
                    (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    private void hideKeyboard() {
        if (!isAdded() || etSearch == null) return;

        Context ctx = getContext();
        if (ctx == null) return;

        InputMethodManager imm =
                (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
    }

    private void showLoading(boolean show) {
        // showLoading(false) only stops the spinner; which of the grid or the empty text appears
        // is decided later by showList.
        if (!isAdded()) return;

        if (swipeChannels != null) swipeChannels.setRefreshing(show);

        if (show) {
            if (tvEmptyChannels != null) tvEmptyChannels.setVisibility(View.GONE);
            if (rvChannels != null) rvChannels.setVisibility(View.GONE);
        }
    }

    private void applyFilter(String query) {
        // The query is trimmed and lowercased with a fixed locale so matching does not depend on
        // the device language: "  News " becomes "news", which matches "BBC News" because its
        // lowercased name contains it.
        String q = (query == null) ? "" : query.trim().toLowerCase(Locale.US);

        List<ChannelItem> filtered = new ArrayList<>();
        if (q.isEmpty()) {
            filtered.addAll(allList);
        } else {
            for (ChannelItem c : allList) {
                // Null items are skipped and a null name counts as "", so such channels show only
                // when the query is empty.
                if (c == null) continue;

                String name = (c.getName() != null) ? c.getName() : "";
                String n = name.toLowerCase(Locale.US);

                if (n.contains(q)) filtered.add(c);
            }
        }
        showList(filtered);
    }

    private void loadChannels() {
        if (!isAdded()) return;

        // Cancelling the older call before the new one starts lets its callback return early on
        // isCanceled, so a late old response cannot overwrite the new list.
        if (channelsCall != null) channelsCall.cancel();
        showLoading(true);

        channelsCall = ApiClient.api().getChannels("live", categoryId);

        channelsCall.enqueue(new Callback<List<ChannelItem>>() {
            @Override
            public void onResponse(Call<List<ChannelItem>> call, Response<List<ChannelItem>> response) {
                // isAdded is checked because the response can arrive after the fragment is
                // detached, when requireContext would throw.
                if (call.isCanceled() || !isAdded()) return;
                showLoading(false);

                if (!response.isSuccessful()) {
                    allList = new ArrayList<>();
                    showList(allList);
                    Toast.makeText(requireContext(),
                            "Channels error: " + response.code(),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                List<ChannelItem> list = response.body();
                // A null body is treated as an empty list, so the grid is cleared and the empty
                // message shows.
                allList = (list == null) ? new ArrayList<>() : list;

                // The current search text is reapplied, so a pull-to-refresh keeps the list
                // filtered while the search bar is open.
                String q = (etSearch != null && etSearch.getText() != null)
                        ? etSearch.getText().toString()
                        : "";
                applyFilter(q);
            }

            @Override
            public void onFailure(Call<List<ChannelItem>> call, Throwable t) {
                if (call.isCanceled() || !isAdded()) return;
                showLoading(false);
                allList = new ArrayList<>();
                showList(allList);
                Toast.makeText(requireContext(), "Channels load failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showList(List<ChannelItem> list) {
        // The grid and the empty message are shown one at a time, so exactly one of them is
        // visible after each update.
        boolean empty = (list == null || list.isEmpty());

        if (rvChannels != null) rvChannels.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (tvEmptyChannels != null) tvEmptyChannels.setVisibility(empty ? View.VISIBLE : View.GONE);

        if (adapter != null) {
            // The adapter is null once onDestroyView has run; a search that fires late then only
            // changes visibility on views that are already null.
            adapter.submit(list == null ? new ArrayList<>() : list);
        }
    }

    // =========================
    // Favourites methods
    // =========================

    private void onChannelLongPress(ChannelItem c) {
        if (c == null || getContext() == null) return;

        int id = c.getId();
        // A null or blank name falls back to "This channel" in the dialog text; the id is read
        // once and used by both dialog buttons.
        String channelName = (c.getName() != null && !c.getName().trim().isEmpty())
                ? c.getName().trim()
                : "This channel";

        // Favourite state is read when the press happens, and that choice decides which dialog is
        // built; the grid is not redrawn after a change.
        boolean isFav = ChannelFavoriteStore.isFav(requireContext(), id);

        if (isFav) {
            // Already Fav → Remove Dialog
            new AlertDialog.Builder(requireContext())
                    .setTitle("Remove Favourites")
                    .setMessage("Are you sure, you want to remove " + channelName + " from favourites?")
                    .setNegativeButton("CANCEL", null)
                    .setPositiveButton("REMOVE", (d, w) -> {
                        ChannelFavoriteStore.remove(requireContext(), id);
                        Toast.makeText(requireContext(),
                                "Removed from favourites",
                                Toast.LENGTH_SHORT).show();
                    })
                    .show();

        } else {
            // Not Fav → Add Dialog
            new AlertDialog.Builder(requireContext())
                    .setTitle("Add Favourites")
                    .setMessage("Are you sure, you want to add " + channelName + " to favourites?")
                    .setNegativeButton("CANCEL", null)
                    .setPositiveButton("ADD", (d, w) -> {
                        ChannelFavoriteStore.add(requireContext(), id);
                        Toast.makeText(requireContext(),
                                "Added to favourites",
                                Toast.LENGTH_SHORT).show();
                    })
                    .show();
        }
    }

    // =========================
    // Stream loading
    // =========================
    private void loadStreams(ChannelItem c) {
        // Taps are dropped while a stream request is pending or once the fragment is detached.
        if (!isAdded() || c == null || streamLoading) return;

        if (streamCall != null) streamCall.cancel();

        streamLoading = true;
        Toast.makeText(requireContext(), "Loading stream...", Toast.LENGTH_SHORT).show();

        streamCall = ApiClient.api().getChannelStreams(c.getId());

        streamCall.enqueue(new Callback<ChannelStreamResponse>() {
            @Override
            public void onResponse(Call<ChannelStreamResponse> call, Response<ChannelStreamResponse> response) {
                if (call.isCanceled() || !isAdded()) return;
                streamLoading = false;

                // The player opens only for a successful HTTP response whose body has a true
                // status and a non-empty data list.
                if (response.isSuccessful()
                        && response.body() != null
                        && response.body().isStatus()
                        && response.body().getData() != null
                        && !response.body().getData().isEmpty()) {

                    // The stream list is serialized with Gson into a string extra, and the channel
                    // name and a live flag are sent along with it.
                    String jsonData = new Gson().toJson(response.body().getData());
                    Intent i = new Intent(requireContext(), Channel_Play_Activity.class);

                    i.putExtra("channel_streams_json", jsonData);
                    i.putExtra("title", c.getName());
                    i.putExtra("is_live", true);

                    startActivity(i);

                } else {
                    // A successful HTTP response with a body but a false status or no streams
                    // shows "No Streams Found"; an HTTP 404, or a 200 with no body, shows "Stream
                    // error: 404" or "Stream error: 200".
                    Toast.makeText(requireContext(),
                            (response.isSuccessful() && response.body() != null)
                                    ? "No Streams Found" : ("Stream error: " + response.code()),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ChannelStreamResponse> call, Throwable t) {
                if (call.isCanceled() || !isAdded()) return;
                streamLoading = false;
                Toast.makeText(requireContext(), "Stream Load Failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (searchRunnable != null) searchHandler.removeCallbacks(searchRunnable);

        // A null token removes every callback and message on this handler, including a first load
        // that has not run yet.
        ui.removeCallbacksAndMessages(null);

        if (channelsCall != null) channelsCall.cancel();
        if (streamCall != null) streamCall.cancel();

        // Cancelled calls never reach their callbacks, so reset state for a recreated view
        firstLoaded = false;
        streamLoading = false;

        // View references are cleared so the fragment, while on the back stack, does not hold the
        // destroyed view hierarchy; onCreateView binds new ones.
        swipeChannels = null;
        rvChannels = null;
        tvEmptyChannels = null;

        btnBack = null;
        btnSearchFav = null;
        btnStarFav = null;
        btnSearchClose = null;
        tvFavTitle = null;
        searchContainer = null;
        etSearch = null;

        adapter = null;
    }
}
