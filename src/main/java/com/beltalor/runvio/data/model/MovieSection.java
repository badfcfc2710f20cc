/*
 * Groups MovieItem entries under a title and subtitle, and is Serializable along with its items.
 * The title and subtitle getters never return null. getItems also never returns null, but a list
 * it creates when items is null is not stored.
 */
package com.beltalor.runvio.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MovieSection implements Serializable {

    @SerializedName("title")
    private String title;

    @SerializedName("subtitle")
    private String subtitle;

    /**
     * Starts as an empty list, so a section made with the no-argument constructor has a usable
     * list before anything is set.
     */
    @SerializedName("items")
    private List<MovieItem> items = new ArrayList<>();

    public MovieSection() {
    }

    /**
     * Stores the caller's list reference itself, so later changes made by the caller show up here.
     * A null list is kept as null.
     */
    public MovieSection(String title, List<MovieItem> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle == null ? "" : subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * When items is null, each call returns a new empty list, so additions to it are lost.
     * Otherwise the stored list is returned and can be changed in place.
     */
    public List<MovieItem> getItems() {
        return items == null ? new ArrayList<>() : items;
    }

    public void setItems(List<MovieItem> items) {
        this.items = items;
    }
}
