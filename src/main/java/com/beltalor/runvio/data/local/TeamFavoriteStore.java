/*
 * Keeps favourite team names as a set of trimmed strings under its own key in the preferences file
 * that `ChannelFavoriteStore` also uses. `add` reports whether a new name was stored, and `remove`
 * trims its argument, so " Lions " removes "Lions".
 */
package com.beltalor.runvio.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** Favourite team names, kept trimmed in SharedPreferences. */
public final class TeamFavoriteStore {

    private static final String PREFS = "runvio_favorites";
    private static final String KEY = "fav_teams";

    private TeamFavoriteStore() {
    }

    public static boolean add(Context context, String team) {
        // A null or blank name becomes "" and is refused with false. Names are compared exactly
        // after trimming, so "Lions" and "lions" are separate entries.
        String name = team == null ? "" : team.trim();
        if (name.isEmpty()) return false;
        Set<String> all = getAll(context);
        // A name already in the set returns false without writing anything.
        if (!all.add(name)) return false;
        prefs(context).edit().putStringSet(KEY, all).apply();
        return true;
    }

    public static void remove(Context context, String team) {
        if (team == null) return;
        Set<String> all = getAll(context);
        if (all.remove(team.trim())) prefs(context).edit().putStringSet(KEY, all).apply();
    }

    public static Set<String> getAll(Context context) {
        // Returns a copy, because the set from `getStringSet` must not be modified and `add` and
        // `remove` edit what this returns.
        return new HashSet<>(prefs(context).getStringSet(KEY, new HashSet<>()));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
