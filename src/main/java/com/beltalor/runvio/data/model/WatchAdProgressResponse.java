/*
 * Result of reporting a watched ad for an ad pack: success and message, the updated watched and
 * required counts, the unlock state as an int and the unlock time as a string. It carries the same
 * progress fields as AdPackItem but has no isUnlocked helper, so callers compare getIsUnlocked
 * themselves.
 */
package com.beltalor.runvio.data.model;

public class WatchAdProgressResponse {

    private boolean success;
    private String message;
    private int watched_ads;
    private int ads_required;
    private int is_unlocked;
    private String unlocked_until;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getWatchedAds() {
        return watched_ads;
    }

    public int getAdsRequired() {
        return ads_required;
    }

    public int getIsUnlocked() {
        return is_unlocked;
    }

    public String getUnlockedUntil() {
        return unlocked_until;
    }
}
