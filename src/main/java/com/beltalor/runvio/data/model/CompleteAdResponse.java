/*
 * Result of reporting a finished ad: status, next ad index, message and an unlock time as a long.
 */
package com.beltalor.runvio.data.model;

public class CompleteAdResponse {
    public boolean status;
    public int next_ad_index;
    public String message;

    public long unlocked_until;
}
