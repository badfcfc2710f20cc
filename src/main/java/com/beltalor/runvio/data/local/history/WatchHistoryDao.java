/*
 * Room access to `watch_history`. `upsert` replaces by `movieId`, keeping one resume point per
 * movie that each save overwrites, and `getAll` returns the most recently updated first.
 */
package com.beltalor.runvio.data.local.history;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface WatchHistoryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(WatchHistoryEntity item);

    @Query("SELECT * FROM watch_history ORDER BY updatedAt DESC")
    List<WatchHistoryEntity> getAll();
}
