/*
 * Lazily builds one `AppDatabase` over the file "runvio.db" and hands the same instance to all
 * callers. The volatile field with double-checked locking means only callers racing the first
 * build take the lock. The builder does not allow main-thread queries, so DAO calls run on worker
 * threads, as `MoviePlayerActivity` does.
 */
package com.beltalor.runvio.data.local;

import android.content.Context;

import androidx.room.Room;

public final class DbProvider {

    private static volatile AppDatabase db;

    private DbProvider() {
    }

    public static AppDatabase get(Context context) {
        if (db == null) {
            synchronized (DbProvider.class) {
                if (db == null) {
                    db = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "runvio.db").build();
                }
            }
        }
        return db;
    }
}
