/*
 * Holds the server's ad-dialog reply: whether to show the dialog, its texts and link, the ad ids
 * and indexes, and the timing values for showing and unlocking.
 */
package com.beltalor.runvio.data.model;

public class AdDialogResponse {
    public boolean status;
    public boolean should_show_dialog;
    public int current_ad_id;
    public int next_ad_index;
    public String title;
    public String subtitle;
    public String message;
    public String button_text;

    public String ad_url;

    public int duration_seconds;
    public int next_show_minutes;
    public long unlocked_until;
}
