/*
 * Holds the update settings: whether they are active, the latest version code and name, a force
 * flag stored as an int, an update link, message, title, points text and a website link.
 */
package com.beltalor.runvio.data.model;

public class UpdateConfig {

    public boolean ok;
    public boolean active;
    public int latest_version_code;
    public String latest_version_name;
    public int force_update;
    public String update_url;
    public String message;

    public String title;

    public String points;
    public String website_url;
}
