package com.beltalor.runvio.data.model;

public class GoogleLoginResponse {
    private boolean success;
    private String message;
    private UserData user;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public UserData getUser() {
        return user;
    }
}
