/*
 * Shows the watch history stored in the local database and reopens an entry in the player at its
 * saved position. loadHistory queries the DAO on a new background thread and posts the result to
 * the UI thread. There the adapter is refilled and either the list or the empty layout is shown.
 * It runs once when the view is created and again on every resume, so entries added while the user
 * was away appear on return. The activity's bottom navigation container is hidden on resume and
 * shown again in onDestroyView.
 */
package com.beltalor.runvio.ui.movies;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.R;
import com.beltalor.runvio.data.local.DbProvider;
import com.beltalor.runvio.data.local.history.WatchHistoryEntity;
import com.beltalor.runvio.ui.movies.adapter.HistoryAdapter;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment {

    private RecyclerView rvHistory;
    private View emptyLayout;
    private ImageView btnBackHistory;

    private HistoryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_history, container, false);

        rvHistory = root.findViewById(R.id.rvHistory);
        emptyLayout = root.findViewById(R.id.emptyLayout);
        btnBackHistory = root.findViewById(R.id.btnBackHistory);

        rvHistory.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvHistory.setHasFixedSize(true);
        rvHistory.setItemAnimator(null);

        adapter = new HistoryAdapter();
        rvHistory.setAdapter(adapter);

        // Back goes through the activity's OnBackPressedDispatcher, so any enabled back callbacks
        // get the event before the default back behavior.
        btnBackHistory.setOnClickListener(v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());

        adapter.setOnItemClickListener(item -> {
            Intent intent = new Intent(requireContext(), MoviePlayerActivity.class);
            intent.putExtra("movie_id", item.movieId);
            intent.putExtra("title", item.title);
            intent.putExtra("video_url", item.videoUrl);
            intent.putExtra("subtitle_url", item.subtitleUrl);
            intent.putExtra("meta", item.meta);
            intent.putExtra("description", item.description);
            intent.putExtra("image_url", item.imageUrl);
            // The saved lastPosition is sent as start_position, along with the same extras the
            // other screens pass to MoviePlayerActivity.
            intent.putExtra("start_position", item.lastPosition);
            startActivity(intent);
        });

        loadHistory();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        View bottomNav = requireActivity().findViewById(R.id.bottom_nav_container);
        if (bottomNav != null) {
            bottomNav.setVisibility(View.GONE);
        }

        loadHistory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        View bottomNav = requireActivity().findViewById(R.id.bottom_nav_container);
        if (bottomNav != null) {
            bottomNav.setVisibility(View.VISIBLE);
        }
    }

    private void loadHistory() {
        // Read here: requireContext throws once the fragment is detached, which can happen
        // before the thread runs.
        Context context = requireContext();
        new Thread(() -> {
            List<WatchHistoryEntity> list = DbProvider.get(context).watchHistoryDao().getAll();

            // The result is dropped if the fragment was detached during the query, because
            // requireActivity would throw at that point.
            if (!isAdded()) return;

            requireActivity().runOnUiThread(() -> {
                // A null result counts as empty, so the adapter always gets a list and the empty
                // layout is shown.
                adapter.submit(list != null ? list : new ArrayList<>());
                boolean empty = list == null || list.isEmpty();
                rvHistory.setVisibility(empty ? View.GONE : View.VISIBLE);
                emptyLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
            });
        }).start();
    }
}
