/*
 * Opens the local database at version 1 and creates five tables on first use. The users and rating
 * tables share one column set; the other three are named by UserDao, FriendCache and HistoryStore.
 * Each instance opens its own writable handle in the constructor and keeps it in database for
 * subclasses. On a version change every table in TABLES is dropped and recreated, so cached rows
 * do not survive an upgrade.
 */
package com.symelor.justhack.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's local database and creates its tables; subclasses work on one table each
 * through the writable {@link #database}.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "justhack.db";
    private static final int DB_VERSION = 1;

    private static final String USER_COLUMNS = "id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, name TEXT, "
            + "email TEXT, balance TEXT, code TEXT, strength INTEGER, status INTEGER, createdDate TEXT, updatedDate TEXT";

    private static final String[] TABLES = {"users", "rating", UserDao.TABLE, FriendCache.TABLE, HistoryStore.TABLE};

    protected SQLiteDatabase database;

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Opening here runs onCreate or onUpgrade first when needed, so subclasses can use
        // database right after super(context).
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (" + USER_COLUMNS + ")");
        db.execSQL("CREATE TABLE rating (" + USER_COLUMNS + ")");
        db.execSQL("CREATE TABLE " + UserDao.TABLE + " (userId TEXT PRIMARY KEY, name TEXT, email TEXT, "
                + "balance TEXT, code TEXT, strength TEXT, status TEXT, hacked TEXT, adDisabled TEXT, tip TEXT, "
                + "createdDate TEXT, updatedDate TEXT)");
        db.execSQL("CREATE TABLE " + FriendCache.TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, "
                + "name TEXT, email TEXT, balance TEXT, strength TEXT, status TEXT)");
        db.execSQL("CREATE TABLE " + HistoryStore.TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, "
                + "name TEXT, balance TEXT, status TEXT, createdDate TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The list must match the tables made in onCreate, or an unlisted old table would remain
        // while the others are rebuilt.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * Empties every table, as on logout.
     */
    public void clearData() {
        // Rows are deleted but tables are kept, so the schema and the AUTOINCREMENT counters stay.
        for (String table : TABLES) {
            database.delete(table, null, null);
        }
    }
}
