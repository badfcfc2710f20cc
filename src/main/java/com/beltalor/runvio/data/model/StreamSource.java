/*
 * Describes one stream for a match: name, URL and type, a DRM token and license URL, and origin,
 * user-agent, referer and auth-token strings.
 */
package com.beltalor.runvio.data.model;

public class StreamSource {

    public int id;

    public int matchId;

    public String name;

    public String url;

    public String type;

    public String drmToken;

    public String licenseUrl;

    public String origin;

    public String userAgent;

    public String referer;

    public String authToken;
}
