/*
 * Stores a copy of the friends list in the friends table and reads it back in insertion order.
 * Rows hold only the fields the list shows; code and dates are not kept. Inserts never replace
 * rows, so loading the same list twice without clear doubles it.
 */
package com.symelor.justhack.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.symelor.justhack.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches the friends list shown on the Friends tab, in the order the rows were added.
 */
public class FriendCache extends DbHelper {

    static final String TABLE = "friends";

    public FriendCache(Context context) {
        super(context);
    }

    public void clear() {
        database.delete(TABLE, null, null);
    }

    /**
     * Skips null items (the list's loading row).
     */
    public void insertUsers(List<User> users) {
        // Each user is inserted separately, with no transaction; a failed insert returns -1, which
        // is ignored, and the loop goes on.
        for (User user : users) {
            if (user != null) {
                insertUser(user);
            }
        }
    }

    public long insertUser(User user) {
        ContentValues values = new ContentValues();
        values.put("userId", user.getUserId());
        values.put("name", user.getName());
        values.put("email", user.getEmail());
        values.put("balance", user.getBalance());
        values.put("strength", user.getStrength());
        values.put("status", user.getStatus());
        // Returns the new row id, or -1 if the row could not be written.
        return database.insert(TABLE, null, values);
    }

    public List<User> getUsers() {
        List<User> users = new ArrayList<>();
        // Ordering by id gives insertion order. Columns are read by position, so this projection
        // and the getString indexes below must change together.
        Cursor cursor = database.query(TABLE, new String[]{"userId", "name", "email", "balance", "strength", "status"},
                null, null, null, null, "id");
        while (cursor.moveToNext()) {
            User user = new User();
            user.setUserId(cursor.getString(0));
            user.setName(cursor.getString(1));
            user.setEmail(cursor.getString(2));
            user.setBalance(cursor.getString(3));
            user.setStrength(cursor.getString(4));
            user.setStatus(cursor.getString(5));
            users.add(user);
        }
        cursor.close();
        return users;
    }
}
