/*
 * Resume point for one movie: the URLs and texts needed to reopen the player, plus `lastPosition`
 * in playback milliseconds and `updatedAt` in epoch milliseconds.
 */
package com.beltalor.runvio.data.local.history;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "watch_history")
public class WatchHistoryEntity {

    @PrimaryKey
    public int movieId;

    public String title;
    public String videoUrl;
    public String subtitleUrl;
    public String meta;
    public String description;
    public String imageUrl;
    public long lastPosition;
    public long updatedAt;
}
