/*
 * Read-only Gson model of one channel, filled from the "id", "name" and "logo" keys. `logo` is
 * what `ChannelsAdapter` loads with Glide, and may be null.
 */
package com.beltalor.runvio.data.model;

import com.google.gson.annotations.SerializedName;

public class ChannelItem {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("logo")
    private String logo;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }
}
