/*
 * Models one movie entry with a title, video and subtitle URLs, meta and description text, an
 * image URL and a play flag. It is Serializable, so it can also be serialized as part of a
 * MovieSection. The string getters never return null, and two methods expose the play flag under
 * different rules.
 */
package com.beltalor.runvio.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MovieItem implements Serializable {

    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    @SerializedName("video_url")
    private String videoUrl;

    @SerializedName("subtitle_url")
    private String subtitleUrl;

    @SerializedName("meta")
    private String meta;

    @SerializedName("description")
    private String description;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("show_play")
    private boolean showPlay;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The string getters turn null into an empty string, so callers can bind text without null
     * checks. The setters store null as given, and it then reads back as empty.
     */
    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideoUrl() {
        return videoUrl == null ? "" : videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getSubtitleUrl() {
        return subtitleUrl == null ? "" : subtitleUrl;
    }

    public void setSubtitleUrl(String subtitleUrl) {
        this.subtitleUrl = subtitleUrl;
    }

    public String getMeta() {
        return meta == null ? "" : meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl == null ? "" : imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Returns the raw flag from the JSON without checking the URL.
     */
    public boolean getShowPlay() {
        return showPlay;
    }

    /**
     * Also requires a non-blank video URL. For example, with showPlay true and videoUrl "   ",
     * trim leaves it empty, so this returns false while getShowPlay returns true. It reads the raw
     * field, so a null URL also gives false.
     */
    public boolean isShowPlay() {
        return showPlay && videoUrl != null && !videoUrl.trim().isEmpty();
    }

    public void setShowPlay(boolean showPlay) {
        this.showPlay = showPlay;
    }
}
