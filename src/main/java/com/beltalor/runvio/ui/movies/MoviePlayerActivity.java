/*
 * The activity's lifecycle drives one `ExoPlayer`. `onCreate` copies the intent extras into
 * fields, `onStart` builds the player at `position`, and `onStop` first saves watch history, then
 * releases the player while keeping its position. `onSaveInstanceState` carries that position
 * across recreation. Downloading runs on a worker thread: it fetches the subtitle and then the
 * video through `fetch`, and only then inserts a `downloaded_movies` row. `openRelated` replaces
 * this screen with a new player for the chosen movie.
 */
package com.beltalor.runvio.ui.movies;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.R;
import com.beltalor.runvio.data.local.DbProvider;
import com.beltalor.runvio.data.local.download.DownloadedMovieEntity;
import com.beltalor.runvio.data.local.history.WatchHistoryEntity;
import com.beltalor.runvio.data.model.MovieItem;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Plays one movie from "start_position" with its subtitle, below it the details and the related
 * movies. "video_url" is a stream URL or, from Downloads, the path of the local copy. Leaving the
 * screen stores the position in watch history; Download saves the movie (and subtitle) into the
 * app's files dir and adds it to Downloads.
 */
public class MoviePlayerActivity extends AppCompatActivity {

    private PlayerView playerView;
    /**
     * Non-null only between `onStart` and `onStop`, which is why `currentPosition` and `onStop`
     * check for null.
     */
    private ExoPlayer player;

    /**
     * The extras are kept in fields because history, download and `openRelated` all reuse them; a
     * missing "movie_id" leaves 0.
     */
    private int movieId;
    private String title;
    private String videoUrl;
    private String subtitleUrl;
    private String meta;
    private String description;
    private String imageUrl;
    /**
     * `readRelated` makes this an empty list, not null, when the extra is missing or of another
     * type.
     */
    private ArrayList<MovieItem> related;

