/*
 * Shows a favourites screen with two tabs: live matches that involve a favourite team, and
 * favourite channels. When the view is created, matches and live channels are fetched once from
 * the server through ApiClient and cached in fields. Tab switches, typed search text, network
 * replies and removals all call showFavList, which rebuilds the visible list from those caches and
 * the locally stored favourite team names or channel ids. Tapping a match opens PlayerActivity
 * directly, while tapping a channel first fetches its streams and passes them as JSON to
 * Channel_Play_Activity. Long press opens a dialog that edits the local favourite store and
 * refreshes the list.
 */
package com.beltalor.runvio.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.R;
import com.beltalor.runvio.data.local.ChannelFavoriteStore;
import com.beltalor.runvio.data.local.TeamFavoriteStore;
import com.beltalor.runvio.data.model.ChannelItem;
import com.beltalor.runvio.data.model.ChannelStreamResponse;
import com.beltalor.runvio.data.model.MatchItem;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.ui.home.Adapter.ChannelsAdapter;
import com.beltalor.runvio.ui.home.Adapter.MatchAdapter;
import com.beltalor.runvio.ui.player.Channel_Play_Activity;
import com.beltalor.runvio.ui.player.PlayerActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavouritesFragment extends Fragment {

    private TextView tvEmptyFav;
    private RecyclerView rvFav;

    private MatchAdapter adapter;

    // top bar / search
    private ImageButton btnBack, btnSearchFav, btnStarFav;
    private TextView tvFavTitle;

    private View searchContainer;
    private AppCompatEditText etSearch;
    private ImageButton btnSearchClose;

    /**
     * Guards openSearch and closeSearch so each acts only on a real state change, and decides
     * whether a back press closes the search or leaves the screen.
     */
    private boolean searchOpen = false;

    // cache
    private List<MatchItem> all = new ArrayList<>();
    /**
     * Replaced as a whole by the channel callbacks; set to an empty list on any failure so
     * showFavList can always iterate it.
     */
    private List<ChannelItem> allChannels = new ArrayList<>();
    /**
     * Blocks a second channel request while one is in flight; cleared in both the success and
     * failure callbacks.
     */
    private boolean channelsLoading = false;
    /**
     * Built anew on every channels-tab refresh from the filtered list, so it never holds stale
     * items.
     */
    private ChannelsAdapter channelAdapter;

    // Tabs: 0=LIVE EVENTS, 1=CHANNELS
    private int selectedTab = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_favourites, container, false);

        // ---------- IDs ----------
        btnBack = view.findViewById(R.id.btnBack);
        btnSearchFav = view.findViewById(R.id.btnSearchFav);
        btnStarFav = view.findViewById(R.id.btnStarFav);
        tvFavTitle = view.findViewById(R.id.tvFavTitle);

        searchContainer = view.findViewById(R.id.searchContainer);
        etSearch = view.findViewById(R.id.etSearch);
        btnSearchClose = view.findViewById(R.id.btnSearchClose);

        // Back button
        if (btnBack != null) {
            // Goes through the dispatcher rather than finishing directly, so the callback
            // registered below gets the chance to close the search first.
            btnBack.setOnClickListener(v ->
                    requireActivity().getOnBackPressedDispatcher().onBackPressed()
            );
        }

        // Star icon click => exit/close search
        if (btnStarFav != null) {
            btnStarFav.setOnClickListener(v -> {
                // The star only acts as a close control while search is open; otherwise the tap
                // does nothing.
                if (searchOpen) closeSearch(true);
            });
        }

        // Search UI
        setupSearchUi();

        // ---------- RecyclerView + Tabs ----------
        rvFav = view.findViewById(R.id.rvFav);
        tvEmptyFav = view.findViewById(R.id.tvEmptyFav);

        rvFav.setLayoutManager(new LinearLayoutManager(getContext()));

        TabLayout tabLayout = view.findViewById(R.id.tabFav);

        // Tabs must contain ONLY 2 tabs
        tabLayout.removeAllTabs();
        // The tabs are rebuilt in code so their positions are exactly 0 and 1, the values
        // selectedTab and showFavList rely on.
        tabLayout.addTab(tabLayout.newTab().setText("LIVE EVENTS"));
        tabLayout.addTab(tabLayout.newTab().setText("CHANNELS"));

        // This single match adapter is kept and put back on the RecyclerView whenever the live tab
        // is shown, since the channels tab swaps in its own adapter.
        adapter = new MatchAdapter();
        rvFav.setAdapter(adapter);

        adapter.setOnMatchClick(match -> {
            if (getContext() == null || match == null) return;

            String home = match.homeName == null ? "Home" : match.homeName;
            String away = match.awayName == null ? "Away" : match.awayName;
            // Prefers the match's channel id and falls back to the match id only when channelId is
            // 0; for example channelId 0 and id 57 sends 57.
            int finalId = (match.channelId != 0) ? match.channelId : match.id;

            Intent i = new Intent(getContext(), PlayerActivity.class);
            i.putExtra("channel_id", finalId);
            i.putExtra("title", home + " vs " + away);
            // True only when status is "live" in any letter case; a null status gives false.
            i.putExtra("is_live", "live".equalsIgnoreCase(match.status));
            startActivity(i);
        });

        // Long press => remove team favorite (LIVE EVENTS only)
        adapter.setOnMatchLongClick(match -> {
            if (getContext() == null || match == null) return;
            // Opens the dialog only when a match was pressed; the dialog itself decides whether
            // there is anything to remove.
            showRemoveFavDialog(match);
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab t) {
                // Both branches below make the same call; showFavList reads selectedTab to pick
                // the list, and passing the current text keeps the search filter across tab
                // switches.
                selectedTab = t.getPosition(); // 0=LIVE, 1=CHANNELS
                String q = etSearch == null ? "" : etSearch.getText().toString();
                if (selectedTab == 1) {
                    // show channels list
                    showFavList(q);
                } else {
                    // show live events list
                    showFavList(q);
                }
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        // System Back => search close first
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // With search open, back only closes it; otherwise this callback disables
                        // itself so the activity's back handling does not loop back into it, then
                        // re-enables for the next press.
                        if (searchOpen) {
                            closeSearch(true);
                        } else {
                            setEnabled(false);
                            requireActivity().onBackPressed();
                            setEnabled(true);
                        }
                    }
                }
        );

        // Load all data from server
        loadFromServerThenShow();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bottom navigation is hidden while this screen is in front and shown again only in
        // onDestroyView.
        View bottomNav = requireActivity().findViewById(R.id.bottom_nav_container);
        if (bottomNav != null) bottomNav.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        View bottomNav = requireActivity().findViewById(R.id.bottom_nav_container);
        if (bottomNav != null) bottomNav.setVisibility(View.VISIBLE);
    }

    // ---------------- Search UI ----------------

    private void setupSearchUi() {
        if (btnSearchFav != null) btnSearchFav.setOnClickListener(v -> openSearch());
        if (btnSearchClose != null) btnSearchClose.setOnClickListener(v -> closeSearch(true));

        if (etSearch != null) {
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                // Every keystroke refilters the current tab through showFavList.
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // whenever text changes -> filter/show
                    showFavList(s == null ? "" : s.toString());
                }
                @Override public void afterTextChanged(Editable s) {}
            });

            etSearch.setOnEditorActionListener((v, actionId, event) -> {
                boolean isSearch = actionId == EditorInfo.IME_ACTION_SEARCH;
                // The event is null for pure IME actions, so the Enter check must test it first;
                // either way the keyboard is hidden and returning true consumes the action.
                boolean isEnterKey = event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;

                if (isSearch || isEnterKey) {
                    hideKeyboard();
                    return true;
                }
                return false;
            });
        }
    }

    private void openSearch() {
        if (searchOpen) return;
        searchOpen = true;

        if (tvFavTitle != null) tvFavTitle.setVisibility(View.GONE);

        if (searchContainer != null) {
            searchContainer.setVisibility(View.VISIBLE);
            // Starting from alpha 0 makes the container fade in from invisible instead of flashing
            // fully drawn.
            searchContainer.setAlpha(0f);
            searchContainer.animate().alpha(1f).setDuration(180).start();
        }

        if (etSearch != null) {
            etSearch.requestFocus();
            showKeyboard();
        }
    }

    private void closeSearch(boolean clearText) {
        if (!searchOpen) return;
        searchOpen = false;

        hideKeyboard();

        if (clearText && etSearch != null) etSearch.setText("");
        // Always resets the list to unfiltered, even when clearText is false and the text stays in
        // the field.
        showFavList("");

        if (searchContainer != null) {
            searchContainer.animate()
                    .alpha(0f)
                    .setDuration(150)
                    .withEndAction(() -> {
                        searchContainer.setVisibility(View.GONE);
                        searchContainer.setAlpha(0f);
                    })
                    .start();
        }

        if (tvFavTitle != null) tvFavTitle.setVisibility(View.VISIBLE);
    }

    private void showKeyboard() {
        if (getContext() == null || etSearch == null) return;
        InputMethodManager imm = (InputMethodManager)
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as a soft request that the system may decline.
        if (imm != null) imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        if (getContext() == null || etSearch == null) return;
        InputMethodManager imm = (InputMethodManager)
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    // ---------------- Data load ----------------

    private void loadFromServerThenShow() {

        // Live events (matches)
        ApiClient.api().getMatches("all", null).enqueue(new Callback<List<MatchItem>>() {

            @Override
            public void onResponse(Call<List<MatchItem>> call, Response<List<MatchItem>> res) {
                // A successful body replaces the match cache; any other response leaves it empty
                // so the empty state shows.
                if (res.isSuccessful() && res.body() != null) {
                    all = res.body();
                } else {
                    all = new ArrayList<>();
                }

                // Uses whatever is typed now, so a query entered while loading still applies when
                // results arrive.
                String q = (etSearch == null) ? "" : etSearch.getText().toString();
                showFavList(q);
            }

            @Override
            public void onFailure(Call<List<MatchItem>> call, Throwable t) {
                all = new ArrayList<>();
                String q = (etSearch == null) ? "" : etSearch.getText().toString();
                showFavList(q);
            }
        });

        // Channels
        if (channelsLoading) return;
        // Set before enqueueing so a repeated call cannot start a second channel request.
        channelsLoading = true;

        ApiClient.api().getChannels("live", 0).enqueue(new Callback<List<ChannelItem>>() {

            @Override
            public void onResponse(Call<List<ChannelItem>> call, Response<List<ChannelItem>> response) {
                channelsLoading = false;
                allChannels = (response.isSuccessful() && response.body() != null)
                        ? response.body()
                        : new ArrayList<>();

                String q = (etSearch == null) ? "" : etSearch.getText().toString();
                showFavList(q);
            }

            @Override
            public void onFailure(Call<List<ChannelItem>> call, Throwable t) {
                channelsLoading = false;
                allChannels = new ArrayList<>();

                String q = (etSearch == null) ? "" : etSearch.getText().toString();
                showFavList(q);
            }
        });
    }

    private void showFavList(String query) {
        // Callbacks may arrive after the fragment is detached; without a context, favourites
        // cannot be read, so nothing is updated.
        if (getContext() == null) return;

        // The query is trimmed and lower-cased with the US locale, and null becomes empty, so "
        // BBC " and "bbc" filter the same.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.US);

        // LIVE EVENTS tab => 0
        if (selectedTab == 0) {

            // Team favourites are stored as names and compared with Set.contains, so the trimmed
            // home or away name must match exactly, including case.
            Set<String> favTeams = TeamFavoriteStore.getAll(getContext());

            List<MatchItem> filtered = new ArrayList<>();

            for (MatchItem m : all) {
                if (m == null) continue;

                String home = m.homeName != null ? m.homeName.trim() : "";
                String away = m.awayName != null ? m.awayName.trim() : "";

                boolean teamFav = favTeams.contains(home) || favTeams.contains(away);
                boolean isLive = m.status != null && "live".equalsIgnoreCase(m.status);

                // A match is kept only if a team is a favourite and it is live; with "Lions" as a
                // favourite, Lions vs Tigers in status "LIVE" stays, while the same match as
                // "finished" is dropped.
                if (teamFav && isLive) filtered.add(m);
            }

            // ensure Live tab adapter
            rvFav.setAdapter(adapter);

            // The full favourite list is submitted first, then the adapter applies the query, and
            // the empty check counts items after that filtering.
            adapter.submit(filtered);
            adapter.filter(q);

            showEmpty(adapter.getItemCount() == 0);
            return;
        }

        // CHANNELS tab => 1
        Set<String> favChannelIds = ChannelFavoriteStore.getAll(requireContext());
        // Unlike the live tab, channel filtering happens here before a new adapter is built.
        List<ChannelItem> filteredChannels = new ArrayList<>();


        for (ChannelItem ch : allChannels) {
            if (ch == null) continue;
            // Channel favourites are stored as id strings, so the numeric id is converted; id 12
            // matches "12".
            if (!favChannelIds.contains(String.valueOf(ch.getId()))) continue;

            if (q.isEmpty()) {
                filteredChannels.add(ch);
            } else {
                String nm = ch.getName() != null ? ch.getName() : "";
                // A channel with a null name matches only an empty query, since an empty name
                // contains no non-empty text.
                if (nm.toLowerCase(Locale.US).contains(q)) filteredChannels.add(ch);
            }
        }

        // The click opens playback after a stream lookup, and the long press offers removal from
        // favourites.
        channelAdapter = new ChannelsAdapter(
                filteredChannels,
                this::loadChannelStreamsAndPlay, // click -> play
                this::showRemoveChannelFavDialog   // long press -> remove fav
        );

        // Replacing the adapter discards the live-tab adapter on screen; the live branch above
        // sets it back when needed.
        rvFav.setAdapter(channelAdapter);

        // empty state
        showEmpty(filteredChannels.isEmpty());
    }

    private void loadChannelStreamsAndPlay(ChannelItem channel) {
        if (getContext() == null || channel == null) return;

        // Shown before the request because loading the streams may take a moment.
        Toast.makeText(requireContext(), "Loading stream...", Toast.LENGTH_SHORT).show();

        ApiClient.api().getChannelStreams(channel.getId())
                .enqueue(new Callback<ChannelStreamResponse>() {
                    @Override
                    public void onResponse(Call<ChannelStreamResponse> call,
                                           Response<ChannelStreamResponse> response) {

                        // A reply can arrive after the fragment is detached, when requireContext
                        // would throw, so it is dropped.
                        if (!isAdded()) return;

                        if (response.isSuccessful() && response.body() != null) {

                            ChannelStreamResponse res = response.body();

                            // Playback needs a true status flag and at least one stream; anything
                            // else counts as no streams found.
                            if (res.isStatus()
                                    && res.getData() != null
                                    && !res.getData().isEmpty()) {

                                // The stream list is serialized with Gson so it can travel in the
                                // intent as a single string extra.
                                String streamsJson = new Gson().toJson(res.getData());

                                Intent i = new Intent(requireContext(), Channel_Play_Activity.class);
                                i.putExtra("channel_streams_json", streamsJson);
                                i.putExtra("title", channel.getName());
                                i.putExtra("is_live", true);
                                startActivity(i);

                            } else {
                                Toast.makeText(requireContext(), "No Streams Found", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            // The HTTP status code is shown so a failed request is distinguishable
                            // from an empty result.
                            Toast.makeText(requireContext(), "Stream error: " + response.code(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ChannelStreamResponse> call, Throwable t) {
                        if (!isAdded()) return;
                        // Network or parsing failures land here, again only while the fragment is
                        // attached.
                        Toast.makeText(requireContext(), "Stream Load Failed", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // Channel favourite remove dialog (single confirm)
    private void showRemoveChannelFavDialog(ChannelItem channel) {
        if (getContext() == null || channel == null) return;

        // A null or blank name falls back to a generic label so the message still reads correctly.
        String name = (channel.getName() == null || channel.getName().trim().isEmpty())
                ? "This channel"
                : channel.getName().trim();

        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Remove Favourites")
                .setMessage("Are you sure, you want to remove " + name + " from favourites?")
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("REMOVE", (dialog, which) -> {

                    // favourite store update
                    ChannelFavoriteStore.remove(requireContext(), channel.getId());

                    // refresh current list
                    String q = (etSearch == null) ? "" : etSearch.getText().toString();
                    // Rebuilds the channels list with the current query so the removed channel
                    // disappears at once.
                    showFavList(q);
                })
                .show();
    }

    /**
     * Remove Favourite dialog:
     * - home team fav hai => allowed
     * - away team fav hai => allowed
     * - dono fav hain => dialog me radio options me dikhayega
     * - match me kabhi bhi fav team nahi mila => koi action nahi
     */
    private void showRemoveFavDialog(MatchItem m) {
        if (getContext() == null || m == null) return;

        String home = m.homeName != null ? m.homeName.trim() : "";
        String away = m.awayName != null ? m.awayName.trim() : "";

        Set<String> favTeams = TeamFavoriteStore.getAll(requireContext());

        List<String> options = new ArrayList<>();
        // Only non-empty names that are currently favourites are offered; if both teams are
        // favourites, both appear as choices.
        if (!home.isEmpty() && favTeams.contains(home)) options.add(home);
        if (!away.isEmpty() && favTeams.contains(away)) options.add(away);

        // With no favourite team in the match, no dialog is shown and nothing changes.
        if (options.isEmpty()) return;

        final String[] arr = options.toArray(new String[0]);
        // A one-element array lets the choice listener update the selection from inside the
        // lambda; 0 matches the item checked initially.
        final int[] selected = {0};

        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Remove Favourite")
                .setSingleChoiceItems(arr, 0, (d, which) -> selected[0] = which)
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("REMOVE", (d, w) -> {
                    // Removes just the chosen team name, so a match with the other team still
                    // favourited stays listed after the refresh.
                    String teamToRemove = arr[selected[0]];
                    TeamFavoriteStore.remove(requireContext(), teamToRemove);

                    String q = (etSearch == null) ? "" : etSearch.getText().toString();
                    showFavList(q);
                })
                .show();
    }

    private void showEmpty(boolean empty) {
        // Called before the views exist or after they are cleared, this does nothing.
        if (tvEmptyFav == null || rvFav == null) return;
        tvEmptyFav.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The list and the empty message are always shown opposite each other, never both at once.
        rvFav.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
