/*
 * Wraps the channel-streams reply in a status flag and a list of ChannelStream entries. getData
 * returns the list as parsed, so it is null when the data key is missing.
 */
package com.beltalor.runvio.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChannelStreamResponse {

    @SerializedName("status")
    private boolean status;

    @SerializedName("data")
    private List<ChannelStream> data;

    public boolean isStatus() {
        return status;
    }

    public List<ChannelStream> getData() {
        return data;
    }
}
