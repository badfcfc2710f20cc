/*
 * Holds the premium-pack reply: a success flag plus separate lists of paid packs and ad packs.
 * Each list is returned as parsed and is null when its key is missing.
 */
package com.beltalor.runvio.data.model;

import java.util.List;

public class PremiumPackResponse {

    private boolean success;
    private List<PaidPackItem> paid_packs;
    private List<AdPackItem> ad_packs;

    public boolean isSuccess() {
        return success;
    }

    public List<PaidPackItem> getPaidPacks() {
        return paid_packs;
    }

    public List<AdPackItem> getAdPacks() {
        return ad_packs;
    }
}
