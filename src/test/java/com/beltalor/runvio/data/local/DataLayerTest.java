/*
 * Checks the storage rules the screens depend on: the team and channel favourite stores,
 * persistence of SessionManager, and two Room DAOs on an in-memory AppDatabase. Each test works on
 * the Robolectric application context and checks its own starting state where that matters, for
 * example a session that is not logged in.
 */
package com.beltalor.runvio.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.room.Room;

import com.beltalor.runvio.data.local.download.DownloadedMovieDao;
import com.beltalor.runvio.data.local.download.DownloadedMovieEntity;
import com.beltalor.runvio.data.local.history.WatchHistoryDao;
import com.beltalor.runvio.data.local.history.WatchHistoryEntity;
import com.beltalor.runvio.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** The rules the screens rest on: favourite stores, the session, and the two DAOs. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * The application context every store and the session use in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void teamFavouritesAreTrimmedUniqueAndRemovable() {
        // Names are trimmed before storing, so "  Dhaka Kings " is saved as "Dhaka Kings" and add
        // reports true for a new entry.
        assertTrue(TeamFavoriteStore.add(context, "  Dhaka Kings "));
        // The same name after trimming is a duplicate, and add returns false.
        assertFalse(TeamFavoriteStore.add(context, "Dhaka Kings"));
        // A name that is only spaces is refused.
        assertFalse(TeamFavoriteStore.add(context, "   "));
        assertEquals(Collections.singleton("Dhaka Kings"), TeamFavoriteStore.getAll(context));
        // Removal also trims, so a trailing space still matches the stored name.
        TeamFavoriteStore.remove(context, "Dhaka Kings ");
        assertTrue(TeamFavoriteStore.getAll(context).isEmpty());
    }

    @Test
    public void channelFavouritesAddAndRemoveById() {
        // Adding the same id twice keeps a single entry; getAll gives ids back as strings.
        ChannelFavoriteStore.add(context, 7);
        ChannelFavoriteStore.add(context, 7);
        assertTrue(ChannelFavoriteStore.isFav(context, 7));
        assertFalse(ChannelFavoriteStore.isFav(context, 8));
        assertEquals(Collections.singleton("7"), ChannelFavoriteStore.getAll(context));
        ChannelFavoriteStore.remove(context, 7);
        assertFalse(ChannelFavoriteStore.isFav(context, 7));
    }

    @Test
    public void sessionIsSavedAndClearedOnLogout() {
        SessionManager session = new SessionManager(context);
        assertFalse(session.isLoggedIn());
        session.saveUser(12, "Rana", "rana@runvio.test", "0170", 0);
        // The premium flag saved as 0 above is changed to 1 on its own.
        session.setPremium(1);
        // A second instance reads the same values, so the data outlives the instance that saved
        // it.
        SessionManager again = new SessionManager(context);
        assertTrue(again.isLoggedIn());
        assertEquals(12, again.getUserId());
        assertEquals("Rana", again.getFullName());
        assertTrue(again.isPremiumUser());
        // Logging out through one instance clears what the other reports, including premium.
        again.logout();
        assertFalse(session.isLoggedIn());
        assertFalse(session.isPremiumUser());
    }

    @Test
    public void daosInsertReplaceListNewestFirstAndDelete() {
        // DAO calls run directly on the test thread, which Room refuses unless main-thread queries
        // are allowed.
        AppDatabase db = Room.inMemoryDatabaseBuilder(context, AppDatabase.class).allowMainThreadQueries().build();
        try {
            WatchHistoryDao history = db.watchHistoryDao();
            history.upsert(watched(1, 100, 10));
            history.upsert(watched(2, 200, 20));
            // A second upsert for movie 1 replaces its row, leaving 2 rows; its updatedAt of 30 is
            // the newest, so it comes first with position 900.
            history.upsert(watched(1, 900, 30));
            List<WatchHistoryEntity> list = history.getAll();
            assertEquals(2, list.size());
            assertEquals(1, list.get(0).movieId);
            assertEquals(900, list.get(0).lastPosition);

            DownloadedMovieDao downloads = db.downloadedMovieDao();
            downloads.insert(downloaded(3, 5));
            downloads.insert(downloaded(4, 6));
            // Deleting by movie id removes only movie 3, leaving movie 4.
            downloads.deleteByMovieId(3);
            List<DownloadedMovieEntity> left = downloads.getAll();
            assertEquals(1, left.size());
            assertEquals(4, left.get(0).movieId);
        } finally {
            // Closed in finally so the database is released even when an assertion fails.
            db.close();
        }
    }

    private static WatchHistoryEntity watched(int id, long position, long at) {
        WatchHistoryEntity e = new WatchHistoryEntity();
        e.movieId = id;
        e.title = "Movie " + id;
        e.lastPosition = position;
        e.updatedAt = at;
        return e;
    }

    private static DownloadedMovieEntity downloaded(int id, long at) {
        DownloadedMovieEntity e = new DownloadedMovieEntity();
        e.movieId = id;
        e.title = "Movie " + id;
        e.localPath = "/tmp/" + id + ".mp4";
        e.downloadedAt = at;
        return e;
    }
}
