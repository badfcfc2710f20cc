/*
 * Drives MoviePlayerActivity under Robolectric with intents that carry a movie's extras, then
 * checks the player's media item, the detail texts, downloads into the app's files folder and the
 * watch-history row written when the screen is left. The first test follows one activity through
 * playback from a start position, a download, a tap on a related movie and then stop; the second
 * plays a file already on disk; the third lets a download fail. Database rows are read through
 * offMain, and waits on background work go through TestSupport.waitUntil.
 */
package com.beltalor.runvio.ui.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.R;
import com.beltalor.runvio.TestSupport;
import com.beltalor.runvio.data.local.DbProvider;
import com.beltalor.runvio.data.local.download.DownloadedMovieEntity;
import com.beltalor.runvio.data.local.history.WatchHistoryEntity;
import com.beltalor.runvio.data.model.MovieItem;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerActivityTest {

    /**
     * URL prefix returned by TestSupport.start; every media and image address below is built on
     * it, so setUp must run before intent() or movie().
     */
    private String base;
    private Application app;

    @Before
    public void setUp() {
        base = TestSupport.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void playsFromHistoryPositionShowsDetailsSavesHistoryAndDownloads() throws Exception {
        ArrayList<MovieItem> related = new ArrayList<>();
        related.add(movie(302, "Harbour Lights"));
        related.add(movie(303, "Cup Final"));
        // The "?movie=301" query makes the video URL unique to this movie; the history row and the
        // related-movie intent are later compared against these exact strings.
        Intent intent = intent(301, "Last Over", base + "media/clip.mp4?movie=301", base + "media/sub.vtt");
        // 500 ms start offset; once the player is ready its position must be at least this.
        intent.putExtra("start_position", 500L);
        intent.putExtra("related_movies", related);
        ActivityController<MoviePlayerActivity> controller = Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup();
        MoviePlayerActivity activity = controller.get();

        Player player = ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
        MediaItem.LocalConfiguration media = player.getCurrentMediaItem().localConfiguration;
        assertEquals(Uri.parse(base + "media/clip.mp4?movie=301"), media.uri);
        assertEquals(Uri.parse(base + "media/sub.vtt"), media.subtitleConfigurations.get(0).uri);
        // The position is read only once the player is READY, and the check uses >= because
        // playback may already have run past 500 ms.
        TestSupport.waitUntil("the clip to play", () -> player.getPlaybackState() == Player.STATE_READY);
        assertTrue(player.getCurrentPosition() >= 500);
        assertEquals("Last Over", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        // meta and description come straight from the extras built in intent(), so movie 301 shows
        // "About " + 301.
        assertEquals("2024 · Drama", ((TextView) activity.findViewById(R.id.tvMeta)).getText().toString());
        assertEquals("About 301", ((TextView) activity.findViewById(R.id.tvDescription)).getText().toString());

        activity.findViewById(R.id.btnDownload).performClick();
        // Read right after the click, before the background download ends; the completion toast is
        // awaited separately.
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
        TestSupport.waitUntil("the download", () -> ShadowToast.showedToast("Download complete"));
        DownloadedMovieEntity saved = downloaded(301);
        assertEquals("Last Over", saved.title);
        // Both lengths are compared with the source files under stubs/media, so a truncated video
        // or subtitle copy fails here.
        assertEquals(Files.size(Paths.get("stubs/media/clip.mp4")), new File(saved.localPath).length());
        assertEquals(Files.size(Paths.get("stubs/media/sub.vtt")), new File(saved.subtitlePath).length());

        // Tapping a related movie plays it in a new player with the rest of the list.
        RecyclerView rvRelated = activity.findViewById(R.id.rvRelated);
        assertEquals("Harbour Lights", ((TextView) rvRelated.getChildAt(0).findViewById(R.id.tvRelatedTitle)).getText().toString());
        // The first related card is movie 302. The next intent must carry its URL and the related
        // list minus that movie, so 2 items become 1, and this activity must finish.
        rvRelated.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(302, next.getIntExtra("movie_id", 0));
        assertEquals(base + "media/clip.mp4?movie=302", next.getStringExtra("video_url"));
        assertEquals(1, ((ArrayList<?>) next.getSerializableExtra("related_movies")).size());
        assertTrue(activity.isFinishing());

        // Position and time are taken before stop, so the row found afterwards must have been
        // written on leaving: updatedAt >= leftAt rules out an earlier row.
        long position = player.getCurrentPosition();
        long leftAt = System.currentTimeMillis();
        controller.pause().stop();
        TestSupport.waitUntil("the history row", () -> watched(301) != null && watched(301).updatedAt >= leftAt);
        WatchHistoryEntity watched = watched(301);
        assertEquals(base + "media/clip.mp4?movie=301", watched.videoUrl);
        // >= rather than equality, since playback may advance between reading the position and
        // stopping.
        assertTrue(watched.lastPosition >= position);
    }

    @Test
    public void downloadedFilePlaysLocallyAndIsNotDownloadedAgain() throws Exception {
        // The clip is copied to movie_<id>.mp4 in the files folder, the name the failure test
        // checks for; passing its plain path as video_url must yield a file Uri and make the
        // download button refuse.
        File video = new File(app.getFilesDir(), "movie_9001.mp4");
        Files.copy(Paths.get("stubs/media/clip.mp4"), video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        MoviePlayerActivity activity = Robolectric.buildActivity(MoviePlayerActivity.class,
                intent(9001, "Offline", video.getAbsolutePath(), null)).setup().get();

        Player player = ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
        assertEquals(Uri.fromFile(video), player.getCurrentMediaItem().localConfiguration.uri);
        TestSupport.waitUntil("the local file to play", () -> player.getPlaybackState() == Player.STATE_READY);

        activity.findViewById(R.id.btnDownload).performClick();
        assertEquals("Already downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadSavesNothing() {
        MoviePlayerActivity activity = Robolectric.buildActivity(MoviePlayerActivity.class,
                intent(9002, "Gone", base + "media/missing.mp4", "")).setup().get();

        activity.findViewById(R.id.btnDownload).performClick();
        TestSupport.waitUntil("the failure", () -> ShadowToast.showedToast("Download failed"));
        assertNull(downloaded(9002));
        // Neither the finished name nor the ".part" name may remain, so a failed download must
        // leave no partial file behind.
        assertFalse(new File(app.getFilesDir(), "movie_9002.mp4").exists());
        assertFalse(new File(app.getFilesDir(), "movie_9002.mp4.part").exists());
    }

    // The extras MoviesFragment sends for a movie.
    private Intent intent(int id, String title, String videoUrl, String subtitleUrl) {
        Intent intent = new Intent(app, MoviePlayerActivity.class);
        intent.putExtra("movie_id", id);
        intent.putExtra("title", title);
        intent.putExtra("video_url", videoUrl);
        intent.putExtra("subtitle_url", subtitleUrl);
        intent.putExtra("meta", "2024 · Drama");
        intent.putExtra("description", "About " + id);
        intent.putExtra("image_url", base + "media/img.png");
        return intent;
    }

    /**
     * Only id, title, video and image are set; the video URL follows the same "?movie=<id>"
     * pattern the first test expects in the related intent.
     */
    private MovieItem movie(int id, String title) {
        MovieItem item = new MovieItem();
        item.setId(id);
        item.setTitle(title);
        item.setVideoUrl(base + "media/clip.mp4?movie=" + id);
        item.setImageUrl(base + "media/img.png");
        return item;
    }

    // Room refuses the main thread, so the rows are read on a worker.
    private DownloadedMovieEntity downloaded(int movieId) {
        // Reads every row and returns the first whose movieId matches, or null if none does.
        return offMain(() -> {
            for (DownloadedMovieEntity row : DbProvider.get(app).downloadedMovieDao().getAll()) {
                if (row.movieId == movieId) return row;
            }
            return null;
        });
    }

    private WatchHistoryEntity watched(int movieId) {
        return offMain(() -> {
            for (WatchHistoryEntity row : DbProvider.get(app).watchHistoryDao().getAll()) {
                if (row.movieId == movieId) return row;
            }
            return null;
        });
    }

    /**
     * Runs the query on a new thread and blocks in get until it ends; get wraps any exception
     * thrown by the query in ExecutionException, which is rethrown as AssertionError so the test
     * fails instead of carrying on with null.
     */
    private static <T> T offMain(Callable<T> query) {
        FutureTask<T> task = new FutureTask<>(query);
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
