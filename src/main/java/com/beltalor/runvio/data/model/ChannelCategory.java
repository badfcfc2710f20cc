/*
 * Read-only Gson model of a channel category, filled from the "id", "name" and "image" keys and
 * exposed through getters only. `image` is the value `ChannelCategoryAdapter` hands to Glide.
 */
package com.beltalor.runvio.data.model;

import com.google.gson.annotations.SerializedName;

public class ChannelCategory {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("image")
    private String image;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
