/*
 * Describes one playable source for a channel, as listed inside ChannelStreamResponse. It holds a
 * label, the stream URL and its type, and the referer, origin, user-agent and auth-token strings
 * that go with that URL. All fields are private and read through getters only.
 */
package com.beltalor.runvio.data.model;

import com.google.gson.annotations.SerializedName;

public class ChannelStream {

    @SerializedName("id")
    private int id;

    @SerializedName("label")
    private String label;

    /**
     * Each SerializedName maps a snake_case JSON key to a camelCase field. A field can be renamed
     * freely, but changing an annotation value stops that key from being parsed.
     */
    @SerializedName("stream_url")
    private String streamUrl;

    @SerializedName("stream_type")
    private String streamType;

    @SerializedName("referer")
    private String referer;

    @SerializedName("origin")
    private String origin;

    @SerializedName("user_agent")
    private String userAgent;

    @SerializedName("auth_token")
    private String authToken;

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getStreamType() {
        return streamType;
    }

    public String getReferer() {
        return referer;
    }

    public String getOrigin() {
        return origin;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getAuthToken() {
        return authToken;
    }
}
