/*
 * Holds app-wide settings from the config endpoint: an ads on/off switch and a banner text.
 */
package com.beltalor.runvio.data.model;

public class AppConfig {

    public boolean adsEnabled;

    public String bannerText;
}