    // Where the next player starts; kept when the player is released in onStop.
    private long position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_player);

        Intent intent = getIntent();
        movieId = intent.getIntExtra("movie_id", 0);
        title = intent.getStringExtra("title");
        videoUrl = intent.getStringExtra("video_url");
        subtitleUrl = intent.getStringExtra("subtitle_url");
        meta = intent.getStringExtra("meta");
        description = intent.getStringExtra("description");
        imageUrl = intent.getStringExtra("image_url");
        related = readRelated(intent.getSerializableExtra("related_movies"));
        // After a rotation the player goes on where it was, not from the sent start position.
        position = savedInstanceState != null
                ? savedInstanceState.getLong("position")
                : intent.getLongExtra("start_position", 0L);

        playerView = findViewById(R.id.playerView);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        ((TextView) findViewById(R.id.tvMeta)).setText(meta);
        ((TextView) findViewById(R.id.tvDescription)).setText(description);

        RecyclerView rvRelated = findViewById(R.id.rvRelated);
        rvRelated.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The adapter shares this same `related` list rather than copying it.
        rvRelated.setAdapter(new RelatedAdapter(related, this::openRelated));

        findViewById(R.id.btnDownload).setOnClickListener(v -> download());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player is built here rather than in `onCreate`, so it exists only while the screen
        // is visible; the null check keeps a single player.
        if (player == null) initPlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // `saveHistory` runs while the player still exists, so it reads the live position.
        saveHistory();
        if (player != null) {
            position = player.getCurrentPosition();
            player.release();
            player = null;
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // This may run with or without a live player; `currentPosition` covers both cases.
        outState.putLong("position", currentPosition());
    }

    private void initPlayer() {
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // Every playback error gets the same toast; nothing retries, and the released
                // player is rebuilt only on the next `onStart`.
                Toast.makeText(MoviePlayerActivity.this, "Playback failed", Toast.LENGTH_SHORT).show();
            }
        });

        // `toUri` turns a local path from Downloads into a file URI and parses anything else as a
        // URL.
        MediaItem.Builder item = new MediaItem.Builder().setUri(toUri(videoUrl));
        if (!isBlank(subtitleUrl)) {
            // Flagged default so the track selector shows it without a language match.
            item.setSubtitleConfigurations(Collections.singletonList(
                    new MediaItem.SubtitleConfiguration.Builder(toUri(subtitleUrl))
                            .setMimeType(isSrt(subtitleUrl) ? MimeTypes.APPLICATION_SUBRIP : MimeTypes.TEXT_VTT)
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .build()));
        }
        // The start position is passed in milliseconds with the item, then `prepare` and `play`
        // start playback without a tap.
        player.setMediaItem(item.build(), position);
        player.prepare();
        player.play();
    }

    private long currentPosition() {
        // Falls back to the stored field once the player is released, e.g. after `onStop`.
        return player != null ? player.getCurrentPosition() : position;
    }

    /**
     * Runs on every `onStop`, including when the app goes to the background, and overwrites this
     * movie's single history row.
     */
    private void saveHistory() {
        WatchHistoryEntity entry = new WatchHistoryEntity();
        entry.movieId = movieId;
        entry.title = title;
        entry.videoUrl = videoUrl;
        entry.subtitleUrl = subtitleUrl;
        entry.meta = meta;
        entry.description = description;
        entry.imageUrl = imageUrl;
        entry.lastPosition = currentPosition();
        entry.updatedAt = System.currentTimeMillis();

        Context app = getApplicationContext();
        // Room forbids queries on the main thread, so the upsert runs on a new thread. It captures
        // only the application context and the filled entry, not the activity.
        new Thread(() -> DbProvider.get(app).watchHistoryDao().upsert(entry)).start();
    }

    // The related movie opens in a new player with the rest of the list; this one closes, and its
    // onStop stores this movie's position.
    private void openRelated(MovieItem item) {
        // Works on a copy, so this screen's list is left untouched. `remove` finds the clicked
        // object because the adapter hands out elements of `related` itself.
        ArrayList<MovieItem> rest = new ArrayList<>(related);
        rest.remove(item);

        Intent intent = new Intent(this, MoviePlayerActivity.class);
        intent.putExtra("movie_id", item.getId());
        intent.putExtra("title", item.getTitle());
        intent.putExtra("video_url", item.getVideoUrl());
        intent.putExtra("subtitle_url", item.getSubtitleUrl());
        intent.putExtra("meta", item.getMeta());
        intent.putExtra("description", item.getDescription());
        intent.putExtra("image_url", item.getImageUrl());
        // The next player receives the rest of this screen's related movies; the current movie is
        // not among them.
        intent.putExtra("related_movies", rest);
        startActivity(intent);
        finish();
    }

    private void download() {
        // A local path means the movie was opened from Downloads, so there is nothing to fetch.
        if (isLocal(videoUrl)) {
            Toast.makeText(this, "Already downloaded", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Downloading...", Toast.LENGTH_SHORT).show();

        // The entry gets its texts here on the main thread; the worker thread adds only the paths
        // and the time.
        DownloadedMovieEntity entry = new DownloadedMovieEntity();
        entry.movieId = movieId;
        entry.title = title;
        entry.meta = meta;
        entry.description = description;
        entry.imageUrl = imageUrl;
        // Copied into locals so the worker thread reads no activity fields.
        String video = videoUrl;
        String subtitle = subtitleUrl;
        Context app = getApplicationContext();

        // The subtitle comes first, so a failing one leaves no video file without a row.
        new Thread(() -> {
            String message;
            try {
                if (!isBlank(subtitle)) {
                    // File names come from the movie id, e.g. movie 42 gives "movie_42.srt" or
                    // "movie_42.vtt" and "movie_42.mp4". Downloading again reuses the same names,
                    // and the REPLACE insert overwrites the row.
                    File subFile = new File(app.getFilesDir(), "movie_" + entry.movieId + (isSrt(subtitle) ? ".srt" : ".vtt"));
                    fetch(subtitle, subFile);
                    entry.subtitlePath = subFile.getAbsolutePath();
                }
                File videoFile = new File(app.getFilesDir(), "movie_" + entry.movieId + ".mp4");
                fetch(video, videoFile);
                entry.localPath = videoFile.getAbsolutePath();
                entry.downloadedAt = System.currentTimeMillis();
                // The row is inserted only after every file is in place, so every stored
                // `localPath` points at a completed download.
                DbProvider.get(app).downloadedMovieDao().insert(entry);
                message = "Download complete";
            } catch (Exception e) {
                message = "Download failed";
            }
            String text = message;
            // The toast is posted to the UI thread with the application context, so it still shows
            // if this activity has already finished.
            runOnUiThread(() -> Toast.makeText(app, text, Toast.LENGTH_SHORT).show());
        }).start();
    }

    // Writes into a ".part" file first, so a broken transfer never replaces an earlier copy.
    private static void fetch(String url, File target) throws IOException {
        File part = new File(target.getPath() + ".part");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // A 15-second connect or read timeout raises a `SocketTimeoutException`, which is an
        // `IOException`, so it takes the cleanup path below.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        // For an HTTP error status `getInputStream` throws, so an error page is not saved as the
        // movie.
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
        // The completed part file is renamed to the target only after the whole body was written;
        // a failed rename is reported as an `IOException`.
        if (!part.renameTo(target)) throw new IOException("Cannot save " + target);
    }

    /**
     * Keeps only `MovieItem` elements of a list extra; a missing extra or any other type gives an
     * empty list.
     */
    private static ArrayList<MovieItem> readRelated(Serializable extra) {
        ArrayList<MovieItem> items = new ArrayList<>();
        if (extra instanceof List<?>) {
            for (Object o : (List<?>) extra) {
                if (o instanceof MovieItem) items.add((MovieItem) o);
            }
        }
        return items;
    }

    private static Uri toUri(String url) {
        // A null URL becomes an empty URI rather than throwing.
        return isLocal(url) ? Uri.fromFile(new File(url)) : Uri.parse(url == null ? "" : url);
    }

    private static boolean isLocal(String url) {
        // Only absolute paths, such as Downloads' `localPath`, count as local; "http" and "https"
        // URLs do not.
        return url != null && url.startsWith("/");
    }

    private static boolean isSrt(String url) {
        // Needs a non-null URL; both callers check `isBlank` first.
        return url.toLowerCase(Locale.US).contains(".srt");
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Shows the related movies as Glide-loaded posters with titles. It shares the activity's list
     * and calls the listener, `openRelated`, on a tap.
     */
    private static class RelatedAdapter extends RecyclerView.Adapter<RelatedAdapter.Holder> {

        interface OnMovieClickListener {
            void onMovieClick(MovieItem item);
        }

        private final List<MovieItem> items;
        private final OnMovieClickListener listener;

        RelatedAdapter(List<MovieItem> items, OnMovieClickListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_related_movie, parent, false);
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder h, int position) {
            MovieItem item = items.get(position);
            h.tvRelatedTitle.setText(item.getTitle());
            Glide.with(h.imgRelated)
                    .load(item.getImageUrl())
                    .placeholder(R.drawable.ic_logo)
                    .error(R.drawable.ic_logo)
                    .into(h.imgRelated);
            // The listener is reset on each bind, so a recycled holder opens its current movie.
            h.itemView.setOnClickListener(v -> listener.onMovieClick(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            final ImageView imgRelated;
            final TextView tvRelatedTitle;

            Holder(@NonNull View itemView) {
                super(itemView);
                imgRelated = itemView.findViewById(R.id.imgRelated);
                tvRelatedTitle = itemView.findViewById(R.id.tvRelatedTitle);
            }
        }
    }
}
