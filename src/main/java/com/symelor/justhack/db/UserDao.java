/*
 * Reads, writes and clears player rows in the "account" table through the database handle
 * inherited from DbHelper. getUser maps one row back to a User column by column, addUser writes
 * every User field to a column of the same name, and deleteAllUsers empties the table, so the
 * column names in getUser and addUser must stay in step.
 */
package com.symelor.justhack.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.symelor.justhack.model.User;

/**
 * Keeps the signed-in user's record, one row per userId.
 */
public class UserDao extends DbHelper {

    static final String TABLE = "account";

    public UserDao(Context context) {
        super(context);
    }

    /**
     * Returns the stored user with this id, or null when there is none.
     */
    public User getUser(String userId) {
        User user = null;
        // A null column list returns every column, which text() relies on. String.valueOf turns a
        // null id into the text "null", so such a call matches only a row stored with that text.
        Cursor cursor = database.query(TABLE, null, "userId =?", new String[]{String.valueOf(userId)}, null, null, null);
        // Only the first matching row is read.
        if (cursor.moveToFirst()) {
            user = new User();
            user.setUserId(text(cursor, "userId"));
            user.setName(text(cursor, "name"));
            user.setEmail(text(cursor, "email"));
            user.setBalance(text(cursor, "balance"));
            user.setCode(text(cursor, "code"));
            user.setStrength(text(cursor, "strength"));
            user.setStatus(text(cursor, "status"));
            user.setHacked(text(cursor, "hacked"));
            user.setAdDisabled(text(cursor, "adDisabled"));
            user.setTip(text(cursor, "tip"));
            user.setCreatedDate(text(cursor, "createdDate"));
            user.setUpdatedDate(text(cursor, "updatedDate"));
        }
        cursor.close();
        return user;
    }

    /**
     * Stores the user, replacing a row with the same userId.
     */
    public long addUser(User user) {
        ContentValues values = new ContentValues();
        values.put("userId", user.getUserId());
        values.put("name", user.getName());
        values.put("email", user.getEmail());
        values.put("balance", user.getBalance());
        values.put("code", user.getCode());
        values.put("strength", user.getStrength());
        values.put("status", user.getStatus());
        values.put("hacked", user.getHacked());
        values.put("adDisabled", user.getAdDisabled());
        values.put("tip", user.getTip());
        values.put("createdDate", user.getCreatedDate());
        values.put("updatedDate", user.getUpdatedDate());
        // CONFLICT_REPLACE deletes any row that clashes on a unique constraint before inserting;
        // the return is the new row id, or -1 if the insert fails.
        return database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int deleteAllUsers() {
        // A null where clause deletes every row; the return is how many rows were removed.
        return database.delete(TABLE, null, null);
    }

    private static String text(Cursor cursor, String column) {
        // getColumnIndex gives -1 for a column not in the result and getString then throws, so
        // every name passed here must be a real column.
        return cursor.getString(cursor.getColumnIndex(column));
    }
}
