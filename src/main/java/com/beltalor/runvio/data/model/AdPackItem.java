/*
 * Carries one ad-based pack from the premium pack list: how many ads it needs, how many the user
 * has watched, what it unlocks and its unlock state. It has only getters and no setters, so its
 * values come from parsing the server reply.
 */
package com.beltalor.runvio.data.model;

public class AdPackItem {

    private int id;
    private String name;
    private String description;
    private int ads_required;
    private int watched_ads;
    private int unlock_value;

    private String unlock_type;

    /**
     * Unlock state arrives as an int; isUnlocked treats only 1 as unlocked, so 0, 2 or any other
     * value reads as locked.
     */
    private int is_unlocked;

    private String unlocked_until;
    private String type;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getAdsRequired() {
        return ads_required;
    }

    public int getWatchedAds() {
        return watched_ads;
    }

    public int getUnlockValue() {
        return unlock_value;
    }

    public String getUnlockType() {
        return unlock_type;
    }

    public int getIsUnlocked() {
        return is_unlocked;
    }

    public String getUnlockedUntil() {
        return unlocked_until;
    }

    public String getType() {
        return type;
    }

    public boolean isUnlocked() {
        return is_unlocked == 1;
    }
}
