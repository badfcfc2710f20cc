/*
 * Room database holding the `downloaded_movies` and `watch_history` tables, exposing one DAO for
 * each; `DbProvider` builds its single instance. Changing either entity needs a version increase
 * and a migration, or Room refuses to open the existing file.
 */
package com.beltalor.runvio.data.local;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.beltalor.runvio.data.local.download.DownloadedMovieDao;
import com.beltalor.runvio.data.local.download.DownloadedMovieEntity;
import com.beltalor.runvio.data.local.history.WatchHistoryDao;
import com.beltalor.runvio.data.local.history.WatchHistoryEntity;

@Database(entities = {DownloadedMovieEntity.class, WatchHistoryEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract DownloadedMovieDao downloadedMovieDao();

    public abstract WatchHistoryDao watchHistoryDao();
}
