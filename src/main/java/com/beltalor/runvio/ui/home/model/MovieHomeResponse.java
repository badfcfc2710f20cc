/*
 * Gson fills these public fields from JSON using the SerializedName keys. They hold a status flag,
 * one featured movie, a list of genre names, a list of sections and a map from a genre key to its
 * list of movies.
 */
package com.beltalor.runvio.ui.home.model;

import com.beltalor.runvio.data.model.MovieItem;
import com.beltalor.runvio.data.model.MovieSection;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class MovieHomeResponse {

    @SerializedName("status")
    public boolean status;

    @SerializedName("featured")
    public MovieItem featured;

    @SerializedName("genres")
    public List<String> genres;

    @SerializedName("sections")
    public List<MovieSection> sections;

    @SerializedName("genre_movies")
    public Map<String, List<MovieItem>> genreMovies;
}
