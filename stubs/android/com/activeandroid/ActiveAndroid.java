// Small stand-in replacement for ActiveAndroid, written for this project because no registry
// serves the library. Opens and closes the app's SQLite database ("Application.db") and holds the
// lock that every database access in this package takes.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
    static final String DATABASE_NAME = "Application.db";

    /** Guards helper and createdTables; every read and write of rows also runs under it. */
    static final Object LOCK = new Object();

    private static SQLiteOpenHelper helper;
    private static final Set<String> createdTables = new HashSet<>();

    private ActiveAndroid() {
    }

    /**
     * Closes any database opened before and opens the one of this context. Tables are created
     * again (IF NOT EXISTS) the first time each model class is used afterwards.
     */
    public static void initialize(Context context) {
        synchronized (LOCK) {
            closeLocked();
            helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Tables are created lazily, one per model class, by TableInfo.
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
    }

    /** Closes the database; any access afterwards throws IllegalStateException until initialize. */
    public static void dispose() {
        synchronized (LOCK) {
            closeLocked();
        }
    }

    private static void closeLocked() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        createdTables.clear();
    }

    /** Must be called while holding LOCK. Returns the open database with the table of the class. */
    static SQLiteDatabase databaseFor(TableInfo info) {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        if (createdTables.add(info.tableName)) {
            try {
                db.execSQL(info.createSql());
            } catch (RuntimeException e) {
                createdTables.remove(info.tableName);
                throw e;
            }
        }
        return db;
    }
}
