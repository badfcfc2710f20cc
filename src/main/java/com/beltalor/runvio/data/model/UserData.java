package com.beltalor.runvio.data.model;

/**
 * User record filled by Gson from login answers, with snake_case fields matching the JSON keys.
 * `is_premium` is an int, not a boolean, and `LoginActivity` passes it unchanged to
 * `SessionManager.saveUser`.
 */
public class UserData {
    private int id;
    private String full_name;
    private String email;
    private String phone;
    private int is_premium;

    public int getId() {
        return id;
    }

    public String getFullName() {
        return full_name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public int getIsPremium() {
        return is_premium;
    }
}
