/*
 * Describes one highlight video: its title, both team names and logos, a date, and the video URL
 * with its type, auth token, user-agent, referer and origin strings. The annotations repeat the
 * field names, so the JSON keys here are camelCase, unlike the snake_case keys in ChannelStream.
 */
package com.beltalor.runvio.data.model;

import com.google.gson.annotations.SerializedName;

public class HighlightItem {

    @SerializedName("id")
    public int id;

    @SerializedName("title")
    public String title;

    @SerializedName("homeName")
    public String homeName;

    @SerializedName("awayName")
    public String awayName;

    @SerializedName("homeLogo")
    public String homeLogo;

    @SerializedName("awayLogo")
    public String awayLogo;

    @SerializedName("videoType")
    public String videoType;

    @SerializedName("videoUrl")
    public String videoUrl;

    @SerializedName("authToken")
    public String authToken;

    @SerializedName("date")
    public String date;

    @SerializedName("userAgent")
    public String userAgent;

    @SerializedName("referer")
    public String referer;

    @SerializedName("origin")
    public String origin;
}
