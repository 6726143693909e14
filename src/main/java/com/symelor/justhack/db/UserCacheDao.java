/*
 * Keeps User records in the "users" table using the database handle that DbHelper provides. New
 * rows go in only through insertUser, which insertAll and insertTestData call for each user, while
 * updateUser overwrites existing rows. getAll and findByUserId rebuild User objects from stored
 * rows, and userId is the column every update, delete and single read matches on. Balance is
 * normalised through BigDecimal and strength and status through Integer before writing, so bad
 * input fails before the table changes.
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

public class UserCacheDao extends DbHelper {

    /**
     * Where clause with one placeholder, filled with the user's id string when updating, deleting
     * or looking up a single user.
     */
    private static final String USER_ID_WHERE = "userId =?";
    private static final String ID_WHERE = "id =?";

    public UserCacheDao(Context context) {
        super(context);
    }

    /**
     * Gives back the inserted row ID, or -1 if the insert fails. The balance is stored as
     * BigDecimal's string, e.g. "1000" unchanged and "1e3" as "1E+3"; null or non-numeric balance,
     * strength or status throws before the insert.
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
        return database.insert("users", null, contentValues);

    }

    /**
     * Inserts run one after another without a transaction, so a throw on one user keeps the rows
     * already added and stops the loop; insert results are not checked.
     */
    public void insertAll(List<User> users) {
        for (User user : users) {
            insertUser(user);
        }
    }

    /**
     * Leaves userId out of the values, so it only picks which rows are overwritten and never
     * changes. The count returned is the number of matching rows updated, 0 if none match.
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
        long rowsAffected = database.update("users", contentValues, USER_ID_WHERE, new String[]{String.valueOf(user.getUserId())});
        Logger.debug("MainActivity", "Update Result:" + rowsAffected);
        return rowsAffected;
    }

    /**
     * Returns the number of rows removed for this userId.
     */
    public int deleteUser(User user) {
        return database.delete("users", USER_ID_WHERE, new String[]{user.getUserId() + ""});
    }

    /**
     * Passing null for both where clause and arguments deletes every row in the table.
     */
    public int deleteAll() {
        return database.delete("users", null, null);
    }

    /**
     * No filter or order is given, so the list follows the query's own order and is empty for an
     * empty table. Stored integers come back as strings, e.g. status 1 becomes "1".
     */
    public List<User> getAll() {
        List<User> users = new ArrayList<User>();

        Cursor cursor = database.query("users",
                new String[]{"id", "userId", "name", "email", "balance", "code",
                        "strength", "status", "createdDate", "updatedDate"}, null, null, null, null, null);

        // Starting before the first row, each moveToNext moves to the next row and returns false
        // once none are left.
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
     * Yields the first row matching userId, or null. If nothing matches the cursor is on no row,
     * reading a column throws, the empty catch hides it and user remains null. The result's userId
     * is the argument passed in rather than the stored value.
     */
    public User findByUserId(String userId) {
        User user = null;
        Cursor cursor = database.query("users",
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
        // Runs after both a successful read and a swallowed exception, so the cursor is closed in
        // both cases.
        if (cursor != null) {
            cursor.close();
        }

        return user;
    }

    /**
     * Adds a single fixed user via insertUser, with balance "1000", strength "70" and status "1"
     * so that its parsing succeeds.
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
