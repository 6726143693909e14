/*
 * Stores User records as rows of the "rating" table through the database handle inherited from
 * DbHelper. insertUser is the single write path for new rows, and insertAll and insertTestData
 * call it once per user; updateUser rewrites rows in place. getAll and findByUserId read rows back
 * into new User objects. userId is the key for updates, deletes and single lookups, and balance,
 * strength and status are parsed before writing, so malformed values throw before anything reaches
 * the table.
 */
package com.symelor.justhack.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.symelor.justhack.util.Logger;
import com.symelor.justhack.model.User;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RatingDao extends DbHelper {

    /**
     * Shared where clause; its single placeholder is bound to the user's id string by updateUser,
     * deleteUser and findByUserId.
     */
    private static final String USER_ID_WHERE = "userId =?";
    private static final String ID_WHERE = "id =?";

    public RatingDao(Context context) {
        super(context);
    }

    /**
     * Returns the new row ID, or -1 when the insert fails. Balance goes through BigDecimal and is
     * stored as its string form, so "1000" stays "1000" but "1e3" becomes "1E+3"; a null or
     * non-numeric balance throws, as do strength or status values that do not parse as int.
     */
    public long insertUser(User user) {

        BigDecimal balanceRecived = new BigDecimal(user.getBalance());
        ContentValues contentValues = new ContentValues();
        contentValues.put("userId", user.getUserId());
        contentValues.put("name", user.getName());
        contentValues.put("email", user.getEmail());
        contentValues.put("balance", balanceRecived.toString());
        contentValues.put("code", user.getCode());
        contentValues.put("strength", Integer.valueOf(user.getStrength()));
        contentValues.put("status", Integer.valueOf(user.getStatus()));
        contentValues.put("createdDate", user.getCreatedDate());
        contentValues.put("updatedDate", user.getUpdatedDate());
        return database.insert("rating", null, contentValues);

    }

    /**
     * Each user is inserted separately with no surrounding transaction, so an exception part way
     * leaves earlier rows in place and skips the rest; returned row IDs are discarded.
     */
    public void insertAll(List<User> users) {
        for (User user : users) {
            insertUser(user);
        }
    }

    /**
     * userId is not among the values, so the key column is never changed and only selects the rows
     * to overwrite. Returns the number of rows changed, 0 when no row has this userId.
     */
    public long updateUser(User user) {
        BigDecimal balanceRecived = new BigDecimal(user.getBalance());
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", user.getName());
        contentValues.put("email", user.getEmail());
        contentValues.put("balance", balanceRecived.toString());
        contentValues.put("code", user.getCode());
        contentValues.put("strength", Integer.valueOf(user.getStrength()));
        contentValues.put("status", Integer.valueOf(user.getStatus()));
        contentValues.put("createdDate", user.getCreatedDate());
        contentValues.put("updatedDate", user.getUpdatedDate());
        long rowsAffected = database.update("rating", contentValues, USER_ID_WHERE, new String[]{String.valueOf(user.getUserId())});
        Logger.debug("MainActivity", "Update Result:" + rowsAffected);
        return rowsAffected;
    }

    /**
     * Returns how many rows with this userId were removed.
     */
    public int deleteUser(User user) {
        return database.delete("rating", USER_ID_WHERE, new String[]{user.getUserId() + ""});
    }

    /**
     * A null where clause and null arguments match every row, emptying the table.
     */
    public int deleteAll() {
        return database.delete("rating", null, null);
    }

    /**
     * Unfiltered and unordered, so rows come back in whatever order the query yields and an empty
     * table gives an empty list. Integer columns are turned back into strings, e.g. a stored
     * strength of 70 becomes "70".
     */
    public List<User> getAll() {
        List<User> users = new ArrayList<User>();

        Cursor cursor = database.query("rating",
                new String[]{"id", "userId", "name", "email", "balance", "code",
                        "strength", "status", "createdDate", "updatedDate"}, null, null, null, null, null);

        // The cursor starts before the first row, so moveToNext both advances it and ends the loop
        // when no rows remain.
        while (cursor.moveToNext()) {
            Integer id = cursor.getInt(cursor.getColumnIndex("id"));
            String userId = cursor.getString(cursor.getColumnIndex("userId"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String balance = (cursor.getString(cursor.getColumnIndex("balance")));
            String code = cursor.getString(cursor.getColumnIndex("code"));
            Integer strength = cursor.getInt(cursor.getColumnIndex("strength"));
            Integer status = cursor.getInt(cursor.getColumnIndex("status"));
            String createdDate = cursor.getString(cursor.getColumnIndex("createdDate"));
            String updatedDate = cursor.getString(cursor.getColumnIndex("updatedDate"));

            User user = new User();
            user.setUserId(userId);
            user.setName(name);
            user.setEmail(email);
            user.setBalance(balance);
            user.setCode(code);
            user.setStrength(String.valueOf(strength));
            user.setStatus(String.valueOf(status));
            user.setCreatedDate(createdDate);
            user.setUpdatedDate(updatedDate);
            users.add(user);
        }
        cursor.close();

        return users;
    }

    /**
     * Returns the first matching row or null. With no match the cursor sits on no row, the first
     * column read throws, the empty catch swallows it and user stays null. The userId on the
     * result is taken from the argument, not the column.
     */
    public User findByUserId(String userId) {
        User user = null;
        Cursor cursor = database.query("rating",
                new String[]{"id", "userId", "name", "email", "balance", "code",
                        "strength", "status", "createdDate", "updatedDate"}, USER_ID_WHERE, new String[]{String.valueOf(userId)}, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        try {
            Integer id = cursor.getInt(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String balance = (cursor.getString(cursor.getColumnIndex("balance")));
            String code = cursor.getString(cursor.getColumnIndex("code"));
            Integer strength = cursor.getInt(cursor.getColumnIndex("strength"));
            Integer status = cursor.getInt(cursor.getColumnIndex("status"));
            String createdDate = cursor.getString(cursor.getColumnIndex("createdDate"));
            String updatedDate = cursor.getString(cursor.getColumnIndex("updatedDate"));

            User foundUser = new User();
            foundUser.setUserId(userId);
            foundUser.setName(name);
            foundUser.setEmail(email);
            foundUser.setBalance(balance);
            foundUser.setCode(code);
            foundUser.setStrength(String.valueOf(strength));
            foundUser.setStatus(String.valueOf(status));
            foundUser.setCreatedDate(createdDate);
            foundUser.setUpdatedDate(updatedDate);
            user = foundUser;
        } catch (Exception e) {

        }
        // Reached after both success and a swallowed failure, so the cursor is released either
        // way.
        if (cursor != null) {
            cursor.close();
        }

        return user;
    }

    /**
     * Inserts one fixed user through insertUser; its balance "1000", strength "70" and status "1"
     * are chosen to pass the parsing there.
     */
    public void insertTestData() {
        User user = new User();
        user.setUserId("test");
        user.setName("test");
        user.setEmail("test");
        user.setBalance("1000");
        user.setCode("test");
        user.setStrength("70");
        user.setStatus("1");
        user.setCreatedDate("test");
        user.setUpdatedDate("test");

        List<User> users = new ArrayList<>();
        users.add(user);

        for (User testUser : users) {
            insertUser(testUser);
        }
    }
}
