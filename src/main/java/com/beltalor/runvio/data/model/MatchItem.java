/*
 * Describes one listed match: the team names and logos, the league, a status text, a match-time
 * string and the id of the linked channel.
 */
package com.beltalor.runvio.data.model;

import com.google.gson.annotations.SerializedName;

public class MatchItem {

    @SerializedName("id")
    public int id;

    @SerializedName("homeName")
    public String homeName;

    @SerializedName("awayName")
    public String awayName;

    @SerializedName("homeLogo")
    public String homeLogo;

    @SerializedName("awayLogo")
    public String awayLogo;

    @SerializedName("league")
    public String league;

    @SerializedName("status")
    public String status;

    @SerializedName("matchTime")
    public String matchTime;

    @SerializedName("channelId")
    public int channelId;

    /**
     * Unlike every other field here, time has no SerializedName annotation, so its JSON key
     * follows the field name under the parser's naming rules.
     */
    public int time;
}
