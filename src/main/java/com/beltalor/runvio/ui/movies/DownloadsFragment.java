/*
 * Lists the movies recorded in the local database as downloads, plays a file that is still on disk
 * and deletes entries. Each load reads the DAO on a new background thread and then posts to the UI
 * thread, which refills the adapter and shows either the list or the empty layout. A load runs
 * when the view is created, on every resume and after each delete. The activity's bottom
 * navigation container is hidden on resume and shown again when the view is destroyed.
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
import com.beltalor.runvio.data.local.download.DownloadedMovieEntity;
import com.beltalor.runvio.ui.movies.adapter.DownloadsAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadsFragment extends Fragment {

    private RecyclerView rvDownloads;
    private View emptyLayout;
    private ImageView btnBackDownloads;

    private DownloadsAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_downloads, container, false);

        rvDownloads = root.findViewById(R.id.rvDownloads);
        emptyLayout = root.findViewById(R.id.emptyLayout);
        btnBackDownloads = root.findViewById(R.id.btnBackDownloads);

        rvDownloads.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvDownloads.setHasFixedSize(true);
        rvDownloads.setItemAnimator(null);

        adapter = new DownloadsAdapter();
        rvDownloads.setAdapter(adapter);

        btnBackDownloads.setOnClickListener(v -> requireActivity().onBackPressed());

        adapter.setOnItemClickListener(item -> {

            // Playback starts only when the path is non-blank and the file still exists; in any
            // other case the tap does nothing. The local file path is sent in the video_url extra.
            if (item.localPath != null && !item.localPath.trim().isEmpty()) {
                File file = new File(item.localPath);
                if (file.exists()) {
                    Intent intent = new Intent(requireContext(), MoviePlayerActivity.class);
                    intent.putExtra("movie_id", item.movieId);
                    intent.putExtra("title", item.title);
                    intent.putExtra("video_url", item.localPath);
                    intent.putExtra("subtitle_url", item.subtitlePath);
                    intent.putExtra("meta", item.meta);
                    intent.putExtra("description", item.description);
                    intent.putExtra("image_url", item.imageUrl);
                    startActivity(intent);
                }
            }
        });

        // Deletion runs on its own thread because it touches both the file system and the
        // database. The file is removed first and then the database row, matched by movie id. The
        // list reloads on the UI thread only if the fragment is still added. Any exception ends
        // the task without a reload.
        adapter.setOnDeleteClickListener(item -> new Thread(() -> {
            try {
                if (item.localPath != null) {
                    File file = new File(item.localPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }

                DbProvider.get(root.getContext()).downloadedMovieDao().deleteByMovieId(item.movieId);

                if (isAdded()) {
                    requireActivity().runOnUiThread(this::loadDownloads);
                }
            } catch (Exception ignored) {}
        }).start());

        loadDownloads();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        View bottomNav = requireActivity().findViewById(R.id.bottom_nav_container);
        if (bottomNav != null) {
            bottomNav.setVisibility(View.GONE);
        }

        loadDownloads();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        View bottomNav = requireActivity().findViewById(R.id.bottom_nav_container);
        if (bottomNav != null) {
            bottomNav.setVisibility(View.VISIBLE);
        }
    }

    private void loadDownloads() {
        // Read here: requireContext throws once the fragment is detached, which can happen
        // before the thread runs.
        Context context = requireContext();
        new Thread(() -> {
            List<DownloadedMovieEntity> list = DbProvider.get(context).downloadedMovieDao().getAll();

            // The UI update is skipped if the fragment was detached while the query ran, because
            // requireActivity would throw at that point.
            if (!isAdded()) return;

            requireActivity().runOnUiThread(() -> {
                // A null result is handled as an empty list. The adapter then never receives null,
                // and the empty layout is shown.
                adapter.submit(list != null ? list : new ArrayList<>());
                boolean empty = list == null || list.isEmpty();
                rvDownloads.setVisibility(empty ? View.GONE : View.VISIBLE);
                emptyLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
            });
        }).start();
    }
}
