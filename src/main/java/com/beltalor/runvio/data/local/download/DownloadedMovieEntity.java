/*
 * One downloaded movie, keyed by its server movie id. `localPath` and `subtitlePath` are absolute
 * file paths, `subtitlePath` stays null without a subtitle, and `downloadedAt` is in epoch
 * milliseconds.
 */
package com.beltalor.runvio.data.local.download;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "downloaded_movies")
public class DownloadedMovieEntity {

    @PrimaryKey
    public int movieId;

    public String title;
    public String localPath;
    public String subtitlePath;
    public String meta;
    public String description;
    public String imageUrl;
    public long downloadedAt;
}
