/*
 * Keeps the signed-in user's id, name, email, phone and premium flag in one private
 * SharedPreferences file and reads them back with fixed defaults. saveUser writes all fields in
 * one edit, setPremium changes only the flag, and logout wipes the file so every getter falls back
 * to its default.
 */
package com.beltalor.runvio.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    private static final String PREFS = "runvio_session";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_FULL_NAME = "full_name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_PREMIUM = "is_premium";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        // The application context is used so the preferences holder does not keep a passed
        // Activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void saveUser(int userId, String fullName, String email, String phone, int isPremium) {
        // apply updates the in-memory values at once and writes to disk in the background, so
        // getters see the new user right away.
        prefs.edit()
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_FULL_NAME, fullName)
                .putString(KEY_EMAIL, email)
                .putString(KEY_PHONE, phone)
                .putInt(KEY_PREMIUM, isPremium)
                .apply();
    }

    public boolean isLoggedIn() {
        // The default id is 0, so a missing, zero or negative id counts as logged out.
        return getUserId() > 0;
    }

    public int getUserId() {
        return prefs.getInt(KEY_USER_ID, 0);
    }

    public String getFullName() {
        // A null saved by saveUser removes the key, so it reads back as "".
        return prefs.getString(KEY_FULL_NAME, "");
    }

    public String getEmail() {
        return prefs.getString(KEY_EMAIL, "");
    }

    public String getPhone() {
        return prefs.getString(KEY_PHONE, "");
    }

    public boolean isPremiumUser() {
        // Only exactly 1 counts as premium; 0, 2 or a missing value give false.
        return prefs.getInt(KEY_PREMIUM, 0) == 1;
    }

    public void setPremium(int isPremium) {
        prefs.edit().putInt(KEY_PREMIUM, isPremium).apply();
    }

    public void logout() {
        // Removes every key, not only the user fields.
        prefs.edit().clear().apply();
    }
}
