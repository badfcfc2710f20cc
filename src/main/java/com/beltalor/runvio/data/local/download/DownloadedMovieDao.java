/*
 * Room access to `downloaded_movies`. `insert` replaces any row with the same `movieId`, so
 * downloading a movie again overwrites its entry. `getAll` lists the newest download first, and
 * `deleteByMovieId` removes only the row.
 */
package com.beltalor.runvio.data.local.download;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DownloadedMovieDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(DownloadedMovieEntity movie);

    @Query("SELECT * FROM downloaded_movies ORDER BY downloadedAt DESC")
    List<DownloadedMovieEntity> getAll();

    @Query("DELETE FROM downloaded_movies WHERE movieId = :movieId")
    void deleteByMovieId(int movieId);
}
