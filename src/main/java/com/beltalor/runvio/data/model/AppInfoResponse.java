/*
 * Holds app info as one boolean flag and seven public string fields, with no logic.
 */
package com.beltalor.runvio.data.model;

public class AppInfoResponse {

    /**
     * Stays false unless assigned, since Java defaults boolean fields to false.
     */
    public boolean ok;

    public String notice;

    public String join;

    public String email;

    public String share;

    public String update;

    public String copyright;

    public String message;
}
