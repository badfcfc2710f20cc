/*
 * Result of buying a paid pack: a success flag, a message and the new premium expiry, kept as the
 * string the server sent.
 */
package com.beltalor.runvio.data.model;

public class BuyPaidPackResponse {

    private boolean success;
    private String message;

    private String premium_expiry;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getPremiumExpiry() {
        return premium_expiry;
    }
}
