/*
 * Starts MainActivity on an emptied database and walks the movie screens the way a user reaches
 * them: the movie tab with its featured item, sections, search, poster taps and a See All grid;
 * the history screen through the nav controller; and the downloads list with play and delete.
 * Expected movie content is fetched from ApiClient's getMoviesHome instead of being written into
 * the test, while history and download rows are inserted through Room on a helper thread.
 * Robolectric only records started activities, so nextStarted reads the recorded intent and the
 * See All grid is built by hand from it.
 */
package com.beltalor.runvio.ui.movies;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.MainActivity;
import com.beltalor.runvio.R;
import com.beltalor.runvio.TestSupport;
import com.beltalor.runvio.data.local.AppDatabase;
import com.beltalor.runvio.data.local.DbProvider;
import com.beltalor.runvio.data.local.download.DownloadedMovieEntity;
import com.beltalor.runvio.data.local.history.WatchHistoryEntity;
import com.beltalor.runvio.data.model.MovieItem;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.ui.home.model.MovieHomeResponse;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** J10 Movies with See All, J12 History and J13 Downloads, through MainActivity as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class MoviesScreensTest {

    /**
     * The Robolectric application, used for the database and the files folder.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.start();
        // Tables are cleared before the activity is built, so the history and download lists show
        // only the rows a test inserts.
        db(AppDatabase::clearAllTables);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy in lifecycle order, so no live MainActivity outlasts the test.
        controller.pause().stop().destroy();
    }

    /** Room refuses the main thread, which is the test's thread here. */
    private void db(Consumer<AppDatabase> work) {
        // join makes rows written by work visible once db returns; an exception thrown inside work
        // ends only the worker thread, and db still returns normally.
        Thread t = new Thread(() -> work.accept(DbProvider.get(context)));
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void click(View v) {
        v.performClick();
        // Runs the main-looper tasks the click posted before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Each call consumes one recorded intent; if nothing was started the intent is null and
     * getComponent throws, failing the test.
     */
    private Intent nextStarted(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The tab switch runs on the main looper, and the section rows arrive from background loading,
     * so both an idle and a wait are needed.
     */
    private void openMovies() {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.moviesFragment);
        shadowOf(getMainLooper()).idle();
        TestSupport.waitUntil("movie sections",
                () -> ((RecyclerView) activity.findViewById(R.id.rvMovieSections)).getChildCount() > 0);
    }

    /** Section titles shown, each with the titles of its posters. */
    private List<String> shownSections() {
        RecyclerView sections = activity.findViewById(R.id.rvMovieSections);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < sections.getChildCount(); i++) {
            View row = sections.getChildAt(i);
            StringBuilder s = new StringBuilder(text(row, R.id.tvSectionTitle)).append(':');
            ViewGroup posters = row.findViewById(R.id.rvSectionItems);
            for (int j = 0; j < posters.getChildCount(); j++) s.append(' ').append(text(posters.getChildAt(j), R.id.tvItemTitle));
            out.add(s.toString());
        }
        return out;
    }

    @Test
    public void moviesShowFeaturedAndSectionsSearchSeeAllAndPlay() throws Exception {
        // Fetched synchronously with execute() and used as the reference for titles and counts.
        MovieHomeResponse home = ApiClient.api().getMoviesHome().execute().body();
        openMovies();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.featuredWrap).getVisibility());
        assertEquals(home.featured.getTitle(), text(activity.findViewById(R.id.main), R.id.tvFeaturedTitle));
        assertEquals(home.sections.size(), shownSections().size());

        click(activity.findViewById(R.id.btnPlayFeatured));
        assertEquals(home.featured.getId(), nextStarted(activity, MoviePlayerActivity.class).getIntExtra("movie_id", 0));

        // One query per field the search reads: title, description, meta.
        click(activity.findViewById(R.id.btnSearch));
        TextView search = activity.findViewById(R.id.etSearch);
        String[][] cases = {{"goal line", "New Releases: Goal Line"},
                {"SMUGGLING", "Trending Now: Harbour Nights"}, {"2019", "New Releases: Quiet Pitch"}};
        for (String[] c : cases) {
            search.setText(c[0]);
            // Advances the paused main-looper clock by 300 ms, so work the text change posted with
            // a delay of up to that long runs before the list is read.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
            // c[0] is the failure message, naming the query that went wrong; each query must leave
            // exactly one section holding one poster.
            assertEquals(c[0], List.of(c[1]), shownSections());
        }
        // Closing the search must bring every section back.
        click(activity.findViewById(R.id.btnSearchClose));
        assertEquals(home.sections.size(), shownSections().size());

        // A poster opens the player with the movie's extras and related movies.
        RecyclerView sections = activity.findViewById(R.id.rvMovieSections);
        // The first poster of the first section; the intent must carry its id, video and subtitle
        // URLs and a non-empty related list.
        MovieItem first = home.sections.get(0).getItems().get(0);
        click(((ViewGroup) sections.getChildAt(0).findViewById(R.id.rvSectionItems)).getChildAt(0));
        Intent play = nextStarted(activity, MoviePlayerActivity.class);
        assertEquals(first.getId(), play.getIntExtra("movie_id", 0));
        assertEquals(first.getVideoUrl(), play.getStringExtra("video_url"));
        assertEquals(first.getSubtitleUrl(), play.getStringExtra("subtitle_url"));
        assertFalse(((List<?>) play.getSerializableExtra("related_movies")).isEmpty());

        // See All opens the grid with that section's movies; a poster there plays its movie.
        click(sections.getChildAt(1).findViewById(R.id.tvSeeAll));
        Intent seeAll = nextStarted(activity, SeeAllMoviesActivity.class);
        ActivityController<SeeAllMoviesActivity> grid = Robolectric.buildActivity(SeeAllMoviesActivity.class, seeAll).setup();
        List<MovieItem> items = home.sections.get(1).getItems();
        RecyclerView rvSeeAll = grid.get().findViewById(R.id.rvSeeAll);
        assertEquals(home.sections.get(1).getTitle(), text(grid.get().findViewById(R.id.main), R.id.tvPageTitle));
        // Every item of the section must be a child of the grid.
        assertEquals(items.size(), rvSeeAll.getChildCount());
        // The third cell (index 2), so section 1 must hold at least three movies.
        click(rvSeeAll.getChildAt(2));
        Intent fromGrid = nextStarted(grid.get(), MoviePlayerActivity.class);
        assertEquals(items.get(2).getId(), fromGrid.getIntExtra("movie_id", 0));
        assertEquals(items.get(2).getTitle(), fromGrid.getStringExtra("title"));
        click(grid.get().findViewById(R.id.btnBack));
        assertTrue(grid.get().isFinishing());
        // The grid has its own controller, which tearDown does not close.
        grid.pause().stop().destroy();
    }

    @Test
    public void historyListsWatchedMoviesAndResumesFromSavedPosition() {
        db(d -> {
            // Movie 302 has the later updatedAt (2000 against 1000) and is expected first, so the
            // list is newest first; its 42 000 ms position must come back as start_position.
            d.watchHistoryDao().upsert(history(301, "The Last Over", 1000L, 5_000L));
            d.watchHistoryDao().upsert(history(302, "Harbour Nights", 2000L, 42_000L));
        });
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host);
        // Reached through the nav controller rather than the bottom bar; on this screen the bottom
        // bar's container must be hidden.
        host.getNavController().navigate(R.id.historyFragment);
        shadowOf(getMainLooper()).idle();
        RecyclerView rv = activity.findViewById(R.id.rvHistory);
        TestSupport.waitUntil("history rows", () -> rv.getChildCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_nav_container).getVisibility());

        assertEquals("Harbour Nights", text(rv.getChildAt(0), R.id.tvTitle));
        click(rv.getChildAt(0));
        Intent play = nextStarted(activity, MoviePlayerActivity.class);
        assertEquals(302, play.getIntExtra("movie_id", 0));
        assertEquals(42_000L, play.getLongExtra("start_position", 0));
        // The URL saved in the row by history(), which the screen must pass on unchanged.
        assertEquals("http://media/302.mp4", play.getStringExtra("video_url"));
    }

    private static WatchHistoryEntity history(int id, String title, long updatedAt, long position) {
        WatchHistoryEntity e = new WatchHistoryEntity();
        e.movieId = id;
        e.title = title;
        e.videoUrl = "http://media/" + id + ".mp4";
        e.updatedAt = updatedAt;
        e.lastPosition = position;
        return e;
    }

    @Test
    public void downloadsPlayTheLocalFileAndDeleteFileAndRow() throws Exception {
        // Three bytes are enough: the test only checks that the list plays this path and that
        // delete removes the file.
        File file = new File(context.getFilesDir(), "movie_303.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        DownloadedMovieEntity e = new DownloadedMovieEntity();
        e.movieId = 303;
        e.title = "Goal Line";
        e.localPath = file.getAbsolutePath();
        // Only movieId, title and localPath are set.
        db(d -> d.downloadedMovieDao().insert(e));

        openMovies();
        // The downloads list opens from a button on the movie tab, so openMovies runs first.
        click(activity.findViewById(R.id.btnDawnload));
        RecyclerView rv = activity.findViewById(R.id.rvDownloads);
        TestSupport.waitUntil("download row", () -> rv.getChildCount() == 1);
        assertEquals("Goal Line", text(rv.getChildAt(0), R.id.tvTitle));

        click(rv.getChildAt(0));
        // A downloaded movie plays from its absolute local path.
        assertEquals(file.getAbsolutePath(), nextStarted(activity, MoviePlayerActivity.class).getStringExtra("video_url"));

        // Delete must remove the file and the row and show the empty layout.
        click(rv.getChildAt(0).findViewById(R.id.btnDelete));
        TestSupport.waitUntil("empty downloads",
                () -> activity.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE);
        assertFalse(file.exists());
        // The list carries getAll's result out of the lambda, since db takes a Consumer that
        // returns nothing.
        List<List<DownloadedMovieEntity>> rows = new ArrayList<>();
        db(d -> rows.add(d.downloadedMovieDao().getAll()));
        assertTrue(rows.get(0).isEmpty());
    }
}
