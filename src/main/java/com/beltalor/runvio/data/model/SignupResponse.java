/*
 * Result of a signup request: whether it succeeded and the server's message.
 */
package com.beltalor.runvio.data.model;

public class SignupResponse {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
