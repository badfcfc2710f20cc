/*
 * Stores favourite channel ids as decimal strings, e.g. 17 as "17", in one string set inside the
 * "runvio_favorites" preferences file that `TeamFavoriteStore` shares under another key. Each
 * change reads a copy of the set, edits it and writes it back with `apply()`.
 */
package com.beltalor.runvio.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** Favourite channel ids, kept as strings in SharedPreferences. */
public final class ChannelFavoriteStore {

    private static final String PREFS = "runvio_favorites";
    private static final String KEY = "fav_channels";

    private ChannelFavoriteStore() {
    }

    public static boolean isFav(Context context, int channelId) {
        return getAll(context).contains(String.valueOf(channelId));
    }

    public static void add(Context context, int channelId) {
        Set<String> all = getAll(context);
        // Writes only when the set actually changed, so adding an id that is already present costs
        // nothing.
        if (all.add(String.valueOf(channelId))) prefs(context).edit().putStringSet(KEY, all).apply();
    }

    public static void remove(Context context, int channelId) {
        Set<String> all = getAll(context);
        if (all.remove(String.valueOf(channelId))) prefs(context).edit().putStringSet(KEY, all).apply();
    }

    public static Set<String> getAll(Context context) {
        // The copy matters: `SharedPreferences` forbids modifying the set that `getStringSet`
        // returns, and both `add` and `remove` edit the returned set before storing it.
        return new HashSet<>(prefs(context).getStringSet(KEY, new HashSet<>()));
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used, so a caller passing an activity does not tie the
        // preferences to it.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
